/*
 * One TV live channel, built from item elements by WAPI.parse_xnlive_list_content. A public field
 * is filled only when its name matches a child element name.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

/**
 * 电视直播频道
 */
public class XNLiveInfo implements Serializable {
	private static final long serialVersionUID = -3407815536205129465L;
		public String newsid; //评论用节目id
		public String categoryid; //评论用分类id
		public String title; //频道名称
		public String url; //播放地址
		public String playbill; //节目单地址
		public String imgurl; //频道图片
}
