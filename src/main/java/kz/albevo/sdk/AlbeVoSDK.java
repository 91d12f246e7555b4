/*
 * A process-wide singleton entry point. init wraps the application context in a new instance and
 * then sets up logging-independent subsystems in a fixed sequence: installation id, network,
 * database, sync account, API client and locale. getInstance throws until init has run.
 */
package kz.albevo.sdk;

import android.content.Context;

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.InstallationId;
import kz.albevo.sdk.auth.DatabaseCredentials;
import kz.albevo.sdk.auth.NetworkCredentials;
import kz.albevo.sdk.database.DatabaseManager;
import kz.albevo.sdk.network.NetworkManager;
import kz.albevo.sdk.sync.SyncManager;
import kz.albevo.sdk.util.LocaleHelper;
import kz.albevo.sdk.util.Logger;

public class AlbeVoSDK {

    private static AlbeVoSDK sInstance;
    private Context mContext;

    public static void setLogLevel(Logger.Level level) {
        Logger.setLevel(level);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Throws a RuntimeException instead of returning null, so code that may run before init should
     * check isInstantiated first.
     */
    public static AlbeVoSDK getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("AlbeVoSDK not initialized yet");
        }
        return sInstance;
    }

    /**
     * Each call replaces the stored instance and repeats every setup call below. Only
     * NetworkManager receives the application context; the other calls get the context as passed
     * in.
     */
    public static AlbeVoSDK init(final Context context, final NetworkCredentials networkCredentials, final DatabaseCredentials databaseCredentials) {
        sInstance = new AlbeVoSDK(context.getApplicationContext());
        InstallationId.init();
        NetworkManager.init(sInstance.mContext, networkCredentials);
        DatabaseManager.initialize(context, databaseCredentials);
        SyncManager.createSyncAccount(context, databaseCredentials);
        // Placed after DatabaseManager.initialize so that getInstance is read after the database
        // setup call has run.
        APIClient.init(DatabaseManager.getInstance());
        LocaleHelper.init(context);
        return sInstance;
    }

    public static boolean isInstantiated() {
        return sInstance != null;
    }

    private AlbeVoSDK(Context context) {
        mContext = context;
    }

}
