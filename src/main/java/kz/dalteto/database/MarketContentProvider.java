/*
 * Extends the parameter content provider with a common_parameters table: it registers the table's
 * directory and item URIs and answers selection, MIME type and insert requests for them. Each
 * method switches on the code from the UriMatcher built in buildMatcher and hands every other URI
 * to the parent provider. Simple selections read common_parameters alone, while expanded item
 * selections join it to the parameter table.
 */
package kz.dalteto.database;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import kz.albevo.sdk.auth.DatabaseCredentials;
import kz.albevo.sdk.database.ParameterContentProvider;
import kz.albevo.sdk.database.SelectionBuilder;
import kz.dalteto.MarketApplication;

public class MarketContentProvider extends ParameterContentProvider {
    /**
     * These match codes must not collide with codes the parent matcher registers, or the switches
     * here would catch the parent's URIs.
     */
    public static final int COMMON_PARAMETERS = 600;
    public static final int COMMON_PARAMETER_ID = 601;

    @Override
    protected DatabaseCredentials getCredentials() {
        return MarketApplication.DATABASE_CREDENTIALS;
    }

    @Override
    protected UriMatcher buildMatcher() {
        UriMatcher matcher = super.buildMatcher();

        // The wildcard form matches one extra segment, so common_parameters/42 gives
        // COMMON_PARAMETER_ID.
        matcher.addURI(mAuthority, MarketContractor.COMMON_PARAMETERS_PATH, COMMON_PARAMETERS);
        matcher.addURI(mAuthority, MarketContractor.COMMON_PARAMETERS_PATH + "/*", COMMON_PARAMETER_ID);

        return matcher;
    }

    @Override
    protected SelectionBuilder buildSimpleSelection(Uri uri) {
        final int match = mUriMatcher.match(uri);
        final SelectionBuilder builder = new SelectionBuilder();

        switch (match) {
            case COMMON_PARAMETERS: {
                return builder.table(MarketQuery.MarketTable.COMMON_PARAMS);
            }
            case COMMON_PARAMETER_ID: {
                // The id is the second path segment, taken as text and bound as a query argument.
                final String parameterId = MarketContractor.CommonParametersTable.getParameterId(uri);
                // An item is changed directly in common_parameters, matched by parameter_id.
                builder.table(MarketQuery.MarketTable.COMMON_PARAMS);
                return builder.where(MarketContractor.CommonParametersTable.PARAMETER_ID + "=?", parameterId);
            }

            default: {
                return super.buildSimpleSelection(uri);
            }
        }
    }

    @Override
    protected SelectionBuilder buildExpandedSelection(Uri uri, int match, String[] projection) {
        SelectionBuilder builder = new SelectionBuilder();
        switch (mUriMatcher.match(uri)) {
            case COMMON_PARAMETERS: {
                return builder.table(MarketQuery.MarketTable.COMMON_PARAMS);
            }
            case COMMON_PARAMETER_ID: {
                final String parameterId = MarketContractor.CommonParametersTable.getParameterId(uri);
                // Both joined tables have a parameter_id column, so the where clause qualifies it
                // with the parameter table name to avoid an ambiguous column.
                builder.table(MarketQuery.MarketTable.COMMON_PARAMS_JOIN_PARAMETERS);
                builder.mapToTable(projection, MarketQuery.PARAMETER_TABLE);
                builder.where(MarketQuery.PARAMETER_TABLE + "." + MarketContractor.CommonParametersTable.PARAMETER_ID + "=?", parameterId);
                return builder;
            }
            default: {
                return super.buildExpandedSelection(uri, match, projection);
            }
        }
    }

    @Override
    protected String getProviderType(Uri uri, int match) {
        // Directory URIs report the dir MIME type and item URIs the item type defined in
        // MarketContractor.
        switch (match) {
            case COMMON_PARAMETERS:
                return MarketContractor.CommonParametersTable.CONTENT_TYPE;
            case COMMON_PARAMETER_ID:
                return MarketContractor.CommonParametersTable.CONTENT_ITEM_TYPE;
            default:
                return super.getProviderType(uri, match);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        Uri returnUri;
        switch (mUriMatcher.match(uri)) {
            case COMMON_PARAMETERS: {
                // CONFLICT_REPLACE deletes any row that breaks a uniqueness constraint and inserts
                // the new one, so repeated inserts do not fail; the return value is the new row
                // id, or -1 on error.
                final long rowId = db.insertWithOnConflict(MarketQuery.MarketTable.COMMON_PARAMS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // The returned URI ends in that row id, so a failed insert gives a URI ending in
                // -1.
                returnUri = MarketContractor.CommonParametersTable.buildCommonParametersUri(mAuthority, rowId);
                break;
            }
            default: {
                returnUri = super.insert(uri, values);
                break;
            }

        }

        return returnUri;
    }
}
