// Stand-in for com.google.android.gms.tagmanager.DataLayer (Google Tag Manager for Android): keeps
// what is pushed (later pushes of a key replace earlier ones; an event push also sets "event").
// Nothing is sent anywhere; get(key) lets a run read a value.
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {

    private static final String TAG = "GoogleTagManager";

    private final Map<String, Object> model = new HashMap<String, Object>();
    boolean verbose;

    DataLayer() {
    }

    /** A map of the given keys and values: key1, value1, key2, value2, ... */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public void push(String key, Object value) {
        push(mapOf(key, value));
    }

    public synchronized void push(Map<String, Object> update) {
        model.putAll(update);
        if (verbose) {
            Log.v(TAG, "push " + update);
        }
    }

    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> map = new HashMap<String, Object>(update);
        map.put("event", eventName);
        push(map);
    }

    /** The last value pushed for the key, or null. */
    public synchronized Object get(String key) {
        return model.get(key);
    }
}
