package com.belvenix.mobile.component;

/**
 * Image download queue of the home screen; it holds how many downloads may run at the same time.
 */
public class AsynDownloadImageTask {
	private int maxConcurrentTaskCount = 1;

	public void setMaxConcurrentTaskCount(int count) {
		maxConcurrentTaskCount = Math.max(1, count);
	}
}
