/*
 * Carries everything HttpTask needs for one POST: the owning activity, which HttpTask casts to its
 * IHttpResponse callback, the API URL, and the form parameters. It also holds optional settings
 * that change how the reply is read. The obj value and the request itself are handed back
 * unchanged to doHttpResponse when the reply arrives.
 */
package org.app.net.object;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;

public class RequestObject {

	/** 当前所属activity */
	public Activity activity = null;

	/** API */
	public String uriAPI = null;

	/** request parames for add it to http body */
	public HashMap<String, String> requestHashMap = null;

	/**
	 * Replaces the task's 30 second default when set; 0 (never set) keeps that default.
	 */
	private int timeoutConnection = 0;

	/**
	 * A positive value replaces HttpTask's 30 second default and is the timeout passed to
	 * NetUtils.getHttpClient. 0 keeps the default.
	 */
	private int timeoutSocket = 0;

	/**
	 * 请求时是否显示进度对话框
	 */
	private boolean showProgress = false;

	/**
	 * Checked only when an encoding is set. 0 reads the whole body; otherwise a body whose
	 * buffered length is not below this limit is left unread. For example, with a limit of 1000, a
	 * 1200 byte reply yields a null string and therefore a null JSON result.
	 */
	private long maxSize = 0;

	/**
	 * When null, the reply is decoded as UTF-8; otherwise this is used as the charset name. An
	 * unknown name makes the decoded text null.
	 */
	private String encoding = null;

	// for request callback
	private Object obj = null;

	/**
	 * Each entry is sent as a repeated phone_list[] field, paired by index with nameList. nameList
	 * therefore needs at least as many entries as this list.
	 */
	private List<String> phoneList = null;

	private List<String> nameList = null;

	/**
	 * @param activity
	 * @param uriAPI
	 * @param requestHashMap
	 */
	public RequestObject(Activity activity, String uriAPI, HashMap<String, String> requestHashMap) {
		super();
		this.activity = activity;
		this.uriAPI = uriAPI;
		this.requestHashMap = requestHashMap;
	}
	
	/**
	 * obj is not sent to the server; it is passed back as the third argument of doHttpResponse.
	 */
	public RequestObject(Activity activity, String uriAPI, HashMap<String, String> requestHashMap,Object obj) {
		super();
		this.activity = activity;
		this.uriAPI = uriAPI;
		this.requestHashMap = requestHashMap;
		this.obj = obj;
	}
	
	/**
	 * The two lists are sent as repeated array-style fields after the map's parameters.
	 */
	public RequestObject(Activity activity, String uriAPI, HashMap<String, String> requestHashMap, List<String> phoneList,List<String> nameList) {
		super();
		this.activity = activity;
		this.uriAPI = uriAPI;
		this.requestHashMap = requestHashMap;
		this.phoneList = phoneList;
		this.nameList = nameList;
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setTimeoutConnection(int t) {
		this.timeoutConnection = t;
	}

	public int getTimeoutConnection() {
		return this.timeoutConnection;
	}

	public void setTimeoutSocket(int t) {
		this.timeoutSocket = t;
	}

	public int getTimeoutSocket() {
		return this.timeoutSocket;
	}

	public Object getObj() {
		return obj;
	}

	public List<String> getPhoneList() {
		return phoneList;
	}

	public void setPhoneList(List<String> phoneList) {
		this.phoneList = phoneList;
	}

	public List<String> getNameList() {
		return nameList;
	}

	public void setNameList(List<String> nameList) {
		this.nameList = nameList;
	}
}
