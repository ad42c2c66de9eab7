/*
 * Holds the state of one download task: its link, size, progress and status. The no-argument
 * constructor leaves every field at its default. The NewsInfo constructor copies the link, size,
 * title, id and display fields from a news item. Its fields line up with the downloadtask table
 * columns.
 */
package com.belvenix.mobile.zsxnclient.model;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;

import com.belvenix.mobile.utils.StringUtil;

public class DownloadInfo {
	public Handler mHandler;
	public int progress = 0; /* 进度的百分比 */
	/**
	 * 0 matches none of the STATUS constants, so a new object has no status yet.
	 */
	public int status = 0; /* 下载的状态 */

	public static final int STATUS_DOWNNING = 1; // 下载中
	public static final int STATUS_STOP = 2; // 停止
	public static final int STATUS_DOWNED = 3; // 下载完成
	public static final int STATUS_FAILED = 4; // 下载失败
	public static final int STATUS_DELETE = 5; // 删除下载任务
	
	public String saveFilePath = null; /* 保存的路径 */
	public long totalSize = 0; /* 总大小 */
	public long currSize = 0; /* 已下载数 */
	public String fileLinkurl = null; /* 下载路径 */
	public String fileName = null; /* 文件名 */
	public String fileId = null; /* 文件id */
	public Drawable fileThumb = null; /* 缩略图 */

	public String duration = null; /* 时长 */
	public String publishtime = null; /* 发布时间 */
	public String thumbUrl = null; /* 缩略图路径 */
	
	public int id = 0; /* 下载id */
	public String sizeStr = "";
	public DownloadUtil.DownRunnable runnable;

	public DownloadInfo() {
		super();
	}
	/**
	 * 从NewsInfo初始化downloadinfo
	 * @param item
	 */
	public DownloadInfo(NewsInfo item){
		totalSize = StringUtil.parseStrToLong(item.size, 0);
		
		// isEmpty is true for both null and "", so either one falls back to playurl.
		if(!TextUtils.isEmpty(item.downurl))
		{
			fileLinkurl = item.downurl ;
		}
		else{
		 fileLinkurl = item.playurl;
		}
		fileName = item.title;
		// The id is converted to a string, e.g. 42 becomes "42", the form that fileId keeps.
		fileId=item.id+"";
		thumbUrl = item.thumburl;
		duration = item.duration;
		publishtime =item.publishtime;
	}
	
	
}
