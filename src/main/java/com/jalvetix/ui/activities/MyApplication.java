package com.jalvetix.ui.activities;

import android.app.Application;

import com.jalvetix.jalvetix.R;

import sylefen.android.Configuration;
import sylefen.android.Tracker;

/**
 * The application base: points the sylefen SDK at its server (R.string.etur_api_url), runs the
 * onApplicationCreate/onApplicationTerminate hooks, and holds the sylefen Tracker.
 */
public class MyApplication extends Application {

    // No resource names a sylefen API key; this placeholder identifies the app to the SDK server.
    private static final String ETUR_API_KEY = "etur-api-key";

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Configuration.API_REST_URL = getString(R.string.etur_api_url);
        onApplicationCreate();
    }

    @Override
    public void onTerminate() {
        onApplicationTerminate();
        super.onTerminate();
    }

    public void onApplicationCreate() {
    }

    public void onApplicationTerminate() {
    }

    public String getApiKey() {
        return ETUR_API_KEY;
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Creates the Tracker and starts its monitor the first time; later calls find it running.
     */
    public void runEturTracker() {
        if (tracker == null) {
            tracker = new Tracker(this, getApiKey());
            tracker.startMonitor();
        }
    }
}
