/*
 * Reacts to Firebase instance-ID token refreshes by sending the new token to the market backend
 * and to AppsFlyer uninstall tracking. The backend call passes this service as its listener, so
 * the result arrives in onResponse. On success it sets the firebase_token_registered flag in app
 * settings; otherwise it only logs the error.
 */
package kz.dalteto.service;

import android.support.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.AppSettings;
import kz.dalteto.data.MarketApiClient;

/**
 * Для подписки на получение push сообщений
 */
public class MarketFirebaseInstanceIdService extends FirebaseInstanceIdService implements Response.Listener<JsonNode> {

    private static final String TAG = Logger.makeLogTag("MarketFirebaseIIService");

    @SuppressWarnings("JavaDoc")
    public MarketFirebaseInstanceIdService() {
    }

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // A null token means none is available yet, so neither the backend nor AppsFlyer is told
        // anything.
        if (token != null) {
            sendTokenToServer(token);
            AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
        }
    }

    private void sendTokenToServer(@NonNull String token) {
        User user = User.getCurrentUser();
        // Subscribes with the current user attached, and the reply is delivered to onResponse
        // below.
        MarketApiClient.getMarketInstance().postSubscribeForNews(token, user, this);
    }

    @Override
    public void onResponse(Response<JsonNode> response, Exception error) {
        if (response.isSuccess()) {
            Logger.d(TAG, "The device is subscribed to push notifications");
            AppSettings.getEditor().putBoolean("firebase_token_registered", true);
        } else {
            String errorMessage = error.getLocalizedMessage();
            if (errorMessage != null) {
                Logger.e(TAG, errorMessage, error);
            } else {
                Logger.e(TAG, "Error occurred while subscribing to push notifications", error);
            }
        }
    }

}
