/*
 * One related programme, built from relation elements by WAPI.parse_video_detail_content. Every
 * field, the ids included, stays a string.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

/**
 * 视频详情中的相关节目
 */
public class RelationInfo implements Serializable {
	private static final long serialVersionUID = -5302195728467914108L;
		public String id; //节目id
		public String categoryid; //分类id
		public String title; //标题
}
