package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;

/**
 * A point where a deal or a coupon can be used. The field names are the JSON keys that Gson
 * writes and reads back ("latitude", "longitude", "address").
 */
public class Loc implements Serializable {

	private double latitude;
	private double longitude;
	private String address;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
