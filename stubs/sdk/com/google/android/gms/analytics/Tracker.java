// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics for Android). The app only
// creates and keeps trackers; it calls nothing on them.
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }
}
