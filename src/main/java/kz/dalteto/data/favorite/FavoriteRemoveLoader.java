/*
 * Removes one advert from favourites on a background thread. The advert arrives in a Bundle built
 * by createBundle, is marked not favourite with its note cleared, is deleted through the shared
 * MarketFavoriteManager, and comes back wrapped in a FavoriteEvent. The last delivered response is
 * cached, and only a successful one is redelivered on restart.
 */
package kz.dalteto.data.favorite;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.network.Response;

public class FavoriteRemoveLoader extends AsyncTaskLoader<Response<FavoriteEvent>> {

    private static final String ADVERTISEMENT_KEY = "advert";

    private Response<FavoriteEvent> mFavoriteResponse;
    private Advertisement mAdvertisement;

    @NonNull
    public static Bundle createBundle(@NonNull Advertisement advert) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ADVERTISEMENT_KEY, advert);
        return bundle;
    }

    public FavoriteRemoveLoader(Context context, @NonNull Bundle bundle) {
        super(context);
        mAdvertisement = bundle.getParcelable(ADVERTISEMENT_KEY);
        // The constructor throws IllegalArgumentException when the bundle lacks the advert, so
        // loadInBackground never runs without one.
        if (mAdvertisement == null) {
            throw new IllegalArgumentException("You should pass advertisement through bundle. Bundle: " + bundle.toString());
        }
    }

    @Override
    protected void onStartLoading() {
        // A missing or failed cached response triggers a fresh removal; a successful one is
        // redelivered instead of deleting again.
        if ((mFavoriteResponse == null) || !mFavoriteResponse.isSuccess()) {
            forceLoad();
        } else {
            deliverResult(mFavoriteResponse);
        }
    }

    @Override
    public Response<FavoriteEvent> loadInBackground() {
        mAdvertisement.setIsFavorite(false);
        mAdvertisement.setNote(null);
        MarketFavoriteManager.getInstance().deleteAdvert(mAdvertisement);
        return new Response<>(new FavoriteEvent(mAdvertisement.getId(), mAdvertisement));
    }

    @Override
    public void deliverResult(Response<FavoriteEvent> data) {
        super.deliverResult(data);
        mFavoriteResponse = data;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mFavoriteResponse = null;
    }
}
