/*
 * Holds one category parsed from the portal. It has no setters for id and title, so WAPI.fill sets
 * them by reflection from an item's child elements, and the list parsers later overwrite nextpage
 * with each page's next address.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

/**
 * 分类（新闻、点播、图集），nextpage 记住该分类列表的下一页地址
 */
public class CategoryInfo implements Serializable {
	private static final long serialVersionUID = 4127083510394518370L;
	private int id; //分类id
	private String title; //分类名称
	private String nextpage; //下一页地址

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getNextpage() {
		return nextpage;
	}

	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}
}
