package kz.dalteto.analytics;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * Static pass-throughs to the AppsFlyer library singleton. Holds no state of its own.
 */
public class AppsFlyerWrapper {
    /** Constants for predefined event_name */
    public static final String LOGIN = "af_login";

    /**
     * Set AppsFlyer Key
     *
     * @param app {@link Application}
     */
    public static void setKey(@NonNull Application app, @NonNull String value) {
        // Despite the name, this starts tracking with the given key rather than only storing it.
        AppsFlyerLib.getInstance().startTracking(app, value);
    }

    /**
     * Set Custom User Id
     *
     * @param value Id
     */
    public static void setCustomUserId(String value) {
        AppsFlyerLib.getInstance().setCustomerUserId(value);
    }

    /**
     * Set user emails for AppsFlyer
     *
     * @param emails emails array
     */
    public static void setUserEmails(String ... emails) {
        AppsFlyerLib.getInstance().setUserEmails(emails);
    }

    /**
     * Send event to AppsFlyer
     *
     * @param eventName event name
     * @param eventValue parameters Map
     */
    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValue) {
        // Analytics passes a single-entry map from "event_name" to the event name.
        AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValue);
    }
}
