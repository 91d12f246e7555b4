/*
 * Base ContentProvider that routes query, update and delete through a SelectionBuilder supplied by
 * subclasses. onCreate must run first: it reads the authority from getCredentials and then builds
 * the UriMatcher. Queries match the URI to a token for buildExpandedSelection, add the caller's
 * selection and pass on the URI's "limit" parameter. Updates and deletes use buildSimpleSelection
 * and then notify observers of the URI. insert stays abstract, inherited from ContentProvider, so
 * concrete subclasses must provide it.
 */
package kz.albevo.sdk.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import kz.albevo.sdk.auth.DatabaseCredentials;

public abstract class CoreContentProvider extends ContentProvider {
    /**
     * Format pattern whose %s receives the URI in UnsupportedOperationException messages.
     */
    protected static final String EXCEPTION = "URI %s is not supported";
    protected String mAuthority;

    protected UriMatcher mUriMatcher;


    @Override
    public boolean onCreate() {
        // Credentials come first because subclasses' buildMatcher registers paths under
        // mAuthority, which would still be null otherwise.
        DatabaseCredentials credentials = getCredentials();
        mAuthority = credentials.getAuthority();
        mUriMatcher = buildMatcher();

        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        final int token = mUriMatcher.match(uri);
        return getProviderType(uri, token);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Reads also go through the writable database supplied by the subclass.
        SQLiteDatabase db = getWritableDatabase();

        final int token = mUriMatcher.match(uri);
        final SelectionBuilder builder = buildExpandedSelection(uri, token, projection);
        // Null when the URI has no limit parameter; ?limit=20,10 yields "20,10".
        String limit = uri.getQueryParameter("limit");

        final Cursor cursor = builder.where(selection,  selectionArgs).query(db, false, projection, sortOrder, limit);
        final Context context = getContext();
        // Registering the URI lets notifyChange on it, from insert, update or delete, tell this
        // cursor to reload. Without a context no registration happens.
        if(context != null)
            cursor.setNotificationUri(context.getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int deletedRows = builder.where(selection,  selectionArgs).delete(db);
        // Observers are notified even when no row was deleted.
        notifyChange(uri);

        return deletedRows;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int updatedRows = builder.where(selection,  selectionArgs).update(db, values);
        notifyChange(uri);

        return updatedRows;
    }

    /**
     * Passes a null observer, so every registered observer of the URI is told, including cursors
     * from query.
     */
    protected void notifyChange(Uri uri) {
        Context context = getContext();
        if(context != null)
            context.getContentResolver().notifyChange(uri, null);
    }

    protected abstract UriMatcher buildMatcher();
    protected abstract String getProviderType(Uri uri, int token);
    protected abstract DatabaseCredentials getCredentials();
    protected abstract SQLiteDatabase getWritableDatabase();
    /**
     * Receives only the URI, so implementations match the token themselves; buildExpandedSelection
     * gets the token already matched by query.
     */
    protected abstract SelectionBuilder buildSimpleSelection(Uri uri);
    protected abstract SelectionBuilder buildExpandedSelection(Uri uri, int token, String[] projection);
}
