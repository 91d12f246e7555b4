/*
 * Holds one process-wide favourites manager, built on a FavoriteManager base with a database
 * manager made from the application context and the given credentials. initialize must run before
 * getInstance, which otherwise throws IllegalStateException; each later call to initialize
 * replaces the instance. Besides reading local favourites, it starts background clear and sync
 * tasks that call back into the same instance.
 */
package kz.dalteto.data.favorite;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import kz.albevo.sdk.api.favorite.FavoriteManager;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.auth.FavoriteCredentials;
import kz.albevo.sdk.database.FavoriteDatabaseManager;

public class MarketFavoriteManager extends FavoriteManager {

    private static MarketFavoriteManager sMarketFavoriteManager;

    public static void initialize(@NonNull Context appContext,
                                  @NonNull FavoriteCredentials credentials) {
        // getApplicationContext is used so the stored database manager keeps the application
        // context rather than whatever context the caller passed.
        MarketFavoriteDatabaseManager databaseManager = new MarketFavoriteDatabaseManager(
                appContext.getApplicationContext(), credentials);
        MarketFavoriteManager.sMarketFavoriteManager = new MarketFavoriteManager(databaseManager);
    }

    @NonNull
    public static MarketFavoriteManager getInstance() {
        if (sMarketFavoriteManager == null) {
            throw new IllegalStateException(MarketFavoriteManager.class.getSimpleName() + " is not initialized");
        }
        return sMarketFavoriteManager;
    }

    private MarketFavoriteManager(@NonNull FavoriteDatabaseManager favoriteDatabaseManager) {
        super(favoriteDatabaseManager);
    }

    @NonNull
    public List<Advertisement> getLocalAdvertisements(){
        return mFavoriteDatabaseManager.getFavoriteAdverts();
    }

    @Nullable
    public Advertisement getFavoriteAdvertisement(long advertisementId) {
        // The id is turned into its decimal string for the lookup; the result may be null when no
        // favourite has that id.
        return mFavoriteDatabaseManager.getFavoriteAdvertisementById(String.valueOf(advertisementId));
    }

    public void executeClearTask() {
        new FavoriteClearAsyncTask().execute();
    }

    public void executeSyncTask() {
        new FavoriteSyncAsyncTask().execute();
    }

    private static class MarketFavoriteDatabaseManager extends FavoriteDatabaseManager {

        MarketFavoriteDatabaseManager(Context applicationContext, FavoriteCredentials favoriteCredentials) {
            super(applicationContext, favoriteCredentials);
        }
    }
}
