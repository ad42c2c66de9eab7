/*
 * Keeps video download tasks in a static map keyed by file id, mirrored in the downloadtask table,
 * and runs each active download on its own thread. initDownloadList loads the table and restarts
 * rows in status 1. addDownloadTask inserts a new row. startDownThread fills a task and launches a
 * DownRunnable, which resumes from the file's current length with an HTTP range request, saves the
 * row and reports status through sendToOuterHandler. Click listeners find their task through the
 * view's tag, change the shared entry, signal its runnable through isStop and then reload their
 * adapter.
 */
package com.belvenix.mobile.zsxnclient.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.adapter.AdapterReloader;
import com.belvenix.mobile.zsxnclient.adapter.AdminDownedAdapter;
import com.belvenix.mobile.zsxnclient.adapter.AdminDownningAdapter;
import com.belvenix.mobile.zsxnclient.common.ZsntDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 视频下载类
 * 
 * Task status values: 1 downloading, 2 paused, 3 finished, 4 error, 5 deleted.
 */

public class DownloadUtil {

	/**
	 * Computed once, when the class loads; calcSaveFilePath puts every derived file name under
	 * this folder.
	 */
	private static final String DOWNLOADDIR = Environment
			.getExternalStorageDirectory().getPath() + "/zsxn/download";
	/**
	 * Gets only non-progress messages, while each task's own mHandler gets every message.
	 */
	public static Handler outerHandler = null;
	/**
	 * Shared by the UI thread and the download threads, and keyed by fileId; entries are changed
	 * in place, so a thread and a listener holding the same DownloadInfo see each other's status
	 * writes.
	 */
	public static ConcurrentHashMap<String, DownloadInfo> downloadList = new ConcurrentHashMap<String, DownloadInfo>();
	public static AdminDownedAdapter downedAdapter = null;
	public static AdminDownningAdapter downningAdapter = null;
	/**
	 * Incremented only when startDownThread creates a new entry, and copied into entity.id for new
	 * and reused entries alike.
	 */
	private static int count = 0;
	private final static int REQUEST_CODE_DOWNING = 0;
	private final static int REQUEST_CODE_DOWNED = 1;

	static void sendToOuterHandler(DownloadInfo entity, boolean isProgress) {
		sendToOuterHandler(entity, isProgress, false);
	}

