/*
 * One comment. WAPI.parse_comment_detail_content fills these public fields by matching the child
 * element names of each item.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

/**
 * 一条评论
 */
public class CommentInfo implements Serializable {
	private static final long serialVersionUID = -2318764092761935521L;
		public String username; //评论人
		public String publishtime; //评论时间
		public String content; //评论内容
}
