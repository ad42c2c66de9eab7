/*
 * Builds the home screen, loads its data and routes taps to other screens. A background LoadThread
 * fetches and parses home content into the temporary lists and curHomePageImgInfo, caches the
 * background and advert images, then posts one message to the main-thread Handler. On what==0 the
 * Handler copies the lists into the live ones and builds the image slideshow; ScrollThread posts
 * what==2 to rotate a single news headline. Button, slide and headline taps check the network,
 * then start other activities. onCreate sizes the layout before calling doLoad, and onDestroy
 * interrupts the ticker and closes the database opened in onCreate.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belvenix.mobile.component.AsynDownloadImageTask;
import com.belvenix.mobile.component.ImageSlideView;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.common.MyProfile;
import com.belvenix.mobile.zsxnclient.common.ZsntDB;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.DownloadUtil;
import com.belvenix.mobile.zsxnclient.model.NewsInfo;
import com.belvenix.mobile.zsxnclient.model.RecommendInfo;
import com.belvenix.mobile.zsxnclient.model.WAPI;
import com.belvenix.mobile.zsxnclient.push.PushService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements View.OnClickListener, ImageSlideView.OnItemClickListener{
	private String tag="MainActivity";
	private LinearLayout mMainView;
	private FrameLayout mImagesView;
	private TextView mNewsView;
	private RelativeLayout mWaittingView;
	
	private ProgressBar mProgressBar;
	private TextView mTextViewMessage;
	/**
	 * Guards LoadNewsDetail: set true before execute and false in onPostExecute, so only one
	 * headline lookup runs at a time; it is separate from _bLoading.
	 */
	boolean bLoading;
	
	/**
	 * Live lists are read only on the main thread; LoadThread fills the Tmp lists, and the Handler
	 * copies them over on what==0.
	 */
	private ArrayList<RecommendInfo> mRecommendList = new ArrayList<RecommendInfo>();
	private ArrayList<RecommendInfo> mRecommendListTmp = new ArrayList<RecommendInfo>();
    private ArrayList<NewsInfo> mNewsList = new ArrayList<NewsInfo>();
	private ArrayList<NewsInfo> mNewsListTmp = new ArrayList<NewsInfo>();
	
	/**
	 * Caches news id (as a string) to the type returned by the detail lookup, so a second tap on
	 * the same headline can skip the network.
	 */
	Map<String, String> curNewsInfo;
	/**
	 * Filled by parse_home_content; LoadThread reads its "bgimage", "image" and "duration" keys.
	 */
	Map<String, String> curHomePageImgInfo;
	
	private Button btn_logo;
	private Button btn_search;
	private Button btn_apps;
	private Button btn_news;
	private Button btn_live;
	private Button btn_ondemand;
	private Button btn_upload;
	private Button btn_information;
    private Button btn_life;  
    private Button btn_bbs;
    private Button btn_set;
	private Button btn_game;
	private Button btn_download;
	private Toast toast;
	
	private LinearLayout layoutIndexbtn;

	private RadioGroup radioGroup;
	private LinearLayout layoutindexbtn_bg;

    private int screenWidth;
    private int screenHeight;
    private float density;
	private AsynDownloadImageTask _downloader = null;
	/**
	 * Set by doLoad before it starts the threads; doLoad does nothing while it is true.
	 */
	private boolean _bLoading = false;
	/**
	 * Grows by one per ticker tick; the Handler reduces it modulo the list size before each use.
	 */
	private int _curNewsIndex = 0;
	protected ImageSlideView _slideView;
	private ScrollThread scrollThread;
	
	/**
	 * Posts a ticker message (what==2) until interrupted, which onDestroy does. It waits 5 seconds
	 * between headlines, or polls every 500 ms while there is no news yet so the first headline
	 * shows soon after loading. Each doLoad that passes its guard starts one.
	 */
	private class ScrollThread extends Thread{
		@Override
		public void run() {
			while(true)
			{
				Message msg = new Message();
				msg.what = 2;
		        handler.sendMessage(msg);
				
				try {
					if (mNewsList != null
							&& mNewsList.size() > 0)
						sleep(5000);
					else
						sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
	
	/**
	 * Runs on its own thread, so it only fills the Tmp lists and files, and leaves all view work
	 * to the Handler through one posted message.
	 */
	private class LoadThread extends Thread{
		public boolean bCacheEnable = true;
		public boolean bShowTips = true;
		private int _fromCacheFlag = 0;
		@Override
		public void run() {
			// Starts at 1 so any failure (null content, non-zero parse result or an exception)
			// leaves the message at 1, which the Handler ignores.
			int ret = 1;
			try {
				String content = null;
				// Cleared first so entries from an earlier run are not mixed into the new result.
				mRecommendListTmp.clear();
				mNewsListTmp.clear();
				
				
				if ( ret != 0 ) {
						content = WAPI.get_content_from_remote_url("http://www.tvportal.example/mc/home.php");
						if (content != null) {
							int retRemoteHome = WAPI.parse_home_content(content, mNewsListTmp, mRecommendListTmp,curHomePageImgInfo);
							if (retRemoteHome == 0)
								{
								// The content is saved only after it parsed successfully.
								WAPI.save_to_private_file(MainActivity.this, content, "home.xml");	
								ret = 0;
								
								String bgimage = curHomePageImgInfo.get("bgimage");
								if(bgimage != null
										&& !"".equals(bgimage)){
									// An image already on disk is kept; otherwise the directory is
									// emptied first so only the newest background stays, then it
									// is downloaded. A missing or empty name deletes all
									// backgrounds.
									if (BusinessUtil.existImage(bgimage, BusinessUtil.bgDir)) {
										Log.i(tag, "已经存在背景图片!");
									} else {
										Log.i(tag, "不存在背景图片!");
										BusinessUtil.DeleteAllPic(BusinessUtil.bgDir);
										BusinessUtil.saveImage(bgimage,
												BusinessUtil.bgDir);
									}
								}
								else{
								Log.i(tag, "删除背景图片");
								BusinessUtil.DeleteAllPic(BusinessUtil.bgDir);
								}
								
								// Same scheme for the advert image; the duration is stored only
								// when an image is named and the duration is non-empty.
								String image = curHomePageImgInfo.get("image");
								String duration = curHomePageImgInfo.get("duration");
								if(image != null
										&& !"".equals(image)){
									if (BusinessUtil.existImage(image,
											BusinessUtil.adDir)) {
										Log.i(tag, "已经存在广告图片!");
									} else {
										Log.i(tag, "不存在广告图片!");
										BusinessUtil.DeleteAllPic(BusinessUtil.adDir);
										BusinessUtil.saveImage(image, BusinessUtil.adDir);
									}
									if(duration!= null
											&& !"".equals(duration)){
										MyProfile.save_ad_duration(MainActivity.this, duration);
									}
								}
								else{
									Log.i(tag, "删除广告图片");
									BusinessUtil.DeleteAllPic(BusinessUtil.adDir);
								}
							} 
						}
				}			
				Log.v(tag,content);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.v(tag,"RecommendListTmp size:"+mRecommendListTmp.size());
			Log.v(tag,"NewsListTmp size:"+mNewsListTmp.size());
			
			// Sent after the try/catch, so the Handler gets exactly one message per run even when
			// loading failed.
			Message msg = new Message();
			
			// arg1 carries _fromCacheFlag and arg2 carries bShowTips as 1 or 0; the Handler reads
			// neither.
			msg.what = ret;
			msg.arg1 = _fromCacheFlag;
			msg.arg2 = (this.bShowTips) ? 1 : 0;
	        handler.sendMessage(msg);
		}
	}

	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs on the
	 * UI thread for messages from both worker threads.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what == 0){
				if (mRecommendList != null) {
					mRecommendList.clear();
				}
				for (int i = 0; i < mRecommendListTmp.size(); i++) {
					mRecommendList.add(mRecommendListTmp.get(i));
				}
				// Needs mRecommendList filled first, because it adds one radio button per
				// recommendation.
				buildSlideView();
				ArrayList<ImageSlideView.SlideImageItem> dataList = new ArrayList<ImageSlideView.SlideImageItem>();
				for (int i = 0; i < mRecommendList.size(); i++) {
					RecommendInfo ri = mRecommendList.get(i);
					ImageSlideView.SlideImageItem item = new ImageSlideView.SlideImageItem();
					item.resId = 0;
					item.imageUrl = ri.imageUrl;
					item.title = ri.title;
					item.itemId = ri.id;
					dataList.add(item);
				}
				_slideView.setImageList(dataList);
				
				if (mNewsList != null) {
					mNewsList.clear();
				}
				for (int i = 0; i < mNewsListTmp.size(); i++) {
					mNewsList.add(mNewsListTmp.get(i));
				}
			}else if (msg.what == 2) {
				if (mNewsList != null
						&& mNewsList.size() > 0) {
					// Example: with 3 headlines and the index at 3, it becomes 0, the first
					// headline shows, then the index moves to 1. The modulo also keeps the index
					// valid if the list shrank.
					_curNewsIndex = _curNewsIndex % mNewsList.size();
					mNewsView.setText(mNewsList.get(_curNewsIndex).title);
					// The tag carries the NewsInfo that onClick reads when the headline is tapped.
					mNewsView.setTag(mNewsList.get(_curNewsIndex));
					mNewsView.setOnClickListener(MainActivity.this);
					_curNewsIndex++;
				} else {
					// With no news the listener is removed, so a tap never reaches onClick without
					// a NewsInfo tag.
					mNewsView.setText("");
					mNewsView.setOnClickListener(null);
				}
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Publishes this activity through a static field of BusinessUtil.
		BusinessUtil.mainactivity = this;
		ZsntDB db = ZsntDB.getInstance();
		// Opened here and closed in onDestroy.
		db.db_open(this);
		
		DownloadUtil.initDownloadList(this);
		
		Intent it = new Intent();
		it.setClass(this, PushService.class);
		startService(it);	
		
		_downloader = new AsynDownloadImageTask();
		// Limits image downloads to two at once.
		_downloader.setMaxConcurrentTaskCount(2);
				
		// Must come before setContentView, which Android enforces by throwing otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_main);
		
		bLoading = false;
		
		curNewsInfo = new HashMap<String, String>();
		curHomePageImgInfo = new HashMap<String, String>();
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;
		density = metric.density;
		
		mMainView = (LinearLayout)findViewById(R.id.ll_main);
		mImagesView = (FrameLayout)findViewById(R.id.ll_images);
		mNewsView = (TextView)findViewById(R.id.tv_news);

		
		layoutIndexbtn = (LinearLayout) findViewById(R.id.ll_indexbtn);
		layoutindexbtn_bg = (LinearLayout)findViewById(R.id.ll_indexbtn_bg);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// Relies on screenHeight and mImagesView, both set just above.
		int tempHeight = getLayoutIndexbtnHeight();
		LinearLayout.LayoutParams bgLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Background height is the larger of the space below the news strip and 3/4 of the screen
		// width. Example: width 480 gives 360; a remaining height of 400 wins.
		if(tempHeight > screenWidth *3/4){
			bgLayoutParams.height = tempHeight;
		}
		else{
			bgLayoutParams.height = screenWidth *3/4;
		}
		
		layoutindexbtn_bg.setLayoutParams(bgLayoutParams);
		
		
		// Uses the background cached by an earlier LoadThread run; if there is none, the layout
		// keeps its own background.
		Drawable drawable_bg = BusinessUtil.getHomePageImg(BusinessUtil.bgDir);
		if(drawable_bg != null){
			layoutindexbtn_bg.setBackgroundDrawable(drawable_bg);
		}
		
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The button grid itself always gets 3/4 of the screen width.
		linearParams.height = screenWidth *3/4;
		
		layoutIndexbtn.setLayoutParams(linearParams);

		btn_logo = (Button)findViewById(R.id.btn_logo);
		btn_logo.setVisibility(View.VISIBLE);
		
		btn_search = (Button)findViewById(R.id.btn_search);
		btn_search.setVisibility(View.VISIBLE);
		btn_search.setOnClickListener(this);
		
		btn_apps = (Button)findViewById(R.id.btn_apps);
		btn_news = (Button)findViewById(R.id.btn_news);
		btn_live = (Button)findViewById(R.id.btn_live);
		btn_ondemand = (Button)findViewById(R.id.btn_on_demand);
		btn_upload = (Button)findViewById(R.id.btn_upload);
		btn_information = (Button)findViewById(R.id.btn_information);
		btn_life = (Button)findViewById(R.id.btn_life);
		btn_bbs = (Button)findViewById(R.id.btn_bbs);
		btn_set = (Button)findViewById(R.id.btn_set);
		btn_game = (Button)findViewById(R.id.btn_game);
		btn_download = (Button)findViewById(R.id.btn_download);
		
		btn_apps.setOnClickListener(this);
		btn_news.setOnClickListener(this);
		btn_live.setOnClickListener(this);
		btn_ondemand.setOnClickListener(this);
		btn_upload.setOnClickListener(this);
		btn_information.setOnClickListener(this);
		btn_life.setOnClickListener(this);
		btn_bbs.setOnClickListener(this);
		btn_set.setOnClickListener(this);
		btn_game.setOnClickListener(this);
		btn_download.setOnClickListener(this);
		
		// Called last, because the Handler's what==0 path uses mImagesView, radioGroup and
		// mNewsView found above.
		doLoad(true,true);
	}
	
	  @Override 
	  protected void onDestroy() { 
		super.onDestroy();
		MyUtils.showLog("onDestroy");	
		// Interrupting ends ScrollThread's sleep, and its run method returns.
		if (scrollThread != null)
			scrollThread.interrupt();
		ZsntDB db = ZsntDB.getInstance();
		db.db_close();
	  } 
	  
	/**
	 * Computes the screen height left after the status bar, title bar, image area and news strip.
	 * The title and image heights are read from layout params, so they count only when the layout
	 * gives them fixed sizes.
	 */
	public int getLayoutIndexbtnHeight(){
		int statuBarHeight = 0;
		// status bar height is read from the internal dimen resource
		try {  
        // Reads the status bar dimen by reflection; if any step throws, the height stays 0 and the
        // result grows by that amount.
        Class<?> c = Class.forName("com.android.internal.R$dimen");  
        Object obj = c.newInstance();  
        Field field = c.getField("status_bar_height");  
        int x = Integer.parseInt(field.get(obj).toString());  
        statuBarHeight = getResources().getDimensionPixelSize(x);   
    } catch (Exception e1) {  
        e1.printStackTrace();  
    }  
		    
		RelativeLayout relativeLayoutTitle =(RelativeLayout) findViewById(R.id.title);
		
		RelativeLayout.LayoutParams lpLayoutParamstitle = (RelativeLayout.LayoutParams) relativeLayoutTitle.getLayoutParams();
		int relativeLayoutTitleTitleHeight = lpLayoutParamstitle.height;
		
		LinearLayout.LayoutParams lpLayoutParams = (LinearLayout.LayoutParams) mImagesView.getLayoutParams();
		int imagesViewHeight = lpLayoutParams.height;
		
		LinearLayout linearLayoutNews  = (LinearLayout) findViewById(R.id.ll_news);
		// Measured with unspecified specs because the view has not been laid out yet during
		// onCreate.
		linearLayoutNews.measure(0, 0);
		int newsViewHeight = linearLayoutNews.getMeasuredHeight();
		
		// Example: 800 - (25 + 50 + 200 + 30) = 495.
		return screenHeight - (statuBarHeight + relativeLayoutTitleTitleHeight + imagesViewHeight + newsViewHeight);
		
	}
	
	private void doLoad(boolean bCacheEnable,boolean showTips){
		if (!_bLoading)
		{
			_bLoading = true;
			// Without a network it only shows a toast; loading still starts.
			if (! CommonUtil.isOpenNetwork(this))
				showToast(R.string.msg_nonet);
			LoadThread loadThread = new LoadThread();
			loadThread.bCacheEnable = bCacheEnable;
			loadThread.bShowTips = showTips;
			loadThread.start();
			
			// The ticker starts with the load and polls every 500 ms until headlines arrive.
			scrollThread = new ScrollThread();
			scrollThread.start();
		}
	}
	
	/**
	 * Builds the overlay once and reuses it on later shows, changing only its text and spinner;
	 * hiding it removes it and drops the reference, so the next show builds a new one.
	 */
	public void showWaitting(boolean bShow,String message,boolean bShowIndictor)
	{
	    if (bShow)
	    {
	    	if (mWaittingView == null)
	    	{
	    		mWaittingView = new RelativeLayout(this);
	    		mWaittingView.setBackgroundColor(Color.TRANSPARENT);
	    		mWaittingView.setClickable(false);
		    	mProgressBar = new ProgressBar(this);
		    	mProgressBar.setIndeterminate(true);
		    	// Ids 1 and 2 let the message text be placed BELOW the progress bar.
		    	mProgressBar.setId(1);
		    	
		    	RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(MyUtils.dip2px(this,30),MyUtils.dip2px(this,30));
		    	rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		    	mWaittingView.addView(mProgressBar,rlp1);
		    	
		    	mTextViewMessage = new TextView(this);
		    	
		    	mTextViewMessage.setTextSize(16);
		    	mTextViewMessage.setBackgroundColor(Color.TRANSPARENT);
		    	mTextViewMessage.setTextColor(Color.WHITE);

		    	   	
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
				rlp.addRule(RelativeLayout.BELOW, 1);
				rlp.topMargin = MyUtils.dip2px(this,10);
				mTextViewMessage.setId(2);
				mWaittingView.addView(mTextViewMessage,rlp);
				
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams
						(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
								
				mMainView.addView(mWaittingView, flp);
	    	}
	    	mTextViewMessage.setText(message);
	    	if(bShowIndictor) mProgressBar.setVisibility(View.VISIBLE);
	    	else
	    		mProgressBar.setVisibility(View.GONE);
	    }
	    else if (mWaittingView != null)
	    {
	    	if(mWaittingView.getParent() != null)
	    	{
		    	mWaittingView.setVisibility(View.GONE);
		    	mMainView.removeView(mWaittingView);
	    	}
	    	
	    	mWaittingView = null;	    	
	    }
	}
	

	private void showToast(int resId) {
		// Kept in a field so onPause can cancel it.
		toast = CommonUtil.getToastInstance(this, getString (resId), -1);
		toast.show ();		
	}

	private void buildSlideView() {
        // Added at index 0, so later children of mImagesView are drawn on top of the slideshow.
        ImageSlideView slideView = new ImageSlideView(this);
        slideView.setOnItemClickListener(this);
        this._slideView = slideView;
        mImagesView.addView(_slideView, 0);
        
		// Each radio button is 24 by 12 pixels.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24,12);
		for (int i = 0; i < mRecommendList.size(); i++) {
			RadioButton radio = (RadioButton) LayoutInflater.from(this).inflate(R.layout.radiobutton,null);
			radio.setLayoutParams(layoutParams);
			// Each radio's id is its slide index, so check(0) selects the first slide.
			radio.setId(i);
			radioGroup.addView(radio);
		}
		radioGroup.check(0);
        _slideView.setRadioGroup(radioGroup);
	}
	
	@Override
	public void onClick(View v) {
		// Every tap, the headline included, is refused with a toast when there is no network.
		if (! CommonUtil.isOpenNetwork(this))
			showToast(R.string.msg_nonet);
		else {
			int id = v.getId();
			
					if (id == R.id.btn_search){
							Log.v(tag,"click btn_search");
							Intent searchIntent = new Intent(this,SearchActivity.class);
							startActivity(searchIntent);
					}else if (id == R.id.btn_apps){
							Log.v(tag,"click btn_apps");
							String s = "?W="+screenWidth+"&H="+screenHeight+"&D="+density;
							BusinessUtil.showUrl(this, "http://www.tvportal.example/mc/xnweb/index.php",false);
					}else if (id == R.id.btn_bbs){
							Log.v(tag,"click btn_bbs");
							BusinessUtil.showUrl(this, "http://i.tvportal.example/forum.php?mobile=yes",false);
					}else if (id == R.id.btn_information){
							Log.v(tag,"click btn_information");
							Intent picturesIntent = new Intent(this,PicturesActivity.class);
							startActivity(picturesIntent);	
					}else if (id == R.id.btn_download){
						Log.v(tag,"click btn_download");
						Intent intent = new Intent(this,DownloadActivity.class);
						startActivity(intent);
					}else if (id == R.id.btn_life){
						Log.v(tag,"click btn_life");
						Intent intent = new Intent(this,SubscribeActivity.class);
						startActivity(intent);
					}else if (id == R.id.btn_live) {
						Log.v(tag,"click btn_live");
						Intent live = new Intent(this, XNLiveActivity.class);
						startActivity(live);
					}else if (id == R.id.btn_news) {
						Log.v(tag,"click btn_news");
						Intent newsIntent = new Intent(this, NewsActivity.class);
						newsIntent.putExtra("page", "news");
						startActivity(newsIntent);
					}else if (id == R.id.btn_on_demand) {
						Log.v(tag,"click btn_on_demand");
						Intent videoIntent = new Intent(this, NewsActivity.class);
						videoIntent.putExtra("page", "video");
						startActivity(videoIntent);
					}else if (id == R.id.btn_set) {
						Log.v(tag,"click btn_set");
						Intent set = new Intent(this, SetActivity.class);
						startActivity(set);
					}else if (id == R.id.btn_game) {
						Log.v(tag,"click btn_game");
						Intent game = new Intent(this, CollectActivity.class);
						startActivity(game);
					}else if (id == R.id.btn_upload){
							Log.v(tag,"click btn_upload");
							boolean hascard = MyUtils.checkSdCardExists();
							if(!hascard)
								showToast(R.string.msg_needSDCard);
							else{
								Intent upload = new Intent(this, UploadActivity.class);
								startActivity(upload);
							}
					}else if (id == R.id.tv_news){
						
							// The tag was set by the Handler's ticker path.
							int programid = ((NewsInfo)v.getTag()).id;
							int categoryid = ((NewsInfo)v.getTag()).categoryid;
						
							// On a cache hit it opens the detail at once; on a miss it starts
							// LoadNewsDetail unless one is already running, and otherwise the tap
							// is ignored.
							String type = curNewsInfo.get(programid+"");
							if(type != null)
							{
								if (type.equals("video")){
									BusinessUtil.showVideoDetail(this, programid,categoryid,"news");
								}
								else {
									showNewsDetail(programid,categoryid);
								}
								
							}else
							{
								if (!bLoading) 
			        			{
				    				bLoading = true;
				    				new LoadNewsDetail().execute(programid,categoryid);
			        			}
							}
						}
		}
	}
		/**
		 * Takes the program id and category id as boxed Integers, in that order, from execute.
		 */
		private class LoadNewsDetail extends
		AsyncTask<Object, Void, Void> {
		int programid;
		int categoryid;
		Map<String, String> detail = new HashMap<String, String>();	// 详情，只在本任务中读写
		@Override
		protected Void doInBackground(Object... params) {
			programid = ((Integer) params[0]).intValue();
			categoryid = ((Integer) params[1]).intValue();
			String url = "http://www.tvportal.example/mc/getnewsdetail.php?newsid=" + programid + "&categoryid=" + categoryid;
			String detailContent = WAPI.get_content_from_remote_url(url);

			// Parses into this task's own map, so curNewsInfo is only touched on the main thread.
			// onPostExecute reads its "type" key afterwards.
			WAPI.parse_news_detail_content(detailContent, detail);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Log.v(tag,"获取新闻类型成功！");
			bLoading = false;
			String type = detail.get("type");

			// A null type is stored too; because get then returns null, the next tap on that
			// headline fetches again.
			curNewsInfo.put(programid+"", type);

			// "video".equals is null-safe, so a missing type falls through to the news detail.
			if ("video".equals(type))
				BusinessUtil.showVideoDetail(MainActivity.this, programid,categoryid,"news");
			else{

				showNewsDetail(programid,categoryid);
			}


		}
	}


	/**
	 * Hands the recommendation's link to BusinessUtil.playVideo together with this activity's
	 * handler.
	 */
	private void playVideo(RecommendInfo recommendInfo)
	{

		String curPlayUrl = recommendInfo.link;

		String title = recommendInfo.title;
		BusinessUtil.playVideo(MainActivity.this, curPlayUrl, handler);

	}



	@Override
	public void onItemClick(ImageSlideView view, int itemIndex) {
		if (! CommonUtil.isOpenNetwork(this))
			showToast(R.string.msg_nonet);
		else {
			RecommendInfo ri = mRecommendList.get(itemIndex);
			if ("news".equals(ri.action)){
				int programid = Integer.valueOf(ri.param1);
				int categoryid = Integer.valueOf(ri.param2);
				showNewsDetail(programid,categoryid);
			}
			else if ("webpage".equals(ri.action)){
				BusinessUtil.showUrl(this,ri.link);
			}			    
			else if ("video".equals(ri.action)){
				int programid = Integer.valueOf(ri.param1);
				int categoryid = Integer.valueOf(ri.param2);
				BusinessUtil.showVideoDetail(this,programid,categoryid,"news");
			}
			else if ("dvideo".equals(ri.action)){
				int programid = Integer.valueOf(ri.param1);
				int categoryid = Integer.valueOf(ri.param2);
				BusinessUtil.showVideoDetail(this,programid,categoryid,"video");
			}
			else if ("picture".equals(ri.action)){
				int programid = Integer.valueOf(ri.param1);
				int categoryid = Integer.valueOf(ri.param2);
				BusinessUtil.showPictureDetail(this,programid,categoryid);
			}
		}
	}

		/**
		 * Both ids are passed as string extras.
		 */
		private void showNewsDetail(int id,int categoryid) {
			Intent intent = new Intent(this,NewsDetailActivity.class);
			intent.putExtra("programId", String.valueOf(id));
			intent.putExtra("categoryid", String.valueOf(categoryid));
			startActivity(intent);
		}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down shows the exit confirmation; the event is still passed to super
        // afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            	exitApp();
            }
        }
        return super.dispatchKeyEvent(event);
	}
	
	private void exitApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系统提醒");
		builder.setMessage("是否要退出掌上西宁？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.finish();
				// After finish, exits the process.
				System.exit(0);
				
			}
		});
		// A null listener means Cancel only dismisses the dialog.
		builder.setNegativeButton("取消", null);
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	@Override
	public void onPause() {
		    super.onPause();
		    // Pairs with StatService.onResume in onResume, so statistics cover only the time the
		    // screen is visible.
		    StatService.onPause(this);
			// Cancels a toast still pending so it does not show over the next screen.
			if (toast != null)
				toast.cancel();
		}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

}
