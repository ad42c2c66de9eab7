/*
 * Shows one news article. onCreate reads the saved text size and the favorite state, sets up the
 * toolbar and WebView, then starts LoadNewsDetail. That task fetches and parses the article on a
 * worker thread, then on the UI thread copies its fields into curNewsInfo and loads the HTML into
 * the WebView. The intent extras programId, categoryid and launch set the request URLs, the
 * favorite key and where the back button goes. The favorite button does nothing until curNewsInfo
 * holds an id equal to the program id, and sharing reads the title and thumbnail from the same
 * map. One popup listener serves both the share window and the font window, and it saves each font
 * choice to the "font" preferences.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.AsyncImageLoader;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.common.ZsntDB;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.SelectFontPopWindow;
import com.belvenix.mobile.zsxnclient.model.SelectSharePopWindow;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.util.HashMap;
import java.util.Map;

public class NewsDetailActivity extends StatActivity  implements OnClickListener{	
	private String tag="NewsDetailActivity";

	private Button btn_back,btn_font,btn_collect,btn_share,btn_comment;		// 顶部菜单按钮
	
	private WebView webView;
	WebSettings webSettings;
	
	//正文字体大小
	SharedPreferences SPFont;
	/**
	 * Text size code: -1, 1, or anything else for normal. It is applied in initMainViews and
	 * rewritten by the font popup.
	 */
	int fontSize;

	SelectSharePopWindow shareWindow;		//分享选择窗
	SelectFontPopWindow fontPopWindow;		//字体选择窗
	
	Map<String, String> curNewsInfo;
	/**
	 * Read from BusinessUtil at creation, then flipped locally by each accepted tap on the
	 * favorite button.
	 */
	private boolean bCollect;

	private AsyncImageLoader asyImg;
	private Toast toast;
	/**
	 * HTML written by doInBackground on the worker thread and read in onPostExecute, which
	 * AsyncTask runs only after doInBackground has returned.
	 */
	private String content;

	/**
	 * Empty when the launch extra is absent. Any other value opens the database in onCreate and
	 * changes what the back button checks.
	 */
	String launchFrom;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	launchFrom = getLaunchFrom();
    	// Only launches that carry a non-empty launch extra open the database here.
    	if(!launchFrom.equals("")){
        	ZsntDB.getInstance().db_open(this);
    	}
    	
    	// Must run before setContentView, or the framework throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_newsdetail);

        // 字体
        SPFont = getSharedPreferences("font", MODE_PRIVATE);
        // A missing key yields 0, which initMainViews maps to normal text size.
        fontSize = SPFont.getInt("fontSize",0);

        // Read before initMainViews, which picks the favorite icon from this value.
        bCollect = BusinessUtil.hasCollect(getProgramId());
        
        initMainViews();
        
		// Started after the views exist, because onPostExecute writes into webView and
		// curNewsInfo.
		new LoadNewsDetail().execute();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    }
	private void initMainViews() {
		// 头部Bar
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        btn_font = (Button)findViewById(R.id.btn_font);
        btn_font.setOnClickListener(this);
        btn_collect = (Button)findViewById(R.id.btn_collect);
        if(bCollect){
        	btn_collect.setBackgroundResource(R.drawable.btn_toolbar_faved);	//已收藏
        }else{
	        btn_collect.setBackgroundResource(R.drawable.btn_toolbar_fav);		//未加入收藏
        }
        btn_collect.setOnClickListener(this);
        btn_share = (Button)findViewById(R.id.btn_share);
        btn_share.setOnClickListener(this);
        btn_comment = (Button)findViewById(R.id.btn_comment);
        btn_comment.setOnClickListener(this);
        
		webView = (WebView)findViewById(R.id.webview);
        webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//适应内容大小
        webSettings.setSupportZoom(true);//设置可以支持缩放
        // Example: a stored -1 selects SMALLER and 1 selects LARGER. 0, or any other stored value,
        // falls back to NORMAL.
        if(fontSize==-1)webSettings.setTextSize(WebSettings.TextSize.SMALLER);
        else if(fontSize==1)webSettings.setTextSize(WebSettings.TextSize.LARGER);
        else webSettings.setTextSize(WebSettings.TextSize.NORMAL);

        // Starts empty and is filled by LoadNewsDetail when it ends. Until then its "id" is
        // absent, which keeps the favorite toggle disabled.
        curNewsInfo = new HashMap<String, String>();
        
		asyImg = new AsyncImageLoader();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:	//返回
			Log.v(tag, "click btn_back");
			// A launch without the extra just closes. An outside launch while
			// BusinessUtil.mainactivity is null starts MainActivity before closing. Otherwise it
			// just closes.
			if(launchFrom.equals("")){	//从首页跳入
				finish();
			}else if(BusinessUtil.mainactivity==null){	//从外部通知启动且主页未运行，先打开主页
		    	Intent intent = new Intent(this, MainActivity.class);
		    	startActivity(intent);
		    	finish();
			}else{	//从通知跳入详情页
				finish();
			}
			
			break;
		case R.id.btn_font:	//设置字号
			// A new popup is built on each tap and given the current fontSize. Its button taps go
			// to itemsOnClick.
			fontPopWindow = new SelectFontPopWindow(NewsDetailActivity.this,itemsOnClick,fontSize);
			//显示窗口
	        fontPopWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
	        break;
		case R.id.btn_collect:	//收藏
			// Before loading ends, get("id") returns null and equals is false, so the tap is
			// ignored.
			if(getProgramId().equals(curNewsInfo.get("id"))){//数据加载完毕，可以收藏
				bCollect = !bCollect;	//更新当前收藏状态
				if(bCollect){
		        	btn_collect.setBackgroundResource(R.drawable.btn_toolbar_faved);
		        	showToast(R.string.collect_success);
		        	// Adding passes the whole loaded map, while removing needs only the program
		        	// id.
		        	BusinessUtil.collectNews(curNewsInfo);
				}else{
		        	btn_collect.setBackgroundResource(R.drawable.btn_toolbar_fav);
		        	showToast(R.string.uncollect_success);
		        	BusinessUtil.uncollectNews(getProgramId());
				}
			}
			break;
		case R.id.btn_share:	//分享
	        shareWindow = new SelectSharePopWindow(this, itemsOnClick);
	        //显示窗口
	        shareWindow.showAtLocation((View) this.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
			break;
        case R.id.btn_comment:	//评论
			BusinessUtil.showCommentDetail(NewsDetailActivity.this,getProgramId(),getCategoryId());
        	break;
		}			
	}

	//为弹出窗口实现监听类
	private OnClickListener itemsOnClick = new OnClickListener(){
	    public void onClick(View v) {
    		// The listener cannot tell which popup raised the tap, so it dismisses whichever
    		// windows have been created.
    		if(shareWindow!=null)shareWindow.dismiss();
    		if(fontPopWindow!=null)fontPopWindow.dismiss();
    		int btnId = v.getId();
    		// Link to the article's web page, built from the same extras; each extra is empty when
    		// absent.
    		String urlString = "http://www.tvportal.example/mc/getnewspage.php?newsid=" + getProgramId() + "&categoryid=" + getCategoryId();
	        if(btnId==R.id.btn_share_sina){	//分享到新浪微博
				String thumburl = curNewsInfo.get("thumburl");
				Bitmap bmp=null;
				// With no thumbnail URL, Sina gets a null bitmap, while the WeChat branch below
				// uses the launcher icon instead.
				if(thumburl!=null && !thumburl.equals("")){
					bmp = asyImg.getBitmapByUrl(thumburl);
				}
				BusinessUtil.share2Sina(NewsDetailActivity.this, curNewsInfo.get("title"), bmp, urlString);
	        }else if(btnId== R.id.btn_share_weixin){		//分享到微信
				String thumburl = curNewsInfo.get("thumburl");
				Bitmap bmp;
				if(thumburl!=null && !thumburl.equals("")){
					bmp = asyImg.getBitmapByUrl(thumburl);
				}else{
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				}
				BusinessUtil.share2WeiXin(NewsDetailActivity.this, curNewsInfo.get("title"), bmp, urlString);
	        }else if(btnId== R.id.btn_small)
	        {	
	        	fontSize = -1;
	        	webSettings.setTextSize(WebSettings.TextSize.SMALLER);
	        	// commit writes synchronously, so the next article opened reads the new size in
	        	// onCreate.
	        	SPFont.edit().putInt("fontSize",fontSize).commit();
	        }
	        else if(btnId== R.id.btn_middle)
	        {
	        	fontSize = 0;
	        	webSettings.setTextSize(WebSettings.TextSize.NORMAL);
	        	SPFont.edit().putInt("fontSize",fontSize).commit();
	        }
	        else if(btnId== R.id.btn_big)
	        {
	        	fontSize = 1;
	        	webSettings.setTextSize(WebSettings.TextSize.LARGER);
	        	SPFont.edit().putInt("fontSize",fontSize).commit();
	        }
	    }
	};
    private void showToast(int id){
		toast = CommonUtil.getToastInstance(this,getString(id), -1);
		toast.show();
    }
    /**
     * Runs once per activity, started from onCreate.
     */
    private class LoadNewsDetail extends AsyncTask<Object, Void, Void>{
		private Map<String, String> info = new HashMap<String, String>();	// 载入的详情，在UI线程中交出

		@Override
		protected Void doInBackground(Object... params) {
			// Runs on a worker thread and fills this task's own map; curNewsInfo gets it in
			// onPostExecute, so the main thread never reads a map being written.
			String detailContent = WAPI.get_content_from_remote_url("http://www.tvportal.example/mc/getnewsdetail.php?newsid=" + getProgramId() + "&categoryid=" + getCategoryId());
			content = WAPI.parse_news_detail_content(detailContent,info);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.v(tag, "网页载入成功！");
			// Merges into the map created in initMainViews instead of replacing it, which makes
			// the favorite check pass once the parsed id matches.
			curNewsInfo.putAll(info);
			// The HTML is loaded with UTF-8 and an empty base URL, so relative links in it have
			// nothing to resolve against.
			webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
        }
    }
    
    /**
     * Each of the three getters reads one intent extra and turns a missing one into an empty
     * string, so callers can use equals and string concatenation without null checks.
     */
    private String getLaunchFrom(){
    	String result = getIntent().getStringExtra("launch");
    	if(result==null)result="";
    	return result;
    }
    private String getProgramId(){
    	String result = getIntent().getStringExtra("programId");
    	if(result==null)result="";
    	return result;
    }
    private String getCategoryId(){
    	String result = getIntent().getStringExtra("categoryid");
    	if(result==null)result="";
    	return result;
    }
}
