/*
 * Handles GCM intents on a worker thread: a data message with extras has its id, content, URL and
 * icon saved through DbHelper, and other intents are ignored. Every intent is then handed back to
 * GCMBroadcastReceiver to complete the wakeful start.
 */
package com.jalvetix.jalvetix.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalvetix.jalvetix.util.storage.DbHelper;

public class GCMIntentService extends IntentService {

	public GCMIntentService() {
		// The string passed to super names the service's worker thread.
		super("OfferumNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

				String id = extras.getString("a4sid");
				String url = extras.getString("a4surl");
				String content = extras.getString("a4scontent");
				String icon = extras.getString("a4sicon");

				// The icon URL's size placeholder is filled with 128 before it is stored.
				if (icon != null && icon.contains("|iconsize|")) {
					icon = icon.replace("|iconsize|", "128");
				}

				DbHelper.savePush(id, content, url, icon, this);
			}
		}

		// Reached for empty, non-message and saved intents alike, so every wakeful start is
		// completed.
		GCMBroadcastReceiver.completeWakefulIntent(intent);

	}
}
