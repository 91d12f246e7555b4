/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService, not the real library:
 * firebase-messaging of the support-library era is not served (see FirebaseInstanceId) and no push
 * service reaches this host. As in the library, a delivered message arrives as the extras of the
 * intent that starts the service, and onMessageReceived runs off the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called on a worker thread for every delivered message.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        final RemoteMessage message = new RemoteMessage(extras);
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(message);
                stopSelf(startId);
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
