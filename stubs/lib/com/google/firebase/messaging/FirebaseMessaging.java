/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging, not the real library:
 * firebase-messaging of the support-library era is not served (see FirebaseInstanceId) and the FCM
 * upstream endpoint cannot be reached from here. Upstream messages are written to the Android log.
 */
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public void send(RemoteMessage message) {
        Log.i("FirebaseMessaging", "upstream " + message);
    }
}
