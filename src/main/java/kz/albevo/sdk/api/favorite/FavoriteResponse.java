package kz.albevo.sdk.api.favorite;

import java.util.List;

/**
 * Favorites changed on the server and the time of the change, for the next modified-since request.
 */
public class FavoriteResponse {

    private final List<Favorite> mFavoriteList;
    private final String mLastUpdatedAt;

    public FavoriteResponse(List<Favorite> favoriteList, String lastUpdatedAt) {
        mFavoriteList = favoriteList;
        mLastUpdatedAt = lastUpdatedAt;
    }

    public List<Favorite> getFavoriteList() {
        return mFavoriteList;
    }

    public String getLastUpdatedAt() {
        return mLastUpdatedAt;
    }
}
