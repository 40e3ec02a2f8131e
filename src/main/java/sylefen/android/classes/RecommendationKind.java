package sylefen.android.classes;

public enum RecommendationKind {

	// Items related to the request's itemId.
	item

}
