package com.jalvetix.jalvetix.util.model;

import android.location.Location;

import com.jalvetix.jalvetix.utils.Localizator;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.io.Serializable;

/**
 * A city (a store of the website), as getStores gives it and the stores table keeps it.
 * Latitude and longitude are kept as text with a dot for decimals.
 */
public class Store implements Serializable {

	/** The distance of a store whose distance is not known: the value the city lists test for. */
	public static final int UNKNOWN_DISTANCE = 9999;

	private String storeId;
	private String storeCode;
	private String storeName;
	private String segmentCode;
	private String segmentLabel;
	private String latitude;
	private String longitude;

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getStoreCode() {
		return storeCode;
	}

	public void setStoreCode(String storeCode) {
		this.storeCode = storeCode;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getSegmentCode() {
		return segmentCode;
	}

	public void setSegmentCode(String segmentCode) {
		this.segmentCode = segmentCode;
	}

	public String getSegmentLabel() {
		return segmentLabel;
	}

	public void setSegmentLabel(String segmentLabel) {
		this.segmentLabel = segmentLabel;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * Whole kilometres from the user's last known location (AppConfig) to this store's
	 * coordinates, worked out on each call, so a newer location counts. 9999 when it cannot be
	 * known: no location yet, or coordinates that are missing, zero or not numbers.
	 */
	public Integer getDistance() {
		Location userLocation = AppConfig.getInstance().getLocation();
		if (userLocation == null) {
			return UNKNOWN_DISTANCE;
		}
		double lat;
		double lon;
		try {
			lat = Double.parseDouble(latitude);
			lon = Double.parseDouble(longitude);
		} catch (NumberFormatException | NullPointerException e) {
			return UNKNOWN_DISTANCE;
		}
		if (lat == 0d || lon == 0d) {
			return UNKNOWN_DISTANCE;
		}
		return (int) Localizator.calculateDistance(userLocation, lat, lon, "K");
	}

	/**
	 * The same city: both stores have the same id.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof Store && storeId != null && storeId.equals(((Store) other).getStoreId());
	}

	@Override
	public int hashCode() {
		return storeId == null ? 0 : storeId.hashCode();
	}
}
