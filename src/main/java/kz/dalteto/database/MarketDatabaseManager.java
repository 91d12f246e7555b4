/*
 * Gives app code one access point to the common_parameters table through the ContentResolver and
 * the provider's authority. initialize must run before getInstance, which otherwise returns null,
 * and each call to initialize replaces the instance. Reads take only the ids from the table and
 * resolve each one into a full Parameter through APIClient.
 */
package kz.dalteto.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.auth.DatabaseCredentials;
import kz.albevo.sdk.util.Logger;

public class MarketDatabaseManager {
    private static final String TAG = Logger.makeLogTag("TorvilioDatabaseManager");

    private static MarketDatabaseManager sMarketDatabaseManager;


    /**
     * Creates the single instance of {@link MarketDatabaseManager}.
     *
     * @param context     - android application context.
     * @param credentials - database credentials of your application
     */
    public static void initialize(Context context, DatabaseCredentials credentials) {
        MarketDatabaseManager.sMarketDatabaseManager = new MarketDatabaseManager(context, credentials);
    }

    public static MarketDatabaseManager getInstance() {
        return sMarketDatabaseManager;
    }

    private MarketDatabaseManager(Context context, DatabaseCredentials credentials) {
        // Only the resolver and the authority are kept, so the Context itself is not held.
        mContentResolver = context.getContentResolver();
        mAuthority = credentials.getAuthority();
    }

    private ContentResolver mContentResolver;
    private String mAuthority;

    /**
     * Inserts through the directory URI, where the provider replaces a conflicting row; the
     * returned URI carries the new row id.
     */
    public Uri setCommonParameter(long parameterId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MarketContractor.CommonParametersTable.PARAMETER_ID, parameterId);

        return mContentResolver.insert(
                MarketContractor.CommonParametersTable.buildContentUri(mAuthority),
                contentValues);
    }

    /**
     * Builds the item URI with the parameter id as its last segment and returns the row count
     * reported by the resolver.
     */
    public int deleteCommonParameter(long parameterId) {
        return mContentResolver.delete(
                MarketContractor.CommonParametersTable.buildCommonParametersUri(mAuthority, parameterId),
                null,
                null);
    }

    public List<Parameter> getCommonParameters() {
        Uri uri = MarketContractor.CommonParametersTable.buildContentUri(mAuthority);

        String[] projections = {
                MarketContractor.CommonParametersTable.PARAMETER_ID
        };

        List<Parameter> commonParams = new ArrayList<Parameter>();

        Cursor cursor = mContentResolver.query(
                uri,
                projections,
                null,
                null,
                null);

        // A null cursor or an empty table yields an empty list rather than null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is parameter_id, the only projected column; ids that APIClient
                    // cannot resolve to a Parameter are skipped.
                    Parameter parameter = APIClient.getInstance().getParameter(cursor.getLong(0));
                    if (parameter != null) {
                        commonParams.add(parameter);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return commonParams;
    }
}
