package kz.dalteto.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of the legacy Google Analytics trackers, one per name, created on first use.
 * initialize must be called before getInstance.
 */
public class GoogleAnalyticsTrackers {

    /**
     * Tracking id of the app's Google Analytics property. No property exists for this build, so
     * it is a placeholder; reporting is off (BuildConfig.REPORT_ANALYTICS) and hits stay local.
     */
    private static final String APP_TRACKING_ID = "UA-00000000-1";

    private static GoogleAnalyticsTrackers sInstance;

    private final Context mContext;
    private final Map<String, Tracker> mTrackers = new HashMap<>();

    /**
     * Creates the instance on the first call only; later calls keep it.
     */
    public static synchronized void initialize(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTrackers(context.getApplicationContext());
        }
    }

    @NonNull
    public static synchronized GoogleAnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(GoogleAnalyticsTrackers.class.getSimpleName() + " is not initialized");
        }
        return sInstance;
    }

    private GoogleAnalyticsTrackers(@NonNull Context context) {
        mContext = context;
    }

    /**
     * @param name the tracker's name, e.g. "app"
     */
    @NonNull
    public synchronized Tracker get(@NonNull String name) {
        Tracker tracker = mTrackers.get(name);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(mContext).newTracker(APP_TRACKING_ID);
            mTrackers.put(name, tracker);
        }
        return tracker;
    }
}
