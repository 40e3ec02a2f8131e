// Stand-in for com.appsflyer.AppsFlyerLib, the AppsFlyer attribution SDK with its static API. It
// sends nothing anywhere: it keeps the key, currency, fallback flag and user id, and writes each
// tracking call to the log (tag "AppsFlyer").
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";

    private static String appsFlyerKey;
    private static String currencyCode;
    private static boolean useHttpFallback;
    private static String appUserId;

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public static void setUseHTTPFalback(boolean use) {
        useHttpFallback = use;
    }

    public static void setAppUserId(String id) {
        appUserId = id;
    }

    public static void sendTracking(Context context) {
        Log.d(TAG, "sendTracking user " + appUserId);
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.d(TAG, "sendTrackingWithEvent " + eventName + " " + eventValue + " " + currencyCode + " user " + appUserId);
    }
}
