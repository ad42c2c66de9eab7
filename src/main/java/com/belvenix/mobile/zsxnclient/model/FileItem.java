/*
 * One attachment of an upload draft, held as a plain bean with getters and setters. filetype is a
 * code held as a string, not a number, so compare it with equals.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

/**
 * 上传稿件中的一个附件
 */
public class FileItem implements Serializable {
	private String filename; //文件路径
	private String filetype; //1视频 2音频 3图片
	private String thumbname; //缩略图路径

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public String getThumbname() {
		return thumbname;
	}

	public void setThumbname(String thumbname) {
		this.thumbname = thumbname;
	}
}
