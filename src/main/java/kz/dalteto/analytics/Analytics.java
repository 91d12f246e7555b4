/*
 * Routes app analytics events to Firebase Analytics, a Google Analytics tracker and, in release
 * builds, AppsFlyer for a fixed set of event names. One shared instance is built by init with the
 * application context, and getInstance throws until init has run, so init must come first. Every
 * Firebase event, screen views and the deprecated three-string call included, ends in
 * sendEvent(event, category, bundle). Only the deprecated overload still writes a Google Analytics
 * hit through the tracker.
 */
package kz.dalteto.analytics;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import kz.dalteto.BuildConfig;
import kz.dalteto.util.AppUtils;

public class Analytics {
    private static final String EVENT_NAME = "event_name";

    private Context mContext;
    private Tracker mTracker;
    private FirebaseAnalytics mAnalytics;
    private static Analytics sInstance;

    /**
     * Creates the instance only on the first call; later calls return it and ignore the context
     * they pass.
     */
    public static Analytics init(Context context) {
        if (sInstance == null) {
            sInstance = new Analytics(context);
        }

        return sInstance;
    }

    /**
     * Get instance. Call init once before using it instead
     *
     * @return {@link Analytics} instance
     */
    public static Analytics getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("Analytics instance not initialized yet");
        }

        return sInstance;
    }


    /**
     * Keeps the application context so the singleton does not hold on to an activity; the trackers
     * are initialized before the "app" tracker is fetched from them.
     */
    private Analytics(Context context) {
        mContext = context.getApplicationContext();
        mAnalytics = FirebaseAnalytics.getInstance(context);

        GoogleAnalyticsTrackers.initialize(context);

        // With reporting off, Google Analytics runs in dry-run mode, so hits are built but not
        // dispatched.
        if (! BuildConfig.REPORT_ANALYTICS) {
            GoogleAnalytics.getInstance(context).setDryRun(true);
        }

        mTracker = GoogleAnalyticsTrackers.getInstance().get("app");
    }

    public void sendScreenView(@NonNull String screenName) {
        final Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);

        sendEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    /**
     * @deprecated Use {@link Analytics#sendEvent(String, Bundle)} or {@link Analytics#sendEvent(String, String)}
     */
    @Deprecated
    public void sendEvent(@NonNull String categoryName, @NonNull String actionName, @NonNull String labelName) {
        final Bundle params = new Bundle();

        params.putString("category", categoryName);
        params.putString("action", actionName);
        params.putString("label", labelName);

        sendEvent("ga_event", params);

        // old analytics engine
        getTracker().send(new HitBuilders.EventBuilder(categoryName, actionName)
                .setLabel(labelName)
                .build());
    }

    public void sendEvent(@NonNull String event, @Nullable String category) {
        final Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);

        sendEvent(event, category, params);
    }

    /**
     * Changes the caller's bundle: the category is written into it, then a copy of the bundle as
     * it stands is nested under SEARCH_QUERY before logging. Example: sendEvent("view_ad",
     * "advert") in a release build logs to Firebase and also sends the AppsFlyer event "view_ad"
     * with the map event_name=view_ad, while "claim" goes to Firebase only.
     */
    public void sendEvent(@NonNull String event, @Nullable String category, @NonNull Bundle bundle) {
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putBundle(FirebaseAnalytics.Param.SEARCH_QUERY, new Bundle(bundle));

        mAnalytics.logEvent(event, bundle);

        //AppsFlyer
        if (category != null && isApsFlyerEvent(category, event) && AppUtils.isRelease()) {
            AppsFlyerWrapper.trackEvent(mContext, event, AppUtils.toMap(EVENT_NAME, event));
        }
    }

    /**
     * The empty category is non-null, so these events can still pass the AppsFlyer check.
     */
    public void sendEvent(@NonNull String event, @NonNull Bundle params) {
        sendEvent(event, "", params);
    }

    /**
     * Decides by the action name alone, ignoring both case and the category, so "VIEW_AD" matches
     * too.
     */
    private boolean isApsFlyerEvent(@NonNull String category, @Nullable String action) {
        if ("view_listing".equalsIgnoreCase(action)||
            "view_ad".equalsIgnoreCase(action)||
            "tap2search".equalsIgnoreCase(action)||
            "create_ad".equalsIgnoreCase(action)||
            "telephone_show".equalsIgnoreCase(action)||
            "telephone_call".equalsIgnoreCase(action)||
            "new_message".equalsIgnoreCase(action)||
            "new_offer".equalsIgnoreCase(action))
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return {@link Tracker}
     */
    protected synchronized Tracker getTracker() {
        return mTracker;
    }
}
