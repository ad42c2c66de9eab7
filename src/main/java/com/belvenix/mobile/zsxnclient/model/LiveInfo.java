/*
 * One live channel. The class has only getters, so WAPI.parse_live_list_content sets title and
 * playUrl by reflection from each item's child elements.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

/**
 * 直播列表中的一个频道
 */
public class LiveInfo implements Serializable {
	private static final long serialVersionUID = 6650213947110623754L;
	private String title; //频道名称
	private String playUrl; //播放地址

	public String getTitle() {
		return title;
	}

	public String getPlayUrl() {
		return playUrl;
	}
}
