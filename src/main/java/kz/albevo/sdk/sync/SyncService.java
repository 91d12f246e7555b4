/*
 * Creates the single adapter lazily under a lock and hands its binder to whoever binds; subclasses
 * decide which SyncAdapter is built.
 */
package kz.albevo.sdk.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the sync adapter for the system's sync manager. One adapter serves the whole process.
 */
public abstract class SyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // Given the application context, not this service, since the static adapter
                // outlives any one service instance.
                sSyncAdapter = getSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

    protected abstract SyncAdapter getSyncAdapter(Context context, boolean autoInitialize);
}
