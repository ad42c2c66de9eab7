package com.belvenix.mobile.component;

/**
 * The home screen's image downloader as MainActivity makes it: it only takes the number of downloads that may run at once.
 */
public class AsynDownloadImageTask {
	/**
	 * Sets how many downloads may run at the same time.
	 */
	public void setMaxConcurrentTaskCount(int count) {
	}
}
