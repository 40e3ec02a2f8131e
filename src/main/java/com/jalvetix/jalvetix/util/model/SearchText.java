package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A search of the user's history: the text searched and when it was last searched.
 */
public class SearchText implements Serializable {

	private String key;
	private Date date;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
