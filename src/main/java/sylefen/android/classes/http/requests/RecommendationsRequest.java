/*
 * Body of a recommendations request. total is boxed, so it may be null.
 */
package sylefen.android.classes.http.requests;

import sylefen.android.classes.RecommendationKind;

public class RecommendationsRequest {

	public String apiKey;

	public String sessionId;

	public RecommendationKind kind;

	public String itemId;

	public Integer total;

}
