/*
 * Shows the detail page of one video or news item and lets the user play, download, collect, share
 * or comment on it. onCreate reads ids from the launching Intent and starts LoadVideoDetail, which
 * fetches and parses the remote detail into curNewsInfo, content and relationInfos. On the UI
 * thread it then fills the title, thumbnail, an HTML WebView and a grid of related-item buttons.
 * Toolbar clicks go through onClick, and the Handler passed to BusinessUtil.playVideo turns
 * message codes 257–262 into progress updates and result dialogs on the shared ProgressDialog.
 * curNewsInfo is empty until the load task has finished, so earlier clicks see no data.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.AsyncImageLoader;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.common.ZsntDB;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.DownloadUtil;
import com.belvenix.mobile.zsxnclient.model.NewsInfo;
import com.belvenix.mobile.zsxnclient.model.RelationInfo;
import com.belvenix.mobile.zsxnclient.model.SelectSharePopWindow;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoDetailActivity extends StatActivity implements OnClickListener {
	
	/**
	 * Empty when the Intent carries no "launch" extra; a non-empty value opens the database in
	 * onCreate and makes the back button start MainActivity if BusinessUtil.mainactivity is null.
	 */
	String launchFrom;
	
	private String tag = "VideoDetailActivity";
	private VideoDetailActivity instance;
	
	private FrameLayout fl_video;
	
	private Button btn_back, btn_save, btn_collect, btn_share, btn_comment;
	Map<String, String> curNewsInfo;
	private String content;
	List<RelationInfo> relationInfos;
	
	private Toast toast;
	private boolean bCollect;
	SelectSharePopWindow shareWindow;
	private AsyncImageLoader asyImg;
	
	private TextView tv_title;
	private TextView tv_time_from;
	private WebView webView; 
	WebSettings webSettings;
	LinearLayout ll_scroll, ll_relation;
	ImageView iv_thumb;
	
	private String curPlayUrl;
	
	/** 更新下载进度ProgressDialog */
	ProgressDialog pd;
	/**
	 * Last download percentage, 0 to 100, computed in the handler from message arguments.
	 */
	int progressStatus = 0;
	final int PROGRESS_DIALOG = 0x115;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		launchFrom = getLaunchFrom();
		// The database is opened only for a non-empty launchFrom.
		if(!launchFrom.equals("")){
			ZsntDB.getInstance().db_open(this);
		}

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_detail);
		
		// Must run before initMainViews, which picks the collect button's drawable from bCollect.
		bCollect = BusinessUtil.hasCollect(getProgramId());
		
		initMainViews();
		
		pd = BusinessUtil.getDownloadProgressDialog(this);
		handler=new Handler() {
            public void handleMessage(Message msg) {
               if (msg.what == 257) {
           		   // arg1 is the total and arg2 the amount done, so arg1 must be non-zero;
           		   // multiplying before dividing keeps integer precision, e.g. arg1=2000, arg2=500
           		   // gives 50000/2000 = 25.
           		   progressStatus = msg.arg2 * 100 / msg.arg1;
         	       pd.setProgress(progressStatus);
         	       if(progressStatus >= 100) {
         	    	   pd.dismiss();
         	       }
               } else if (msg.what == 258) {
            	   pd.show();
               } else if (msg.what == 261) {
            	   pd.dismiss();
            	   // Code 261 dismisses the dialog and calls playVideo again with curPlayUrl, the
            	   // URL last chosen by playVideo().
            	   BusinessUtil.playVideo(instance, curPlayUrl, handler);
               } else if (msg.what == 260) {
            	   pd.dismiss();
            	   BusinessUtil.showMsgDialog(instance, "下载成功！");
               } else if (msg.what == 259) {
            	   pd.dismiss();
            	   BusinessUtil.showMsgDialog(instance, "下载失败！");
               } else if (msg.what == 262) {
            	   pd.dismiss();
            	   BusinessUtil.showMsgDialog(instance, "未知错误，请重试！");
               }
            };
        };
		
		// Started last because its onPostExecute uses the views, the image loader and the
		// collections created above.
		new LoadVideoDetail().execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Also sets instance, which the handler and listeners pass to BusinessUtil; the WebView is
	 * built here but added to ll_scroll only after the detail loads.
	 */
	private void initMainViews(){
		asyImg = new AsyncImageLoader();
		instance = this;
		fl_video = (FrameLayout) findViewById(R.id.fl_video);
		fl_video.setOnClickListener(this);

		iv_thumb = (ImageView) findViewById(R.id.iv_thumb);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time_from = (TextView) findViewById(R.id.tv_time_from);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
		btn_collect = (Button) findViewById(R.id.btn_collect);
		if(bCollect) {
		    btn_collect.setBackgroundResource(R.drawable.btn_toolbar_faved);
		} else {
	        btn_collect.setBackgroundResource(R.drawable.btn_toolbar_fav);
		}
		btn_collect.setOnClickListener(this);
		btn_share = (Button) findViewById(R.id.btn_share);
		btn_share.setOnClickListener(this);
		btn_comment = (Button) findViewById(R.id.btn_comment);
		btn_comment.setOnClickListener(this);
		webView = new WebView(this);
		webSettings = webView.getSettings();
		webSettings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.SINGLE_COLUMN );

		curNewsInfo = new HashMap<String, String>();
		relationInfos = new ArrayList<RelationInfo>();
		
		ll_scroll = (LinearLayout) findViewById(R.id.ll_scroll);
		ll_relation = (LinearLayout) findViewById(R.id.ll_relation);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_comment:
            BusinessUtil.showCommentDetail(VideoDetailActivity.this, getProgramId(), getCategoryId());
			break;
		case R.id.btn_collect:
			// A click before the detail is parsed finds no matching "id" in curNewsInfo (get
			// returns null) and is ignored, so the button state never runs ahead of the data it
			// would store.
			if (getProgramId().equals(curNewsInfo.get("id"))) {
	        	bCollect = !bCollect;
	        	if (bCollect) {
	        		btn_collect.setBackgroundResource(R.drawable.btn_toolbar_faved);
	        		showToast(R.string.collect_success);
	        		BusinessUtil.collectNews(curNewsInfo);
	        	} else {
	        		btn_collect.setBackgroundResource(R.drawable.btn_toolbar_fav);
	        		showToast(R.string.uncollect_success);
	        		BusinessUtil.uncollectNews(getProgramId());
	        	}
	        }
			break;
		case R.id.btn_share:
	        shareWindow = new SelectSharePopWindow(this, itemsOnClick);
	        shareWindow.showAtLocation((View) this.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.fl_video:
		    playVideo();
			break;
		case R.id.btn_save:
			// This local shadows the curPlayUrl field, so saving leaves the URL used for playback
			// retries unchanged.
			String curPlayUrl = curNewsInfo.get("downurl");
			if (curPlayUrl==null || "".equals(curPlayUrl))
			{
				showToast(R.string.no_downloadurl);
				break;
			}
			
			new DownloadTask().execute();
			break;
		case R.id.btn_back:
			if(launchFrom.equals("")){
				finish();	
			}else{
				// When this screen was launched from outside and no main activity is recorded,
				// MainActivity is started first so finishing does not leave the user without it.
				if(BusinessUtil.mainactivity == null){
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
				}
				finish();
			}
			break;
		}
	}
	
	/**
	 * Prefers "downurl" and falls back to "playurl"; when both are null or empty, nothing is
	 * played. The chosen URL is kept in the field for the handler's 261 retry.
	 */
	private void playVideo() {
		curPlayUrl = curNewsInfo.get("downurl");
		String title = curNewsInfo.get("title");
		if(curPlayUrl == null || "".equals(curPlayUrl)) {
			curPlayUrl = curNewsInfo.get("playurl");
			if(curPlayUrl != null && !"".equals(curPlayUrl)) {
				BusinessUtil.playVideo(instance, curPlayUrl, handler);
			}
		} else {
			BusinessUtil.playVideo(instance, curPlayUrl, handler);
		}
	}
	

	/**
	 * Builds a NewsInfo from curNewsInfo off the UI thread, registers it unless it is a repeat,
	 * then on the UI thread starts the download thread and opens DownloadActivity.
	 */
	private class DownloadTask extends AsyncTask<Object, Void, Void> {

		NewsInfo newsinfo;
		boolean isRepeatDownload=false;
		public void initNewsInfo()
		{
			newsinfo = new NewsInfo();
			// Integer.valueOf throws NumberFormatException when "id", "categoryid" or "picnum" is
			// missing or not numeric, so the detail must have been parsed with these keys.
			newsinfo.id = Integer.valueOf(curNewsInfo.get("id"));
			newsinfo.categoryid = Integer.valueOf(curNewsInfo.get("categoryid"));
			newsinfo.picnum = Integer.valueOf(curNewsInfo.get("picnum"));
			newsinfo.title = curNewsInfo.get("title");
			newsinfo.type = curNewsInfo.get("type");
			newsinfo.thumburl = curNewsInfo.get("thumburl");
			newsinfo.downurl = curNewsInfo.get("downurl");
			newsinfo.playurl = curNewsInfo.get("playurl");
			newsinfo.publishtime = curNewsInfo.get("publishtime");
		}
		
		@Override
		protected Void doInBackground(Object... params) {

			initNewsInfo();
			// Written in the background and read in onPostExecute; AsyncTask makes the value
			// visible across the two threads.
			isRepeatDownload = DownloadUtil.isRepeatDownload(newsinfo);
			if(!isRepeatDownload)
			{
				MyUtils.showLog("视频时长："+newsinfo.duration);
				DownloadUtil.addDownloadTask(newsinfo);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			if(isRepeatDownload){
				showToast(R.string.msg_download_repeat);
				
			}else{
				DownloadUtil.startDownThread(VideoDetailActivity.this,
						                     newsinfo.title,
											 newsinfo.downurl,
											 StringUtil.parseStrToLong(newsinfo.size, 0),
											 String.valueOf(newsinfo.id),
											 newsinfo.thumburl,
											 "",
											 null);
				Intent intent = new Intent(VideoDetailActivity.this,DownloadActivity.class);
				startActivity(intent);
			}
			
		}
	}
	
	/**
	 * Fetches the detail on a background thread; parsing fills curNewsInfo and relationInfos in
	 * place and returns the HTML body kept in content.
	 */
	private class LoadVideoDetail extends AsyncTask<Object, Void, Void> {
		
		@Override
		protected Void doInBackground(Object... params) {
		
			String categoryType = getCategoryType();
			curNewsInfo.put("categoryType", categoryType);
			
			// Only the exact value "news" selects the news endpoint; any other type, including the
			// empty default, uses the other one.
			String url = categoryType.equals("news")?"http://www.media.example/mc/getnewsdetail.php":"http://www.media.example/mc/getvoiddetail.php";
			String detailContent = WAPI.get_content_from_remote_url(url + "?newsid=" + getProgramId() + "&categoryid=" + getCategoryId());

			content = WAPI.parse_video_detail_content(detailContent, curNewsInfo, relationInfos);
	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.v(tag, "载入成功！");
			tv_title.setText(curNewsInfo.get("title"));
			tv_time_from.setText(curNewsInfo.get("publishtime") + "   来源: " +curNewsInfo.get("source"));

			String imageurl = curNewsInfo.get("thumburl");
			if (imageurl != null && !"".equals(imageurl)) {
				fl_video.setVisibility(View.VISIBLE);
				asyImg.LoadImage(curNewsInfo.get("thumburl"),iv_thumb);
			}
			
			// The HTML is loaded with an empty base and history URL, so it renders as a standalone
			// UTF-8 document.
			webView.loadDataWithBaseURL(
                    "",
                    content,  
                    "text/html", 
                    "UTF-8",
                    ""); 
			// Inserted as the fifth child, so ll_scroll must already hold at least four children
			// in the layout.
			ll_scroll.addView(webView, 4);
			if(relationInfos.size() > 0) {
			    DisplayMetrics metric = new DisplayMetrics();
	            getWindowManager().getDefaultDisplay() 
	            .getMetrics(metric); 
	            // Usable row width is the screen width minus 20dp, split into three equal cells.
	            int width = metric.widthPixels - MyUtils.dip2px(instance, 20);
	            int col = 3;
	            int span = MyUtils.dip2px(instance, 1), padding = MyUtils.dip2px(instance, 5);
	            // Each cell is a third of the width minus its left and right 1dp margins, so three
	            // cells with margins fill the row.
	            LinearLayout.LayoutParams lpLayoutParams = new LinearLayout.LayoutParams(width/col - 2*span, ViewGroup.LayoutParams.WRAP_CONTENT);  
	            lpLayoutParams.setMargins(span, span, span, span);
	            int riNum = relationInfos.size();
	            // the first cell holds the "relation" image, the rest are buttons
	            for(int i = 0; i <= riNum/col; i++) {
	            	LinearLayout linearLayout = new LinearLayout(VideoDetailActivity.this);
	        		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
	        		int count = col;
	        		// The grid has riNum+1 cells and riNum/col + 1 rows; the last row takes the
	        		// remainder. For riNum=5 there are 6 cells, rows 0 and 1, and (5+1)%3 = 0
	        		// gives a full last row of 3; for riNum=3, 4%3 = 1 leaves one button in row 1.
	        		if(i == riNum/col) {
	        			if((riNum+1)%col == 0) {
	        				count = col;
	        			} else {
	        				count = (riNum+1)%col;
	        			}
	        		}
	        		for(int j = 0; j < count; j++) {
	        			if(i == 0 && j == 0) {
	        				ImageView imageView = new ImageView(VideoDetailActivity.this);
	        				imageView.setLayoutParams(lpLayoutParams);
	        				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        				imageView.setImageResource(R.drawable.relation);
	        				linearLayout.addView(imageView);
	        			}
	        			else {
	        				Button button = new Button(VideoDetailActivity.this);
			        		button.setMaxLines(2);
			        		button.setEllipsize(TextUtils.TruncateAt.END);
			        		button.setBackgroundResource(R.drawable.btn_relation_bg);
			        		button.setLayoutParams(lpLayoutParams);
			        		// One is subtracted for the image cell at row 0, column 0: i=0,j=1
			        		// gives index 0 and i=1,j=0 gives index 2.
			        		int index = i*col + j - 1;
			        		// The list index doubles as the view id so onClickRelationListener can
			        		// find the entry again.
			        		button.setId(index);
			        		button.setOnClickListener(onClickRelationListener);
			        		button.setText(relationInfos.get(index).title);
			        		button.setPadding(padding, padding, padding, padding);
			        		linearLayout.addView(button);
	        			}
	        		}
	        		ll_relation.addView(linearLayout);
	            }
			}
		}
	}
	
	private void showToast(int resId){
		// getString resolves the resource, and the toast is kept in the field after being shown.
		toast = CommonUtil.getToastInstance(this, getString(resId), -1);
		toast.show();
	}
	
	private String getLaunchFrom(){
		// These getters return "" instead of null, so callers can call equals on the result
		// without a null check.
		String result = this.getIntent().getStringExtra("launch");
		if(result==null) result = "";
		return result;
	}
	
	private String getProgramId(){
		String result = this.getIntent().getStringExtra("programId");
		if(result==null) result = "";
		return result;
	}
	
	private String getCategoryId(){
		String result = this.getIntent().getStringExtra("categoryid");
		if(result==null) result = "";
		return result;
	}
	
	private String getCategoryType(){
		String result = this.getIntent().getStringExtra("categoryType");
		if(result==null) result = "";
		return result;
	}
	
	/**
	 * Dismisses the share popup before acting; both share targets use the web page URL built from
	 * the Intent ids and share only when a thumbnail URL is present.
	 */
	private OnClickListener itemsOnClick = new OnClickListener(){

		@Override
		public void onClick(View v) {
			
			if(shareWindow!=null){
				shareWindow.dismiss();
			}
			int viewId = v.getId();
			
			String urlString = "http://www.media.example/mc/getnewspage.php?newsid="
					+ getProgramId()+ "&categoryid=" + getCategoryId();
			
			if(viewId == R.id.btn_share_sina){
				String imageurl = curNewsInfo.get("thumburl");
				if (imageurl != null && !"".equals(imageurl)) {
					// The bitmap comes from the image loader that fetched the thumbnail in
					// LoadVideoDetail.
					BusinessUtil.share2Sina(VideoDetailActivity.this, curNewsInfo.get("title"), asyImg.getBitmapByUrl(imageurl), urlString);
				}
			}
			else if(viewId== R.id.btn_share_weixin){
				/* 微信分享 */
				String imageurl = curNewsInfo.get("thumburl");
				if (imageurl != null && !"".equals(imageurl)) {
					BusinessUtil.share2WeiXin(VideoDetailActivity.this, curNewsInfo.get("title"), asyImg.getBitmapByUrl(imageurl), urlString);
				}
			}
			
		}
		
	};
	
	View.OnClickListener onClickRelationListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button id is the relationInfos index set when the grid was built.
			int index = v.getId();
			RelationInfo ri = relationInfos.get(index);
			// Integer.valueOf throws when the related item's id or categoryid is not numeric.
			int programid=Integer.valueOf(ri.id);
			int categoryid=Integer.valueOf(ri.categoryid);
			// Opens the related item with this screen's category type, then finishes this activity
			// so detail pages do not stack.
			BusinessUtil.showVideoDetail(instance, programid, categoryid, getCategoryType());
			finish();
		}
	};
}
