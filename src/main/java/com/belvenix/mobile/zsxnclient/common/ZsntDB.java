/*
 * Manages one SQLite database file through a lazily created singleton: db_open opens or creates
 * the private file once and then runs create, which makes sure the four tables and the download
 * index exist. mDatabase is the shared state for every other method, so db_open must succeed
 * before execSQL, create or db_close are used. Both execSQL forms catch errors, log the statement
 * and return false. Both query forms return null while the database is closed, otherwise a raw
 * Cursor.
 */
package com.belvenix.mobile.zsxnclient.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ZsntDB {
	private static ZsntDB myDBInstance = null; //单例

	private SQLiteDatabase mDatabase = null;
	private String mDBFilename = "zsxndb4.db";

	/**
	 * 获得单例
	 * @return
	 */
	public static ZsntDB getInstance() {
		// Only the first call constructs the object; every later call returns that same instance.
		if (myDBInstance == null) {
			myDBInstance = new ZsntDB(); 
		}
		return myDBInstance;
	}

	/**
	 * 打开数据库
	 * @param context
	 * @return
	 */
	public int db_open(Context context)
	{
		int result = 0;
		
		// When the database is already open this is skipped, so a repeated db_open returns 0
		// without reopening.
		if(mDatabase == null)
		{	 
			mDatabase = context.openOrCreateDatabase(mDBFilename, Context.MODE_PRIVATE, null);
			// The result is 0 on success and 1 only when openOrCreateDatabase hands back null.
			if (mDatabase == null) {
				result = 1;
			}
			else{
				// Runs on every fresh open; the "if not exists" clauses make repeated runs
				// harmless.
				create();
			}
		}
		
		return result;
	}

	/**
	 * 关闭数据库
	 */
	public void db_close() {
		// Throws if db_open never succeeded. The field is cleared, so a later db_open reopens it.
		mDatabase.close();
		mDatabase = null;
	}

	/**
	 *创建数据库表
	 */
	public void create() {
		// Needs an open mDatabase. Errors from these execSQL calls are not caught here and reach
		// the caller.
		String sql ="";
		
		//创建上传信息数据表uploadinfo
		sql= "create table if not exists uploadinfo(sid integer primary key,"
		+"title varchar(256) not null,description varchar(1000) not null,"
		+"contactname varchar(100),contactphone varchar(50),filetypes varchar(100) not null,"
		+"filenames varchar(800) not null,thumbnames varchar(800) not null,updatestate varchar(1),"
		+"datetime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')));";
		Log.v("",sql);
		mDatabase.execSQL(sql);
		
		//创建账号信息表
		sql="create table if not exists userinfo(sid integer primary key,"
			+ "username varchar(100) not null,password varchar(100) not null,"
			+ "email varchar(200),userid integer,logintype varchar(200),"
			+"datetime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')));";
		mDatabase.execSQL(sql);
		
		//创建收藏表 
		sql="create table if not exists collectinfo(sid integer primary key,"
			+"type varchar(100),title varchar(200),publishtime varchar(200),"
			+"thumburl varchar(200),picnum varchar(200),newsid varchar(200),"
			+"categoryid varchar(200),categoryType varchar(200),"
			+"datetime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')));";
		mDatabase.execSQL(sql);
		
		//创建下载任务表
		sql="create table if not exists downloadtask(sid integer primary key,"
			+"status integer,savefilepath varchar(100),totalsize integer,"
			+"currsize integer,filelinkurl varchar(256),filename varchar(256),"
			+"fileid varchar(100),thumburl varchar(256),duration varchar(100),"
			+"publishtime varchar(100),datetime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')));";
		mDatabase.execSQL(sql);
		
		//为下载任务表创建索引
		sql=" CREATE INDEX if not exists downloadtask_idx ON downloadtask(fileId);";
		// SQLite column names ignore case, so fileId here refers to the fileid column of
		// downloadtask.
		mDatabase.execSQL(sql);
	}

	/**
	 * 执行sql语句
	 * @param sql
	 * @return true执行成功，false执行失败
	 */
	public boolean execSQL(String sql) {
		boolean result = false;
		
		// A closed database also ends up here, since the null mDatabase throws a
		// NullPointerException that is caught and turned into false.
		try {
			mDatabase.execSQL(sql);
			result = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.v("error",sql);
			result =false;
		}
		return result;
	}

	public Cursor query(String sql)
	{
		Cursor cursor = null;
		
		if (mDatabase!=null)
		{
			// No bind arguments are passed, so any values must already be written into sql. The
			// caller closes the returned cursor.
			cursor = mDatabase.rawQuery(sql, null);
		}
		return cursor;
	}

	/**
	 * 执行带参数的sql语句，值以绑定参数传入
	 * @return true执行成功，false执行失败
	 */
	public boolean execSQL(String sql, Object[] bindArgs) {
		try {
			// The bindArgs values fill the ? placeholders in sql in order.
			mDatabase.execSQL(sql, bindArgs);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.v("error",sql);
			return false;
		}
	}

	/**
	 * 带绑定参数的查询；数据库未打开时返回null，游标由调用者关闭
	 */
	public Cursor query(String sql, String[] selectionArgs)
	{
		return mDatabase == null ? null : mDatabase.rawQuery(sql, selectionArgs);
	}

	public void test() {
	}
}
