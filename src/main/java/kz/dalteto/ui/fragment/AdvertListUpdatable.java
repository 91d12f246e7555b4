/*
 * Declares the callbacks an advert list implements to receive advert pages, a list of hot adverts
 * for the header, empty-state changes and a switch between two row layouts.
 */
package kz.dalteto.ui.fragment;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.dalteto.R;
import kz.dalteto.model.MarketAdvertisement;

public interface AdvertListUpdatable {

    /**
     * GRID and LIST are the only design values; implementations compare the listType given to
     * onChangeListDesign against them.
     */
    @LayoutRes
    int GRID = R.layout.layout_item_advert_grid;

    @LayoutRes
    int LIST = R.layout.layout_item_advert_list;

    void onUpdateAdvertsList(@NonNull List<Advertisement> adverts, boolean isToClear);

    void onUpdateHeaders(@Nullable List<MarketAdvertisement> hotAdverts);

    void onEmptyList(boolean emptyViewVisible);

    void onChangeListDesign(int listType);
}
