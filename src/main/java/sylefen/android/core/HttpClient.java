package sylefen.android.core;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import sylefen.android.classes.http.handlers.AsyncResponseHandler;

public class HttpClient {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Sends the entity without blocking; the handler gets onSuccess for a 2xx answer and
	 * onFailure otherwise.
	 */
	public static void doPost(Context context, String url, String contentType,
			StringEntity entity, AsyncResponseHandler handler) {
		client.post(context, url, entity, contentType, handler);
	}

}
