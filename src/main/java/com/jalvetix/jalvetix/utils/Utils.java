package com.jalvetix.jalvetix.utils;

import com.jalvetix.jalvetix.webservice.WSManager;

/**
 * Small helpers used across the app.
 */
public class Utils {

	/**
	 * The device as "Manufacturer Model", the same text the checkout sends as its user agent.
	 */
	public static String getDeviceName() {
		return WSManager.getInstance().getDeviceName();
	}

	/**
	 * Whether the text is a number Double.parseDouble reads, e.g. "12.50"; false for "12,50" or "".
	 */
	public static boolean isValidDouble(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
