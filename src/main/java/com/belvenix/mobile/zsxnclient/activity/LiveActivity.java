/*
 * Lists live channels fetched from a fixed URL and plays the one the user taps. LoadLiveList
 * fetches and parses in the background, then swaps the finished list into liveList on the UI
 * thread and removes the loading footer. A tap hands the row's play URL and this activity's
 * Handler to BusinessUtil.playVideo. The Handler reacts to message codes by updating or dismissing
 * the progress dialog, playing curPlayUrl again, or showing a result dialog. curPlayUrl is the
 * state shared between a tap and the Handler.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.LiveInfo;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.util.ArrayList;

public class LiveActivity extends StatActivity implements OnItemClickListener, OnClickListener {
	private TextView title_txt;
	private Button btn_back, btn_search;
	private LayoutInflater inflater;
	private LiveActivity instance;
	public ListView listView;
	private Toast toast;

	private String tag = "LiveActivity";

	private View loadingView;
	/**
	 * Set on each tap so a later 0x105 message can play the same URL again.
	 */
	private String curPlayUrl;

	/**
	 * Null until the first load finishes; the adapter and item clicks treat null as empty.
	 */
	private ArrayList<LiveInfo> liveList;
	private LinearLayout ll_livebottom;

	private int screenWidth;
	private ListAdapter listAdapter;
	
	ProgressDialog pd;
	/**
	 * Dialog id used with showDialog and onCreateDialog.
	 */
	final int PROGRESS_DIALOG = 0X114;
	int progressStatus = 0;
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		inflater = LayoutInflater.from(this);
		initMainViews();
		// Built here so the Handler can dismiss or update it before showDialog has ever run.
		pd = BusinessUtil.getDownloadProgressDialog(this);
		new LoadLiveList().execute();

		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0x101) {                    // 更新进度
					// arg2 is progress out of arg1; with arg1 200 and arg2 50 this gives 5000/200
					// = 25. Multiplying first keeps integer division from truncating to 0.
					progressStatus = msg.arg2*100 / msg.arg1;
					pd.setProgress(progressStatus);     // 更新进度
					if (progressStatus >= 100) {
						pd.dismiss();
					}
				} else if (msg.what == 0x102) {
					// Goes through onCreateDialog for the progress dialog id.
					showDialog(PROGRESS_DIALOG);
				} else if(msg.what == 0x105){
					pd.dismiss();
					// Dismisses the dialog and calls playVideo again with the last tapped URL.
					BusinessUtil.playVideo(instance,curPlayUrl,handler);
				} else if(msg.what == 0x104){
					pd.dismiss();
					BusinessUtil.showMsgDialog(instance, "下载成功！");
				} else if(msg.what == 0x103){
					pd.dismiss();
					BusinessUtil.showMsgDialog(instance, "下载失败！");	
				} else if(msg.what == 0x106){
					pd.dismiss();
					BusinessUtil.showMsgDialog(instance, "未知错误，请重试！");	
				}
			}
		};
		
	}

	private void initMainViews() {
		// Runs before setContentView, as Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_live);

		title_txt = (TextView) findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.menu_live);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setVisibility(View.VISIBLE);
		btn_search.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listView);
		loadingView = inflater.inflate(R.layout.message_foot_more, null);// 本地添加的,在加载后移除
		listAdapter = new ListAdapter();
		// Added before setAdapter, which older ListView versions require.
		listView.addFooterView(loadingView);
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(this);

	}

	@Override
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
		}
	}

	/**
	 * 提示信息
	 * 
	 * @param strId
	 */
	private void showToast(int strId) {
		toast = CommonUtil.getToastInstance(instance, getString(strId),
				-1);
		toast.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.v(tag, "click item " + position);

		// Without a network only a toast appears and nothing is played.
		if (!CommonUtil.isOpenNetwork(this)) {
			showToast(R.string.msg_nonet);
		} else {
			// Header rows are subtracted so the position maps into liveList; the loading footer,
			// there only while liveList is still null, is ignored.
			int realPos = position - listView.getHeaderViewsCount();
			if (liveList == null || realPos >= liveList.size())
				return;

			LiveInfo li = liveList.get(realPos);
			curPlayUrl = li.getPlayUrl();
			Log.i(tag, "curPlayUrl=" + curPlayUrl);
			BusinessUtil.playVideo(instance, li.getPlayUrl(), handler);

		}
	}
	
	@Override  
    public Dialog onCreateDialog(int id, Bundle args) {  
        System.out.println("------create------");  
        if (id == PROGRESS_DIALOG) {  
            // Managed dialogs are built once per id and then reused, so this runs on the first
            // showDialog for this id.
            pd = BusinessUtil.getDownloadProgressDialog(this);  
        }  
        // For any other id this returns the dialog made in onCreate.
        return pd;  
    }
	
	private final class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reports zero rows until the loaded list has been swapped in.
			return liveList == null ? 0 : liveList.size();
		}

		@Override
		public Object getItem(int index) {
			return index;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup viewGroup) {
			View convertView = null;

			if ((liveList == null)
					|| (liveList != null && liveList.size() - 1 < position))
				return null;
			ItemHolder holder;

			// A new row is inflated only when there is no recycled view; otherwise the stored
			// holder is reused.
			if (contentView == null) {
				holder = new ItemHolder();
				convertView = inflater.inflate(R.layout.listitem_live, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.play = (ImageView) convertView
						.findViewById(R.id.iv_play);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) contentView.getTag();
				convertView = contentView;
			}

			LiveInfo liveInfo = liveList.get(position);

			holder.title.setText(liveInfo.getTitle());

			// The play icon carries the row's play URL as its tag.
			holder.play.setTag(liveInfo.getPlayUrl());

			return convertView;
		}

		class ItemHolder {
			TextView title;
			ImageView play;
		}

	}

	private class LoadLiveList extends AsyncTask<Object, Void, Void> {
		private ArrayList<LiveInfo> loaded;	// 载入的列表，在界面线程中换上

		@Override
		protected Void doInBackground(Object... params) {

			String liveContent = WAPI
					.get_content_from_remote_url("http://203.0.113.37/cms/ntapi/nt-live.jsp?k=1");

			ArrayList<LiveInfo> dataList = new ArrayList<LiveInfo>();
			// The parser adds one LiveInfo per parsed entry to dataList.
			WAPI.parse_live_list_content(liveContent, dataList);// 解析返回的结果
			// The finished list is shown in onPostExecute, so the adapter's count never changes
			// off the UI thread.
			loaded=dataList;
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.v(tag, "直播列表载入成功！");
			// Replaces the whole list; this task runs once, from onCreate.
			liveList=loaded;
			listAdapter.notifyDataSetChanged();

			// The footer is removed for good, since nothing in this activity re-adds it.
			listView.removeFooterView(loadingView);
		}
	}

}
