// Stand-in for com.google.android.gms.tagmanager.Container (Google Tag Manager for Android): the
// container's values, read from the default container resource, a JSON object key -> value.
// getString returns a string value as is, any other JSON value as its JSON text, and "" for a
// missing key. Function-call tag callbacks registered by the app are kept; a run fires one as the
// service would with fireFunctionCall.
package com.google.android.gms.tagmanager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Container {

    /** Called when a Function Call tag of the registered name fires. */
    public interface FunctionCallTagCallback {
        void execute(String name, Map<String, Object> parameters);
    }

    private final Context context;
    private final String containerId;
    private final int resId;
    private JSONObject values;
    private final Map<String, FunctionCallTagCallback> functionCallTagCallbacks =
            new HashMap<String, FunctionCallTagCallback>();

    Container(Context context, String containerId, int resId) {
        this.context = context;
        this.containerId = containerId;
        this.resId = resId;
    }

    /** Reads the values from the container resource. */
    synchronized void load() {
        InputStream in = context.getResources().openRawResource(resId);
        try {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                values = new JSONObject(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read container " + containerId, e);
        }
    }

    public synchronized String getString(String key) {
        Object value = values.opt(key);
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String) value;
        }
        return value.toString();
    }

    public synchronized void registerFunctionCallTagCallback(String name, FunctionCallTagCallback callback) {
        functionCallTagCallbacks.put(name, callback);
    }

    /**
     * Fires a Function Call tag of the given function name, as the service does when the tag's
     * trigger matches: the callback registered under that name, or else under the name that the
     * function name begins with (e.g. "function" for "function alert..."), gets
     * execute(function name, parameters). Nothing happens when no callback matches.
     */
    public void fireFunctionCall(String name, Map<String, Object> parameters) {
        FunctionCallTagCallback callback;
        synchronized (this) {
            callback = functionCallTagCallbacks.get(name);
            for (Map.Entry<String, FunctionCallTagCallback> e : functionCallTagCallbacks.entrySet()) {
                if (callback == null && name.startsWith(e.getKey())) {
                    callback = e.getValue();
                }
            }
        }
        if (callback != null) {
            callback.execute(name, parameters);
        }
    }
}
