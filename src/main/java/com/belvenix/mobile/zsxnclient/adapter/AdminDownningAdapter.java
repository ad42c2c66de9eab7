/*
 * Lists the shared download entries that are running, stopped or failed, showing size, progress
 * and a pause or continue button per row. Each bind re-points the shared stop, resume and cancel
 * listeners at this adapter and its public handler, with the choice between stop and resume made
 * by the entry's status. The handler reads a downSuccess flag from the message Bundle. On "1" it
 * rebuilds this list and DownloadUtil.downedAdapter, so a finished entry moves from this list to
 * the completed one; otherwise it just redraws. onReload requires a DownloadActivity Context and
 * puts the new count in its first tab title.
 */
package com.belvenix.mobile.zsxnclient.adapter;

import android.content.Context;
import android.os.Bundle;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvenix.mobile.utils.AsyncImageLoader;
import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.activity.DownloadActivity;
import com.belvenix.mobile.zsxnclient.model.DownloadInfo;
import com.belvenix.mobile.zsxnclient.model.DownloadUtil;

public class AdminDownningAdapter extends ArrayAdapter<DownloadInfo> implements AdapterReloader {
	private final LayoutInflater mInflater;
	private AsyncImageLoader asyImg;
	Context mContext;
	ListView mListView;
	boolean bDel = false;

	public void setDelStatus(boolean bol) {
		bDel = bol;
	}

	public boolean getDelStatus() {
		return bDel;
	}

	public AdminDownningAdapter(Context context, ListView listView) {
		super(context, R.layout.admin_downning_item_icon_text);
		mContext = context;
		mListView = listView;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		asyImg = new AsyncImageLoader();
	}

	/**
	 * Appends only; onReload clears the list before calling it.
	 */
	public void init() {
		for (DownloadInfo downEntry : DownloadUtil.downloadList.values()) {
			// 只加入正在下载、已停止、下载出错的条目
			if (downEntry.status == DownloadInfo.STATUS_DOWNNING
					|| downEntry.status == DownloadInfo.STATUS_STOP
					|| downEntry.status == DownloadInfo.STATUS_FAILED) {
				add(downEntry);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.admin_downning_item_icon_text,
					parent, false);
		} else {
			view = convertView;
		}

		final DownloadInfo item = getItem(position);
		// Each bound entry keeps this adapter's handler, replacing whatever adapter set it before.
		item.mHandler = handler;
		
		ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);
		if (item.fileThumb != null) {
			ivIcon.setImageDrawable(item.fileThumb);
		}else if(!TextUtils.isEmpty(item.thumbUrl)){
			asyImg.LoadImage(item.thumbUrl, ivIcon);
		}
		TextView tvName = (TextView) view.findViewById(R.id.name);
		tvName.setText(item.fileName);

		// A zero or unknown size blanks the text so a recycled row does not keep another entry's
		// size.
		if(item.totalSize > 0){
			TextView tvSize = (TextView) view.findViewById(R.id.size);
			tvSize.setText(mContext.getString(R.string.text_size)
					+ StringUtil.readableFileSize((String.valueOf(item.totalSize))));	
		}else {
			TextView tvSize = (TextView) view.findViewById(R.id.size);
			tvSize.setText("");
		}
		
		ProgressBar progressbar = (ProgressBar) view
				.findViewById(R.id.pb_progress);
		progressbar.setProgress(item.progress);
		TextView tvPercent = (TextView) view.findViewById(R.id.tv_percent);
		// Shows item.progress as a percent string, e.g. 42 becomes "42%".
		tvPercent.setText(item.progress + "%");

		Button vPause = ((Button) view.findViewById(R.id.btn_pause));
		vPause.setTag(vPause.getId(), item);
		// A running entry gets the pause look and the stop listener; stopped and failed entries
		// get the continue look and the download listener.
		if (item.status == DownloadInfo.STATUS_DOWNNING) {
			vPause.setBackgroundResource(R.drawable.btn_download_pause);
			DownloadUtil.mStopListener.setAdapter(this, handler);
			vPause.setOnClickListener(DownloadUtil.mStopListener);
		} else { // 下载停止、下载失败
			vPause.setBackgroundResource(R.drawable.btn_download_continue);
			DownloadUtil.mDownListener.setAdapter(this, handler);
			vPause.setOnClickListener(DownloadUtil.mDownListener);
		}

		Button vCancel = ((Button) view.findViewById(R.id.btn_cancel));
		vCancel.setTag(vCancel.getId(), item);
		if (bDel) {
			vCancel.setVisibility(View.VISIBLE);
		} else {
			vCancel.setVisibility(View.GONE);
		}
		// Shared listener, re-pointed at this adapter on every bind.
		DownloadUtil.mCancelListener.setAdapter(this, handler);
		vCancel.setOnClickListener(DownloadUtil.mCancelListener);
		
		return view;
	}

	// 消息处理器
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bund = msg.getData();
			final String downflag = StringUtil.StrTrim(bund.getString("downSuccess"));
			// Defaults to -1 when absent and is used only for the log line.
			final int status = bund.getInt("status", -1);
			
			MyUtils.showLog("downsucess:" + downflag + " --status:" + status);
			
			// "1".equals is false for a null flag, which then takes the plain redraw path.
			if("1".equals(downflag)){
				AdminDownningAdapter.this.onReload();
				// Rebuilding both lists lets the finished entry leave this one and show up in the
				// completed list.
				DownloadUtil.downedAdapter.onReload();
			}else {
				AdminDownningAdapter.this.notifyDataSetChanged();
			}

		}
	};

	// 移除重载
	@Override
	public void onReload() {
		
        clear();
        init();
        DownloadActivity admin = (DownloadActivity) mContext;
        admin.setTabTitle1(getCount());
        super.notifyDataSetChanged();
	}

}
