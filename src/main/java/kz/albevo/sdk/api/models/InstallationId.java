package kz.albevo.sdk.api.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import kz.albevo.sdk.AlbeVoSDK;

/**
 * A random id made on the first start of the app and kept in its preferences, so it stays the same
 * until the app data is cleared.
 */
public class InstallationId {

    private static final String PREFS_NAME = "kt.torvilio.installation";
    private static final String PHONE_ID_KEY = "phone_id";

    private static InstallationId sInstance;

    private final String mPhoneId;

    private InstallationId(String phoneId) {
        mPhoneId = phoneId;
    }

    /**
     * Reads or makes the id. AlbeVoSDK.init calls it once the SDK holds its context.
     */
    public static void init() {
        final SharedPreferences preferences = AlbeVoSDK.getInstance().getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String phoneId = preferences.getString(PHONE_ID_KEY, null);
        if (phoneId == null) {
            phoneId = UUID.randomUUID().toString();
            preferences.edit().putString(PHONE_ID_KEY, phoneId).apply();
        }
        sInstance = new InstallationId(phoneId);
    }

    /**
     * Null until init has run.
     */
    public static InstallationId getInstance() {
        return sInstance;
    }

    public String getPhoneId() {
        return mPhoneId;
    }
}
