/*
 * Fetches the enabled-city list in the background and reports it on the UI thread. doInBackground
 * sends the GET request, rejects non-2xx statuses, reads the body through read and parses it with
 * Gson into CitiesParse. Any failure is stored in the exception field and null is returned.
 * onPostExecute then passes either the parsed cities or that exception to the response callback.
 */
package com.jalvetix.jalvetix.etur;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvetix.jalvetix.R;

import sylefen.android.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the segment codes of the cities where the sylefen SDK is enabled:
 * GET Configuration.API_REST_URL + "getEnabledCities", answered with {"cities":[...]}.
 */
public class GetSdkEnable extends AsyncTask<Void, Void, CitiesParse> {

	private static final String METHOD = "getEnabledCities";

	private final String tag;
	private final GetSdkEnableResponse response;
	/**
	 * Written by doInBackground on failure and read afterwards by onPostExecute.
	 */
	private Throwable exception;

	public GetSdkEnable(Context context, GetSdkEnableResponse response) {
		this.tag = context.getString(R.string.etur_tag);
		this.response = response;
	}

	@Override
	protected CitiesParse doInBackground(Void... params) {
		String url = Configuration.API_REST_URL + METHOD;
		Log.i(tag, "Get enabled cities: " + url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				int code = connection.getResponseCode();
				// A status such as 404 becomes an IOException, so the catch below turns it into a
				// null result.
				if (code < 200 || code > 299) {
					throw new IOException("HTTP " + code + " from " + url);
				}
				String body = read(connection.getInputStream());
				return new Gson().fromJson(body, CitiesParse.class);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			// This also catches Gson parse errors, which reach the callback the same way.
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(CitiesParse cp) {
		if (cp != null) {
			response.onDone(null, null, cp);
		} else {
			response.onDone(exception, String.valueOf(exception), null);
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The whole body is decoded only after it has all been read, so a UTF-8 character
			// split across two 4096-byte reads stays intact.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

}
