// Stand-in for com.ad4screen.sdk.A4S, the Ad4Screen (Accengage) marketing SDK. It sends nothing
// anywhere: it keeps the current view, the device info and the two locks, and writes each tracked
// call to the log (tag "A4S").
package com.ad4screen.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ad4screen.sdk.analytics.Cart;
import com.ad4screen.sdk.analytics.Lead;
import com.ad4screen.sdk.analytics.Purchase;

public class A4S {

    private static final String TAG = "A4S";

    private static A4S instance;

    private String view;
    private final Bundle deviceInfo = new Bundle();
    private boolean pushNotificationLocked;
    private boolean inAppDisplayLocked;

    /**
     * The context is ignored here, whereas the real SDK uses it to set itself up.
     */
    public static synchronized A4S get(Context context) {
        if (instance == null) {
            instance = new A4S();
        }
        return instance;
    }

    public void startActivity(Activity activity) {
        Log.d(TAG, "startActivity " + activity.getClass().getName());
    }

    public void stopActivity(Activity activity) {
        Log.d(TAG, "stopActivity " + activity.getClass().getName());
    }

    public void setView(String view) {
        this.view = view;
        Log.d(TAG, "setView " + view);
    }

    public synchronized void updateDeviceInfo(Bundle info) {
        deviceInfo.putAll(info);
        Log.d(TAG, "updateDeviceInfo " + info.keySet());
    }

    /**
     * The flag is only stored and never read, so nothing is held back, unlike the SDK, where
     * locking stops push notifications from being shown.
     */
    public void setPushNotificationLocked(boolean locked) {
        pushNotificationLocked = locked;
    }

    public void setInAppDisplayLocked(boolean locked) {
        inAppDisplayLocked = locked;
    }

    public void trackAddToCart(Cart cart) {
        Log.d(TAG, "trackAddToCart " + cart.id + " item " + cart.item.id + " x" + cart.item.quantity
                + " " + cart.item.price + " " + cart.item.currency);
    }

    public void trackPurchase(Purchase purchase) {
        Log.d(TAG, "trackPurchase " + purchase.id + " " + purchase.totalPrice + " " + purchase.currency);
    }

    public void trackLead(Lead lead) {
        Log.d(TAG, "trackLead " + lead.label + "=" + lead.value);
    }

    public void trackEvent(long eventId, String data) {
        Log.d(TAG, "trackEvent " + eventId + " " + data);
    }
}
