/*
 * Callback for requests without a result: either completion or an error message.
 */
package sylefen.android.classes.http.handlers;

public abstract class ResponseHandler {

	public abstract void onDone();

	public abstract void onError(String error);

}
