// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics). A plain stand-in: each
// hit is written to the log and nothing is sent or kept.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "hit " + mTrackingId + " " + params);
    }
}
