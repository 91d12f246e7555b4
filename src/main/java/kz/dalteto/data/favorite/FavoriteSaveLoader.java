/*
 * Adds one advert to favourites on a background thread and reports it as a FavoriteEvent. The
 * advert comes in a Bundle from createBundle. loadInBackground flags it as favourite and saves it
 * through the shared MarketFavoriteManager. It then sets the added date from the server's
 * last-updated time when that parses, or from the current clock otherwise. The last delivered
 * response is cached and redelivered on restart only when it succeeded.
 */
package kz.dalteto.data.favorite;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import java.text.ParseException;
import java.util.Date;

import kz.albevo.sdk.api.favorite.FavoriteResponse;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

public class FavoriteSaveLoader extends AsyncTaskLoader<Response<FavoriteEvent>> {

    private static final String ADVERTISEMENT_KEY = "advert";
    private static final String TAG = Logger.makeLogTag(FavoriteSaveLoader.class.getSimpleName());

    private Response<FavoriteEvent> mFavoriteResponse;
    private Advertisement mAdvertisement;

    @NonNull
    public static Bundle createBundle(@NonNull Advertisement advert) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ADVERTISEMENT_KEY, advert);
        return bundle;
    }

    public FavoriteSaveLoader(Context context, @NonNull Bundle bundle) {
        super(context);
        mAdvertisement = bundle.getParcelable(ADVERTISEMENT_KEY);
        // Throws IllegalArgumentException when the bundle holds no advert, so loadInBackground can
        // use the field without a null check.
        if (mAdvertisement == null) {
            throw new IllegalArgumentException("You should pass advertisement through bundle. Bundle: " + bundle.toString());
        }
    }

    @Override
    protected void onStartLoading() {
        if ((mFavoriteResponse == null) || !mFavoriteResponse.isSuccess()) {
            forceLoad();
        } else {
            deliverResult(mFavoriteResponse);
        }
    }

    @Override
    public Response<FavoriteEvent> loadInBackground() {
        mAdvertisement.setIsFavorite(true);
        // A provisional added date is set before saving, so the advert passed to saveAdvert
        // already carries one.
        mAdvertisement.setFavoriteAddedDate(System.currentTimeMillis());
        MarketFavoriteManager favoriteManager = MarketFavoriteManager.getInstance();
        Response<FavoriteResponse> favoriteResponse = favoriteManager.saveAdvert(mAdvertisement);
        if (favoriteResponse.isSuccess()) {
            try {
                // The server's last-updated string is parsed with the pattern yyyy-MM-dd HH:mm:ss,
                // and its epoch milliseconds replace the provisional date; a ParseException is
                // logged as a warning and the current time is used instead.
                Date date = Utils.formatDate(favoriteResponse.result.getLastUpdatedAt(), "yyyy-MM-dd HH:mm:ss");
                long timeInMillis = date.getTime();
                mAdvertisement.setFavoriteAddedDate(timeInMillis);
            } catch (ParseException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                mAdvertisement.setFavoriteAddedDate(System.currentTimeMillis());
            }
        } else {
            mAdvertisement.setFavoriteAddedDate(System.currentTimeMillis());
        }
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
