// Stand-in for com.google.android.gms.analytics.Logger (Google Analytics for Android): keeps the log
// level it is given.
package com.google.android.gms.analytics;

public class Logger {

    public enum LogLevel {
        VERBOSE
    }

    private LogLevel logLevel;

    Logger() {
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
