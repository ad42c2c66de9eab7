/*
 * Holds one news item as public, serializable fields, with gallery, video and download details
 * side by side and a type string telling which kind it is. clone gives a shallow copy, so String
 * fields stay shared with the original.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

public class NewsInfo implements Serializable,Cloneable {
	/**
	 * 新闻头条
	 */
	private static final long serialVersionUID = -7060210544600981681L;
		public int    categoryid; //分类id
		public String content; //拆线内容
		public String downurl; //下载地址
		public String duration; //视频播放时长
		public int    id; //新闻id
		public int picnum; //图集图片数量
		public String picpath; //图片地址
		public String pictures; //图集图片url
		public String playurl; //播放地址
		public String previewimages; //图集预览图
		public String publishtime;//发布时间
		public String size;         //文件大小
		public String thumburl ;   //新闻图片
		public String title ;       //新闻标题
		public String source;
		public String type;      //类型（txt、multipic、vod）
	/**
	 * Object.clone copies every field one for one; Serializable and Cloneable are both declared so
	 * the copy can be stored or passed on like the original.
	 */
	@Override
	public Object clone()  {
	Object o = null;
		try {
			o = super.clone();
	} catch (Exception e) {
	}
	return o;
	}
  
}
