/*
 * Shows one content section, news, video or life as picked by the "page" extra, as a row of
 * category tabs above a paged list, with an image slideshow header in news mode only. LoadCategory
 * fetches the tabs and then starts LoadNewsList for the first one; tab clicks and scrolling to the
 * end of the list start further LoadNewsList runs. Each run appends a page to a per-category
 * cache, swaps the result into newsList on the UI thread and, after a first page, posts
 * MSG_UPDATERECOMMEND so the handler rebuilds the slideshow from mRecommendList. The shared flags
 * isLoading and isFirstPage decide whether a load may start and whether it fetches or reuses the
 * cache. Clicks on rows, tabs and slides hand ids to BusinessUtil, which opens the detail screens.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.component.ImageSlideView;
import com.belvenix.mobile.utils.AsyncImageLoader;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.CategoryInfo;
import com.belvenix.mobile.zsxnclient.model.NewsInfo;
import com.belvenix.mobile.zsxnclient.model.RecommendInfo;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NewsActivity extends StatActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		ImageSlideView.OnItemClickListener {

	private final String tag = "NewsActivity";
	private NewsActivity instance;
	private LayoutInflater inflater;
	private RadioGroup radioGroup;
	private FrameLayout mImagesView;
	protected ImageSlideView _slideView;
	private Toast toast;

	private LinearLayout ll_category;
	public ListView listView;
	private ArrayList<CategoryInfo> categoryList;
	/**
	 * Lists already loaded, keyed by the category id as a string; each entry holds every page
	 * fetched so far for that category, so returning to a tab can show it without a fetch.
	 */
	private Map<String, ArrayList<NewsInfo>> newsListCache;
	private AsyncImageLoader asyImg;
	public TextView curCatView;
	/**
	 * Set once in initMainViews to "news", "video" or "life"; it picks the title, whether the
	 * slideshow header exists and which list endpoint is used.
	 */
	public String categoryType;
	/**
	 * Link of the last recommended item played, kept so the handler can play it again.
	 */
	private String curPlayUrl;
	private Handler handler;
	private TextView title_txt;
	private Button btn_back, btn_search;
	private boolean isLoading = false;
	/**
	 * True until a load finishes; a first-page load may be served from newsListCache, while a
	 * later one always fetches the next page.
	 */
	private boolean isFirstPage = true;
	private View loadingView;
	/**
	 * The list the adapter shows, null until the first load and replaced as a whole in
	 * onPostExecute.
	 */
	private ArrayList<NewsInfo> newsList;
	/**
	 * Compared by reference with the tab's tag in onClick, so tapping the tab that is already
	 * current does nothing.
	 */
	public CategoryInfo curCategory = null;
	private NewsAdapter newsAdapter;
	ProgressDialog pd;
	int progressStatus = 0;
	final int PROGRESS_DIALOG = 277;


	private ArrayList<RecommendInfo> mRecommendList = null;
	/**
	 * Slideshow items per category id, filled only in news mode and stored alongside
	 * newsListCache.
	 */
	private Map<String, ArrayList<RecommendInfo>> recommendCache;

	public final int MSG_UPDATERECOMMEND = 0x0200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMainViews();
		new LoadCategory().execute();

		// Assigning the handler after starting LoadCategory still works, as the tasks'
		// onPostExecute runs on the UI thread only after onCreate has returned.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 257) {
					// Percent done from arg2 out of arg1 in integer math: arg1 200 and arg2 50
					// give 25; the dialog closes once this reaches 100.
					progressStatus = msg.arg2 * 100 / msg.arg1;
					pd.setProgress(progressStatus);
					if (progressStatus >= 100) {
						pd.dismiss();
					}
				} else if (msg.what == 258) {
					// Shows the dialog made by onCreateDialog; the branches below close it before
					// acting.
					showDialog(PROGRESS_DIALOG);
				} else if (msg.what == 261) {
					pd.dismiss();
					// Plays curPlayUrl again, passing this same handler.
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
				} else if (msg.what == MSG_UPDATERECOMMEND) {
					// Rebuilds the slide view and its dots first, then adds one slide per
					// recommended item in list order, so a slide's index is its index in
					// mRecommendList when a slide is clicked.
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
				}

			}
		};
	}

	private void initMainViews() {
		instance = this;
		inflater = LayoutInflater.from(this);

		asyImg = new AsyncImageLoader();
		// The window feature has to be requested before setContentView, which Android enforces by
		// throwing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news);

		categoryType = getCategoryType();

		title_txt = (TextView) findViewById(R.id.title_center_txt);
		if (categoryType.equals("video"))
			title_txt.setText(R.string.menu_demand);
		else if (categoryType.equals("life"))
			title_txt.setText(R.string.menu_life);
		else
			title_txt.setText(R.string.menu_news);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setVisibility(View.VISIBLE);
		btn_search.setOnClickListener(this);
		ll_category = (LinearLayout) findViewById(R.id.ll_category);
		ll_category.removeAllViews();
		categoryList = new ArrayList<CategoryInfo>();
		newsListCache = new HashMap<String, ArrayList<NewsInfo>>();

		listView = (ListView) findViewById(R.id.listView);

		loadingView = inflater.inflate(R.layout.message_foot_more, null);
		// The header exists only in news mode, so mImagesView and radioGroup stay null otherwise;
		// only news mode ever fills mRecommendList and builds the slideshow.
		if (categoryType.equals("news")) {
			View view = inflater.inflate(R.layout.listheader_news, null);
			mImagesView = (FrameLayout) view.findViewById(R.id.fl_images);
			radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
			listView.addHeaderView(view);
		}

		newsAdapter = new NewsAdapter();
		// 加载底部刷新页面
		listView.addFooterView(loadingView);
		// The footer is in place before setAdapter, as older platform ListViews accept footers
		// only then; onPostExecute removes it, and onClick and the scroll listener add it back
		// before a load.
		listView.setAdapter(newsAdapter);

		/**
		 * 监听用户的下滑动作，实现自动加载其它数据。
		 */
		listView.setOnScrollListener(listScrollListener);

		listView.setOnItemClickListener(NewsActivity.this);

	}

	/**
	 * Only "video" and "life", in any letter case, are kept from the "page" extra, in lower case as
	 * later checks compare it exactly. Anything else, or a missing extra, becomes "news".
	 */
	private String getCategoryType() {
		String result = getIntent().getStringExtra("page");
		if (result != null) {
			if ("video".equalsIgnoreCase(result) || "life".equalsIgnoreCase(result))
				return result.toLowerCase(Locale.ENGLISH);
			else
				return "news";
		} else
			return "news";
	}

	@Override
	public void onClick(View v) {
		// Back closes the screen and search opens SearchActivity; tab views carry no fixed id and
		// fall through to the tag check below.
		switch (v.getId()) {
		case R.id.btn_back:
			Log.v("NewsActivity", "click btn_back");
			NewsActivity.this.finish();
			break;
		case R.id.btn_search:
			Intent searchIntent = new Intent(this, SearchActivity.class);
			startActivity(searchIntent);
			break;
		default:
			break;
		}

		// The network check runs for every click, including back and search, after their action
		// has already happened.
		if (!CommonUtil.isOpenNetwork(this)) {
			showToast(R.string.msg_nonet);
			return;
		}

		// 切换目录
		Object viewTag = v.getTag();
		if (viewTag instanceof CategoryInfo) {
			CategoryInfo category = (CategoryInfo) viewTag;
			// A tap while a load runs is dropped, not queued.
			if (category != curCategory && !isLoading) {
				unselectCategory(curCatView);
				selectCategory((TextView) v);
				curCatView = (TextView) v;
				curCategory = category;
				Log.v(tag, "click category " + curCategory.getTitle());

				// Re-added because the last finished load removed it.
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(loadingView);
				// With isFirstPage set, a category that is already cached is shown from
				// newsListCache without a fetch.
				isFirstPage = true;

				new LoadNewsList().execute();
			}
		}

	}

	private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
		private boolean isLastRow;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
				CommonUtil.writeLog("NewsActivity.onScroll:lastrow[" + "firstVisibleItem:" + firstVisibleItem
						+ ";visibleItemCount:" + visibleItemCount + ";totalItemCount:" + totalItemCount + "]");
				if (listView.getFooterViewsCount() == 0 && curCategory.getNextpage() != null
						&& !"".equals(curCategory.getNextpage())) {
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires when scrolling stops with the last adapter position visible; that position is
			// the footer when present, otherwise the last row.
			if (curCategory != null && view.getLastVisiblePosition() == view.getCount() - 1
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// A null or empty next-page link means there are no more pages; the link is read
				// from curCategory, which the list parse step receives.
				if (curCategory.getNextpage() != null && !"".equals(curCategory.getNextpage())) {
					// 有新内容则读取数据

					showToast(R.string.msg_loading);
					Log.v(tag, "nextpageaaa:" + curCategory.getNextpage());

					if (!isLoading) {
						if (listView.getFooterViewsCount() == 0)
							listView.addFooterView(loadingView);
						new LoadNewsList().execute();
					}
				}
			}
		}

	};

	/*
	 * 读取导航目录
	 */
	private class LoadCategory extends AsyncTask<Object, Void, Void> {
		private int ret;

		@Override
		protected Void doInBackground(Object... params) {
			// The parse step adds the fetched categories for categoryType to categoryList.
			String scontent = WAPI.get_content_from_remote_url("http://www.tvstation.example/mc/getcategory.php?type=" + categoryType);
			ret = WAPI.parse_category_content(scontent, categoryList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// With no categories, no list load starts and the list stays empty.
			if (categoryList != null && categoryList.size() > 0) {
				BuildCategory();
				// 初始化首页信息
				curCategory = categoryList.get(0);
				// 读取首页新闻
				isFirstPage = true;
				new LoadNewsList().execute();
			}
		}

		/*
		 * 添加分类菜单
		 */
		private void BuildCategory() {
			// Each tab's tag is its CategoryInfo, which onClick reads to switch category; the
			// first tab is highlighted and kept as curCatView to match curCategory, set to the
			// first item right after.
			ll_category.removeAllViews();
			for (int i = 0; i < categoryList.size(); i++) {
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				ll.setMargins(0, 0, MyUtils.dip2px(instance, 5), 0);

				TextView tv = new TextView(instance);
				tv.setClickable(true);
				tv.setGravity(android.view.Gravity.CENTER);
				int p = MyUtils.dip2px(instance, 5);
				tv.setPadding(p, p, p, p);
				tv.setSingleLine(true);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tv.setTextColor(getResources().getColor(android.R.color.darker_gray));
				tv.setText(categoryList.get(i).getTitle());
				tv.setTag(categoryList.get(i));
				tv.setOnClickListener(instance);

				if (i == 0) {
					tv.setBackgroundResource(R.drawable.bg_catagory_on);
					tv.setTextColor(getResources().getColor(R.color.blue));
					curCatView = tv;
				}

				ll_category.addView(tv, ll);
			}
		}
	}

	private void selectCategory(TextView categoryView) {
		categoryView.setBackgroundResource(R.drawable.bg_catagory_on);
		categoryView.setTextColor(getResources().getColor(R.color.blue));
	}

	private void unselectCategory(TextView categoryView) {
		// Clearing the background removes the highlight set by selectCategory.
		categoryView.setBackgroundDrawable(null);
		categoryView.setTextColor(getResources().getColor(android.R.color.darker_gray));
	}

	private void showToast(int resId) {
		toast = CommonUtil.getToastInstance(instance, getString(resId), -1);
		toast.show();
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Log.v(tag, "click item " + position);
		if (!CommonUtil.isOpenNetwork(this)) {
			showToast(R.string.msg_nonet);
			return;
		}

		// Positions from the ListView count the header view. Removing the header count turns the
		// position into an index into newsList; the header's index lies before the start and the
		// footer's past the end, and both are ignored.
		position -= listView.getHeaderViewsCount();
		if (newsList == null || position < 0 || position >= newsList.size())
			return;

		NewsInfo ni = newsList.get(position);
		// Video rows open the video detail with this screen's categoryType; other rows open the
		// news detail with the current category id.
		if ("video".equals(ni.type))
			playVideo(ni);
		else {
			int programid = ni.id;
			int categoryid = curCategory.getId();

			BusinessUtil.showNewsDetail(instance, programid, categoryid);
		}
	}

	/*
	 * 视频点播节目
	 * 
	 * @param newsInfo
	 */
	private void playVideo(NewsInfo newsInfo) {

		int programid = newsInfo.id;
		int categoryid = curCategory.getId();
		BusinessUtil.showVideoDetail(instance, programid, categoryid, categoryType);
	}

	/*
	 * 直播节目播放
	 * 
	 * @param recommendInfo
	 */
	private void playVideo(RecommendInfo recommendInfo) {
		// Kept so the handler can replay the same link later.
		curPlayUrl = recommendInfo.link;
		BusinessUtil.playVideo(instance, curPlayUrl, handler);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		System.out.println("------create------");
		// Builds the download progress dialog that the handler shows and dismisses.
		if (id == PROGRESS_DIALOG) {
			pd = BusinessUtil.getDownloadProgressDialog(this);
		}
		return pd;
	}

	/*
	 * 处理新闻列表的异步加载
	 */
	private class LoadNewsList extends AsyncTask<Object, Void, Void> {
		private ArrayList<NewsInfo> loaded;	// 载入的列表，在界面线程中换上

		@Override
		protected void onPreExecute() {
			// isLoading is raised in execute(), on the UI thread, and cleared in onPostExecute.
			// While it is set, a category switch or a scroll to the end starts no second load.
			isLoading = true;
		}

		@Override
		protected Void doInBackground(Object... params) {
			if (curCategory != null) {
				// Fetches when this category has no cached list, or for any page after the first;
				// a first page that is already cached takes the else branch and reuses it.
				if (newsListCache.get(curCategory.getId() + "") == null || !isFirstPage) {
					ArrayList<RecommendInfo> recommenddataList = null;
					int type = 0;
					String url = null;

					// Only news mode creates recommenddataList, so only it collects slideshow
					// items from the parse step; video uses its own list endpoint and life the
					// news one.
					if (categoryType.equals("news")) {
						url = "http://www.tvstation.example/mc/getnewslist.php?categoryid=" + curCategory.getId();
						if (mRecommendList == null)
							mRecommendList = new ArrayList<RecommendInfo>();

						if (recommendCache == null)
							recommendCache = new HashMap<String, ArrayList<RecommendInfo>>();

						if (type == 0)
							recommenddataList = new ArrayList<RecommendInfo>();

					} else if (categoryType.equals("video")) {
						url = "http://www.tvstation.example/mc/getvoidslist.php?categoryid=" + curCategory.getId();
					} else {	// life：新闻列表，无幻灯
						url = "http://www.tvstation.example/mc/getnewslist.php?categoryid=" + curCategory.getId();
					}

					String nextPage = curCategory.getNextpage();
					// A later page fetches the category's next-page link in place of the base list
					// address.
					if (!isFirstPage && nextPage != null && !"".equals(nextPage))
						url = nextPage;
					String scontent = WAPI.get_content_from_remote_url(url);

					ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();
					CommonUtil.writeLog("length:" + scontent.length());
					WAPI.parse_category_detail_list_content(scontent, dataList, recommenddataList, curCategory);

					Log.v(tag, "curCategory:" + curCategory.getNextpage());

					// The new page is appended to a copy of the category's cached list, which
					// replaces the cache entry and is shown in onPostExecute, so the list on screen
					// never changes off the UI thread. Every page loaded builds on the earlier ones.
					loaded = newsListCache.get(curCategory.getId() + "");
					if (loaded != null) {
						loaded = new ArrayList<NewsInfo>(loaded);
						for (int i = 0; i < dataList.size(); i++)
							loaded.add(dataList.get(i));
					} else {
						loaded = dataList;
					}

					newsListCache.put(curCategory.getId() + "", loaded);

					// Slideshow items are merged only after a first page: appended to the
					// category's cached items if any, else taken as they are, then stored back
					// under the same key.
					if (isFirstPage && recommenddataList != null) {
						mRecommendList = recommendCache.get(curCategory.getId() + "");
						if (mRecommendList != null) {
							for (int i = 0; i < recommenddataList.size(); i++)
								mRecommendList.add(recommenddataList.get(i));
						} else {
							mRecommendList = recommenddataList;
						}

						recommendCache.put(curCategory.getId() + "", mRecommendList);
					}

				} else {
					// Reuses the cache; when recommendCache exists, mRecommendList becomes this
					// category's items or null, and null keeps onPostExecute from rebuilding the
					// slideshow.
					loaded = newsListCache.get(curCategory.getId() + "");
					if (recommendCache != null)
						mRecommendList = recommendCache.get(curCategory.getId() + "");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.v(tag, "新闻列表载入成功！");
			// The slideshow is refreshed only after a first page with a non-null mRecommendList,
			// which happens in news mode only.
			if (isFirstPage && mRecommendList != null) {
				Message msg = new Message();
				msg.what = MSG_UPDATERECOMMEND;
				handler.sendMessage(msg);
			}

			listView.removeFooterView(loadingView);
			// When nothing was loaded because curCategory was null, the earlier list stays on
			// screen.
			if (loaded != null)
				newsList = loaded;
			newsAdapter.notifyDataSetChanged();

			isLoading = false;
			// After any finished load, the next scroll to the end fetches the following page.
			isFirstPage = false;
		}

	}

	/**
	 * Row views looked up once per inflated row and kept in that row's tag.
	 */
	class NewsHolder {
		TextView title, publishtime;
		ImageView thumb, dv;
		Button play;
	}

	/**
	 * 新闻列表适配器
	 */
	private final class NewsAdapter extends BaseAdapter {

		NewsHolder holder;

		@Override
		public int getCount() {
			return newsList == null ? 0 : newsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not a NewsInfo; onItemClick reads newsList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (newsList == null || newsList.size() - 1 < position)
				return null;

			// A recycled row reuses its holder instead of looking its views up again.
			if (convertView == null) {
				holder = new NewsHolder();
				convertView = inflater.inflate(R.layout.listitem_news, null);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.publishtime = (TextView) convertView.findViewById(R.id.tv_publishtime);
				holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
				holder.dv = (ImageView) convertView.findViewById(R.id.iv_dv);
				holder.play = (Button) convertView.findViewById(R.id.btn_play);

				convertView.setTag(holder);
			} else {
				holder = (NewsHolder) convertView.getTag();
			}

			NewsInfo newsinfo = newsList.get(position);
			holder.title.setText(newsinfo.title);
			holder.publishtime.setText(newsinfo.publishtime);

			String imageurl = newsinfo.thumburl;
			// The placeholder first, so a reused row does not show the previous item's image.
			holder.thumb.setImageResource(R.drawable.default_thumb);
			if (imageurl != null && !"".equals(imageurl))
				asyImg.LoadImage(imageurl, holder.thumb);

			// Video rows show the play button and marker, and both the thumbnail and the button
			// open the item through ItemClickListener.
			if ("video".equals(newsinfo.type)) {
				holder.play.setVisibility(View.VISIBLE);
				holder.dv.setVisibility(View.VISIBLE);

				ItemClickListener itemClick = new ItemClickListener();
				holder.play.setTag(newsinfo);
				holder.thumb.setTag(newsinfo);
				holder.play.setOnClickListener(itemClick);
				holder.thumb.setOnClickListener(itemClick);
			} else {
				holder.play.setVisibility(View.GONE);
				holder.dv.setVisibility(View.GONE);
				// A recycled video row still has its listener, so turning off clickability stops
				// it from firing on a plain row.
				holder.thumb.setClickable(false);
			}
			return convertView;
		}

		class ItemClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				if (!CommonUtil.isOpenNetwork(instance)) {
					showToast(R.string.msg_nonet);
					return;
				}

				// Thumbnail and button both open the same video detail for the NewsInfo stored in
				// their tag.
				switch (v.getId()) {
				case R.id.iv_thumb:
					CommonUtil.writeLog("点击图片");
					playVideo((NewsInfo) v.getTag());
					break;
				case R.id.btn_play:
					CommonUtil.writeLog("点击播放");
					playVideo((NewsInfo) v.getTag());
					break;
				default:
					break;
				}
			}
		}

	}

	private void buildSlideView() {
        if (_slideView != null) {
            // Drops the previous slide view and its dots before a new set is built.
            mImagesView.removeView(_slideView);
            radioGroup.removeAllViews();
        }
        
        ImageSlideView slideView = new ImageSlideView(NewsActivity.this);
        slideView.setOnItemClickListener(NewsActivity.this);

        _slideView = slideView;
        // Added at index 0, so it sits beneath the frame's other children, which a FrameLayout
        // draws on top.
        mImagesView.addView(_slideView, 0);
        
        // Dots appear only for more than one item; each button's id equals its index, so check(0)
        // selects the first; 24 by 12 are pixels.
        if (mRecommendList.size() > 1){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24,12);
            RadioButton radio;
            for (int i =0; i< mRecommendList.size(); i++) {
                radio = (RadioButton) LayoutInflater.from(NewsActivity.this).inflate(R.layout.radiobutton, null);
                radio.setLayoutParams(layoutParams);
                radio.setId(i);
                radioGroup.addView(radio);
                
            }
            radioGroup.check(0);
            _slideView.setRadioGroup(radioGroup);
        }
    }

	@Override
	public void onItemClick(ImageSlideView view, int itemIndex) {
        Log.i("NewsActivity", "点击onItemClick++++++++++++++++++++++++++++++");
        if (!CommonUtil.isOpenNetwork(this)) {
            showToast(R.string.msg_nonet);
            return;
        }
        
        // itemIndex matches mRecommendList, as the handler built the slides in list order.
        RecommendInfo ri = mRecommendList.get(itemIndex);
        
        // The action picks the screen; param1 and param2 must be numeric or Integer.valueOf throws
        // NumberFormatException, "video" and "dvideo" differ only in the type passed to
        // showVideoDetail, and unknown actions do nothing.
        if ("news".equals(ri.action)) {
			BusinessUtil.showNewsDetail(instance, Integer.valueOf(ri.param1), Integer.valueOf(ri.param2));
        } else if ("webpage".equals(ri.action)) {
			BusinessUtil.showUrl(this, ri.link);
        } else if ("video".equals(ri.action)) {
			int programid = Integer.valueOf(ri.param1);
			int categoryid = Integer.valueOf(ri.param2);
			BusinessUtil.showVideoDetail(instance, programid, categoryid, "news");
		} else if ("dvideo".equals(ri.action)) {
			int programid = Integer.valueOf(ri.param1);
			int categoryid = Integer.valueOf(ri.param2);

			BusinessUtil.showVideoDetail(instance, programid, categoryid, "video");
		} else if ("picture".equals(ri.action)) {
			int programid = Integer.valueOf(ri.param1);
			int categoryid = Integer.valueOf(ri.param2);

			BusinessUtil.showPictureDetail(instance, programid, categoryid);
		}
    }
}
