/*
 * Holds one notification record as plain fields: id, content, icon, url and date, each stored as
 * given with no checks.
 */
package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A received push, as the notifications history reads it back from the local database.
 */
public class Notification implements Serializable {

	private String id;
	private String content;
	private String icon;
	private String url;
	/**
	 * The Date is stored and returned by reference, so a caller that changes that Date object
	 * changes this notification too.
	 */
	private Date date;

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
