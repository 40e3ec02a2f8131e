package com.jalvetix.jalvetix.util.model;

import android.content.Context;

import java.io.Serializable;

/**
 * A deal's "ratings": how many customers rated it and the mean score (0 to 5, the stars of
 * RatingLayout). The field names are the JSON keys Gson maps.
 */
public class Rating implements Serializable {

	private Integer samples;
	private Double score;

	public Integer getSamples() {
		return samples;
	}

	public Double getScore() {
		return score;
	}

	/**
	 * The word that follows the number of ratings in the lists: "(1 valoración)",
	 * "(12 valoraciones)".
	 */
	public String getSamplesString(Context context) {
		return (samples != null && samples == 1) ? "valoración" : "valoraciones";
	}
}
