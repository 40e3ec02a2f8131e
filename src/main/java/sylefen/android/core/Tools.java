package sylefen.android.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import sylefen.android.Configuration;

public class Tools {

	public static boolean hasConectivity(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Echoes to the log what has just been posted to the server, under its tag.
	 */
	public static void post(String tag, String json) {
		Log.i(Configuration.LOG_TITLE, "Posted " + tag + ": " + json);
	}

}
