package com.jalvetix.jalvetix.ui.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.push.PushRecieverActivity;

/**
 * Reminder started by the deal page and the checkout when the app goes to the background (extra
 * "type", 1 from both) and stopped by their onResume. If it is still running after
 * REMINDER_DELAY, it posts a notification that opens the deal saved under the "dealtopush"
 * preference ("DEAL/<sku>/<storeId>") through the push path, as a "<scheme>://sku?id=<sku>" link
 * handled by PushRecieverActivity and BaseHomeActivity.pushTag.
 */
public class CheckService extends Service {

	private static final long REMINDER_DELAY = 30 * 60 * 1000;

	private Handler handler = new Handler();
	private Runnable reminder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The type doubles as the notification id, so a newer reminder replaces an older one.
		final int type = intent.getIntExtra("type", 1);

		// A start while one is pending restarts the wait instead of adding a second reminder.
		if (reminder != null) {
			handler.removeCallbacks(reminder);
		}
		reminder = new Runnable() {
			@Override
			public void run() {
				notifyReminder(type);
				stopSelf();
			}
		};
		handler.postDelayed(reminder, REMINDER_DELAY);

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stopped before the delay (the user came back): no reminder.
		if (reminder != null) {
			handler.removeCallbacks(reminder);
		}
		super.onDestroy();
	}

	private void notifyReminder(int type) {
		SharedPreferences sp = getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		String dealToPush = sp.getString("dealtopush", null);

		Intent open = new Intent(this, PushRecieverActivity.class);
		// "DEAL/<sku>/<storeId>": the sku becomes the deep link. Without a saved deal the
		// notification only brings the app back.
		if (dealToPush != null) {
			String sku = dealToPush.split("/")[1];
			open.setData(Uri.parse(getString(R.string.scheme_name) + "://sku?id=" + Uri.encode(sku)));
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(this, type, open, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setSmallIcon(R.drawable.ic_app_icon_trans_white);
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_icon_trans_blue));
		} else {
			mBuilder.setSmallIcon(R.drawable.app_icon);
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
		}
		mBuilder.setContentTitle(getString(R.string.app_name));
		mBuilder.setContentText("La oferta que estabas viendo te está esperando.");
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true);

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(type, mBuilder.build());

		// Used once, so a later reminder from the checkout does not reopen this deal.
		sp.edit().remove("dealtopush").commit();
	}
}
