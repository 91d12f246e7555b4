/*
 * Contract for an item that can be marked favorite, carrying the date it was added and an optional
 * note.
 */
package kz.albevo.sdk.api.favorite;

import android.support.annotation.Nullable;

public interface FavoriteItem {
    boolean isFavorite();
    void setIsFavorite(boolean isFavorite);
    void invertFavorite();

    long getFavoriteAddedDate();

    @Nullable
    String getNote();

    void setNote(@Nullable String note);

}
