/*
 * Abstract SQLiteOpenHelper that creates the favorite_adverts table and takes its file name and
 * version from FavoriteCredentials. onCreate runs the CREATE TABLE IF NOT EXISTS statement.
 * onUpgrade does nothing, so a higher version keeps the existing schema and rows. onDowngrade
 * defers to the base class, which throws, so opening with a lower version fails.
 */
package kz.albevo.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kz.albevo.sdk.auth.FavoriteCredentials;

public abstract class FavoriteDatabase extends SQLiteOpenHelper {
    /**
     * ON CONFLICT REPLACE makes a second row with the same favorite_id delete the old one, and the
     * new row gets a fresh _id. is_favorite and is_to_send default to 1 when an insert omits them.
     */
    protected static final String CREATE_IF_NOT_EXISTS_FAVORITE_ADVERTS = "CREATE TABLE IF NOT EXISTS favorite_adverts( "
            + Contractor.FavoriteAdvertsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + Contractor.FavoriteAdvertsTable.FAVORITE_ID + " INTEGER NOT NULL, "
            + Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_JSON  + " VARCHAR(255), "
            + Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_ADDED_DATE  + " INTEGER, "
            + Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_IS_FAVORITE  + " INTEGER DEFAULT 1, "
            + Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_IS_TO_SEND + " TINYINT DEFAULT 1, "
            + Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_STORAGE  + " VARCHAR, "
            + Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_NOTE  + " VARCHAR"
            + ", UNIQUE(" + Contractor.FavoriteAdvertsTable.FAVORITE_ID + ") ON CONFLICT REPLACE);";


    public FavoriteDatabase(Context context, FavoriteCredentials credentials) {
        super(context, credentials.getDatabaseName(), null, credentials.getDatabaseVersion());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_IF_NOT_EXISTS_FAVORITE_ADVERTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }
}
