/*
 * IntentService that forces a fresh FCM token. It deletes the current instance ID and clears
 * firebase_token_registered so the new token counts as unregistered, then requests a new token. An
 * IOException is logged, and Crashlytics records whether Google Play services are available.
 */
package kz.dalteto.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import kz.albevo.sdk.util.Logger;
import kz.dalteto.AppSettings;
import kz.dalteto.util.AppUtils;

/**
 * Генерация нового токена FCM для push нотификаций
 */
public class MarketFirebaseTokenService extends IntentService {

    private static final String TAG = Logger.makeLogTag(MarketFirebaseTokenService.class.getSimpleName());

    public static Intent createIntent(Context context) {
        return new Intent(context, MarketFirebaseTokenService.class);
    }

    public MarketFirebaseTokenService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId(); // удаление старого инстанса FCM
            AppSettings.getEditor().putBoolean("firebase_token_registered", false);
            // The returned token is discarded; the call is made for its side effect of generating
            // one.
            FirebaseInstanceId.getInstance().getToken(); // генерация нового токена FCM
        } catch (IOException e) {
            // Stores Play services availability as a Crashlytics key to help diagnose the failure.
            Crashlytics.setBool("is google play service available", AppUtils.isGooglePlayServiceAvailable(getApplicationContext()));
            Logger.e(TAG, e.getLocalizedMessage(), e);
        }
    }

}
