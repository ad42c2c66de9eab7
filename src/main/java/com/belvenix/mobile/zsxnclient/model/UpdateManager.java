/*
 * Checks the portal for a newer app version, then leads the user through an update prompt, a
 * progress dialog and the system installer. The version query runs on whatever thread calls
 * checkUpdate. The download runs on its own DownloadApkThread. Every view change goes through
 * mHandler to the main looper. The cancel button and the download loop share only the cancelUpdate
 * flag; mProgress and mDownloadDialog are set before the download thread starts and are touched
 * only from posted Runnables.
 */
package com.belvenix.mobile.zsxnclient.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.R;

import org.app.util.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * 版本更新：向门户查询最新版本，有新版本时提示下载并安装，否则提示已是最新版本。
 * checkUpdate在后台线程调用，界面操作都转到主线程。
 */
public class UpdateManager {
	private Context mContext;
	/**
	 * Bound to the main looper whichever thread builds the manager, so posts from checkUpdate and
	 * from the download thread run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressBar mProgress;
	private AlertDialog mDownloadDialog;
	/**
	 * Written by the cancel button on the main thread and read by the download loop on another
	 * thread; volatile makes the write visible to the loop.
	 */
	private volatile boolean cancelUpdate = false;

	public UpdateManager(Context context) {
		mContext = context;
	}

	/** 检查更新，须在非UI线程调用 */
	public void checkUpdate() {
		HashMap<String, String> map = new HashMap<String, String>();
		final int ret = WAPI.get_version_info(map);
		final String message = StringUtil.StrTrim(map.get("message"));
		final String url = StringUtil.StrTrim(map.get("url"));
		// A newer version needs code 0, a non-empty url and a server version above the installed
		// one. For example, server 12 against installed 11 shows the prompt, while 11 against 11
		// shows the up-to-date toast.
		final boolean hasNew = ret == 0 && !"".equals(url)
				&& StringUtil.parseStrToInt(map.get("version"), 0) > getVersionCode();
		// The results are worked out off the UI thread and captured as finals, so the posted
		// Runnable only shows dialogs or toasts.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (hasNew) {
					showNoticeDialog(url);
				} else if (ret == 0) {
					Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "".equals(message) ? "检查更新失败！" : message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private int getVersionCode() {
		try {
			// Any lookup failure returns 0, so every positive server version then counts as newer.
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	private void showNoticeDialog(final String url) {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog(url);
					}
				})
				.setNegativeButton(R.string.soft_update_later, null)
				.create().show();
	}

	private void showDownloadDialog(String url) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_updating)
				.setView(v)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				})
				.create();
		mDownloadDialog.show();
		// Reset after the dialog is shown and before the thread starts, so a cancel left over from
		// an earlier download does not stop this one.
		cancelUpdate = false;
		new DownloadApkThread(url).start();
	}

	/** 下载安装包，完成后打开安装界面 */
	private class DownloadApkThread extends Thread {
		private String url;

		DownloadApkThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			// The file name is the part of the url after its last slash, saved under the update
			// folder of BusinessUtil.basepath.
			final File apk = new File(BusinessUtil.basepath + "/update", url.substring(url.lastIndexOf('/') + 1));
			boolean ok = false;
			HttpURLConnection conn = null;
			try {
				apk.getParentFile().mkdirs();
				conn = NetUtils.openConnection(url);
				// -1 when the server sends no length; progress then stays at 0.
				final int length = conn.getContentLength();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(apk);
				byte[] buf = new byte[4096];
				int count = 0, len, last = -1;
				// cancelUpdate is checked before each read, so a cancel takes effect before the
				// next 4096-byte chunk is read.
				while (!cancelUpdate && (len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					count += len;
					// Multiplying as a long avoids int overflow on large files; for example,
					// 1,500,000 of 3,000,000 bytes gives 50.
					final int progress = length > 0 ? (int) (count * 100L / length) : 0;
					// A post happens only when the whole percentage changes, which limits the main
					// thread to about one update per percent.
					if (progress == last) {
						continue;
					}
					last = progress;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgress.setProgress(progress);
						}
					});
				}
				out.close();
				in.close();
				// A cancelled download is not treated as done, even though a partial file was
				// written.
				ok = !cancelUpdate;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			final boolean done = ok;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadDialog.dismiss();
					// A cancel closes the dialog silently; the failure toast appears only when the
					// download failed without a cancel.
					if (done) {
						installApk(apk);
					} else if (!cancelUpdate) {
						Toast.makeText(mContext, "下载失败！", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	private void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Required when starting an activity from a context that may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The file Uri plus the package-archive MIME type make the system installer open the
		// downloaded file.
		intent.setDataAndType(Uri.parse("file://" + apk.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
