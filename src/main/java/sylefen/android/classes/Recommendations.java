/*
 * Recommendations handed to the app, with the same fields as RecommendationsResponse.
 */
package sylefen.android.classes;

import java.util.List;

public class Recommendations {

	public RecommendationKind kind;

	public List<Item> items;

}
