/*
 * Process-wide single SQLiteAssetHelper opened with the database name and version from
 * DatabaseCredentials.
 */
package kz.albevo.sdk.database;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import kz.albevo.sdk.auth.DatabaseCredentials;

public class AssetDatabase extends SQLiteAssetHelper {
    private static AssetDatabase sDatabase;

    /**
     * Once the instance exists, the context and credentials of later calls are ignored. Being
     * synchronized, concurrent first calls still create only one instance.
     */
    public static synchronized AssetDatabase getInstance(Context context, DatabaseCredentials credentials) {
        if (sDatabase == null)
            sDatabase = new AssetDatabase(context, credentials);

        return sDatabase;
    }

    private AssetDatabase(Context context, DatabaseCredentials credentials) {
        super(context, credentials.getDatabaseName(), null, credentials.getDatabaseVersion());
    }
}
