package kz.dalteto.data.favorite;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

/**
 * An {@link AsyncTask} for a clearing local storage cached adverts
 */

class FavoriteClearAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Clears the favorite storage off the calling thread and returns no result.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        MarketFavoriteManager marketFavoriteManager = MarketFavoriteManager.getInstance();
        marketFavoriteManager.clearStorage();
        return null;
    }
}
