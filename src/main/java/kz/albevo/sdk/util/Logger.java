package kz.albevo.sdk.util;

import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Logging of the SDK and the app. Messages at or above the level set by {@link #setLevel(Level)} go
 * to logcat, and every message also goes to the installed {@link #sLogger}, which applies its own
 * threshold.
 */
public abstract class Logger {

    /**
     * In increasing order of severity; OFF comes last, so no message reaches it.
     */
    public enum Level {
        VERBOSE, DEBUG, INFO, WARN, ERROR, OFF
    }

    /**
     * android.util.Log accepts tags of at most 23 characters on older releases.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * The pluggable sink, null when none is installed.
     */
    @Nullable
    protected static Logger sLogger;

    private static Level sLevel = Level.DEBUG;

    public abstract void log(Level level, String tag, String message, @Nullable Throwable t);

    public static String makeLogTag(String name) {
        return makeLogTag(name, "");
    }

    /**
     * The prefixed name, cut to 23 characters: ("NetworkManager", "kt-sdk_") gives
     * "kt-sdk_NetworkManager".
     */
    public static String makeLogTag(String name, String prefix) {
        final String tag = prefix + name;
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    /**
     * Sets the lowest level written to logcat.
     */
    public static void setLevel(Level level) {
        sLevel = level;
    }

    public static void d(String tag, String message) {
        print(Level.DEBUG, tag, message, null);
    }

    public static void w(String tag, String message) {
        print(Level.WARN, tag, message, null);
    }

    public static void w(String tag, String message, @Nullable Throwable t) {
        print(Level.WARN, tag, message, t);
    }

    public static void e(String tag, String message) {
        print(Level.ERROR, tag, message, null);
    }

    public static void e(String tag, String message, @Nullable Throwable t) {
        print(Level.ERROR, tag, message, t);
    }

    private static void print(Level level, String tag, String message, @Nullable Throwable t) {
        if (level.compareTo(sLevel) >= 0) {
            // The Log priorities VERBOSE (2) to ERROR (6) follow the order of Level.
            Log.println(Log.VERBOSE + level.ordinal(), tag,
                    t == null ? String.valueOf(message) : message + '\n' + Log.getStackTraceString(t));
        }
        if (sLogger != null) {
            sLogger.log(level, tag, message, t);
        }
    }
}
