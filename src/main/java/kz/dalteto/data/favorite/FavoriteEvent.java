/*
 * Pairs an advert id with the non-null favourite item whose state changed; the save and remove
 * loaders both return it wrapped in a Response.
 */
package kz.dalteto.data.favorite;

import android.support.annotation.NonNull;

import kz.albevo.sdk.api.favorite.FavoriteItem;

public class FavoriteEvent {

    @NonNull
    private FavoriteItem mFavorite;
    private long mAdvertId;

    public FavoriteEvent(long advertId, @NonNull FavoriteItem favorite) {
        mAdvertId = advertId;
        mFavorite = favorite;
    }

    @NonNull
    public FavoriteItem getFavorite() {
        return mFavorite;
    }

    public long getAdvertId() {
        return mAdvertId;
    }
}
