/*
 * Holds one process-wide favorite database. It is created once through initialize and then reached
 * through getInstance.
 */
package kz.dalteto.database.favorite;

import android.content.Context;

import kz.albevo.sdk.auth.FavoriteCredentials;
import kz.albevo.sdk.database.FavoriteDatabase;

class MarketFavoriteDatabase extends FavoriteDatabase {

    private static MarketFavoriteDatabase sMarketFavoriteDatabase;

    public static void initialize(Context context, FavoriteCredentials credentials) {
        // A second call throws IllegalStateException instead of replacing the instance, so the
        // context and credentials from the first call stay in effect.
        if (sMarketFavoriteDatabase != null) {
            throw new IllegalStateException(MarketFavoriteDatabase.class.getSimpleName() + " is already has been initialized");
        }

        sMarketFavoriteDatabase = new MarketFavoriteDatabase(context, credentials);
    }

    /**
     * Returns null until initialize has run.
     */
    public static MarketFavoriteDatabase getInstance() {
        return sMarketFavoriteDatabase;
    }

    private MarketFavoriteDatabase(Context context, FavoriteCredentials credentials) {
        super(context, credentials);
    }
}
