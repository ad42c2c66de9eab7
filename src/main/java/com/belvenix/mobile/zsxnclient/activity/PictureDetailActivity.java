/*
 * Shows a news item's pictures as a swipeable gallery. onCreate reads the favorite state, builds
 * the views and places a HackyViewPager beneath the layout's own views, then starts
 * LoadPictureDetail. That task fetches and parses the picture URLs, title and item info on a
 * worker thread. On the UI thread it copies them into picUrlList and curNewsInfo and attaches a
 * ViewPagerAdapter. The adapter gives each page a PhotoView that shows a placeholder while
 * AsyncImageLoader loads the picture. When a page is removed, the adapter recycles its bitmap and
 * drops it from the loader cache. curPicIndex, kept by the page listener, tells download and share
 * which picture to use, and tapping a picture shows or hides the title bar, caption and button
 * row.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvenix.mobile.gallery.HackyViewPager;
import com.belvenix.mobile.gallery.PhotoView;
import com.belvenix.mobile.gallery.PhotoViewAttacher;
import com.belvenix.mobile.utils.AsyncImageLoader;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.SelectSharePopWindow;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureDetailActivity extends Activity implements OnClickListener{
	private String tag="PictureDetailActivity";

	/**
	 * Whether the bars are visible. It starts true in initMainViews and flips on each picture tap.
	 */
	private boolean bShowButton;
	private Button btn_back,btn_collect,btn_share,btn_comment,btn_download;		// 顶部菜单按钮
	private LinearLayout ll_buttons;
	private RelativeLayout rl_titlebar;
	private TextView tv_Title;
	private HackyViewPager viewPager;
	/**
	 * Null until LoadPictureDetail finishes, so the pager shows no pages before then.
	 */
	ViewPagerAdapter viewPagerAdapter;
	
	RelativeLayout rl_Main;


	Map<String, String> curNewsInfo;
	List<String> picUrlList;
	/**
	 * Index into picUrlList of the page on screen. It is 0 at start and after loading, then set by
	 * onPageSelected.
	 */
	int curPicIndex;
	/**
	 * Written on the worker thread and read on the UI thread for the caption and as the share
	 * title.
	 */
	String titleString;
	private boolean bCollect;
	
	SelectSharePopWindow shareWindow;	//分享窗口
	ViewPager.OnPageChangeListener onPageChangeListener;	//图片翻动监听器
	private AsyncImageLoader asyImg;	//图片加载缓存
	private Toast toast;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Uses only the intent, so it can run before the layout is set.
        bCollect = BusinessUtil.hasCollect(getProgramId());
        setContentView(R.layout.activity_picture_detail);

        initMainViews();
    	new LoadPictureDetail().execute();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    }
	

	private void initMainViews() {
		
		rl_Main = (RelativeLayout)findViewById(R.id.main);
		
		// Created in code and inserted as child 0 of the main layout, so it is drawn first,
		// beneath the title bar and buttons from the layout.
		viewPager = new HackyViewPager(this);
		onPageChangeListener = new ViewPager.OnPageChangeListener() {			
			@Override
			public void onPageSelected(int position) {
				curPicIndex = position;
				// Example: position 2 of 5 pictures shows (3/5) before the title, because
				// positions start at 0.
				tv_Title.setText("(" + (position+1) + "/" + picUrlList.size() + ")" + titleString);
			}			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		};
		viewPager.setOnPageChangeListener(onPageChangeListener);
		rl_Main.addView(viewPager, 0);
		// 头部Bar
        rl_titlebar = (RelativeLayout)findViewById(R.id.title);
        rl_titlebar.setBackgroundResource(R.drawable.pic_title_bg);	// 背景
        
        ll_buttons = (LinearLayout)findViewById(R.id.ll_buttons);

        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setBackgroundResource(R.drawable.btn_back1);	// 返回
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);

        btn_download = (Button)findViewById(R.id.btn_download);	//下载
        btn_download.setOnClickListener(this);
        
        btn_collect = (Button)findViewById(R.id.btn_collect);
        if(bCollect){
        	btn_collect.setBackgroundResource(R.drawable.btn_pic_toolbar_faved);	// 收藏
        }else{
	        btn_collect.setBackgroundResource(R.drawable.btn_pic_toolbar_fav);	// 加入收藏
        }
        btn_collect.setOnClickListener(this);
        
        btn_share = (Button)findViewById(R.id.btn_share);	//分享
        btn_share.setOnClickListener(this);
        
        btn_comment = (Button)findViewById(R.id.btn_comment);	//评论
        btn_comment.setOnClickListener(this);
        
        tv_Title = (TextView)findViewById(R.id.tv_Title);
        // 半透明背景，会显示出后面的内容
        tv_Title.getBackground().setAlpha(100);
        
        // Filled by LoadPictureDetail. While it is empty, curPicIndex 0 has no entry, so download
        // and share check the index first.
        picUrlList = new ArrayList<String>();
		// One loader serves the pages, the download button and sharing, so all three look up
		// pictures through the same cache.
		asyImg = new AsyncImageLoader();
		bShowButton = true;
		curNewsInfo = new HashMap<String, String>();
	}
    
	/**
	 * Like its neighbor below, this maps a missing intent extra to an empty string, so URL
	 * building and the favorite check need no null handling.
	 */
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
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:	//返回
			Log.v(tag, "click btn_back");
	    	// This screen has no launch check; back always just closes it.
	    	finish();
			break;
        case R.id.btn_comment:	//评论
			BusinessUtil.showCommentDetail(this,getProgramId(),getCategoryId());
        	break;
        case R.id.btn_download:	//下载
        	ContentResolver cr = getContentResolver();			
			// Reads the image from the loader's cache or source. No picture or a null result counts
			// as a failed download and skips the save.
			Bitmap bmp = curPicIndex < picUrlList.size() ? asyImg.getBitmapByUrl(picUrlList.get(curPicIndex)) : null;
			if(bmp==null){
				showToast(R.string.dl_pic_unsuccess);
				break;
			}
        	// insertImage stores the bitmap in the shared image collection under the given title.
        	// It returns the new item's URI string, or null on failure, which decides the toast.
        	String url = MediaStore.Images.Media.insertImage(cr, bmp, "zsxn_DL_pic", "");
        	if(url==null){
 				showToast(R.string.dl_pic_unsuccess);	
        	}else{
 				showToast(R.string.dl_pic_success);	
        	}
        	break;
        case R.id.btn_collect:	//收藏
        	// Before loading ends, get("id") is null and equals is false, so the tap does nothing.
        	if(getProgramId().equals(curNewsInfo.get("id"))){//数据加载完毕，可以收藏
				bCollect = !bCollect;	//更新当前收藏状态
				if(bCollect){
		        	btn_collect.setBackgroundResource(R.drawable.btn_pic_toolbar_faved);
		        	showToast(R.string.collect_success);
		        	// Adding passes the whole loaded map, while removing needs only the program
		        	// id.
		        	BusinessUtil.collectNews(curNewsInfo);
				}else{
		        	btn_collect.setBackgroundResource(R.drawable.btn_pic_toolbar_fav);
		        	showToast(R.string.uncollect_success);
		        	BusinessUtil.uncollectNews(getProgramId());
				}
			}
        	break;
        case R.id.btn_share:	//分享
	        // A new popup is built on each tap, and its button taps go to itemsOnClick.
	        shareWindow = new SelectSharePopWindow(PictureDetailActivity.this, itemsOnClick);
	        //显示窗口
	        shareWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
        	break;
		}			
	}

	//为弹出窗口实现监听类
	private OnClickListener itemsOnClick = new OnClickListener(){
	    public void onClick(View v) {
    		// Only the share window uses this listener here, so only it is dismissed.
    		if(shareWindow!=null)shareWindow.dismiss();
    		int btnId = v.getId();
    		String urlString = "http://www.tvportal.example/mc/getnewspage.php?newsid=" + getProgramId() + "&categoryid=" + getCategoryId();
    		// The picture currently shown; none while no picture is loaded, and the share goes without one.
    		String picUrl = curPicIndex < picUrlList.size() ? picUrlList.get(curPicIndex) : null;
	        if(btnId==R.id.btn_share_sina){	//分享到新浪微博
	        	BusinessUtil.share2Sina(PictureDetailActivity.this, titleString, asyImg.getBitmapByUrl(picUrl), urlString);
	        }else if(btnId== R.id.btn_share_weixin){		//分享到微信
	        	BusinessUtil.share2WeiXin(PictureDetailActivity.this, titleString, asyImg.getBitmapByUrl(picUrl), urlString);
	        }
	    }
	};

    private void showToast(int id){
		toast = CommonUtil.getToastInstance(this,getString(id), -1);
		toast.show();
    }
	/**
	 * Returns nothing itself. The parse fills urls and info and returns the title, and
	 * onPostExecute publishes all three on the UI thread.
	 */
	private class LoadPictureDetail extends AsyncTask<Object, Void, Void>{
		private List<String> urls = new ArrayList<String>();	// 载入的图片地址与详情，在UI线程中交出
		private Map<String, String> info = new HashMap<String, String>();
		@Override
		protected Void doInBackground(Object... params) {
			String detailContent = WAPI.get_content_from_remote_url("http://www.tvportal.example/mc/getpicturedetail.php?newsid=" + getProgramId() + "&categoryid=" + getCategoryId());
			// This task's own list and map are filled on the worker thread, and handed to
			// picUrlList and curNewsInfo in onPostExecute, where the adapter is attached.
			titleString = WAPI.parse_picture_detail_content(detailContent,urls,info);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.v(tag, "图片载入成功！");
			picUrlList.addAll(urls);
			curNewsInfo.putAll(info);
			// A null title leaves the caption unchanged. Example: with 4 pictures the caption
			// reads (1/4) followed by the title.
			if(titleString!=null){
				tv_Title.setText("(1/" + picUrlList.size() + ")" + titleString);
			}
			// Reset to the first page, where a newly attached adapter starts.
			curPicIndex = 0;
			// The adapter is created only now, after picUrlList is filled, so getCount reports the
			// loaded number of pages.
			viewPagerAdapter = new ViewPagerAdapter();
			viewPager.setAdapter(viewPagerAdapter);
        }
    }

    /**
     * Page count and page URLs come straight from picUrlList, which must not change while the
     * adapter is attached.
     */
    public class ViewPagerAdapter extends PagerAdapter{
		/**
		 * One placeholder instance is shared by every page. destroyItem compares against it by
		 * identity so that it is never recycled.
		 */
		Drawable defauleDrawable = getResources().getDrawable(R.drawable.loading_thumb);
		@Override
		public int getCount() {
			return picUrlList.size();
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page key is the PhotoView that instantiateItem returned.
			return view == object;
		}
	    
	    @Override  
	    public void destroyItem(ViewGroup container, int position, Object object) {   

	    	PhotoView imageView = (PhotoView)object; 

	    	// The view is detached before its bitmap is recycled, so it is no longer drawn when
	    	// the bitmap is freed.
	    	container.removeView(imageView);
	    	Drawable drawable = imageView.getDrawable();
	    	
	    	// Only a loaded picture is recycled. Its cache entry is then removed, so revisiting
	    	// the page loads the image again instead of getting a recycled bitmap.
	    	if(drawable!=defauleDrawable){
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				if (bitmapDrawable != null){
					Bitmap bmp = bitmapDrawable.getBitmap();
					if(bmp!=null && !bmp.isRecycled()){
						bmp.recycle();
						//清除缓存中的当前图片
						if(asyImg.getImageCache().containsKey(picUrlList.get(position)))
							asyImg.getImageCache().remove(picUrlList.get(position));
					}
				}
	    	}
	    }  
	  
	    @Override  
	    public View instantiateItem(ViewGroup container, int position)  
	    {  
	    	// Each page gets a new PhotoView that shows the placeholder until LoadImage fills it
	    	// for that URL. The view is added at full size and returned as the page key.
	    	final PhotoView photoView = new PhotoView(container.getContext());
	    	// Every page shares one tap listener, so a tap on any picture toggles the same bars.
	    	photoView.setOnViewTapListener(onViewTapListener);
			photoView.setImageDrawable(defauleDrawable);
			asyImg.LoadImage(picUrlList.get(position), photoView);
	        container.addView(photoView, LayoutParams.MATCH_PARENT,  
	        		LayoutParams.MATCH_PARENT);  
	        return photoView;  
	    }  
	    
    }
    
	//单击监听器
	PhotoViewAttacher.OnViewTapListener onViewTapListener = new PhotoViewAttacher.OnViewTapListener() {
		
		@Override
		public void onViewTap(View view, float x, float y) {	//单击事件切换2种屏幕全显、全屏模式
			// Example: the first tap after start hides all three views and the second shows them
			// again. INVISIBLE keeps their space, so the pager's area never changes.
			bShowButton = !bShowButton;
			if(bShowButton){
				rl_titlebar.setVisibility(View.VISIBLE);
				tv_Title.setVisibility(View.VISIBLE);
				ll_buttons.setVisibility(View.VISIBLE);
			}
			else{
				rl_titlebar.setVisibility(View.INVISIBLE);
				tv_Title.setVisibility(View.INVISIBLE);
				ll_buttons.setVisibility(View.INVISIBLE);
			}
		}
	};	
}
