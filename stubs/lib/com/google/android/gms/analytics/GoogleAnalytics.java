/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics, not the real library:
 * play-services-analytics-impl 16 is not served (the served 17 is androidx-based) and the
 * collection service cannot be reached here. Trackers record their hits in memory.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private boolean mDryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * With dry run on, hits are built and recorded but would not be sent.
     */
    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return mDryRun;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
