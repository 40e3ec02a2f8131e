package com.jalvetix.jalvetix.etur;

/**
 * The sylefen SDK server's answer to getEnabledCities: {"cities":["<segmentCode>", ...]}.
 */
public class CitiesParse {

	private String[] cities;

	public String[] getCities() {
		return cities;
	}

}
