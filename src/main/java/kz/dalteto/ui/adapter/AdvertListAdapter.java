/*
 * A RecyclerView adapter for advertisements. Its header rows each bind a list of hot adverts, and
 * its body rows use a layout chosen by mListType. convertTo turns raw Advertisement items into
 * MarketAdvertisement copies on demand and caches them per id in mBuilderMap, which setList
 * clears. Binding, clicks and favorite updates all read this cache, so state set on a cached copy
 * shows up in its bound row. Clicks from body holders and from hot headers are forwarded to
 * mItemClickListener when one is set.
 */
package kz.dalteto.ui.adapter;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import kz.albevo.sdk.api.favorite.FavoriteItem;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.widget.RecyclerViewPositionHelper;
import kz.dalteto.ui.widget.adverts.AdvertListListener;
import kz.dalteto.ui.widget.adverts.AdvertisementGridViewHolder;
import kz.dalteto.ui.widget.adverts.AdvertisementHotViewHolder;
import kz.dalteto.ui.widget.adverts.AdvertisementListViewHolder;
import kz.dalteto.ui.widget.adverts.BaseAdvertListHolder;

public class AdvertListAdapter
        extends BaseHeaderRecyclerViewAdapter<Advertisement, AdvertListListener,
        MarketAdvertisement, BaseAdvertListHolder<?,?>, List<MarketAdvertisement>, AdvertisementHotViewHolder>
        implements BaseAdvertListHolder.OnHotClickListener {
    private static final String TAG = Logger.makeLogTag(AdvertListAdapter.class.getSimpleName());

    /**
     * Serves as both the body view type and the layout that gets inflated. It starts as the grid
     * layout and only setListType changes it.
     */
    @LayoutRes
    private int mListType = R.layout.layout_item_advert_grid;

    /**
     * Passed only to list-layout holders.
     */
    private boolean mIsOwnCabinet;

    /**
     * список значений, которые уже получили пользоваельскую модель
     */
    private LongSparseArray<MarketAdvertisement> mBuilderMap;

    public AdvertListAdapter(boolean isOwnCabinet) {
        mIsOwnCabinet = isOwnCabinet;
        mBuilderMap = new LongSparseArray<>();
    }

    @Override
    protected BaseAdvertListHolder<?,?> onCreateItemViewHolder(ViewGroup parent, @LayoutRes int viewType) {
        // The view type is itself a layout resource id, so it is inflated directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        BaseAdvertListHolder<?,?> holder;

        if (viewType == R.layout.layout_item_advert_list) {
            holder = new AdvertisementListViewHolder(view);
            ((AdvertisementListViewHolder) holder).setOwnCabinet(mIsOwnCabinet);
        } else if (viewType == R.layout.layout_item_advert_grid) {
            holder = new AdvertisementGridViewHolder(view);
        } else {
            // Any other type gets a holder built on a new empty View rather than the inflated one,
            // and its onBind does nothing.
            holder = new BaseAdvertListHolder<MarketAdvertisement, BaseAdvertListHolder.OnHotClickListener>(new View(parent.getContext())) {
                @Override
                public void onBind(@NonNull MarketAdvertisement object){}
            };
        }

        return holder;
    }

    @Override
    public AdvertisementHotViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType,parent,false);
        return new AdvertisementHotViewHolder(view);
    }

    @Override
    public void onBindHeaders(AdvertisementHotViewHolder holder, int position) {
        List<MarketAdvertisement> headerItems = getHeaderItems(position);
        holder.onBind(headerItems);

    }

    @Override
    public void onBindHeadersListener(AdvertisementHotViewHolder holder, int position) {
        holder.onBindListener(this);
    }

    @Override
    public boolean isHeaderViewType(int viewType) {
        // Every header row uses the hot layout, and this id is what separates header types from
        // body types.
        return viewType == R.layout.layout_item_advert_hot;
    }

    @Override
    public int getHeaderViewType(int position) {
        return R.layout.layout_item_advert_hot;
    }

    @Override
    protected void onBindItemViewHolderListener(BaseAdvertListHolder holder, int position) {
        holder.onBindListener(this);
    }

    @Override
    @LayoutRes
    public int getListItemViewType(int position) {
        return mListType;
    }

    @Override
    protected void onBindItemViewHolderPosition(BaseAdvertListHolder holder, int position) {
        Advertisement advertisement = getItem(position);

        // A null item at a bound body position is treated as a broken state and throws.
        if (advertisement == null) {
            throw new IllegalStateException("Item on position: " + position + " is null");
        }

        if (!isHeaderViewType(holder.getItemViewType())){
            // Holders are called through raw types here, so a holder expecting another model type
            // fails with ClassCastException. That failure is logged with the view type and
            // position instead of crashing.
            try {
                holder.onBind(convertTo(advertisement));
            } catch (ClassCastException e) {
                Logger.e(TAG, "Error casting Advertisement "
                        + holder.getItemViewType() + " position " + position);
            }
        }


    }

    /**
     * Для каждого id сохраняется сконвертированная копия объявления.
     * При следующих конвертациях возвращается сохранённая копия,
     * а если её нет или у объекта более новая версия, создаётся и сохраняется новая.
     */
    @Override
    protected MarketAdvertisement convertTo(Advertisement object) {
        // For example, with a cached copy at version 3, an object at version 4 replaces it. At an
        // equal version the same instance is returned, so a favorite item set on it is kept.
        MarketAdvertisement adv = mBuilderMap.get(object.getId());
        if (adv == null || adv.getVersion() < object.getVersion()) {
            adv = new MarketAdvertisement(object);
            mBuilderMap.put(object.getId(), adv);
        }
        return adv;
    }

    @Override
    public void onHolderClicked(int position, @NonNull View viewClicked) {
        if (mItemClickListener != null) {
            MarketAdvertisement advertisement = convertTo(getItem(position));
            mItemClickListener.onItemClicked(this, position, advertisement, viewClicked);
        }
    }

    /**
     * Without a RecyclerView, every item is notified. With one, only the visible range is
     * notified: first visible 4 and last 9 gives 6 items starting at 4. When nothing is visible,
     * nothing is notified.
     */
    public void setListType(@LayoutRes int listType, @Nullable RecyclerView recyclerView) {
        mListType = listType;
        if (recyclerView == null) {
            notifyItemRangeChanged(0, getItemCount());
        } else {
            int firstVisible = RecyclerViewPositionHelper.findFirstVisibleItemPosition(recyclerView);
            if (firstVisible != RecyclerView.NO_POSITION) {
                notifyItemRangeChanged(firstVisible,
                        RecyclerViewPositionHelper.findLastVisibleItemPosition(recyclerView) - firstVisible + 1);
            }
        }
    }

    @Override
    public void onHotAdvertClicked(int position, MarketAdvertisement advertisement, View clicked) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClicked(this,position,advertisement,clicked);
        }


    }

    @Override
    public void onFavoriteClick(@NonNull Advertisement advert) {
        if (mItemClickListener != null) {
            mItemClickListener.onFavoriteClick(advert);
        }
    }

    @Override
    public void setList(@Nullable List<Advertisement> list) {
        // Dropping cached copies stops ids from the old list from returning outdated conversions.
        mBuilderMap.clear();
        super.setList(list);
    }


    /**
     * Устанавливает FavoriteItem объявлению с заданным id в списке и в заголовках
     *
     * @param id - сервисный id объявления
     * @param favoriteItem - FavoriteItem которое нужно установить
     */
    @UiThread
    public void invalidateFavoriteAdvert(long id, @NonNull FavoriteItem favoriteItem) {
        // Only adverts already converted are in the cache, and others are skipped here. The
        // position is found by a linear scan over ids.
        MarketAdvertisement advert = mBuilderMap.get(id);
        if (advert != null) {
            advert.setFavoriteItem(favoriteItem);
            int position = getItemPosition(advert);
            if (position != RecyclerView.NO_POSITION) {
                notifyItemChanged(position);
            }
        }
        // Header rows are checked whether or not the body held the advert.
        invalidateHeader(id, favoriteItem);
    }

    /**
     * Stops at the first hot advert with a matching id and notifies header index i as the changed
     * adapter position.
     */
    private void invalidateHeader(long id, @NonNull FavoriteItem favoriteItem){
        for( int i=0; i<getHeadersCount(); i++){
            List<MarketAdvertisement> advertiserments = getHeaderItems(i);
            if (advertiserments != null) {
                for ( MarketAdvertisement advertisement : advertiserments ){
                    if (advertisement.getId() == id) {
                        advertisement.setFavoriteItem(favoriteItem);
                        this.notifyItemChanged(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the first position whose item id matches, or NO_POSITION when none does, and skips
     * null items.
     */
    private int getItemPosition(@NonNull Advertisement advert) {
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            Advertisement item = getItem(i);
            if(item != null && advert.getId() == item.getId()) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

}
