/*
 * Callback for a recommendations request: the results on success, otherwise an error message.
 */
package sylefen.android.classes.http.handlers;

import sylefen.android.classes.Recommendations;

public abstract class RecommendationsHandler {

	public abstract void onDone(Recommendations recommendations);

	public abstract void onError(String error);

}
