/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics, not the real library: the served
 * firebase-analytics needs play-services-basement 17 (androidx), which conflicts with the
 * support-library play-services 16 the app uses, and its collection service cannot be reached
 * here. Logged events are kept in memory, in order, and written to the Android log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private final List<Pair<String, Bundle>> mEvents = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (mEvents) {
            mEvents.add(Pair.create(name, params));
        }
        // Only the keys: a parameter bundle may hold itself (Analytics nests it), so no toString.
        Log.i("FirebaseAnalytics", name + " " + (params != null ? params.keySet() : null));
    }

    /**
     * @return the events logged so far, oldest first (not in the real library)
     */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    public static class Event {
        public static final String VIEW_ITEM = "view_item";
    }

    public static class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
        public static final String SEARCH_QUERY = "search_query";
    }
}
