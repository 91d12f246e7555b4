/*
 * Stores, reads, updates and deletes saved adverts through a ContentResolver, against one
 * favorite-adverts table whose URIs are all built from the authority taken from
 * FavoriteCredentials at construction. Each row holds the advert's JSON plus its added date,
 * favorite flag, storage, note and is_to_send value. Reading goes through
 * getFavoriteAdvertisement, which turns one cursor row back into an Advertisement. The list
 * readers all pass their cursors to getFavoriteAdverts(Cursor), which walks the cursor and closes
 * it. Rows are matched by the advert id, written as text in favorite_id, and lists sort by
 * added_date newest first, so methods that rewrite added_date also move a row in those lists.
 */
package kz.albevo.sdk.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.jsonparsing.JsonAPIParser;
import kz.albevo.sdk.auth.FavoriteCredentials;
import kz.albevo.sdk.util.Logger;

public class FavoriteDatabaseManager {

    /**
     * Log tag built by Logger.makeLogTag from the class name and a fixed prefix; every error log
     * in this class uses it.
     */
    private static final String TAG = Logger.makeLogTag(
        FavoriteDatabaseManager.class.getSimpleName(), "kt-sdk_");

    /**
     * Authority used in every URI this class builds; it is set once in the constructor and never
     * reassigned here.
     */
    protected String mFavoriteAuthority;
    protected ContentResolver mContentResolver;

    /**
     * Protected, so instances come from subclasses or same-package code; the resolver and
     * authority are fixed here for the object's lifetime.
     */
    protected FavoriteDatabaseManager(Context context, FavoriteCredentials favoriteCredentials) {
        mContentResolver = context.getContentResolver();
        mFavoriteAuthority = favoriteCredentials.getAuthority();
    }

    /**
     * Return advert by id.<br/>
     * Данные берутся из внутреннего хранилища.
     *
     * @param advertId Advert id
     * @return {@link Advertisement}
     */
    public Advertisement getFavoriteAdvertisementById(String advertId) {
        // The id appears both in the URI path and in the favorite_id selection below; advertId +
        // "" turns a null id into the text "null" rather than failing at this point.
        Uri uri = Contractor.FavoriteAdvertsTable.buildFavoriteUri(
            mFavoriteAuthority, advertId + "");
        String select = "favorite_id=? ";
        String[] selectArgs = new String[] {
            advertId
        };
        // The query may return no cursor, in which case the method returns null, the same as for a
        // missing row.
        Cursor cursor = mContentResolver.query(uri, Query.FavoriteAdverts.PROJECTION, select, selectArgs,
            null);
        Advertisement favoriteAdvertisement = null;
        if (cursor != null) {
            // Only the first matching row is read; any further rows with the same id are ignored.
            if (cursor.moveToFirst()) {
                try {
                    favoriteAdvertisement = getFavoriteAdvertisement(cursor);
                } catch (IOException e) {
                    Logger.e(TAG, e.getLocalizedMessage(), e);
                }
            }
            // The cursor is closed on both the found and not-found paths.
            cursor.close();
        }
        return favoriteAdvertisement;
    }

    /**
     * Create {@link Advertisement} from {@link android.database.Cursor Dataset}
     *
     * @param cursor Dataset
     * @return {@link Advertisement}
     */
    public Advertisement getFavoriteAdvertisement(Cursor cursor) throws IOException {
        // Reads by column position, so it depends on the order of
        // Query.FavoriteAdverts.PROJECTION: column 1 is parsed as advert JSON, column 2 is read as
        // a long, and columns 3 and 4 become true only when exactly 1, so 2 or -1 give false.
        // Column 6 is read as a string and column 5 is not read. The cursor must already sit on a
        // row.
        return new Advertisement(JsonAPIParser.parseAdvertisement(cursor.getString(1)),
            cursor.getLong(2),
            (cursor.getInt(3) == 1),
            (cursor.getInt(4) == 1),
            cursor.getString(6));
    }

