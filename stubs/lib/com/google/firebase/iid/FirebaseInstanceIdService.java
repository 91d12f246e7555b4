/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService, not the real library: no served
 * firebase-iid of the support-library era holds it (see FirebaseInstanceId). As in the library,
 * the service is started when the token changes and calls onTokenRefresh off the main thread.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called on a worker thread when the token has been issued or changed.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onTokenRefresh();
                stopSelf(startId);
            }
        }, "FirebaseInstanceIdService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