	/**
	 * Sends a bundle holding fileId, status and, on completion, downSuccess "1". A progress
	 * message (isProgress true) goes only to the task's handler; any other message goes to both
	 * handlers. Nothing is built when both handlers are null.
	 */
	private static void sendToOuterHandler(DownloadInfo entity,
			boolean isProgress, boolean isDownSuccess) {
		if (DownloadUtil.outerHandler != null || entity.mHandler != null) {
			Bundle bundle = new Bundle();
			bundle.putString("fileId", entity.fileId);
			bundle.putInt("status", entity.status);
			if (isDownSuccess) {
				bundle.putString("downSuccess", "1");
			}

			if (DownloadUtil.outerHandler != null && !isProgress) {
				Message msg = DownloadUtil.outerHandler.obtainMessage();
				msg.setData(bundle);
				DownloadUtil.outerHandler.sendMessage(msg);
			}

			if (entity.mHandler != null) {
				Message msg = entity.mHandler.obtainMessage();
				msg.setData(bundle);
				entity.mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Loads every row into downloadList, replacing any entry with the same fileId. A row stored
	 * with status 1 is restarted, and an older runnable for that id is told to stop first.
	 * DownRunnable builds a Handler on the calling thread, so this must run on a thread with a
	 * Looper.
	 */
	public static void initDownloadList(Context mContext) {// 初始化下载数据
		String sqlstr = "select * from downloadtask";
		Cursor cur = ZsntDB.getInstance().query(sqlstr);
		DownloadInfo entity = null;
		if (cur != null) {
			// Empty table: the cursor is closed and the map is left as it was.
			if (!cur.moveToFirst()) {
				cur.close();
			} else {
				try {
					do {
						entity = new DownloadInfo();
						entity.status = cur.getInt(cur.getColumnIndex("status"));
						entity.saveFilePath = cur.getString(cur.getColumnIndex("savefilepath"));
						entity.totalSize = cur.getLong(cur.getColumnIndex("totalsize"));
						entity.currSize=cur.getLong(cur.getColumnIndex("currsize"));
						entity.fileLinkurl = cur.getString(cur.getColumnIndex("filelinkurl"));
						entity.fileName = cur.getString(cur.getColumnIndex("filename"));
						entity.fileId = cur.getString(cur.getColumnIndex("fileid"));
						entity.thumbUrl = cur.getString(cur.getColumnIndex("thumburl"));
						entity.duration = cur.getString(cur.getColumnIndex("duration"));
						entity.publishtime = cur.getString(cur.getColumnIndex("publishtime"));

						if (entity.status == DownloadInfo.STATUS_DOWNNING) {
							if (downloadList.containsKey(entity.fileId)) {
								entity.runnable = downloadList.get(entity.fileId).runnable;
							}
							if (entity.runnable != null) {
								entity.runnable.isStop = true;
							}
							entity.runnable = new DownRunnable(mContext, entity);
							new Thread(entity.runnable).start();
						}
						downloadList.put(entity.fileId, entity);
					}while (cur.moveToNext());
				}finally{
				// Closes the cursor even when a column read throws partway through the rows.
				cur.close();
				}
			}
		}
	}

	/**
	 * Removes keys from an array snapshot; it neither stops running threads nor touches the table.
	 */
	public static void clearDownloadList() {
		for (Object key : downloadList.keySet().toArray()) {
			downloadList.remove(key);
		}
	}

	// doubles single quotes so a value can be placed inside an SQL string literal
	private static String escapeSql(String value) {
		// For example, it's becomes it''s. A null stays null, and String.format then writes the
		// text null into the SQL.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns false for null input or an id already in the map. Otherwise it inserts the row and
	 * adds the entry to the map only when the insert succeeds, so a failed insert leaves no
	 * half-registered task.
	 */
	public static boolean addDownloadTask(NewsInfo newsinfo) {
		if (newsinfo != null && !isRepeatDownload(newsinfo)) {
			DownloadInfo entity = new DownloadInfo(newsinfo);
			// savefilepath and currsize are left out here; updateDBDownloadTask fills them in
			// later.
			String sqlstr = "insert into downloadtask(status,totalsize,thumburl,filelinkurl,filename,fileid,duration,publishtime) values ('%d','%d','%s','%s','%s', '%s','%s','%s')";
			String sql = String.format(sqlstr, entity.status, entity.totalSize,
					escapeSql(entity.thumbUrl), escapeSql(entity.fileLinkurl), escapeSql(entity.fileName),
					escapeSql(entity.fileId), escapeSql(entity.duration), escapeSql(entity.publishtime));
			MyUtils.showLog(sql);
			boolean b = ZsntDB.getInstance().execSQL(sql);
			if (b) {
				downloadList.put(entity.fileId, entity);
			}
			return b;
		}
		return false;
	}
	

	/**
	 * Rewrites the row with the matching fileId from the entity's current fields; duration and
	 * publishtime keep their stored values. It is called both from download threads and on
	 * completion.
	 */
	private static boolean updateDBDownloadTask(DownloadInfo entity) {
		boolean b = false;
		if (entity != null) {
			String sqlstr = "update downloadtask set status='%d',totalsize='%d',thumburl='%s', filelinkurl='%s',filename='%s',savefilepath='%s',currsize='%d'  where fileid='%s'";
			String sql = String.format(sqlstr, entity.status, entity.totalSize,
					escapeSql(entity.thumbUrl), escapeSql(entity.fileLinkurl), escapeSql(entity.fileName),
					escapeSql(entity.saveFilePath),entity.currSize,escapeSql(entity.fileId));
			MyUtils.showLog(entity.saveFilePath+"---"+entity.currSize);
			b = ZsntDB.getInstance().execSQL(sql);
		}
		return b;
	}
	/**
	 * Its result decides whether the listeners also drop the map entry.
	 */
	private static boolean deleteDBDownloadTask(DownloadInfo entity) {
		boolean b = false;
		if (entity != null) {
			String sqlstr = "delete from downloadtask where fileid='%s'";
			String sql = String.format(sqlstr, escapeSql(entity.fileId));
			b = ZsntDB.getInstance().execSQL(sql);
		}
		return b;
	}

	public static boolean isRepeatDownload(NewsInfo newsInfo) {
		// The id is trimmed first, so an id of " 42 " matches the key "42".
		return downloadList.containsKey(StringUtil.StrTrim(newsInfo.id));
	}

	/**
	 * Returns false for an empty url, for a task already in status 1 (after a toast) or for low
	 * storage; otherwise it starts a thread and returns true. An existing entry is reused, so its
	 * handler and runnable carry over. Like initDownloadList, it must run on a thread with a
	 * Looper.
	 */
	public static boolean startDownThread(Context mContext, String title,
			String fileurl, long totalsize, String fileid, String thumburl,
			String saveFilePath, Handler outerhandler) {
		if (TextUtils.isEmpty(fileurl)) {
			return false;
		}
		// A blank path is derived from the url, so the same url always resumes into the same file.
		if ("".equals(StringUtil.StrTrim(saveFilePath))) {
			saveFilePath = DownloadUtil.calcSaveFilePath(fileurl);
		}
		// The title is only used for toasts and as the file name, so the id stands in when it is
		// empty.
		if(TextUtils.isEmpty(title)){
			title=fileid;
		}
		DownloadInfo entity = null;
		if (downloadList.containsKey(fileid)) {
			entity = downloadList.get(fileid);
			if (entity.status == DownloadInfo.STATUS_DOWNNING) {
				Toast.makeText(mContext, title+":已在下载中！", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		else {
			entity = new DownloadInfo();
			count++;
		}
		// The space check runs only when external storage is not mounted. It tests the data
		// partition for totalsize plus 10 MiB, for example 50 MB needed against 55 MB free: 60 ≥
		// 55, so it fails.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			long storesize = availableBlocks * blockSize;
			if (totalsize + 10 * 1024 * 1024 >= storesize) {
				Toast.makeText(mContext, "当前可用存储空间不足，下载失败！",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		entity.status = DownloadInfo.STATUS_DOWNNING;
		Toast.makeText(mContext, title + "：开始下载！", Toast.LENGTH_SHORT).show();
		entity.fileLinkurl = fileurl;
		entity.fileId = fileid;
		entity.thumbUrl = thumburl;
		entity.id = count;
		entity.fileName = title;
		entity.saveFilePath = saveFilePath;
		entity.totalSize = totalsize;

		entity.mHandler = outerhandler;
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.download_notify);
		contentView.setTextColor(R.id.notificationTitle,
				NotifyTextStyle.getTextColor(mContext));
		contentView.setFloat(R.id.notificationTitle, "setTextSize",
				NotifyTextStyle.getTextSize(mContext));
		contentView.setTextColor(R.id.notificationPercent,
				NotifyTextStyle.getTextColor(mContext));

		contentView.setTextViewText(R.id.notificationTitle, entity.fileName
				+ ":开始下载");
		contentView.setTextViewText(R.id.notificationPercent, "1%");
		contentView.setProgressBar(R.id.notificationProgress, 100, 1, false);

		// Stored before the thread starts, so listeners and updateHandler can already find it by
		// fileId.
		downloadList.put(entity.fileId, entity);

		
		// The old thread shares this entity; it leaves its read loop at the next chunk.
		if (entity.runnable != null) {
			entity.runnable.isStop = true;
		}
		entity.runnable = new DownRunnable(mContext, entity);

		new Thread(entity.runnable).start();
		return true;
	}
	/**
	 * Returns DOWNLOADDIR/<MD5 of url>.<extension> and creates the folder if it is missing. An
	 * empty url gives "".
	 */
	public static String calcSaveFilePath(String fileLinkurl) {
		if (!TextUtils.isEmpty(fileLinkurl)) {
			File file = new File(DOWNLOADDIR);
			if (!file.exists()) {
				file.mkdirs();
			}
			return DOWNLOADDIR + "/" + StringUtil.MD5Encode(fileLinkurl) + "."
					+ StringUtil.getFileExtName(fileLinkurl);
		}
		return "";
	}

	/**
	 * One download attempt, run once on a worker thread; isStop is set from the UI side and
	 * checked for each chunk read.
	 */
	public static class DownRunnable implements Runnable {

		DownloadInfo mEntity = null;
		Context mContext = null;

		public boolean isStop = false;
		/**
		 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
		 * created the runnable. It notifies only while the task is still in the map, so a deleted
		 * task gets no message from here.
		 */
		Handler updateHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				DownloadInfo entity = null;
				Bundle bundle = msg.getData();
				if (bundle != null) {
					String fileId = bundle.getString("fileId");
					entity = downloadList.get(fileId);
				}
				if (entity != null) {
					if (entity.status == DownloadInfo.STATUS_DOWNED) {
						File file = new File(entity.saveFilePath);
						if (file != null && file.exists()) {

						}
					} else if (entity.status == DownloadInfo.STATUS_FAILED
							|| entity.status == DownloadInfo.STATUS_STOP) {
						if (entity.status == DownloadInfo.STATUS_STOP) {
						}
					}
					sendToOuterHandler(mEntity, false);
				}
			}
		};
		Message message;

		public DownRunnable(Context context, DownloadInfo entity) {
			super();
			mEntity = entity;
			mContext = context;

			// Obtaining the message here binds its target to updateHandler; run() fills it and
			// sends it once.
			message = updateHandler.obtainMessage();

		}

		/**
		 * Notifies once directly from the worker thread, then again through updateHandler on its
		 * own thread.
		 */
		@Override
		public void run() {
			Bundle bundle = new Bundle();
			bundle.putString("fileId", mEntity.fileId);
			message.setData(bundle);
			downloadFile();
			sendToOuterHandler(mEntity, false);
			updateHandler.sendMessage(message);
		}

		/**
		 * Returns true only when the file is complete. A stop saves the row and notifies; a
		 * failure or delete returns without saving.
		 */
		public boolean downloadFile() {
			HttpURLConnection httpConnection = null;
			InputStream input = null;
			FileOutputStream out = null;
			try {
				File file = new File(mEntity.saveFilePath);
				if (file != null && !file.exists()) {
					file.createNewFile();
				}
				// The resume point comes from the bytes on disk, not from the currsize stored in
				// the table.
				mEntity.currSize = file.length();

				// When the size is unknown, a separate request reads the Content-Length. If the
				// server gives none, totalSize becomes -1, so no Range header is sent and progress
				// stays 0.
				if (0 == mEntity.totalSize) {
					String url = StringUtil.StrTrim(mEntity.fileLinkurl);
					if (!"".equals(url)) {
						URL httpurl = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) httpurl
								.openConnection();
						int cod = conn.getResponseCode();
						if (HttpURLConnection.HTTP_OK == cod) {
							mEntity.totalSize = conn.getContentLength();
							updateDBDownloadTask(mEntity);
							System.out
									.println("mEntity.totalSize mEntity.fileLinkurl:"
											+ mEntity.totalSize
											+ "  "
											+ mEntity.fileLinkurl);
						}
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
				sendToOuterHandler(mEntity, false);
				// For example, totalSize 1000 with 1000 bytes on disk is marked finished (3)
				// without a second request.
				if (mEntity.totalSize > 0
						&& mEntity.currSize >= mEntity.totalSize) {
					mEntity.progress = 100;
					mEntity.status = DownloadInfo.STATUS_DOWNED;
					updateDBDownloadTask(mEntity);
					DownloadUtil.downloadList.put(mEntity.fileId, mEntity);
					return true;
				}

				String url = StringUtil.StrTrim(mEntity.fileLinkurl);
				URL httpurl = new URL(url);
				httpConnection = (HttpURLConnection) httpurl.openConnection();
				// Both timeouts are 200000 ms, that is 200 seconds.
				httpConnection.setConnectTimeout(200000);
				httpConnection.setReadTimeout(200000);
				httpConnection.setRequestProperty("Connection", "Keep-Alive");
				// 设置断点续传的开始位置
				if (mEntity.totalSize > 0) {
					// For example, 4096 bytes on disk of 10000 gives "bytes=4096-10000"; header
					// names are case-insensitive in HTTP.
					String range = "bytes=" + mEntity.currSize + "-"
							+ mEntity.totalSize;
					httpConnection.setRequestProperty("RANGE", range);
				}

				int code = httpConnection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK
						|| code == HttpURLConnection.HTTP_PARTIAL) {

					input = httpConnection.getInputStream();
					// The file is appended to only on 206. A 200 means the server sent the whole
					// body, so the file is overwritten and counted from the start.
					if (code == HttpURLConnection.HTTP_OK)
						mEntity.currSize = 0;
					out = new FileOutputStream(file,
							code == HttpURLConnection.HTTP_PARTIAL);
					// The buffer is a tenth of the size, clamped to 4096–65536. 1,000,000 gives
					// 65,536; 20,000 gives 4,096; -1 gives 4,096.
					long bufferSize = Math.min(Math.max(mEntity.totalSize / 10, 4096L), 64L * 1024L);
					byte buffer[] = new byte[(int) bufferSize];
					int readsize = 0;
					
					// An unknown size (0 or -1) leaves the progress at 0.
					int percent=mEntity.totalSize > 0 ? (int) ((100L * mEntity.currSize) / mEntity.totalSize) : 0;
					mEntity.progress = (percent >= 100) ? 100: percent;//第一次更新进度值
					
					sendToOuterHandler(mEntity, false);
					
					// Status and isStop are checked before each chunk is written, so a chunk read
					// after a stop is dropped and the file ends on a whole-chunk boundary. A
					// delete (5) also sets isStop but keeps status 5, which skips the final save.
					while ((readsize = input.read(buffer)) > 0) {
						if (mEntity.status == DownloadInfo.STATUS_DELETE) {
							isStop = true;
							break;
						}
						if (isStop) {
							mEntity.status = DownloadInfo.STATUS_STOP;
							break;
						}
						// Written for each chunk, this also resets any status set elsewhere during
						// the run.
						mEntity.status = DownloadInfo.STATUS_DOWNNING;
						out.write(buffer,0,readsize);
						mEntity.currSize += readsize;

						// The 100L keeps the product a long. For example, 512,000 of 2,048,000
						// gives 25. A message is sent only when the percent changes, so at most
						// about a hundred per run.
						int p = mEntity.totalSize > 0 ? (int) ((100L * mEntity.currSize) / mEntity.totalSize) : 0;
						if (mEntity.progress != p && p <= 100) {
							mEntity.progress=(p >= 100 )? 100: p;
							sendToOuterHandler(mEntity, true);
						}

					}
					// The loop also ends when the stream runs out early: short of a known size, that
					// is a failure (4), so the task can be continued.
					if (!isStop && mEntity.totalSize > 0 && mEntity.currSize < mEntity.totalSize)
						throw new IOException("stream ended at " + mEntity.currSize + " of " + mEntity.totalSize);
					// With an unknown size, the end of the stream counts as done.
					if (!isStop) {
						mEntity.status = DownloadInfo.STATUS_DOWNED;
						updateDBDownloadTask(mEntity);
						DownloadUtil.downloadList.put(mEntity.fileId, mEntity);
						sendToOuterHandler(mEntity, false, true);// 通知主界面有视频下载完毕,主activity可根据需求进行界面刷新。
						return true;
					}
				} else {
					// server answered with an unexpected response code
					mEntity.status = DownloadInfo.STATUS_FAILED;
				}
			} catch (Exception e) {
				// Any exception, including a short stream, sets status 4 without saving, so the
				// row keeps its last saved status.
				mEntity.status = DownloadInfo.STATUS_FAILED;
				if (e != null) {
					e.printStackTrace();
				}
			} finally {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				try {
					if (input != null) {
						input.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Only a stopped run (2) gets here with a status to save; deleted and failed runs skip
			// the save and the message.
			if (mEntity.status != DownloadInfo.STATUS_DELETE
					&& mEntity.status != DownloadInfo.STATUS_FAILED) {
				updateDBDownloadTask(mEntity);
				DownloadUtil.downloadList.put(mEntity.fileId, mEntity);
				sendToOuterHandler(mEntity, false);
			}
			return false;
		}
	}

	/**
	 * Holds an adapter and handler set together; the base click only reloads the adapter, and each
	 * subclass calls it after acting on its task.
	 */
	public static class OnClickListenerEx implements View.OnClickListener {

		private AdapterReloader adapter;
		public Handler handler;
		public AdapterReloader getAdapter() {
			return adapter;
		}

		public void setAdapter(AdapterReloader adapter, Handler handler) {
			this.adapter = adapter;
			this.handler = handler;
		}

		@Override
		public void onClick(View v) {

			if (adapter != null) {

				adapter.onReload();
			}

		}
	}

	public static OnClickListenerEx mDownListener = new OnClickListenerEx() {

		@Override
		public void onClick(View v) {
			// The task is stored on the view under the view's own id as the key.
			DownloadInfo entity = (DownloadInfo) v.getTag(v.getId());
			if (entity != null && !TextUtils.isEmpty(entity.fileId)) {
				entity.mHandler = handler;
				startDownThread(v.getContext(), entity.fileName,
						entity.fileLinkurl, entity.totalSize, entity.fileId,
						entity.thumbUrl, entity.saveFilePath, entity.mHandler);
				// Reloads even when startDownThread returned false.
				super.onClick(v);
			}
		}

	};

	/**
	 * Deletes the file and row without stopping the task's runnable; the map entry is removed only
	 * if the row delete succeeded.
	 */
	public static OnClickListenerEx mDeleteListener = new OnClickListenerEx() {

		@Override
		public void onClick(View v) {
			DownloadInfo entity = (DownloadInfo) v.getTag(v.getId());
			if (entity != null && !TextUtils.isEmpty(entity.fileId)) {
				entity.mHandler = handler;
				DownloadInfo dl = downloadList.get(entity.fileId);
				if (dl != null) {
					dl.mHandler = handler;
					if (!TextUtils.isEmpty(dl.saveFilePath)) {
						File file = new File(dl.saveFilePath);
						if (file != null && file.exists()) {
							 file.delete();
						}
					}
					if (deleteDBDownloadTask(dl)) {
						downloadList.remove(dl.fileId);
					}
					sendToOuterHandler(entity, false);

					super.onClick(v);
				}
			}
		}
	};

	public static OnClickListenerEx mStopListener = new OnClickListenerEx() {
		@Override
		public void onClick(View v) {
			DownloadInfo entity = (DownloadInfo) v.getTag(v.getId());
			if (entity != null && !TextUtils.isEmpty(entity.fileId)) {
				entity.mHandler = handler;
				DownloadInfo dl = downloadList.get(entity.fileId);
				if (dl != null) {
					dl.mHandler = handler;
					// The thread sees isStop at its next chunk, breaks, then saves status 2 and
					// currsize for a later resume.
					dl.status = DownloadInfo.STATUS_STOP;
					if (dl.runnable != null) {
						dl.runnable.isStop = true;
					}
					super.onClick(v);
				}
			}

		}
	};

	
	public static OnClickListenerEx mCancelListener = new OnClickListenerEx() {

		@Override
		public void onClick(View v) {
			DownloadInfo entity = (DownloadInfo) v.getTag(v.getId());
			if (entity != null && !TextUtils.isEmpty(entity.fileId)) {
				entity.mHandler = handler;
				DownloadInfo dl = downloadList.get(entity.fileId);
				if (dl != null) {
					dl.mHandler = handler;
					// Status 5 makes the thread leave its loop without the final save, so the row
					// deleted below is not written back by the thread.
					dl.status = DownloadInfo.STATUS_DELETE;
					if (dl.runnable != null) {
						dl.runnable.isStop = true;
					}
					if (!TextUtils.isEmpty(dl.saveFilePath)) {
						File file = new File(dl.saveFilePath);
						if (file != null && file.exists()) {
							 file.delete();
						}
					}
					if (deleteDBDownloadTask(dl)) {
						downloadList.remove(dl.fileId);
					}
					sendToOuterHandler(entity, false);

					super.onClick(v);
				}
			}
		}
	};
}
