package kz.dalteto.ui.fragment;

import android.support.annotation.NonNull;

import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;

/**
 * Supplies the adverts of a list identified by a key
 */
public interface OnAdvertsListRequest extends AdvertsListFragment.OnAdvertListViewActions {

    /**
     * Never returns null. The key is the tag of the requesting fragment.
     */
    @NonNull
    List<Advertisement> requestAdverts(String key);
}
