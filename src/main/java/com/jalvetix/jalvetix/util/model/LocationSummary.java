package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;

/**
 * A deal's "locationSummary": where it is enjoyed (flag 1 at an address, 2 at home, 3 online; the
 * lists pick the icon by it) and the text shown beside the icon. The field names are the JSON
 * keys Gson maps.
 */
public class LocationSummary implements Serializable {

	private int flag;
	private String text;

	public int getFlag() {
		return flag;
	}

	public String getText() {
		return text;
	}
}
