/*
 * Process-wide holder for a key-value Editor supplied by the caller. initialize stores it, and
 * getInstance hands it out but throws until initialize has run.
 */
package kz.albevo.sdk.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Settings {

    private static Settings sSettings;

    @NonNull private Editor mEditor;

    private Settings(@NonNull Editor editor) {
        this.mEditor = editor;
    }

    public static void initialize(@NonNull Editor editor) {
        // Each call replaces the singleton, so the Editor passed last is the one returned from
        // then on.
        sSettings = new Settings(editor);
    }

    @NonNull
    public static Settings getInstance() {
        if (sSettings == null) {
            // Thrown for any getInstance call made before initialize.
            throw new IllegalStateException("You should initialize " + Settings.class.getSimpleName());
        }

        return sSettings;
    }

    /**
     * This must not be nullable
     * @return Implementation of {@link Editor}
     */
    @NonNull
    public Editor getEditor() {
        return mEditor;
    }

    /**
     * Provide an object that can manage a simple key-value storage.
     */
    public interface Editor {
        /**
         * The storage behind these calls belongs entirely to the Editor implementation; Settings
         * only passes it along.
         */
        void putInt(@NonNull String key, int value);
        void putLong(@NonNull String key, long value);
        void putBoolean(@NonNull String key, boolean value);
        void putString(@NonNull String key, @Nullable String value);

        int getInt(@NonNull String key, int defaultValue);
        long getLong(@NonNull String key, long defaultValue);
        boolean getBoolean(@NonNull String key, boolean defaultValue);
        /**
         * Both the default and the result are marked non-null, so callers of getString need no
         * null check.
         */
        @NonNull
        String getString(@NonNull String key, @NonNull String defaultValue);

        void remove(@NonNull String key);
        void clear();
    }

}
