/*
 * Plain record of one saved favourite: every column is a public String, including the
 * numeric-looking picnum and ids.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

/**
 * 收藏记录（表collectinfo的一行）
 */
public class CollectInfo implements Serializable {
	public String type; //news、video、picture
	public String title;
	public String publishtime;
	public String thumburl;
	public String picnum;
	public String newsid;
	public String categoryid;
	public String categoryType;
}
