// Stand-in for com.melvarel.sdk.SMManager of the Melvarel push and in-app messages SDK: the SDK's
// singleton. It sends nothing anywhere: it keeps the settings, icons and in-app refresh type it is
// given, records every event passed to sendSMEvent and reports success to the event's callback,
// and keeps whether notifications are enabled. No device registers for pushes, so there is no
// GCM token.
package com.melvarel.sdk;

import android.app.Application;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SMManager {

    private static final String TAG = "SMManager";

    public static boolean DEBUG;
    /** The activity a notification opens. */
    public static Class<?> NOTIFICATION_ACTIVITY;

    private static SMManager instance;

    private SMSettings settings;
    private Application application;
    private int notificationSmallIcon;
    private int notificationLargeIcon;
    private SMInAppRefreshType inAppRefreshType;
    private boolean notificationsEnabled = true;
    private final List<SMEvent> sentEvents = new ArrayList<SMEvent>();

    public static synchronized SMManager getInstance() {
        if (instance == null) {
            instance = new SMManager();
        }
        return instance;
    }

    public void start(SMSettings settings, Application application) {
        this.settings = settings;
        this.application = application;
    }

    public void setNotificationSmallIcon(int drawableRes) {
        notificationSmallIcon = drawableRes;
    }

    public void setNotificationLargeIcon(int drawableRes) {
        notificationLargeIcon = drawableRes;
    }

    public void enableInAppMessages(SMInAppRefreshType refreshType) {
        inAppRefreshType = refreshType;
    }

    /** The push token of this device; null, as no device registers with the stand-in. */
    public String getGCMToken() {
        return null;
    }

    /** Records the event and answers its callback with the event's data as JSON text. */
    public void sendSMEvent(SMEvent event) {
        synchronized (sentEvents) {
            sentEvents.add(event);
        }
        String response = new JSONObject(event.data).toString();
        if (DEBUG) {
            Log.d(TAG, event.getClass().getSimpleName() + " " + response);
        }
        event.callback.onSuccess(response);
    }

    public void enableNotifications() {
        notificationsEnabled = true;
    }

    public void disableNotifications() {
        notificationsEnabled = false;
    }

    /** Whether notifications are enabled (enableNotifications/disableNotifications); a run reads it. */
    public boolean areNotificationsEnabled() {
        return notificationsEnabled;
    }

    /** The events passed to sendSMEvent, oldest first; a run reads them. */
    public List<SMEvent> getSentEvents() {
        synchronized (sentEvents) {
            return new ArrayList<SMEvent>(sentEvents);
        }
    }
}
