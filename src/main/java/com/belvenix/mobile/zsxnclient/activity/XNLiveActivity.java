/*
 * Shows a live-TV screen: a background task downloads the channel list, builds a row of clickable
 * channel labels and then loads the first channel's playbill. Each playbill load stores its result
 * in a cache keyed by the channel's playbill URL, builds a row of day labels and marks which
 * programme is playing now. The list adapter then draws the chosen day's programmes. Clicks on
 * every label come back through onClick, which uses the view's tag to tell channel labels from day
 * labels. A handler made in onCreate drives the download progress dialog and playback from
 * numbered messages, and the comment box either opens the comment list or posts a comment once the
 * user is logged in.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.AsyncImageLoader;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.PlayBillInfo;
import com.belvenix.mobile.zsxnclient.model.PlayBillListInfo;
import com.belvenix.mobile.zsxnclient.model.WAPI;
import com.belvenix.mobile.zsxnclient.model.XNLiveInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XNLiveActivity extends StatActivity implements
		OnItemClickListener, OnClickListener {

	private final String tag = "XNLiveActivity";
	/**
	 * Self reference that the inner tasks, the adapter and the handler use as Context and as the
	 * click listener of the labels they build.
	 */
	private XNLiveActivity instance;
	private LayoutInflater inflater;
	private Toast toast;
	public ListView listView;
	private List<XNLiveInfo> xnLiveList;
	/**
	 * Channel now selected. It stays null until the channel list arrives, and the comment, play
	 * and adapter code all read it.
	 */
	public XNLiveInfo curCategory = null;

	/**
	 * Keyed by playbill URL. A failed download stores null, and get returns null for it just as
	 * for a missing key, so it counts as not cached.
	 */
	private Map<String, PlayBillInfo> playBillCache;

	private EditText edt_comment;
	private Button btn_comment;
	private Button btn_back, btn_search;
	private TextView title_txt;
	String commentString;
	private FrameLayout fl_images;
	private ImageView iv_livepic;
	public PlayBillAdapter playBillAdapter;
	private LinearLayout ll_category, ll_categoryday;
	private AsyncImageLoader asyImg;

	private final static int LOGIN = 0x07;
	/**
	 * Labels now highlighted. onClick unhighlights them before highlighting the newly clicked
	 * label, and BuildCategory and BuildDayCategory set them to their first label.
	 */
	public TextView curCatView, curDayCatView;
	/**
	 * Day whose programmes the adapter lists. When it is null, the list shows no rows.
	 */
	public PlayBillListInfo curDayCategory;
	/**
	 * Kept so that message 261 can start playback again with the same URL.
	 */
	private String curPlayUrl;
	// 输入法
	InputMethodManager im;
	/**
	 * Set by CheckLive: DayItem indexes today's day in the playbill list, and TiemItem indexes the
	 * programme playing now within that day.
	 */
	int DayItem = 0;
	int TiemItem = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.instance = this;
		inflater = LayoutInflater.from(this);
		asyImg = new AsyncImageLoader();
		im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Runs before the category task starts, because that task fills xnLiveList, which is
		// created here, from its background thread.
		initMainViews();

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		new LoadLiveCategory().execute();

		// Created before the handler, which shows, updates and dismisses it.
		pd = BusinessUtil.getDownloadProgressDialog(XNLiveActivity.this);

		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 257)// 下载进度增加
				{
					// Integer percent, e.g. arg1 = 400 and arg2 = 100 gives 100 * 100 / 400 = 25.
					// The dialog closes once the value reaches 100.
					progressStatus = msg.arg2 * 100 / msg.arg1;
					pd.setProgress(progressStatus);
					if (progressStatus >= 100)
						pd.dismiss();
				} else if (msg.what == 258) {
					// Message 258 only shows the dialog. Every other handled message first
					// dismisses it.
					pd.show();
				} else if (msg.what == 261) {
					pd.dismiss();
					BusinessUtil.playVideo(instance, curPlayUrl, handler);
				} else if (msg.what == 260) {
					pd.dismiss();
					BusinessUtil.showMsgDialog(instance, "下载成功！");
				} else if (msg.what == 259) {
					pd.dismiss();
					BusinessUtil.showMsgDialog(instance, "下载失败！");
				} else if (msg.what == 262) // 未知错误
				{
					pd.dismiss();
					BusinessUtil.showMsgDialog(instance, "未知错误，请重试！");
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initMainViews() {
		// Android needs window features requested before setContentView, so this call must stay
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_xnlive);
		title_txt = (TextView) findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.menu_live);

		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_search = (Button) this.findViewById(R.id.btn_search);
		btn_search.setVisibility(View.VISIBLE);
		btn_search.setOnClickListener(this);

		fl_images = (FrameLayout) findViewById(R.id.fl_images);
		fl_images.setOnClickListener(this);
		iv_livepic = (ImageView) findViewById(R.id.iv_livepic);

		edt_comment = (EditText) findViewById(R.id.editText1);
		btn_comment = (Button) findViewById(R.id.btn_comment);
		btn_comment.setOnClickListener(this);

		ll_category = (LinearLayout) findViewById(R.id.ll_category);
		ll_category.removeAllViews();
		ll_categoryday = (LinearLayout) findViewById(R.id.ll_categoryday);
		ll_categoryday.removeAllViews();

		listView = (ListView) findViewById(R.id.listView);
		// The adapter starts with curDayCategory null, so it shows zero rows until a playbill
		// loads.
		playBillAdapter = new PlayBillAdapter();
		listView.setAdapter(playBillAdapter);

		xnLiveList = new ArrayList<XNLiveInfo>();
		playBillCache = new HashMap<String, PlayBillInfo>();
	}

	@Override
	public void onClick(View v) {
		// Only the fixed buttons match these ids. For every click, control then continues past the
		// switch to the tag checks below, which handle the labels built at run time.
		switch (v.getId()) {
		case R.id.btn_comment: {
			commentString = StringUtil.StrTrim(edt_comment.getText().toString());
			// Before a channel is loaded there is nothing to comment on.
			if (curCategory == null)
				break;
			// An empty comment opens the comment list instead of posting.
			if (commentString.equals("")) {
				BusinessUtil.showCommentDetail(this, curCategory.newsid,
						curCategory.categoryid);
			} else {
				// A user counts as logged in when BusinessUtil reports a non-empty username.
				if (!checkLogin()) {
					showLoginDialog_finish();
				} else {
					new CommentTask().execute();
				}
			}
			break;
		}
		case R.id.fl_images: {
			if (curCategory != null) {
				// Saved so that a later message 261 from the handler can replay the same stream.
				curPlayUrl = curCategory.url;
				BusinessUtil.playVideo(instance, curPlayUrl, handler);
			}
			break;
		}
		case R.id.btn_back: {
			Log.v(tag, "click btn_back");
			finish();
			break;
		}
		case R.id.btn_search:
			Intent searchIntent = new Intent(this, SearchActivity.class);
			startActivity(searchIntent);
			break;
		}

		// Tested after the switch, so the button actions above have already run. Without a
		// network, channel and day changes are refused with a toast.
		if (!CommonUtil.isOpenNetwork(this)) {
			showToast(R.string.msg_nonet);
			return;
		}
		Object viewTag = v.getTag();
		// Channel labels carry their XNLiveInfo as tag (BuildCategory), and day labels carry their
		// PlayBillListInfo (BuildDayCategory).
		if (viewTag instanceof XNLiveInfo) {
			XNLiveInfo channel = (XNLiveInfo) viewTag;
			// Compared by reference, so clicking the label already selected does nothing.
			if (channel == curCategory) {
				return;
			}
			im.hideSoftInputFromWindow(edt_comment.getWindowToken(), 0);

			unselectCategory(curCatView);
			selectCategory((TextView) v);
			curCatView = (TextView) v;

			curCategory = channel;
			// The new task captures curCategory, which was set just above, as its channel.
			new LoadLivePlayBill().execute();
		} else if (viewTag instanceof PlayBillListInfo) {
			PlayBillListInfo day = (PlayBillListInfo) viewTag;
			if (day == curDayCategory) {
				return;
			}

			unselectCategory(curDayCatView);
			selectCategory((TextView) v);
			curDayCatView = (TextView) v;

			curDayCategory = day;
			// A day change only redraws the list from the already loaded playbill. No download is
			// needed.
			playBillAdapter.notifyDataSetChanged();
		}
	}

	private void showToast(String message) {
		toast = CommonUtil.getToastInstance(this, message, -1);
		toast.show();
	}

	private void showLoginDialog_finish() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("您还没有登录，现在登录？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent login = new Intent(XNLiveActivity.this,
						LoginActivity.class);

				startActivityForResult(login, LOGIN);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	private boolean checkLogin() {
		// Logged in means BusinessUtil returns a username other than the empty string.
		return !"".equals(BusinessUtil.getUsername());
	}

	private void showToast(int resId) {
		toast = CommonUtil.getToastInstance(instance, getString(resId),
				-1);
		toast.show();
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

	ProgressDialog pd;
	int progressStatus = 0;
	private Handler handler;
	final int PROGRESS_DIALOG = 0x115;

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

	}

	/**
	 * Fetches and parses the channel list on a background thread. Then, on the UI thread, it
	 * builds the labels and loads the first channel's playbill. An empty result leaves the screen
	 * without channels.
	 */
	private class LoadLiveCategory extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			String scontent = WAPI.get_content_from_remote_url("http://media.example/mc/getlive.php");
			WAPI.parse_xnlive_list_content(scontent, xnLiveList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (xnLiveList != null && xnLiveList.size() > 0) {
				BuildCategory();
				// Selects the first channel, matching the label that BuildCategory highlights at
				// index 0.
				curCategory = xnLiveList.get(0);
				new LoadLivePlayBill().execute();
			}
		}

		/**
		 * Builds one label per channel, in list order. Each label's tag holds its channel so that
		 * onClick can recover it.
		 */
		private void BuildCategory() {
			ll_category.removeAllViews();
			for (int i = 0; i < xnLiveList.size(); i++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// A right margin of 5 dp, converted to pixels, between labels.
				params.setMargins(0, 0, MyUtils.dip2px(instance, 5), 0);

				TextView tv = new TextView(instance);
				tv.setClickable(true);
				tv.setGravity(Gravity.CENTER);
				int padding = MyUtils.dip2px(instance, 5);
				tv.setPadding(padding, padding, padding, padding);
				tv.setSingleLine(true);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tv.setTextColor(getResources().getColor(android.R.color.darker_gray));
				tv.setText(xnLiveList.get(i).title);
				tv.setTag(xnLiveList.get(i));
				tv.setOnClickListener(instance);

				if (i == 0) {
					tv.setBackgroundResource(R.drawable.bg_catagory_on);
					tv.setTextColor(getResources().getColor(R.color.blue));
					curCatView = tv;
				}

				ll_category.addView(tv, params);
			}
		}
	}

	/**
	 * Loads one channel's playbill, from the cache or the network, and then rebuilds the day
	 * labels and the programme list for it.
	 */
	private class LoadLivePlayBill extends AsyncTask<Object, Void, Void> {
		PlayBillInfo playBillInfo;
		// The channel chosen when the task was made; curCategory may change while it runs.
		XNLiveInfo category = curCategory;

		@Override
		protected Void doInBackground(Object... params) {
			// An empty playbill URL skips all loading, and playBillInfo stays null.
			if (!"".equals(category.playbill)) {
				// A cached playbill is reused without a download. Only onPostExecute writes the
				// cache.
				if (playBillCache.get(category.playbill) != null) {
					playBillInfo = playBillCache.get(category.playbill);
				} else {
					String scontent = WAPI
							.get_content_from_remote_url(category.playbill);
					// The response is wrapped in one outer character on each side, such as array
					// brackets around a single object. A failed or shorter answer leaves playBillInfo
					// null and is not cached.
					if (scontent.length() < 2)
						return null;
					// For example, "[{...}]" becomes "{...}" before it is parsed into a single
					// PlayBillInfo.
					scontent = scontent.substring(1, scontent.length() - 1);
					playBillInfo = new PlayBillInfo();
					BusinessUtil.convertSingleObject(playBillInfo, scontent);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter reads the cache, so it changes only here on the UI thread; a failed
			// download puts null, which counts as not cached.
			playBillCache.put(category.playbill, playBillInfo);
			// A channel chosen since this task was made is shown by its own task.
			if (category != curCategory)
				return;
			// playBillInfo stays null when the playbill URL is empty or its download failed. The
			// left operands must short-circuit before playBillInfo.list is read.
			if (!"".equals(category.playbill) && playBillInfo != null
					&& playBillInfo.list != null && playBillInfo.list.length > 0) {
				asyImg.LoadImage(category.imgurl, iv_livepic);
				BuildDayCategory();
				// Shows the first day, matching the label highlighted at index 0, even when today
				// has a different DayItem.
				curDayCategory = playBillInfo.list[0];
				playBillAdapter.notifyDataSetChanged();
			} else {
				asyImg.LoadImage(category.imgurl, iv_livepic);
				ll_categoryday.removeAllViews();
				curDayCategory = null;
				playBillAdapter.notifyDataSetChanged();
			}
		}

		// 找出今天所在的节目单和当前正在播放的节目
		private void CheckLive() {

			// Works from the device clock in its default time zone.
			Calendar c = Calendar.getInstance();

			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);

			// For example, March 5 gives "03.05", the same form that dayFormat produces for each
			// day.
			String nowDay = String.format("%02d.%02d", month, day);
			String dateString;
			SimpleDateFormat dayFormat = new SimpleDateFormat("MM.dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			DayItem = 0;
			for (int i = 0; i < playBillInfo.list.length; i++) {
				// Each day's daytime is formatted as "MM.dd" in the device zone and compared with
				// today's date, built the same way. DayItem is 0 when no day matches.
				dateString = dayFormat.format(Long.valueOf((playBillInfo.list[i].daytime) + ""));
				Log.i(tag, "nowDay==" + nowDay + "--dateString" + dateString);
				if (nowDay.equals(dateString)) {
					DayItem = i;
					break;
				}
			}

			// Minutes since midnight, e.g. 20:15 gives 20 * 60 + 15 = 1215.
			int nowTotalmin = hour * 60 + min;
			int temphour, tempmin;

			for (int i = 0; i < playBillInfo.list[DayItem].programme.length; i++) {

				// The start time s, less 28800000 ms, is formatted as HH:mm. Hours and minutes are
				// then read from the fixed positions 0–2 and 3–5. The adapter subtracts the same
				// amount, so the shown times and this check agree.
				dateString = timeFormat
						.format(Long.valueOf((playBillInfo.list[DayItem].programme[i].s - 28800000L)
								+ ""));
				temphour = Integer.valueOf(dateString.substring(0, 2));
				tempmin = Integer.valueOf(dateString.substring(3, 5));
				// The scan stops at the first programme that starts after now. The one before it
				// is the programme playing now. If now is past every start, it is the last one.
				if (nowTotalmin >= (temphour * 60 + tempmin))
					continue;
				// Trace: starts at 08:00, 12:00 and 19:00, with now at 13:00, stop at i = 2, so
				// TiemItem = 1. At 07:00 the scan stops at i = 0, so TiemItem = 0.
				if (i == 0)
					TiemItem = 0;
				else
					TiemItem = i - 1;
				return;
			}
			// Reached only when now is at or after every start time.
			TiemItem = playBillInfo.list[DayItem].programme.length - 1;
		}

		private void BuildDayCategory() {
			// Must run first, so that DayItem and TiemItem are set before the adapter is told to
			// redraw.
			CheckLive();
			ll_categoryday.removeAllViews();
			TextView tv;
			String dateString;
			// The weekday goes on the first line and the date on the second. Where the locale's
			// short weekday starts with "周", the replace turns it into the longer "星期" form.
			SimpleDateFormat df = new SimpleDateFormat("E\nMM.dd");
			for (int i = 0; i < playBillInfo.list.length; i++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(0, 0, MyUtils.dip2px(instance, 5), 0);
				tv = new TextView(instance);
				tv.setClickable(true);
				tv.setGravity(Gravity.CENTER);
				int padding = MyUtils.dip2px(instance, 5);
				tv.setPadding(padding, 0, padding, 0);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tv.setTextColor(getResources().getColor(
						android.R.color.darker_gray));

				dateString = df.format(Long.valueOf(playBillInfo.list[i].daytime + ""));
				dateString = dateString.replaceAll("周", "星期");
				tv.setText(dateString);
				tv.setTag(playBillInfo.list[i]);
				tv.setOnClickListener(instance);

				if (i == 0) {
					tv.setBackgroundResource(R.drawable.bg_catagory_on);
					tv.setTextColor(getResources().getColor(R.color.blue));
					curDayCatView = tv;
				}

				ll_categoryday.addView(tv, params);
			}
		}
	}

	/**
	 * Lists the programmes of curDayCategory and shows the playing-now marker on one row.
	 */
	private final class PlayBillAdapter extends BaseAdapter {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");

		@Override
		public int getCount() {
			// Zero rows until a day is selected, or after a channel with no playbill.
			return curDayCategory == null ? 0
					: curDayCategory.programme.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the row index, not a programme object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PlayBillHolder playBillHolder;
			// Inflates a row only when none can be reused. The holder saves the findViewById
			// lookups on later reuse.
			if (convertView == null) {
				playBillHolder = new PlayBillHolder();
				convertView = inflater.inflate(R.layout.listitem_playbill, null);

				playBillHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
				playBillHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
				playBillHolder.playnow = (TextView) convertView.findViewById(R.id.tv_playnow);
				convertView.setTag(playBillHolder);
			} else {
				playBillHolder = (PlayBillHolder) convertView.getTag();
			}

			playBillHolder.name.setText(curDayCategory.programme[position].t);
			playBillHolder.time.setText(df.format(Long.valueOf((curDayCategory.programme[position].s - 28800000L) + "")));
			// The marker appears only on row TiemItem, and only when the shown day is, by
			// reference, the cached playbill's day at DayItem. Without a cache entry, the reused
			// row's marker visibility is left unchanged.
			if (playBillCache.get(curCategory.playbill) != null) {
				if (curDayCategory == playBillCache.get(curCategory.playbill).list[DayItem]
						&& position == TiemItem)
					playBillHolder.playnow.setVisibility(View.VISIBLE);
				else
					playBillHolder.playnow.setVisibility(View.GONE);
			}
			return convertView;
		}

		class PlayBillHolder {
			TextView time;
			TextView name;
			TextView playnow;
		}
	}

	/**
	 * Posts the typed comment for the current channel's news item, using the logged-in user's name
	 * and id, and reports the result.
	 */
	private class CommentTask extends AsyncTask<Object, Void, Void> {
		private HashMap<String, String> map;

		@Override
		protected Void doInBackground(Object... params) {
			map = new HashMap<String, String>();
			String content = WAPI.getCommentComitResult(curCategory.newsid,
					curCategory.categoryid, BusinessUtil.getUsername(), ""
							+ BusinessUtil.getUserID(), commentString);
			WAPI.parse_comment_comit_result(content, map);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A code of "0" means success. When the message is missing or blank, a default failure
			// text is used.
			String ret = StringUtil.StrTrim(map.get("code"));
			String message = StringUtil.StrTrim(map.get("message"));
			if ("".equals(message)) {
				message = "添加评论失败！";
			}
			if ("0".equals(ret)) {
				showToast(R.string.msg_comit);
				// After a successful post, the input is cleared and the comment list is opened, so
				// the new comment can be seen.
				edt_comment.setText("");// 重置输入框
				BusinessUtil.showCommentDetail(XNLiveActivity.this,
						curCategory.newsid, curCategory.categoryid);
			} else {
				showToast(message);
			}
		}
	}

}
