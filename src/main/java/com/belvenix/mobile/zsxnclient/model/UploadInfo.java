/*
 * Plain bean for one upload draft and its FileItem attachments. Each field is read and written
 * only through the getters and setters below, with no checks.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 上传稿件（表uploadinfo的一行），id为0表示尚未保存
 */
public class UploadInfo implements Serializable {
	/**
	 * An int starts at 0 in a new object, so a freshly built draft counts as unsaved until setId
	 * is called.
	 */
	private int id;
	private String title;
	private String description;
	private String userName; //联系人
	private String userPhone; //联系电话
	/**
	 * Stored and returned by reference, so changes made to the list after setFiles or getFiles
	 * show in this object.
	 */
	private ArrayList<FileItem> files;
	/**
	 * A code held as a string, so compare it with equals, not as a number.
	 */
	private String updatestate; //0未上传 1已上传
	private String datetime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public ArrayList<FileItem> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<FileItem> files) {
		this.files = files;
	}

	public String getUpdatestate() {
		return updatestate;
	}

	public void setUpdatestate(String updatestate) {
		this.updatestate = updatestate;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
}
