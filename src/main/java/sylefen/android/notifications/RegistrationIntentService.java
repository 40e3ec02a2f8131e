package sylefen.android.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvarel.sdk.SMManager;

import sylefen.android.Configuration;

import java.util.UUID;

/**
 * Gets the push token and keeps it under ETUR_TOKEN; the token reaches the server with each
 * session upsert (Session). There is no push service of the SDK's own: the token is the one that
 * the push SDK (SMManager) holds, or, while it has none, one generated once and kept.
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		String token = SMManager.getInstance().getGCMToken();
		if (TextUtils.isEmpty(token)) {
			token = sharedPreferences.getString(Configuration.ETUR_TOKEN, null);
		}
		if (token == null) {
			token = UUID.randomUUID().toString();
		}
		Log.i(Configuration.LOG_TITLE, "Push token: " + token);

		sharedPreferences.edit()
				.putString(Configuration.ETUR_TOKEN, token)
				.putBoolean(Configuration.SENT_TOKEN_TO_SERVER, true)
				.apply();

		Intent registrationComplete = new Intent(Configuration.REGISTRATION_COMPLETED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

}
