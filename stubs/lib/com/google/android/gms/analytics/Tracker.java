/*
 * Stand-in for com.google.android.gms.analytics.Tracker, not the real library (see
 * GoogleAnalytics). Sent hits are kept in memory, in order, and written to the Android log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        synchronized (mHits) {
            mHits.add(new HashMap<>(params));
        }
        Log.i("GoogleAnalytics", mTrackingId + (mAnalytics.isDryRunEnabled() ? " (dry run) " : " ") + params);
    }

    /**
     * @return the hits sent so far, oldest first (not in the real library)
     */
    public List<Map<String, String>> getSentHits() {
        synchronized (mHits) {
            return new ArrayList<>(mHits);
        }
    }
}
