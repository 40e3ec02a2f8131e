/*
 * Server's answer to a recommendations request: a kind and the recommended items.
 */
package sylefen.android.classes.http.responses;

import sylefen.android.classes.Item;
import sylefen.android.classes.RecommendationKind;

import java.util.List;

public class RecommendationsResponse {

	public RecommendationKind kind;

	public List<Item> items;

}
