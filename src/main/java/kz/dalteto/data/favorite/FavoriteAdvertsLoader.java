/*
 * Loads the favourite adverts list on a background thread and caches the delivered response, so a
 * restarted loader hands it back without loading again. When no user is signed in, it wraps the
 * locally stored adverts. Otherwise it turns on syncing in the shared MarketFavoriteManager and
 * returns that manager's synchronised result. The cache is filled in deliverResult and cleared in
 * onReset, so the next start after a reset loads again.
 */
package kz.dalteto.data.favorite;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.Response;

public class FavoriteAdvertsLoader extends AsyncTaskLoader<Response<List<Advertisement>>> {

    private Response<List<Advertisement>> mFavoriteAdvertsResponse;

    public FavoriteAdvertsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (mFavoriteAdvertsResponse == null) {
            forceLoad();
        } else {
            deliverResult(mFavoriteAdvertsResponse);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        mFavoriteAdvertsResponse = null;
    }

    @Override
    public void deliverResult(Response<List<Advertisement>> data) {
        super.deliverResult(data);
        mFavoriteAdvertsResponse = data;
    }

    @Override
    public Response<List<Advertisement>> loadInBackground() {
        MarketFavoriteManager favoriteManager = MarketFavoriteManager.getInstance();
        Response<List<Advertisement>> response;
        User user = User.getCurrentUser();
        if (user == null) {
            response = new Response<>(favoriteManager.getLocalAdvertisements());
        } else {
            favoriteManager.setSync(true);
            response = favoriteManager.synchronizeAdverts();
        }
        return response;
    }
}
