/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics), not the real library: the
 * library is not served here and its crash-report service cannot be reached. Only the statics the
 * app calls exist. Custom keys and the user identity are kept in memory, and every message and
 * exception is written to the Android log together with them, as a report would carry them.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static final Map<String, Object> sKeys = new LinkedHashMap<>();

    private static String sUserEmail;
    private static String sUserName;
    private static String sUserIdentifier;

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static synchronized void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal, user=" + sUserIdentifier + " " + sUserName + " " + sUserEmail
                + ", keys=" + sKeys, throwable);
    }

    public static synchronized void setInt(String key, int value) {
        sKeys.put(key, value);
    }

    public static synchronized void setString(String key, String value) {
        sKeys.put(key, value);
    }

    public static synchronized void setBool(String key, boolean value) {
        sKeys.put(key, value);
    }

    public static synchronized void setUserEmail(String email) {
        sUserEmail = email;
    }

    public static synchronized void setUserName(String name) {
        sUserName = name;
    }

    public static synchronized void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }
}
