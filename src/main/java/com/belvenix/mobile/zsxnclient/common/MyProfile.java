/*
 * Static getters and setters for a few user settings kept in the private preference file
 * "zsxn_config"; each getter supplies a default when the key is missing.
 */
package com.belvenix.mobile.zsxnclient.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户配置，保存在SharedPreferences中
 */
public class MyProfile {
	private static final String PREFS = "zsxn_config";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** 上次收到推送消息的时间，未保存时为空 */
	public static String get_pushtime_config(Context context) {
		return prefs(context).getString("pushtime", "");
	}

	public static void save_pushtime_config(Context context, String pushtime) {
		// commit() writes synchronously on the calling thread.
		prefs(context).edit().putString("pushtime", pushtime).commit();
	}

	/** 是否提示安装播放器：1提示，0不再提示 */
	public static int get_player_install_tips_config(Context context) {
		return prefs(context).getInt("player_install_tips", 1);
	}

	public static void save_player_install_tips_config(Context context, int tips) {
		prefs(context).edit().putInt("player_install_tips", tips).commit();
	}

	/** 广告显示秒数 */
	public static String get_ad_duration(Context context) {
		// Stored as text, so callers must parse it; "3" when never saved.
		return prefs(context).getString("ad_duration", "3");
	}

	public static void save_ad_duration(Context context, String duration) {
		prefs(context).edit().putString("ad_duration", duration).commit();
	}
}
