package kz.dalteto.data.favorite;

import android.os.AsyncTask;

/**
 * An {@link AsyncTask} for synchronizing local favorite adverts with the remote adverts
 */
class FavoriteSyncAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Runs synchronizeAdverts off the calling thread; its response is discarded.
     */
    @Override
    protected Void doInBackground(Void... params) {
        MarketFavoriteManager favoriteManager = MarketFavoriteManager.getInstance();
        favoriteManager.synchronizeAdverts();
        return null;
    }
}
