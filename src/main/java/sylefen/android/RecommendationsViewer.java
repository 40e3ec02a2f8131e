/*
 * Requests recommendations for the stored session from the REST API and hands the parsed result to
 * a caller-supplied RecommendationsHandler. It reads the session id saved under
 * ETUR_PRF_SESSIONID, serializes a RecommendationsRequest with Gson and posts it through
 * HttpClient. The asynchronous reply is then turned into either onDone or onError on that handler.
 */
package sylefen.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import sylefen.android.classes.RecommendationKind;
import sylefen.android.classes.Recommendations;
import sylefen.android.classes.http.handlers.AsyncResponseHandler;
import sylefen.android.classes.http.handlers.RecommendationsHandler;
import sylefen.android.classes.http.requests.RecommendationsRequest;
import sylefen.android.classes.http.responses.RecommendationsResponse;
import sylefen.android.core.HttpClient;

import java.io.UnsupportedEncodingException;

public class RecommendationsViewer {

	/**
	 * itemId and total are copied into the request as given; Gson omits null fields by default, so
	 * null values are simply left out of the JSON.
	 */
	public static void get(final Context context, String apiKey,
			RecommendationKind kind,
			final RecommendationsHandler responseHandler, String itemId,
			Integer total) {

		// Without a handler the error is only logged and the method returns before any request is
		// sent.
		if (responseHandler == null) {
			try {
				throw new java.lang.IllegalArgumentException(
						"RecommendationsViewer.get needs a RecommendationsHandler");
			} catch (IllegalArgumentException e) {
				Log.e(Configuration.LOG_TITLE, e.getMessage());
				return;
			}
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		String sessionId = sharedPref.getString(Configuration.ETUR_PRF_SESSIONID, null);

		// No stored session means no request; the caller gets LOG_NOT_UPSERTED through onError
		// instead.
		if (sessionId != null) {

			RecommendationsRequest requestObject = new RecommendationsRequest();
			requestObject.apiKey = apiKey;
			requestObject.sessionId = sessionId;
			requestObject.kind = kind;
			requestObject.itemId = itemId;
			requestObject.total = total;

			Gson gson = new Gson();
			String json = gson.toJson(requestObject);

			Log.i(Configuration.LOG_TITLE, "Call Get RecommendationsViewer");
			Log.i(Configuration.LOG_TITLE, json);

			StringEntity entity;

			try {
				// If the entity cannot be built, the stack trace is printed and the handler is not
				// called on that path.
				entity = new StringEntity(json);

				AsyncResponseHandler handler = new AsyncResponseHandler(context) {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						String resultString;

						try {
							resultString = new String(responseBody, "UTF-8");
							Gson gson = new Gson();
							// Gson's syntax errors are subclasses of JsonParseException, so
							// malformed bodies and empty ones both end in the same onError
							// message.
							RecommendationsResponse result = gson.fromJson(
									resultString, RecommendationsResponse.class);
							// An empty body parses to null.
							if (result == null) throw new JsonParseException(resultString);

							// Only kind and items are copied from the response into the object
							// passed to onDone.
							Recommendations recommendatiosData = new Recommendations();
							recommendatiosData.kind = result.kind;
							recommendatiosData.items = result.items;

							responseHandler.onDone(recommendatiosData);

						} catch (UnsupportedEncodingException | JsonParseException e) {
							responseHandler
									.onError("Error getting recommendations: Malformed response");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						String resultString;

						try {

							if (responseBody != null) {
								resultString = new String(responseBody, "UTF-8");
							}
							// The reported text uses the Throwable's message; the decoded body is
							// not included.
							responseHandler
									.onError(String.format(
											"Error getting recommendations: %s",
											error.getMessage()));

						} catch (UnsupportedEncodingException e) {
							responseHandler.onError(String.format(
									"Error getting recommendations (%s)",
									error.getMessage()));
						}
					}

				};

				HttpClient.doPost(context, Configuration.API_REST_URL + Configuration.API_REST_GET_RECOMMENDATION_METHOD,
						"application/json", entity, handler);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} else {
			responseHandler.onError(Configuration.LOG_NOT_UPSERTED);
		}

	}
}
