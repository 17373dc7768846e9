/*
 * A serializable group of news items. items starts as an empty list, so a group made with either
 * constructor can take items at once.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * News items under one topic title ("" for an untitled group).
 */
public class NewsGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	/**
	 * setItems replaces this list with the one passed in, including null.
	 */
	private List<NewsItem> items = new ArrayList<NewsItem>();

	public NewsGroup() {
	}

	public NewsGroup(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<NewsItem> getItems() {
		return items;
	}

	public void setItems(List<NewsItem> items) {
		this.items = items;
	}
}
