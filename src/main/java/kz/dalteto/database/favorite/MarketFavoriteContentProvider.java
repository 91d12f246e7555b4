/*
 * Content provider for favorites that sets up the shared favorite database before the base
 * provider starts, and hands the base class that single database for writes.
 */
package kz.dalteto.database.favorite;

import android.database.sqlite.SQLiteDatabase;

import kz.albevo.sdk.auth.FavoriteCredentials;
import kz.albevo.sdk.database.FavoriteContentProvider;
import kz.dalteto.MarketApplication;

public class MarketFavoriteContentProvider extends FavoriteContentProvider {

    @Override
    public boolean onCreate() {
        // This must run before super.onCreate. getWritableDatabase reads the singleton created
        // here, and before this line getInstance returns null. A second onCreate in the same
        // process would throw from initialize.
        MarketFavoriteDatabase.initialize(getContext(), getCredentials());
        return super.onCreate();
    }

    @Override
    protected FavoriteCredentials getCredentials() {
        return MarketApplication.FAVORITE_CREDENTIALS;
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return MarketFavoriteDatabase.getInstance().getWritableDatabase();
    }
}
