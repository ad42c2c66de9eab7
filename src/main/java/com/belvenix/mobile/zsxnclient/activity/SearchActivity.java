/*
 * Runs a keyword search over a remote news list and shows the results as a paged list. doSearch
 * checks the network and the keywords, sets the first page URL, bumps searchNo and starts a
 * LoadNewsList task unless one is already running. The task fetches and parses a page off the UI
 * thread, then on the UI thread either swaps in the grown list or, if a newer search began
 * meanwhile, reloads from that search's first page. The scroll listener loads further pages at the
 * bottom, and the adapter renders newsList. Rows open a detail screen by item type, and video rows
 * start playback through BusinessUtil with the shared handler.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.AsyncImageLoader;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.CategoryInfo;
import com.belvenix.mobile.zsxnclient.model.NewsInfo;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.util.ArrayList;

public class SearchActivity extends StatActivity implements AdapterView.OnItemClickListener,View.OnClickListener{
	
	private final String tag = "SearchActivity";
	private Button btn_back;
	private Button btn_search;
	private EditText edt_search;
	private TextView tv_msg_search;
	public ListView listView;
	private View loadingView;
	private NewsAdapter newsAdapter;
	private ArrayList<NewsInfo> newsList;
	private String nextpageUrl;
	private boolean isLoading = false;			//是否正在加载列表,用来避免同时下载多次列表导致的错误
	private int searchNo;			//第几次搜索，载入中开始的新搜索使旧的页作废
	
	private LayoutInflater inflater;
	private AsyncImageLoader asyImg;
	private SearchActivity instance;
	private Toast toast;
	
	private Handler handler;
	ProgressDialog pd; 
	int progressStatus = 0;
	final int PROGRESS_DIALOG = 277; 
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initMainViews();
        pd = BusinessUtil.getDownloadProgressDialog(this);
        // Passed to BusinessUtil.playVideo, so playback calls can post messages back here; each
        // message code either updates, shows or dismisses the progress dialog.
        handler = new Handler() {
  		   public void handleMessage(Message msg) {   
  		         if(msg.what==257) {  
  		        	 // Multiplies before dividing so integer division keeps the percent: arg1=200,
  		        	 // arg2=50 gives 5000/200 = 25, while 50/200 would give 0.
  		        	 progressStatus = (msg.arg2 * 100)/msg.arg1;
  		        	 pd.setProgress(progressStatus);
  		        	 if(progressStatus >= 100)
  		        		 pd.dismiss(); 
  		         }
  		         else if(msg.what==258) { 
  		             showDialog(PROGRESS_DIALOG);  
  		         }
  		         else if(msg.what == 261) {
  		        	pd.dismiss();
  		        	// Replays curPlayUrl, the URL recorded by playVideo.
  		        	BusinessUtil.playVideo(instance, curPlayUrl, handler);
  		         }
  		         else if(msg.what == 260) {
  		        	pd.dismiss();
  		        	BusinessUtil.showMsgDialog(instance, "下载成功！");
  		         }
  		         else if(msg.what == 259) {
  		        	pd.dismiss();
  		        	BusinessUtil.showMsgDialog(instance, "下载失败！");
  		         }
  		         else if(msg.what == 262) {
  		        	pd.dismiss();
  		        	BusinessUtil.showMsgDialog(instance, "未知错误，请重试！");
  		         }
  		   }
  		      
  	   }; 
    }
    
    
    
    //初始化界面数据
    private void initMainViews(){
    	// Kept so the handler, the scroll listener and ItemClickListener can pass the activity as
    	// a Context.
    	instance = this;
    	
    	inflater = LayoutInflater.from(this);
    	asyImg = new AsyncImageLoader();
    	
    	// Must come before setContentView, or the platform throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题      
    	setContentView(R.layout.activity_search); 
    	
        this.btn_back = (Button)findViewById(R.id.btn_back);
        this.btn_back.setVisibility(View.VISIBLE);
        this.btn_back.setOnClickListener(this);
        
        this.btn_search = (Button)findViewById(R.id.btn_search);
        this.btn_search.setOnClickListener(this);
        this.edt_search = (EditText)findViewById(R.id.edt_search);
        this.tv_msg_search = (TextView)findViewById(R.id.tv_msg_search);
        
        //监听文本框软键盘回车键 
        this.edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	// Returning false leaves the editor's default action handling in place after the
        	// search runs.
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event){ 
	            doSearch();
	            return false;
        	}
        });

        this.listView = (ListView) findViewById(R.id.listView);
        loadingView = inflater.inflate(R.layout.message_foot_more, null);
        this.newsAdapter = new NewsAdapter();
        // The footer is added before setAdapter, which older platform versions require. It also
        // doubles as the loading indicator.
        this.listView.addFooterView(loadingView);
        this.listView.setAdapter(this.newsAdapter);
        this.listView.setOnScrollListener(listScrollListener);
        this.listView.setOnItemClickListener(this);
        
    }
    
    private boolean isNewSearch = true;

    private void doSearch(){
    	Log.v(tag, "执行搜索,关键字：" + edt_search.getText().toString());
    	if (!CommonUtil.isOpenNetwork(this)){
    		this.showToast(R.string.msg_nonet);
    		return;
    	}
    	//执行搜索之前先隐藏软键盘
    	InputMethodManager inputMethodManager =   (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	// Trimmed first, so input of only spaces counts as empty and is refused below.
    	String keywords = CommonUtil.StrTrim(edt_search.getText().toString());
    	if ("".equals(keywords)){
    		this.showToast(R.string.msg_search_null);
    		return;
    	}
    	isNewSearch = true;
    	nextpageUrl = WAPI.get_search_list_url(keywords);
    	// Every LoadNewsList records searchNo when it is created, so bumping it here marks any
    	// task still running as stale.
    	searchNo++;
    	showToast(R.string.msg_loading);
    	if (listView.getFooterViewsCount() == 0)
    		listView.addFooterView(loadingView);
    	// If a load is already running, it drops its page when it ends and starts this search's
    	// first page instead.
    	if (!isLoading){
	    	// A null list tells the next task to treat its page as the whole list rather than
	    	// appending to it.
	    	newsList = null;
	    	newsAdapter.notifyDataSetChanged();
			new LoadNewsList().execute();
    	}
    }
    

    public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back: 
				Log.v(tag, "click btn_back");
				this.finish();
				break;
			case R.id.btn_search: 
				Log.v(tag, "click search");
				doSearch();
				
				break;
		}
	}
	
    private void showToast(int resId){
    	toast = CommonUtil.getToastInstance(instance, getString(resId), -1);
       	toast.show();
    }
    
  //创建进度条
    @Override 
    public Dialog onCreateDialog(int id, Bundle args) {  
    	System.out.println("------create------");
        // A fresh dialog replaces pd, so the handler's later setProgress and dismiss calls act on
        // the dialog that is shown.
        if (id == PROGRESS_DIALOG) {  
        	pd = BusinessUtil.getDownloadProgressDialog(this);
        }
       // For ids other than PROGRESS_DIALOG this returns the dialog made in onCreate.
       return pd;
    }  
	
	/*列表点击*/
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Log.v(tag, "click item " + position);
		if (!CommonUtil.isOpenNetwork(this)){
    		this.showToast(R.string.msg_nonet);
    		return;
    	}
		// Adapter positions start after header views. Clicks on the footer land at index >= size
		// and are ignored by the check below.
		position = position - this.listView.getHeaderViewsCount();
		if (newsList != null && position < newsList.size()){
			NewsInfo ni = newsList.get(position);
			int programid = ni.id;
			int categoryid = ni.categoryid;
			// "video" items open the video detail in "news" mode, "dvideo" in "video" mode, and
			// "picture" items the picture detail. Any other type opens the news detail.
			if ("video".equals(ni.type)){
				BusinessUtil.showVideoDetail(this, programid, categoryid ,"news");
			}
			else if ("dvideo".equals(ni.type)){
				BusinessUtil.showVideoDetail(this, programid, categoryid ,"video");
			}else if ("picture".equals(ni.type)){
				BusinessUtil.showPictureDetail(this, programid, categoryid);
			}else{
				BusinessUtil.showNewsDetail(this, programid, categoryid);
			}
		}
	}
	
	
	//播放视频
	private String curPlayUrl;
	private void playVideo(NewsInfo newsInfo){
		// Stored so the handler can replay the same URL when it receives message 261.
		curPlayUrl = newsInfo.downurl; 
		BusinessUtil.playVideo(instance, curPlayUrl, handler);
	}
	
	/*listutem滚动事件*/
	private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
		private boolean isLastRow = false;
	 
		// 滚动到底部并停止时加载下一页
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 当不滚动时
			if (view.getLastVisiblePosition() == (view.getCount() - 1)  && scrollState == SCROLL_STATE_IDLE) {
				if (nextpageUrl != null && !"".equals(nextpageUrl)){
					showToast(R.string.msg_loading);
					Log.v(tag,"nextpageaaa:" + nextpageUrl);
					// The flag stops a second page load from starting while one is running, which
					// would append the same page twice.
					if (!isLoading){
						new LoadNewsList().execute();
					}
				}
			}
		}
	 
		// 计算最后一行日志
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			// 计算最后一行
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
				CommonUtil.writeLog("SearchActivity.onScroll:lastrow[firstVisibleItem:" + firstVisibleItem + ";visibleItemCount:" + visibleItemCount + ";totalItemCount:" + totalItemCount + "]");
				if (nextpageUrl != null && !"".equals(nextpageUrl)){
					showToast(R.string.msg_loading);
				}
			}
		}
	 
	};

	private class LoadNewsList extends AsyncTask<Object, Void, Void> {
		private ArrayList<NewsInfo> loaded;	// 载入的列表，在界面线程中换上
		/**
		 * Field initializers run on the UI thread when the task is created, fixing the page URL
		 * and the search number at that moment.
		 */
		private String url = nextpageUrl;	// 本任务载入的页
		private String next;	// 下一页地址，在界面线程中记下
		private int no = searchNo;	// 本任务所属的搜索

		@Override
		protected void onPreExecute() {
			// Set in execute(), on the UI thread, so a second scroll or search cannot start
			// another task before this one runs.
			isLoading = true;
		}

		@Override
		protected Void doInBackground(Object... params) {
			if (url != null && !"".equals(url)){
				String scontent = WAPI.get_content_from_remote_url(url);
				MyUtils.showLog("content:" + scontent);
				ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();
				CategoryInfo nextPageInfo = new CategoryInfo();
				WAPI.parse_search_list_content(scontent, dataList, nextPageInfo);
				// A page with no next link leaves next, and so nextpageUrl, null or empty, which
				// stops further page loads and removes the footer after posting.
				next = nextPageInfo.getNextpage();
				Log.v(tag, "nextpageUrl:" + nextPageInfo.getNextpage());
				
				// A null list means this is the first page of a new search, so the page becomes
				// the whole list; later pages are appended to a copy of it, shown in onPostExecute.
				if (newsList != null){
					// An empty page while appending ends paging even if the parser returned a next
					// link.
					if (dataList.size() == 0){
						next = "";
					}
					// Appending to a copy leaves the adapter's list untouched until onPostExecute
					// swaps it in on the UI thread.
					loaded = new ArrayList<NewsInfo>(newsList);
					for (int i=0;i<dataList.size();i++){
						loaded.add(dataList.get(i));
					}
				}else{
					loaded = dataList;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.v(tag,"新闻列表载入成功！");
			// A search started while this page loaded: its first page is loaded in place of this one.
			if (no != searchNo){
				newsList = null;
				newsAdapter.notifyDataSetChanged();
				new LoadNewsList().execute();
				return;
			}
			nextpageUrl = next;
			// The footer is removed once there is no next page; a new search adds it back.
			if (nextpageUrl == null || "".equals(nextpageUrl)){
				listView.removeFooterView(loadingView);
			}
			// loaded stays null when the task had no URL, so the current list is kept.
			if (loaded != null)
				newsList = loaded;
			newsAdapter.notifyDataSetChanged();
			// The no-result message applies only to a search's first page; an empty later page
			// keeps the list visible.
			if(isNewSearch && (newsList == null || newsList.size() == 0)){
				listView.setVisibility(View.GONE);
				tv_msg_search.setText(R.string.msg_search_noresult);
				tv_msg_search.setVisibility(View.VISIBLE);
			}else{
				listView.setVisibility(View.VISIBLE);
				tv_msg_search.setVisibility(View.GONE);
			}
			isLoading = false;
			isNewSearch = false;
		}

	}
	
	
	private final class NewsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list, used while a new search's first page loads, shows as empty.
			return newsList == null ? 0:newsList.size();
		}

		public Object getItem(int position) {
			// Returns the position, not the item; onItemClick reads newsList itself.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows past the list return null rather than throwing.
			if(newsList == null || (newsList.size() - 1 < position)){
				return null;
			}
			NewsHolder holder;
			// Rows are reused: a new row is inflated once and its child views are cached in a
			// NewsHolder tag, so later binds skip the lookups.
			if (convertView == null) {
				holder = new NewsHolder();
				convertView = inflater.inflate(R.layout.listitem_news, null);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.publishtime = (TextView) convertView.findViewById(R.id.tv_publishtime);
				holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
				holder.dv = (ImageView) convertView.findViewById(R.id.iv_dv);
				holder.play = (Button)  convertView.findViewById(R.id.btn_play);
				convertView.setTag(holder);
			} else {
				holder = (NewsHolder) convertView.getTag();
			}

			//显示摘要
			NewsInfo newsinfo = newsList.get(position);
			holder.title.setText(newsinfo.title);
			holder.publishtime.setText(newsinfo.publishtime);
			
			//显示缩略图
			String imageurl = newsinfo.thumburl;
			// The placeholder first, so a reused row does not show the previous item's image.
			holder.thumb.setImageResource(R.drawable.default_thumb);
			if (imageurl != null && !"".equals(imageurl)){
				asyImg.LoadImage(imageurl, holder.thumb);
			}
			
			if ("video".equals(newsinfo.type) || "dvideo".equals(newsinfo.type)){
				holder.play.setVisibility(View.VISIBLE);
				holder.dv.setVisibility(View.VISIBLE);
				//为点击视频添加监听
				ItemClickListener itemClick = new ItemClickListener();
				holder.play.setTag(newsinfo);		//存放新闻对象到按钮的Tag属性
				holder.thumb.setTag(newsinfo);
				holder.play.setOnClickListener(itemClick);
				holder.thumb.setOnClickListener(itemClick);
			}else{
				holder.play.setVisibility(View.GONE);
				holder.dv.setVisibility(View.GONE);
				// Non-video rows may reuse a row bound to a video, whose thumbnail still has a
				// click listener. Turning clickability off stops that thumbnail from starting
				// playback.
				holder.thumb.setClickable(false);
			}
			return convertView;
		}

		class NewsHolder {
			TextView title;
			TextView publishtime;
			ImageView thumb;
			ImageView dv;
			Button play;
		}
	}
	
	//点击图片播放的事件监听
    class ItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!CommonUtil.isOpenNetwork(instance)){
	    		showToast(R.string.msg_nonet);
	    		return;
	    	}
			// The thumbnail and the play button do the same thing: play the NewsInfo stored in the
			// clicked view's tag.
			switch (v.getId()) {
				case R.id.iv_thumb: 
					CommonUtil.writeLog("点击图片");
					playVideo((NewsInfo) v.getTag());
					break;
				case R.id.btn_play: 
					CommonUtil.writeLog("点击播放");
					playVideo((NewsInfo) v.getTag());
					break;
			}
		}
    	
    }
	
}
