/*
 * Shows picture galleries grouped by category. LoadCategory fetches the categories on a background
 * thread, draws one tab per category and then starts LoadPicturesList for the first one. That task
 * fetches one page of items per run, adds it to the items already cached for the category and
 * hands the whole list to PicturesAdapter. Tapping a tab switches category and starts again from
 * the first page. Scrolling to the end while the category has a next page loads that page. The
 * isLoading flag keeps two loads from running at once.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.HashMap;
import java.util.Map;

public class PicturesActivity extends StatActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private final String tag = "PicturesActivity";
	private TextView title_txt;
	private Button btn_back, btn_search;
	private LinearLayout ll_category;
	public ListView listView;
	private PicturesAdapter picturesAdapter;
	private ArrayList<CategoryInfo> categoryList;
	private LayoutInflater inflater;
	public TextView curCatView;
	private View loadingView;
	/**
	 * Starts true, so tab clicks are ignored until the first list load has finished.
	 * LoadPicturesList sets it in onPreExecute and clears it in onPostExecute.
	 */
	private boolean isLoading = true;
	public CategoryInfo curCategory;
	/**
	 * Keyed by the category id as a string, for example "12". Each entry holds every item loaded
	 * so far for that category, across all pages. A first-page load for a category that already
	 * has an entry is served from here without a network call.
	 */
	private Map<String, ArrayList<NewsInfo>> newsListCache;
	private PicturesActivity instance;
	private Toast toast;
	private AsyncImageLoader asyImg;
	private ArrayList<NewsInfo> newsList;
	public String categoryType = "picture";
	/**
	 * True means the next load shows a category from its start: the cached list if there is one,
	 * otherwise the base list URL. onPostExecute sets it to false, so later loads for the same
	 * category fetch its next page.
	 */
	private boolean isFirstPage = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMainViews();
		new LoadCategory().execute();
	}

	private void initMainViews() {
		instance = this;
		inflater = LayoutInflater.from(this);
		asyImg = new AsyncImageLoader();
		// requestWindowFeature has to be called before setContentView, or Android rejects it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pictures);
		title_txt = (TextView) findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.menu_information);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setVisibility(View.VISIBLE);
		btn_search.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listView);
		loadingView = inflater.inflate(R.layout.message_foot_more, null);
		picturesAdapter = new PicturesAdapter();
		// The footer is the loading row. It is added before setAdapter, which older Android
		// versions need for footers to work, and each finished load removes it again.
		listView.addFooterView(loadingView);
		listView.setAdapter(picturesAdapter);
		listView.setOnScrollListener(listScrollListener);
		listView.setOnItemClickListener(this);

		ll_category = (LinearLayout) findViewById(R.id.ll_category);
		ll_category.removeAllViews();
		categoryList = new ArrayList<CategoryInfo>();

		newsListCache = new HashMap<String, ArrayList<NewsInfo>>();

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			Log.v(tag, "click btn_back");
			finish();
			break;
		case R.id.btn_search:
			Intent searchIntent = new Intent(this, SearchActivity.class);
			startActivity(searchIntent);
			break;
		default:
			break;
		}

		// When offline, any click shows the no-network toast and a tab click does not switch
		// category. The back and search actions above have already run by then.
		if (!CommonUtil.isOpenNetwork(this)) {
			showToast(R.string.msg_nonet);
		} else {
			Object viewTag = v.getTag();
			// Only the tabs built in BuildCategory carry a CategoryInfo tag, so other views never
			// reach this branch.
			if (viewTag instanceof CategoryInfo) {
				CategoryInfo category = (CategoryInfo) viewTag;
				// The check compares object identity. Every tab holds an object from the same
				// categoryList, so tapping the current tab again does nothing, and no switch
				// happens while a load is running.
				if (category != curCategory && !isLoading) {
					unselectCategory(curCatView);
					selectCategory((TextView) v);
					curCatView = (TextView) v;
					curCategory = category;
					Log.v(tag, "click category " + curCategory.getTitle());
					// Each finished load removes the loading footer, so it is put back before a
					// new load starts.
					if (listView.getFooterViewsCount() == 0)
						listView.addFooterView(loadingView);
					isFirstPage=true;
					new LoadPicturesList().execute();
				}
			}
		}

	}

	private void selectCategory(TextView categoryView) {
		categoryView.setBackgroundResource(R.drawable.bg_catagory_on);
		categoryView.setTextColor(getResources().getColor(R.color.blue));
	}

	private void unselectCategory(TextView categoryView) {
		categoryView.setBackgroundDrawable(null);
		categoryView.setTextColor(getResources().getColor(
				android.R.color.darker_gray));
	}

	private void showToast(int restId) {
		toast = CommonUtil.getToastInstance(instance, getString(restId),
				-1);
		toast.show();
	}

	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Log.v(tag, "click item " + position);
		// The header rows are subtracted to get an index into newsList. With no headers and 10
		// items, tapping the footer gives position 10, which fails the size check and is ignored.
		position = position - listView.getHeaderViewsCount();
		if (newsList != null && position < newsList.size()) {
			NewsInfo ni = newsList.get(position);
			int programid = ni.id;
			int categoryid = curCategory.getId();
			BusinessUtil.showPictureDetail(instance, programid, categoryid);
		}
	}

	private class LoadCategory extends AsyncTask<Object, Void, Void> {
		private int ret;

		@Override
		protected Void doInBackground(Object... params) {
			// Runs off the UI thread. It fetches the category list for categoryType and parses it
			// into categoryList.
			String scontent = WAPI
					.get_content_from_remote_url("http://www.tvstation.example/mc/getcategory.php?type="+categoryType);
			ret = WAPI.parse_category_content(scontent, categoryList);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If no categories were parsed, no tabs are drawn and no list load starts, so
			// isLoading stays true.
			if (categoryList != null && categoryList.size() > 0) {
				// show category on UI
				BuildCategory();
				// The first category becomes current, which matches the tab BuildCategory
				// highlighted.
				curCategory = categoryList.get(0);
				// load picture list of the first category
				isFirstPage=true;
				new LoadPicturesList().execute();
			}
		}

		/**
		 * Builds one single-line, clickable tab per category. Each tab has a 5 dp right margin and
		 * 5 dp padding, and the activity is its click listener.
		 */
		private void BuildCategory() {
			ll_category.removeAllViews();
			for (int i = 0; i < categoryList.size(); i++) {
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				ll.setMargins(0, 0, MyUtils.dip2px(instance, 5), 0);

				TextView tv = new TextView(instance);
				tv.setClickable(true);
				tv.setGravity(Gravity.CENTER);

				int p = MyUtils.dip2px(instance, 5);
				tv.setPadding(p, p, p, p);
				tv.setSingleLine(true);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tv.setTextColor(getResources().getColor(
						android.R.color.darker_gray));
				tv.setText(categoryList.get(i).getTitle());
				tv.setTag(categoryList.get(i));
				tv.setOnClickListener(instance);

				// The first tab gets the selected style and becomes curCatView, so the first
				// unselectCategory call in onClick has a view to reset.
				if (i == 0) {
					tv.setBackgroundResource(R.drawable.bg_catagory_on);
					tv.setTextColor(getResources().getColor(R.color.blue));
					curCatView = tv;
				}
				ll_category.addView(tv, ll);
			}

		}
	}

	private class LoadPicturesList extends AsyncTask<Object, Void, Void> {
		private ArrayList<NewsInfo> loaded;	// 本任务的列表，在UI线程交给适配器
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work. Setting it here closes the gap
			// between execute() and doInBackground, so a click or scroll in between cannot start a
			// second load.
			isLoading = true;	// 在UI线程execute()时置上，载入结束前不再开始第二次
		}

		@Override
		protected Void doInBackground(Object... params) {
			if (curCategory != null) {
				// A first-page load uses the cached list when there is one. A category seen before
				// therefore comes back with all pages fetched so far, without a network request.
				if (newsListCache.get(curCategory.getId() + "") != null && isFirstPage) {
					loaded = newsListCache.get(curCategory.getId() + "");
				} else {
					String url = "http://www.tvstation.example/mc/getpicturelist.php?categoryid="
							+ curCategory.getId() ;
					String nextPage = curCategory.getNextpage();
					// After the first page, the category's next-page address replaces the base URL
					// if it is set and not empty. The parse below is passed curCategory, and the
					// scroll listener reads the same next-page value to decide whether more pages
					// exist.
					if(!isFirstPage && nextPage!=null && !"".equals(nextPage))
						url = nextPage;
					String scontent = WAPI.get_content_from_remote_url(url);
					ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();
					CommonUtil.writeLog("length:"+scontent.length());
					WAPI.parse_category_detail_list_content(
							scontent, dataList, null, curCategory);
					Log.v(tag,"curCategory:"+curCategory.getNextpage());
					// If a list is already cached, the new page is appended to it. Otherwise the
					// page on its own becomes the list.
					loaded = newsListCache.get(curCategory.getId() + "");
					
					if (loaded != null) {
						// The new items go onto a copy. The cached list is the same object the
						// adapter may be reading as newsList, and this runs off the UI thread. The
						// adapter only sees the longer list when onPostExecute swaps it in.
						loaded = new ArrayList<NewsInfo>(loaded);
						for (int i = 0; i < dataList.size(); i++) {
							loaded.add(dataList.get(i));
						}
					} else {
						loaded = dataList;
					}
					newsListCache.put(curCategory.getId() + "", loaded);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// set list
			Log.v(tag, "新闻列表载入成功！");
			listView.removeFooterView(loadingView);
			// newsList is only replaced here, on the UI thread, right before notifyDataSetChanged,
			// so the adapter's count and its data change together.
			newsList = loaded;
			picturesAdapter.notifyDataSetChanged();
			isLoading = false;
			isFirstPage=false;
		}
	}

	private final class PicturesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return newsList == null ? 0 : newsList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Rows exist only for indexes inside newsList. The convertView holder pattern reuses
			// the inflated row views.
			if (newsList != null && newsList.size() - 1 >= position) {
				PicturesHolder holder;
				if (convertView == null) {
					holder = new PicturesHolder();

					convertView = inflater.inflate(R.layout.listitem_pictures,
							null);

					holder.title = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder.picnum = (TextView) convertView
							.findViewById(R.id.tv_picnum);
					holder.preview1 = (ImageView) convertView
							.findViewById(R.id.iv_preview1);
					convertView.setTag(holder);
				} else {
					holder = (PicturesHolder) convertView.getTag();
				}

				NewsInfo newsinfo = newsList.get(position);
				holder.title.setText(newsinfo.title);
				holder.picnum.setText("" + (newsinfo.picnum) + "张");
				// The thumbnail is reset to the loading placeholder before the async load, so a
				// recycled row does not show the previous item's picture while the new one loads.
				holder.preview1.setVisibility(View.INVISIBLE);
				holder.preview1.setVisibility(View.VISIBLE);
				holder.preview1.setImageResource(R.drawable.loading_thumb);
				asyImg.LoadImage(newsinfo.thumburl, holder.preview1);

				view = convertView;
			}
			return view;
		}

		class PicturesHolder {
			TextView title;
			TextView picnum;
			ImageView preview1;
		}
	}

	// list滚动监听事件
	private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
		private boolean isLastRow;

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// This fires when scrolling stops with the last position visible. getCount includes
			// the footer while it is attached: with 10 items plus the footer the count is 11, so
			// the check needs position 10 to be visible.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)
					&& scrollState == SCROLL_STATE_IDLE) {
				// load the next page when the last row is reached
				if(curCategory!=null&&curCategory.getNextpage()!=null&&!"".equals(curCategory.getNextpage())){
					showToast(R.string.msg_loading);
					Log.v(tag,"nextpageaaa:"+curCategory.getNextpage());
					// The toast appears every time the end is reached, but a new load starts only
					// when none is running.
					if (!isLoading) {
						if (listView.getFooterViewsCount() == 0)
							listView.addFooterView(loadingView);
						new LoadPicturesList().execute();
					}
				}
			}
		}
	};
}
