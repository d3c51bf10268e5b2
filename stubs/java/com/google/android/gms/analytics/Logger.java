// Stand-in for com.google.android.gms.analytics.Logger (Google Analytics). A plain stand-in: the
// stand-in Tracker logs every hit, so the level is accepted and not kept.
package com.google.android.gms.analytics;

public class Logger {
    public void setLogLevel(int level) {
    }

    public static class LogLevel {
        public static final int VERBOSE = 0;
    }
}
