package sylefen.android.classes.http.handlers;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Handler of an SDK request: its onSuccess/onFailure run on the context's main thread.
 */
public abstract class AsyncResponseHandler extends AsyncHttpResponseHandler {

	public AsyncResponseHandler(Context context) {
		super(context.getMainLooper());
	}

}
