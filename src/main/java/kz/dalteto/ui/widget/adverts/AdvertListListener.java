/*
 * Defines the callbacks an advert list needs: header clicks from BaseHeaderRecyclerViewAdapter's
 * listener plus clicks on an advertisement's favorite icon.
 */
package kz.dalteto.ui.widget.adverts;

import android.support.annotation.NonNull;

import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.adapter.BaseHeaderRecyclerViewAdapter;

public interface AdvertListListener
        extends BaseHeaderRecyclerViewAdapter.OnHeaderClickListener<Advertisement, List<MarketAdvertisement>> {

    void onFavoriteClick(@NonNull Advertisement advertisement);
}
