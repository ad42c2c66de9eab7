/*
 * Shows a list of subscription topics for this device, lets the user toggle each one locally, and
 * then sends the whole list back in one request. onCreate reads the device ID, builds the views
 * and starts LoadSubscribeList. That task fetches and parses the list off the UI thread and swaps
 * it into subscribeList in onPostExecute. Row buttons flip an item's subscribe flag between "yes"
 * and "no" in memory and redraw; nothing is sent until the title-bar commit button runs
 * CommitSubscribeList, which posts IMEI with the current list and shows a toast based on the
 * returned code.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.SubscribeInfo;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SubscribeActivity extends Activity implements View.OnClickListener {
	private final String tag = "SubscribeActivity";
	private TextView title_txt;
	private Button btn_back;
	private Button btn_commit;
	public ListView listView;
	private LayoutInflater inflater;
	private SubscribeAdapter subscribeAdapter;
	/**
	 * Null until LoadSubscribeList finishes, so the adapter reports zero rows until then. The list
	 * is replaced as a whole on the UI thread, while onClick changes its items' subscribe fields
	 * in place.
	 */
	private ArrayList<SubscribeInfo> subscribeList;
	/**
	 * Device identifier read once in onCreate and sent with both the load request and the commit
	 * request.
	 */
	private String IMEI;
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = tm.getDeviceId();// 获取设备唯一标识
		// Views and adapter must exist before the load task starts, because its onPostExecute
		// calls notifyDataSetChanged on subscribeAdapter.
		initMainViews();
		LoadSubscribeList loadSubscribeList = new LoadSubscribeList();
		loadSubscribeList.execute();
	}

	private void initMainViews() {
		inflater = LayoutInflater.from(this);
		// requestWindowFeature has to run before setContentView; Android rejects feature requests
		// once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_subscribe);

		// 主界面中心标题
		title_txt = (TextView) this.findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.menu_subscribe);
		// 返回按钮
		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		// 提交按钮
		btn_commit = (Button) this.findViewById(R.id.btn_search);
		btn_commit.setBackgroundResource(R.drawable.btn_navbar_done);
		btn_commit.setVisibility(View.VISIBLE);
		btn_commit.setOnClickListener(this);

		// 初始化ListView
		listView = (ListView) this.findViewById(R.id.listView);
		subscribeAdapter = new SubscribeAdapter();
		listView.setAdapter(subscribeAdapter);
		listView.setSelector(android.R.color.transparent);
		listView.setCacheColorHint(Color.TRANSPARENT);
	}

	private final class SubscribeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return subscribeList == null ? 0 : subscribeList.size();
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
			// Rows are recycled through the holder kept in the view's tag, so every per-row
			// property (background, title, button image, tag) is set again on each call, not only
			// when the row is inflated.
			SubscribeHolder holder = null;
			if (convertView == null) {
				holder = new SubscribeHolder();
				convertView = inflater.inflate(R.layout.listitem_subscribe,
						null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.subscribe = (Button) convertView
						.findViewById(R.id.btn_subscribe);
				convertView.setTag(holder);
			} else {
				holder = (SubscribeHolder) convertView.getTag();
			}
			// 先决出背景，再设置标题
			if (position == 0) {// 特殊处理：第一个
				convertView.setBackgroundResource(R.drawable.repost_up);
			} else if (position == subscribeList.size() - 1) {// 第一个和最后一个是一样的则不会再执行else了
				// 最后一个
				convertView.setBackgroundResource(R.drawable.repost_down);
			} else {
				convertView.setBackgroundResource(R.drawable.repost_center);
			}
			holder.title.setText(subscribeList.get(position).title);
			// Any value other than "yes" is drawn with the add image and is turned into "yes" by
			// the next tap in onClick.
			if (subscribeList.get(position).subscribe.equals("yes")) {
				holder.subscribe
						.setBackgroundResource(R.drawable.btn_subscribe_del);
			} else {
				holder.subscribe
						.setBackgroundResource(R.drawable.btn_subscribe_add);
			}
			// All row buttons share one id and one listener, so the position stored in the tag is
			// how onClick finds which item to toggle.
			holder.subscribe.setTag(position);
			holder.subscribe.setVisibility(View.VISIBLE);
			holder.subscribe.setOnClickListener(SubscribeActivity.this);
			return convertView;
		}

		class SubscribeHolder {
			TextView title;
			Button subscribe;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			Log.v(tag, "click btn_back");
			finish();
			break;
		case R.id.btn_subscribe:
			Log.v(tag, "click btn_subscribe");
			// Reads back the position tagged in getView; the flip stays in memory until the commit
			// button sends the list.
			int position = (Integer) v.getTag();
			if (subscribeList.get(position).subscribe.equals("yes")) {
				subscribeList.get(position).subscribe = "no";
			} else {
				subscribeList.get(position).subscribe = "yes";
			}
			subscribeAdapter.notifyDataSetChanged();
			break;
		case R.id.btn_search:
			Log.v(tag, "click btn_search");
			CommitSubscribeList commitSubscribeList = new CommitSubscribeList();
			commitSubscribeList.execute();
			break;
		}
	}

	private void showToast(int msgId) {
		toast = CommonUtil.getToastInstance(SubscribeActivity.this,
				getString(msgId), -1);
		toast.show();
	}

	private class CommitSubscribeList extends AsyncTask<Object, Void, Void> {

		/**
		 * Filled by the parser on the worker thread and read in onPostExecute, which AsyncTask
		 * runs after doInBackground has finished.
		 */
		Map<String, String> map = new HashMap<String, String>();

		@Override
		protected Void doInBackground(Object... params) {
			// If the list has not loaded yet, no request is made and map stays empty, so
			// onPostExecute finds no code and shows the failure toast.
			if (subscribeList != null) {
				String scontent = WAPI.get_content_from_commit_subscribe_url(
						IMEI, subscribeList);
				WAPI.parse_commit_subscribe_detail_list_content(scontent, map);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			String code = map.get("code");
			// Only the code string "0" counts as success; a missing code or any other value shows
			// the failure message.
			if ("0".equals(code)) {
				showToast(R.string.subscribe_success);
			} else {
				showToast(R.string.subscribe_unsuccess);
			}
		}
	}

	private class LoadSubscribeList extends AsyncTask<Object, Void, Void> {
		private ArrayList<SubscribeInfo> loaded;	// 载入的列表，在界面线程中换上

		@Override
		protected Void doInBackground(Object... params) {
			String scontent = WAPI.get_content_from_subscribe_url(IMEI);
			// The list is parsed into a fresh object and assigned in onPostExecute, so the
			// adapter never sees it change off the UI thread.
			ArrayList<SubscribeInfo> dataList = new ArrayList<SubscribeInfo>();
			WAPI.parse_subscribe_detail_list_content(scontent, dataList);
			loaded = dataList;
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Runs on the UI thread, so replacing the reference and notifying here keeps the
			// adapter's count in step with its data.
			subscribeList = loaded;
			subscribeAdapter.notifyDataSetChanged();
		}
	}
}
