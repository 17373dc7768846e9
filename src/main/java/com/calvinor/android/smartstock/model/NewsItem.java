/*
 * A serializable holder for one article. It can be built empty for the setters, with the
 * four-argument constructor, or with the full constructor that also sets the publishing time.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;

/**
 * One news article: title, description, link, the date or source text shown with it, and the
 * publishing time in ms (0 when unknown).
 */
public class NewsItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String url;
	private String date;
	/**
	 * This field is separate from the date text: date is only displayed, while pDate holds the
	 * time as a number, with 0 meaning unknown.
	 */
	private long pDate;

	public NewsItem() {
	}

	public NewsItem(String title, String description, String url, String date) {
		// Passes 0L, the unknown-time value, so callers without a publishing time still get a
		// valid item.
		this(title, description, url, date, 0L);
	}

	public NewsItem(String title, String description, String url, String date, long pDate) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.date = date;
		this.pDate = pDate;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getpDate() {
		return pDate;
	}

	public void setpDate(long pDate) {
		this.pDate = pDate;
	}
}
