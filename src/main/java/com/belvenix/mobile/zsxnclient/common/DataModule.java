/*
 * Single shared object that prepares data at startup: it creates the ad and background image
 * folders, then opens the database.
 */
package com.belvenix.mobile.zsxnclient.common;

import android.content.Context;

import com.belvenix.mobile.zsxnclient.model.BusinessUtil;

import java.io.File;

/**
 * 启动时的数据准备：打开数据库，建立图片缓存目录
 */
public class DataModule {
	private static DataModule instance = null;

	public static synchronized DataModule getInstance() {
		if (instance == null) {
			instance = new DataModule();
		}
		return instance;
	}

	/**
	 * @return 0 数据准备完毕；非0 数据库打开失败
	 */
	public int load(Context context) {
		new File(BusinessUtil.adDir).mkdirs();
		new File(BusinessUtil.bgDir).mkdirs();
		// The application context is passed so the database does not hold on to an activity.
		return ZsntDB.getInstance().db_open(context.getApplicationContext());
	}
}
