/*
 * Holds the app's current locale as a process-wide singleton, choosing among English (US), Kazakh
 * and Russian, and persists the chosen language in private preferences. init creates the instance
 * and loads the stored language, after which getInstance returns it. setLocale changes the
 * in-memory value and by default saves it.
 */
package kz.albevo.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.Locale;

public class LocaleHelper {

    public static final Locale LOCALE_EN = Locale.US;
    public static final Locale LOCALE_KZ = new Locale("kk", "KZ");
    public static final Locale LOCALE_RU = new Locale("ru", "RU");

    private static final String PREF_NAME = "localization";
    private static final String LOCALE_KEY = "locale_key";

    private static LocaleHelper sInstance;

    private SharedPreferences mSharedPreferences;
    @NonNull private Locale mLocale;

    public static void init(@NonNull Context context) {
        // A second init throws, so init belongs in a one-time startup path.
        if (sInstance != null) {
            throw new IllegalStateException(LocaleHelper.class.getSimpleName() + " has been already initialized");
        }
        sInstance = new LocaleHelper(context);
    }

    public static LocaleHelper getInstance() {
        if (sInstance == null) {
            // Any call made before init fails here.
            throw new IllegalStateException(LocaleHelper.class.getSimpleName() + " hasn't been initialized yet");
        }
        return sInstance;
    }

    private LocaleHelper(@NonNull Context context) {
        mSharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        loadLocale();
    }

    /**
     * Set locale and save it to preferences
     */
    public void setLocale(@NonNull Locale locale) {
        setLocale(locale, true);
    }

    /**
     * Set locale with the ability to override save state
     */
    public void setLocale(@NonNull Locale locale, boolean saveState) {
        mLocale = locale;

        if (saveState) {
            saveLocale(locale);
        }
    }

    @NonNull
    public Locale getLocale() {
        return mLocale;
    }

    private void loadLocale() {
        // With nothing saved, the default is "ru".
        String language = mSharedPreferences.getString(LOCALE_KEY, LOCALE_RU.getLanguage());
        // Only the language is stored and compared: "kk" maps to LOCALE_KZ, "en" to LOCALE_EN, and
        // any other value to LOCALE_RU.
        if (language.equals(LOCALE_KZ.getLanguage())) {
            mLocale = LOCALE_KZ;
        } else if (language.equals(LOCALE_EN.getLanguage())) {
            mLocale = LOCALE_EN;
        } else {
            mLocale = LOCALE_RU;
        }

        // Passes false so that loading does not write the value back to preferences.
        setLocale(mLocale, false);
    }

    private void saveLocale(@NonNull Locale locale) {
        // Saves only the language code, so setLocale(new Locale("en", "GB")) stores "en", which
        // loads as LOCALE_EN (en_US) next time.
        mSharedPreferences.edit().putString(LOCALE_KEY, locale.getLanguage()).apply();
    }

}
