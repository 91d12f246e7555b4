/*
 * Sync service that gives the SDK SyncService a MarketSyncAdapter built from the given context and
 * flag.
 */
package kz.dalteto.service;

import android.content.Context;

import kz.albevo.sdk.sync.SyncAdapter;
import kz.albevo.sdk.sync.SyncService;

public class MarketSyncService extends SyncService {

    public MarketSyncService() {
    }

    @Override
    protected SyncAdapter getSyncAdapter(Context context, boolean autoInitialize) {
        return new MarketSyncAdapter(context, autoInitialize);
    }

}
