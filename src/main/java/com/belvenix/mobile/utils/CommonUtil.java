package com.belvenix.mobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class CommonUtil {
	private static final String TAG = "zsxnclient";
	private static Toast toast;

	/** 是否有可用的网络连接 */
	public static boolean isOpenNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when there is no active network. A network that is still connecting counts as
		// unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Returns the app's one toast with the given text; the one shown before is cancelled so that
	 * messages do not queue up. A negative duration means Toast.LENGTH_SHORT.
	 */
	public static Toast getToastInstance(Context context, String text, int duration) {
		if (toast != null)
			toast.cancel();
		// The application context is used so that the static toast does not keep an Activity
		// alive.
		toast = Toast.makeText(context.getApplicationContext(), text, duration < 0 ? Toast.LENGTH_SHORT : duration);
		return toast;
	}

	public static void writeLog(String msg) {
		Log.d(TAG, msg);
	}

	public static String StrTrim(String s) {
		return StringUtil.StrTrim(s);
	}
}
