/*
 * IntentService that, when started, reads the current FCM token and registers it with the market
 * backend for the current user. It works like the instance-ID service but does not update
 * AppsFlyer. The request uses this service as its response listener. Success sets
 * firebase_token_registered in app settings, and failure is only logged. createIntent builds the
 * intent that starts it.
 */
package kz.dalteto.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.iid.FirebaseInstanceId;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.AppSettings;
import kz.dalteto.data.MarketApiClient;

/**
 * Для подписки на получение push сообщений
 */
public class MarketFirebaseSubscribeService extends IntentService implements Response.Listener<JsonNode> {

    private static final String TAG = Logger.makeLogTag(MarketFirebaseSubscribeService.class.getSimpleName());

    @SuppressWarnings("unused")
    public static Intent createIntent(Context context) {
        return new Intent(context, MarketFirebaseSubscribeService.class);
    }

    public MarketFirebaseSubscribeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Without a token nothing is sent, and the registered flag keeps its previous value.
        if (token != null) {
            sendTokenToServer(token);
        }
    }

    private void sendTokenToServer(@NonNull String token) {
        User user = User.getCurrentUser();
        MarketApiClient.getMarketInstance().postSubscribeForNews(token, user, this);
    }

    @Override
    public void onResponse(Response<JsonNode> response, Exception error) {
        if (response.isSuccess()) {
            Logger.d(TAG, "The device is subscribed to push notifications");
            AppSettings.getEditor().putBoolean("firebase_token_registered", true);
        } else {
            String errorMessage = error.getLocalizedMessage();
            // Uses the exception's own message when there is one, otherwise a generic message.
            if (errorMessage != null) {
                Logger.e(TAG, errorMessage, error);
            } else {
                Logger.e(TAG, "Error occurred while subscribing to push notifications", error);
            }
        }
    }
}
