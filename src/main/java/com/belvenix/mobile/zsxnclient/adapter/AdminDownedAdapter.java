/*
 * Lists only the completed entries of the shared DownloadUtil.downloadList and plays a completed
 * file when its row or play button is tapped. Each bound row hands its entry to the play and
 * delete views through tags keyed by view id. Each bind also re-points the shared
 * DownloadUtil.mDeleteListener at this adapter and its refresh handler. Playback goes through
 * BusinessUtil.playVideo with handlerPlay, whose message codes drive one reused progress dialog
 * and the result dialogs. onReload rebuilds the list from the shared map and requires the Context
 * to be a DownloadActivity, whose second tab title gets the new count.
 */
package com.belvenix.mobile.zsxnclient.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvenix.mobile.utils.AsyncImageLoader;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.activity.DownloadActivity;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.DownloadInfo;
import com.belvenix.mobile.zsxnclient.model.DownloadUtil;

public class AdminDownedAdapter extends ArrayAdapter<DownloadInfo> implements
		 AdapterReloader ,View.OnClickListener {
	Context mContext;
	ListView mListView;
	/**
	 * Delete mode, read on every bind, so a change shows only after the rows are redrawn.
	 */
	boolean bDel = false;
	private final LayoutInflater mInflater;
	private AsyncImageLoader asyImg;
	ProgressDialog pd;
	int progressStatus = 0;
	/**
	 * Path of the last tapped file, set by onClick and reused when handlerPlay receives code 261.
	 */
	private String curPlayUrl;
	final int PROGRESS_DIALOG = 0x115;

	public void setDelStatus(boolean bol) {
		bDel = bol;
	}

	public boolean getDelStatus() {
		return bDel;
	}

	public AdminDownedAdapter(Context context, ListView listView) {
		super(context, R.layout.admin_downed_item_icon_text);
		mContext = context;
		mListView = listView;
		
        mInflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        
        asyImg = new AsyncImageLoader();
        
        pd = BusinessUtil.getDownloadProgressDialog(mContext);
        
	}

	private Handler handlerPlay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 257 ){
				// Integer percent of arg2 over arg1, e.g. arg1 = 400 and arg2 = 100 give 25.
				progressStatus = msg.arg2 * 100 / msg.arg1;
				pd.setProgress(progressStatus);
				
				if (progressStatus >= 100) {
					pd.dismiss();
				}
			} else if(msg.what == 258 ){
				//显示等待进度条
				pd.show();
			} else if(msg.what == 261 ){
				//播放
				pd.dismiss();
				// Passes the refresh handler rather than handlerPlay, so messages from this second
				// call only redraw the list.
				BusinessUtil.playVideo((Activity)mContext,curPlayUrl,handler);
				
			} else if(msg.what == 260 ){
				//下载成功
				pd.dismiss();
				BusinessUtil.showMsgDialog((Activity)mContext, "下载成功！");
				
			} else if(msg.what == 259 ){
				//下载失败
				pd.dismiss();
				BusinessUtil.showMsgDialog((Activity)mContext, "下载失败！");
				
			} else if(msg.what == 262 ){
				//未知错误
				pd.dismiss();
				BusinessUtil.showMsgDialog((Activity)mContext, "未知错误，请重试！");
				
			}
		}
	};
	
	/**
	 * Appends without clearing, so calling it twice duplicates rows; onReload clears first.
	 */
	public void init() {
		for (DownloadInfo downEntry : DownloadUtil.downloadList.values()) {
			// 只加入已下载完成的条目
			if (downEntry.status == DownloadInfo.STATUS_DOWNED) {
				add(downEntry);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.admin_downed_item_icon_text,
					parent, false);
		} else {
			view = convertView;
		}

		final DownloadInfo item = getItem(position);
		// Overwritten on each bind, so the entry keeps the refresh handler of whichever adapter
		// bound it last.
		item.mHandler = handler;
		ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);
		if (item.fileThumb != null) {
			ivIcon.setImageDrawable(item.fileThumb);
		}else if(!TextUtils.isEmpty(item.thumbUrl)){
			asyImg.LoadImage(item.thumbUrl, ivIcon);
		}
		TextView tvName = (TextView) view.findViewById(R.id.name);
		tvName.setText(item.fileName);

		TextView tvDuration = (TextView) view.findViewById(R.id.duration);
		tvDuration.setText(item.publishtime);

		Button vPlay = ((Button) view.findViewById(R.id.btn_play));
		// Tags are keyed by the view's own id so onClick can fetch the entry with
		// v.getTag(v.getId()); the row and the play button share that path.
		vPlay.setTag(vPlay.getId(), item);
		vPlay.setOnClickListener(this);
		
		RelativeLayout rl_item = (RelativeLayout) view.findViewById(R.id.rl_item);
		rl_item.setTag(rl_item.getId(), item);
		rl_item.setOnClickListener(this);

		Button vCancel = ((Button) view.findViewById(R.id.btn_cancel));
		vCancel.setTag(vCancel.getId(), item);
		if (bDel) {
			vCancel.setVisibility(View.VISIBLE);
		} else {
			vCancel.setVisibility(View.GONE);
		}
		// The delete listener is shared, so each bind points it at this adapter again before
		// attaching it.
		DownloadUtil.mDeleteListener.setAdapter(this,handler);
		vCancel.setOnClickListener(DownloadUtil.mDeleteListener);

		return view;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AdminDownedAdapter.this.notifyDataSetChanged();
		}
	};

	// 移除重载
	@Override
	public void onReload() {
		clear();
		init();
		// The cast fails unless the adapter was built with a DownloadActivity.
		DownloadActivity admin = (DownloadActivity) mContext;
		admin.setTabTitle2(getCount());
		super.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Ignores views with no tagged entry, or an entry with no saved path.
		DownloadInfo download = (DownloadInfo) v.getTag(v.getId());
		if(download == null || TextUtils.isEmpty(download.saveFilePath)){
			return;
		}
		
		curPlayUrl = download.saveFilePath;

		BusinessUtil.playVideo((Activity)mContext,curPlayUrl,handlerPlay);

	}
}
