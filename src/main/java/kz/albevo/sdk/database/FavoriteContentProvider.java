/*
 * Provider for the favorite_adverts table, exposing the whole collection and single rows keyed by
 * favorite_id. buildMatcher maps favorite_adverts to FAVORITE and favorite_adverts/<id> to
 * FAVORITE_ID, and getType, insert and both selection builders switch on these tokens. Inserts go
 * only to the collection URI. Subclasses still supply the credentials and the writable database.
 */
package kz.albevo.sdk.database;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class FavoriteContentProvider extends CoreContentProvider{
    /**
     * Token values only need to differ from each other and from UriMatcher.NO_MATCH.
     */
    private static final int FAVORITE = 500;
    private static final int FAVORITE_ID = 501;


    @Override
    protected UriMatcher buildMatcher() {
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(mAuthority, Contractor.PATH_FAVORITE, FAVORITE);
        // "*" matches any single segment, text as well as digits, so every favorite_id string
        // reaches FAVORITE_ID.
        uriMatcher.addURI(mAuthority, Contractor.PATH_FAVORITE + "/*", FAVORITE_ID);

        return uriMatcher;
    }

    @Override
    protected String getProviderType(Uri uri, int token) {
        switch (token) {
            case FAVORITE:
                return Contractor.FavoriteAdvertsTable.CONTENT_TYPE;

            case FAVORITE_ID:
                return Contractor.FavoriteAdvertsTable.CONTENT_ITEM_TYPE;

            default:
                throw new UnsupportedOperationException(String.format(EXCEPTION, uri));
        }
    }

    @Nullable @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();

        final int token = mUriMatcher.match(uri);
        switch (token) {
            case FAVORITE: {
                // On failure insertOrThrow throws, so no notification is sent and no URI is
                // returned. Because of the table's UNIQUE(favorite_id) ON CONFLICT REPLACE, an
                // existing favorite_id replaces its row instead of failing, while a missing
                // favorite_id breaks NOT NULL and throws.
                db.insertOrThrow(Contractor.PATH_FAVORITE, null, values);
                notifyChange(uri);

                // The returned URI ends with the favorite_id, which item URIs are narrowed by.
                // For example, advert 42 gives .../favorite_adverts/42.
                return Contractor.FavoriteAdvertsTable.buildFavoriteUri(mAuthority,
                        values.getAsString(Contractor.FavoriteAdvertsColumns.FAVORITE_ID));
            }

            default:
                throw new UnsupportedOperationException(String.format(EXCEPTION, uri));
        }
    }

    @Override
    protected SelectionBuilder buildSimpleSelection(Uri uri) {
        SelectionBuilder builder = new SelectionBuilder();
        final int token = mUriMatcher.match(uri);

        // Only the collection token sets a table; for any other token the builder comes back with
        // no table and no id condition.
        switch (token) {
            case FAVORITE: {
                builder = builder.table(Contractor.PATH_FAVORITE);
            } break;
        }

        return builder;
    }

    @Override
    protected SelectionBuilder buildExpandedSelection(Uri uri, int token, String[] projection) {
        SelectionBuilder builder = new SelectionBuilder();
        // Unmatched tokens fall through and return an empty builder.
        switch (token) {
            case FAVORITE:
            // One row per favorite_id. An item URI, such as favorite_adverts/42, is narrowed to
            // its favorite_id; the caller's selection narrows further.
            case FAVORITE_ID: {
                // The table's unique favorite_id already keeps one row per id, so grouping on it
                // returns each stored row once.
                builder = builder.table(Contractor.PATH_FAVORITE)
                        .groupBy(Contractor.FavoriteAdvertsColumns.FAVORITE_ID);
                if (token == FAVORITE_ID) {
                    // The last path segment is the id taken from the item URI; it is bound as an
                    // argument, not pasted into the SQL.
                    builder.where(Contractor.FavoriteAdvertsColumns.FAVORITE_ID + "=?", uri.getLastPathSegment());
                }
            } break;
        }

        return builder;
    }

}
