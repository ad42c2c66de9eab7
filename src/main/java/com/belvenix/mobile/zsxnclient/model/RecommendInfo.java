/*
 * One slideshow entry, filled by reflection in WAPI. id is the only int field, so a non-numeric id
 * element is skipped and id stays 0.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

/**
 * 首页及新闻页的幻灯推荐
 */
public class RecommendInfo implements Serializable {
	private static final long serialVersionUID = 1935526703472283307L;
		public int    id; //推荐id
		public String title; //标题
		public String imageUrl; //图片地址
		public String action; //动作（news、webpage、video、dvideo、picture）
		public String link; //网页或播放地址
		public String param1; //节目id
		public String param2; //分类id
}