    /**
     * Insert advert to internal storage
     *
     * @param advertisement Advertisement
     * @return {@link Uri}
     */
    public Uri addFavoriteAdvertisement(@NonNull final Advertisement advertisement) {
        // The numeric id is stored as text, matching the string selection arguments used by the
        // lookup, update and delete methods.
        final String advertId = String.valueOf(advertisement.getId());
        final ContentValues cv = new ContentValues();
        cv.put("favorite_id", advertId);
        cv.put("favorite_advert_json", advertisement.getJSON());
        final long favoriteAddedDate = advertisement.getFavoriteAddedDate();
        // A non-positive added date is replaced by the current time, e.g. 0 becomes
        // System.currentTimeMillis(), while 1500 is stored as is.
        cv.put("added_date", favoriteAddedDate > 0 ? favoriteAddedDate
            : System.currentTimeMillis());
        // Written as integer 1 or 0, which is what the is_favorite=? queries compare against with
        // "1".
        cv.put("is_favorite", advertisement.isFavorite() ? 1 : 0);
        cv.put("storage", advertisement.getStorageId().nameLowerCased());
        cv.put("note", advertisement.getNote());

        // is_to_send is not set here; the returned Uri is whatever the provider's insert returns
        // for this table.
        return mContentResolver.insert(Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority), cv);
    }

    /**
     * Delete advert from internal storage
     *
     * @param favoriteId Advert id
     * @return Rows count
     */
    public long removeFavoriteAdvertisementById(String favoriteId) {
        String select = "favorite_id=? ";
        String[] selectArgs = new String[] {
             favoriteId
        };
        // Returns the number of rows removed; 0 when no row has this id.
        return mContentResolver.delete(Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority), select, selectArgs);
    }

    /**
     * Delete all advert from internal storage
     *
     * @return Rows count
     */
    public long removeAllFavoriteAdvertsFromDB() {
        // No selection arguments are passed; which rows are removed depends on how the provider
        // handles this selection.
        return mContentResolver.delete(Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority),
            "", null);
    }

    /**
     * Return adverts read from the given cursor; the cursor is closed afterwards.
     *
     * @param favoriteCursor {@link Cursor}
     * @return {@link List<Advertisement>}
     */
    public List<Advertisement> getFavoriteAdverts(Cursor favoriteCursor) {
        List<Advertisement> favoriteAdvertisementList = new ArrayList<>();
        if (favoriteCursor != null) {
            // The result of moveToFirst is not checked: on an empty cursor the position ends up
            // after the last row and the loop body never runs.
            favoriteCursor.moveToFirst();
            while (!favoriteCursor.isAfterLast()) {
                // Each row is converted on its own; a row that throws is logged and skipped, so
                // one bad JSON value does not drop the whole list.
                try {
                    Advertisement favoriteAdvertisement = this.getFavoriteAdvertisement(
                        favoriteCursor);
                    if (favoriteAdvertisement != null) {
                        favoriteAdvertisementList.add(favoriteAdvertisement);
                    }
                } catch (Exception error) {
                    Logger.e(TAG, "Error get all advert", error);
                }
                favoriteCursor.moveToNext();
            }
            favoriteCursor.close();
        }
        // A null cursor yields an empty list, never null.
        return favoriteAdvertisementList;
    }

    /**
     * Get all favorite adverts stored in internal storage
     *
     * @return {@link List<Advertisement>}
     */
    public List<Advertisement> getFavoriteAdverts() {
        // Only rows with is_favorite=1 are listed, unlike getAllFavoriteAdverts, which also
        // returns rows whose flag is cleared.
        String select = "is_favorite=? ";
        String[] selectArgs = new String[] {
            String.valueOf(1)
        };
        Uri uri = Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority);
        String sortOrder = "added_date DESC";
        Cursor favoriteCursor = mContentResolver.query(uri, Query.FavoriteAdverts.PROJECTION, select, selectArgs,
            sortOrder);
        return getFavoriteAdverts(favoriteCursor);
    }

    /**
     * Return all stored adverts in internal storage
     *
     * @return {@link List<Advertisement>}
     */
    public List<Advertisement> getAllFavoriteAdverts() {
        Uri uri = Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority);
        String sortOrder = "added_date DESC";
        Cursor favoriteCursor = mContentResolver.query(uri, Query.FavoriteAdverts.PROJECTION, null,
            null, sortOrder);
        return getFavoriteAdverts(favoriteCursor);
    }

    /**
     * Return adverts with limit in internal storage
     *
     * @param limit  Limit
     * @param offset Offset
     * @return {@link List<Advertisement>}
     */
    public List<Advertisement> getFavoriteAdverts(int limit, int offset) {
        String select = "is_favorite=? ";
        String[] selectArgs = new String[] {
            String.valueOf(1)
        };
        // Limit and offset travel in the URI built by buildParameterUri, not in the selection, so
        // paging depends on the provider reading them from there; rows are still filtered to
        // is_favorite=1 and sorted newest first.
        Uri uri = Contractor.FavoriteAdvertsTable.buildParameterUri(mFavoriteAuthority, limit, offset);
        String sortOrder = "added_date DESC";
        Cursor favoriteCursor = mContentResolver.query(uri, Query.FavoriteAdverts.PROJECTION, select, selectArgs
            , sortOrder);
        return getFavoriteAdverts(favoriteCursor);
    }

    /**
     * Return count of favorite adverts in internal storage
     *
     * @return Count
     */
    public int getFavoriteAdvertsCount() {
        final Uri uri = Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority);
        final String selection = "is_favorite=? ";
        final String[] selectionArgs = new String[] {
            "1"
        };
        final Cursor countCursor = mContentResolver.query(uri,
            new String[] {
                "count(*)"
            }, selection, selectionArgs, null);
        // Stays 0 when the query returns no cursor.
        int count = 0;
        if (countCursor != null) {
            count = countCursor.getCount();
            countCursor.close();
        }
        return count;
    }

    /**
     * Advert is favorite
     *
     * @param favoriteId Advert id
     * @return Result
     */
    public boolean isAdvertFavorite(String favoriteId) {
        Uri uri = Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority);
        // Both conditions must hold, so a stored row with is_favorite=0 gives false.
        String selection = "favorite_id=? AND "
            + "is_favorite=?";
        String[] args = new String[] {
            favoriteId, String.valueOf(1)
        };
        Cursor favoriteAdvertCursor = mContentResolver.query(uri,
            new String[] {
                "favorite_id",
                "is_favorite"
            }, selection, args, null);

        boolean isFavoriteAdvert = false;
        if (favoriteAdvertCursor != null) {
            // Any matching row counts as favorite; the returned column values are not read.
            if (favoriteAdvertCursor.moveToFirst()) {
                isFavoriteAdvert = true;
            }
            favoriteAdvertCursor.close();
        }
        return isFavoriteAdvert;
    }

    /**
     * Update data of favorite advert in database.
     *
     * @param advertisement Advertisement
     * @return Result
     */
    public boolean updateFavoriteAdvert(@NonNull final Advertisement advertisement) {
        final Uri uri = Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority);
        final ContentValues contentValues = new ContentValues();
        // Overwrites the JSON, storage, note, is_to_send and favorite flag of the row with this
        // id; favorite_id itself is not changed.
        contentValues.put("favorite_advert_json",
            advertisement.getJSON());
        contentValues.put("storage",
            advertisement.getStorageId().nameLowerCased());
        contentValues.put("note", advertisement.getNote());
        contentValues.put("is_to_send", advertisement.isUnsend());
        final long favoriteAddedDate = advertisement.getFavoriteAddedDate();
        // added_date is left untouched when the advert's date is 0 or negative, unlike
        // addFavoriteAdvertisement, which substitutes the current time.
        if (favoriteAddedDate > 0) {
            contentValues.put("added_date", favoriteAddedDate);
        }
        contentValues.put("is_favorite", advertisement.isFavorite()
            ? 1 : 0);
        String select = "favorite_id=?";
        String[] selectArgs = new String[] {
            String.valueOf(advertisement.getId())
        };
        int rowsCount = mContentResolver.update(uri, contentValues, select, selectArgs);
        // True when at least one row matched the id; no row is inserted here, so an advert never
        // added gives false.
        return rowsCount > 0;
    }

    /**
     * Update data of favorite advert in database.
     *
     * @param timeAdd  Add to favorite timestamp
     * @param advertId Advert id
     * @return Result
     */
    public boolean updateAdvertDate(long timeAdd, String advertId) {
        // Only exactly 0 is replaced by the current time; a negative value is stored unchanged.
        if (timeAdd == 0) {
            timeAdd = System.currentTimeMillis();
        }
        Uri uri = Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority);
        final ContentValues contentValues = new ContentValues();
        contentValues.put("added_date", timeAdd);
        String select = "favorite_id=? ";
        String[] selectArgs = new String[] {
            advertId
        };
        int rowsCount = mContentResolver.update(uri, contentValues, select, selectArgs);
        return rowsCount > 0;
    }

    /**
     * Update data of favorite advert in database.
     *
     * @param isFavorite Advert is favorite
     * @param advertId   Advert id
     * @return Result
     */
    public boolean updateAdvertStatus(boolean isFavorite, String advertId) {
        // Both setting and clearing the flag stamp added_date with the current time, so the row
        // moves to the top of the added_date DESC lists.
        final long currentTimeMillis = System.currentTimeMillis();
        Uri uri = Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority);
        final ContentValues contentValues = new ContentValues();
        contentValues.put("is_favorite", isFavorite ? 1 : 0);
        contentValues.put("added_date", currentTimeMillis);
        String select = "favorite_id=? ";
        String[] selectArgs = new String[] {
            advertId
        };
        int rowsCount = mContentResolver.update(uri, contentValues, select, selectArgs);
        return rowsCount > 0;
    }

    /**
     * Get all advert ids from database.
     *
     * @return {@link List<Long>}
     */
    public List<Long> getAllFavoriteAdvertsIds() {
        Uri uri = Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority);
        final Cursor advertIdsCursor = mContentResolver.query(uri,
            new String[] {
                "favorite_id"
            }, null, null, null);
        List<Long> favoriteAdvertIds = new ArrayList<>();
        if (advertIdsCursor != null) {
            // The first moveToNext moves from before the first row onto row 0; on an empty cursor
            // it lands after the last row and the loop is skipped.
            advertIdsCursor.moveToNext();
            while (!advertIdsCursor.isAfterLast()) {
                try {
                    // favorite_id is written as text but read here as a long; a row that throws is
                    // logged and left out of the list.
                    long advertId = advertIdsCursor.getLong(0);
                    favoriteAdvertIds.add(advertId);
                } catch (Exception error) {
                    Logger.e(TAG, "Error get all advert ids", error);
                }
                advertIdsCursor.moveToNext();
            }
            advertIdsCursor.close();
        }
        return favoriteAdvertIds;
    }

    /**
     * Update pending status of advert.
     *
     * @param favoriteId   Advert id
     * @param pendingState Advert pending status
     * @return Result
     */
    public boolean advertNeedToResend(String favoriteId, boolean pendingState) {
        Uri uri = Contractor.FavoriteAdvertsTable.buildContentUri(mFavoriteAuthority);
        ContentValues contentValues = new ContentValues();
        // Stored as the strings "1" or "0"; the method returns false when no row has this id.
        contentValues.put("is_to_send", pendingState ? "1" : "0");
        String select = "favorite_id=? ";
        String[] selectArgs = new String[] {
            String.valueOf(favoriteId)
        };
        int rowsCount = mContentResolver.update(uri, contentValues, select, selectArgs);
        return rowsCount > 0;
    }
}
