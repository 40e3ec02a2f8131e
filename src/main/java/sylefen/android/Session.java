/*
 * Builds JSON bodies with Gson, posts them to the REST API through HttpClient, and keeps the
 * session ids the server returns in the default SharedPreferences. An upsert sends the id stored
 * for its type, or null before any upsert of that type has succeeded, together with the stored
 * push token. On a 2xx answer that carries a sessionId, the upsert stores that id under the type's
 * key, so later upserts reuse it. close only acts on the foreground id and removes it only after
 * the server confirms. Callbacks run on the given context's main looper, and a null
 * ResponseHandler is accepted on every path.
 */
package sylefen.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import sylefen.android.classes.ExternalProfile;
import sylefen.android.classes.http.handlers.AsyncResponseHandler;
import sylefen.android.classes.http.handlers.ResponseHandler;
import sylefen.android.core.HttpClient;

import java.io.UnsupportedEncodingException;

/**
 * Opens (or updates) and closes the sessions on the server. The foreground session, of the user in
 * the app, is kept under ETUR_PRF_SESSIONID (events, recommendations); the background one, of the
 * Worker (type 1), under ETUR_PRF_BACKGROUND_SESSIONID (device tracking).
 */
public class Session {

	/**
	 * Values of the request's type field. Any type other than BACKGROUND reads and writes the
	 * foreground key.
	 */
	private static final int FOREGROUND = 0;
	private static final int BACKGROUND = 1;

	/**
	 * Gson serializes these fields by name, so the field names are the JSON keys; by default Gson
	 * leaves out fields that are null.
	 */
	private static class UpsertRequest {
		String apiKey;
		String sessionId;
		int type;
		String token;
		ExternalProfile profile;
		String extraData;
	}

	private static class CloseRequest {
		String apiKey;
		String sessionId;
	}

	/**
	 * Only sessionId is read from the answer, and Gson ignores any other keys in the body.
	 */
	private static class SessionResponse {
		String sessionId;
	}

	/**
	 * The only overload that chooses the type. It sends no profile and no extra data, and it
	 * reports to no handler.
	 */
	public static void upsert(Context context, String apiKey, int type) {
		doUpsert(context, apiKey, type, null, null, null);
	}

	/**
	 * Always a foreground upsert, carrying the host app's user.
	 */
	public static void upsert(Activity activity, String apiKey, ExternalProfile profile,
			String extraData, ResponseHandler responseHandler) {
		doUpsert(activity, apiKey, FOREGROUND, profile, extraData, responseHandler);
	}

	public static void close(Activity activity, String apiKey,
			final ResponseHandler responseHandler) {

		final SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(activity);

		String sessionId = sharedPref.getString(Configuration.ETUR_PRF_SESSIONID, null);

		// With no foreground session stored there is nothing to close, so the handler gets
		// LOG_NOT_UPSERTED and no request is made.
		if (sessionId == null) {
			if (responseHandler != null) {
				responseHandler.onError(Configuration.LOG_NOT_UPSERTED);
			}
			return;
		}

		CloseRequest requestObject = new CloseRequest();
		requestObject.apiKey = apiKey;
		requestObject.sessionId = sessionId;

		String json = new Gson().toJson(requestObject);

		Log.i(Configuration.LOG_TITLE, "Call Close Session");
		Log.i(Configuration.LOG_TITLE, json);

		AsyncResponseHandler handler = new AsyncResponseHandler(activity) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The id is dropped only here. After a failure it stays stored, so a later close
				// or upsert still sends it.
				sharedPref.edit().remove(Configuration.ETUR_PRF_SESSIONID).apply();

				if (responseHandler != null) {
					responseHandler.onDone();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				if (responseHandler != null) {
					responseHandler.onError("Close Session ERROR: " + error.getMessage());
				}
			}

		};

		HttpClient.doPost(activity, Configuration.API_REST_URL + Configuration.API_REST_CLOSE_METHOD,
				"application/json", new StringEntity(json, "UTF-8"), handler);
	}

	private static void doUpsert(Context context, String apiKey, int type,
			ExternalProfile profile, String extraData, final ResponseHandler responseHandler) {

		final SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The same key is used for reading the current id and for storing the new one, so the
		// foreground and background sessions never overwrite each other.
		final String sessionKey = type == BACKGROUND ? Configuration.ETUR_PRF_BACKGROUND_SESSIONID
				: Configuration.ETUR_PRF_SESSIONID;

		UpsertRequest requestObject = new UpsertRequest();
		requestObject.apiKey = apiKey;
		// Null until an upsert of this kind has succeeded; Gson then leaves the key out of the
		// body.
		requestObject.sessionId = sharedPref.getString(sessionKey, null);
		requestObject.type = type;
		// The push token that RegistrationIntentService keeps; it is null if that service has not
		// run yet.
		requestObject.token = sharedPref.getString(Configuration.ETUR_TOKEN, null);
		requestObject.profile = profile;
		requestObject.extraData = extraData;

		String json = new Gson().toJson(requestObject);

		Log.i(Configuration.LOG_TITLE, "Call Upsert Session");
		Log.i(Configuration.LOG_TITLE, json);

		AsyncResponseHandler handler = new AsyncResponseHandler(context) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					SessionResponse result = new Gson().fromJson(
							new String(responseBody, "UTF-8"), SessionResponse.class);

					// Gson returns null for an empty body. Both that case and a body without
					// sessionId count as errors and leave the stored id unchanged.
					if (result == null || result.sessionId == null) {
						if (responseHandler != null) {
							responseHandler.onError("Upsert Session ERROR: no session id");
						}
						return;
					}

					// apply updates the in-memory preferences at once and writes them to disk in
					// the background.
					sharedPref.edit().putString(sessionKey, result.sessionId).apply();

					if (responseHandler != null) {
						responseHandler.onDone();
					}
				} catch (UnsupportedEncodingException e) {
					if (responseHandler != null) {
						responseHandler.onError("Upsert Session ERROR: " + e.getMessage());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.i(Configuration.LOG_TITLE, "Upsert Session ERROR: " + error.getMessage());

				if (responseHandler != null) {
					responseHandler.onError("Upsert Session ERROR: " + error.getMessage());
				}
			}

		};

		HttpClient.doPost(context, Configuration.API_REST_URL + Configuration.API_REST_UPSERT_METHOD,
				"application/json", new StringEntity(json, "UTF-8"), handler);
	}

}
