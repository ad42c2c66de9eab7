package com.belvenix.mobile.zsxnclient.model;

/***
 * 回调接口<br>
 * 
 * 
 */
public interface CallBackInterface {
	/**
	 * 执行具体的任务
	 */
	public void exectue();

}
