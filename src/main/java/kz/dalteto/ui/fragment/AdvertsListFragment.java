/*
 * Shows adverts in a RecyclerView whose StaggeredGridLayoutManager uses several columns for the
 * grid design and one for the list design, with an optional header of hot adverts and an empty
 * view. Item taps go to an OnAdvertListViewActions receiver, which a subclass sets before attach
 * or which the host activity must implement. The adverts, design type and layout manager state go
 * into the saved Bundle, and onViewStateRestored rebuilds the adapter and then wires the
 * RecyclerView. A favorite tap starts a save or remove loader. A successful result is posted on
 * the bus, and this fragment's subscriber updates both the adapter and the backing list.
 */
package kz.dalteto.ui.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.favorite.FavoriteItem;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.TorvilioBus;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.favorite.FavoriteEvent;
import kz.dalteto.data.favorite.FavoriteRemoveLoader;
import kz.dalteto.data.favorite.FavoriteSaveLoader;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.adapter.AdvertListAdapter;
import kz.dalteto.ui.widget.EndlessScrollListener;
import kz.dalteto.ui.widget.adverts.AdvertListListener;
import kz.dalteto.util.AppUtils;

/**
 * Common fragment to manage with list of adverts.
 * Support grid and list design.
 */
public class AdvertsListFragment<T extends AdvertsListFragment.OnAdvertListViewActions, E extends EndlessScrollListener>
        extends BaseFragment implements AdvertListUpdatable, AdvertListListener {

    //The default value of the number of adverts that will be loaded from the server.
    public static final int DEFAULT_ADVERT_COUNT = 20;

    /**
     * Span count for the list design; the grid design asks AppUtils instead.
     */
    private static final int DEFAULT_LIST_COLUMN_COUNT = 1;

    /**
     * Keys under which the adverts, layout manager state and design type are stored in the saved
     * Bundle.
     */
    private static final String ADVERTS = "adverts";
    private static final String LIST_STATE = "list_state";
    private static final String ADVERT_LIST_APPEARANCE = "list_appearance";
    /**
     * Loader ids; onCreateLoader maps each to its loader, so onFavoriteClick must only pass one of
     * these two.
     */
    private static final int L_ADVERT_ADD_FAVORITE = 0;
    private static final int L_ADVERT_REMOVE_FAVORITE = 1;

    /**
     * Receiver of item selections, either preset by a subclass through setupListeners before
     * onAttach or taken from the activity there.
     */
    protected T mOnAdvertListViewActions;
    /**
     * Added to the RecyclerView in setUpUIList; onDestroy calls setListener on it, so it must be
     * assigned before the fragment is destroyed.
     */
    protected E mEndlessScrollListener;

    /**
     * Layout manager state read from the saved Bundle; applied by setUpUIList once the new layout
     * manager exists.
     */
    @Nullable
    private Parcelable mListState;

    /**
     * Null until the first update or a restore; later pages are appended to it.
     */
    protected List<Advertisement> mAdvertisements;
    protected AdvertListAdapter mAdapter;
    protected StaggeredGridLayoutManager mGridLayoutManager;
    protected RecyclerView mRecyclerView;
    protected View mEmptyView;

    /**
     * The field default is replaced from AppSettings in onViewCreated, then from the saved Bundle
     * in onViewStateRestored, which runs afterwards.
     */
    @LayoutRes
    protected int mListType = GRID;
    protected boolean mIsOwnCabinet;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //We can add listener (AdvertListFragment.OnAdvertListViewActions) from the child fragment code
        //when some advert item has been clicked.
        if (mOnAdvertListViewActions == null) {
            // With no preset receiver the activity itself must implement the interface; the cast
            // to T cannot be checked at runtime because of erasure.
            if (!(context instanceof OnAdvertListViewActions)) {
                throw new IllegalStateException("Activity should implement OnAdvertListViewActions");
            }
            //noinspection unchecked
            setupListeners((T) context);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListType = AppSettings.getListChangeAppearance();
        // Registered per view and unregistered in onDestroyView, so favorite events are handled
        // only while a view exists.
        TorvilioBus.getBus().register(mFavoriteEventListener);
    }

    @Override
    public void onUpdateAdvertsList(@NonNull List<Advertisement> adverts, boolean isToClear) {
        // Results can arrive after the view is gone, when the adapter and views no longer belong
        // to a live screen.
        if (getView() == null) {
            return;
        }
        //If 'isToClear' == true, it means that we sent the 'search' request to server,
        // or we sent request to get first page. If false - request to get the next page.
        if (!isToClear && mAdvertisements != null && !mAdvertisements.isEmpty()) {
            mAdvertisements.addAll(adverts);
            mAdapter.addAll(adverts);
        } else {
            //Update the data
            mAdvertisements = adverts;
            mAdapter.setList(mAdvertisements);
        }
        // Emptiness is judged by the adverts alone, never by the header items.
        onEmptyList(mAdvertisements.isEmpty());
    }

    /**
     * Check the list for emptiness information and decide whether to show empty view or list.
     *
     * @param isEmpty true if list does not contain elements.
     */
    @Override
    public void onEmptyList(boolean isEmpty) {
        //check the existence of elements in the list and establish visibility
        mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
        // INVISIBLE rather than GONE keeps the hidden view's layout space.
        mRecyclerView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Sync list of headers with hot adverts.
     *
     * @param hotAdverts carousel with limited number of items.
     */
    @Override
    public void onUpdateHeaders(@Nullable List<MarketAdvertisement> hotAdverts) {
        // Re-applies the empty state after the header change, skipped until a first advert list
        // exists.
        mAdapter.setHeader(hotAdverts);
        if (mAdvertisements != null) {
            onEmptyList(mAdvertisements.isEmpty());
        }
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter adapter, int position, Advertisement item, View clickedView) {
        if (mOnAdvertListViewActions != null) {
            // Passes this fragment with the item, its adapter position and the tapped view.
            mOnAdvertListViewActions.onAdvertSelected(this, item, position, clickedView);
        }
    }

    /**
     * Empty hook; subclasses override it to handle taps on the hot-advert header.
     */
    @SuppressWarnings("unused")
    @Override
    public void onHeaderClicked(RecyclerView.Adapter adapter,
                                int position,
                                List<MarketAdvertisement> item,
                                View clickedView) {
        //nothing to do here, it's optional. Subclasses should implement this.
    }

    @Override
    public void onFavoriteClick(@NonNull Advertisement advertisement) {
        // restartLoader drops any earlier run with the same id, so each tap runs with the
        // arguments of the advert just tapped.
        final int loaderId;
        Bundle arguments;
        // The current flag selects the opposite action: a favorite advert is removed, any other is
        // saved.
        if (advertisement.isFavorite()) {
            loaderId = L_ADVERT_REMOVE_FAVORITE;
            arguments = FavoriteRemoveLoader.createBundle(advertisement);
        } else {
            loaderId = L_ADVERT_ADD_FAVORITE;
            arguments = FavoriteSaveLoader.createBundle(advertisement);
        }
        //restart to make a call on the chosen item
        getLoaderManager().restartLoader(loaderId, arguments, mAdvertFavoriteCallback);
    }

    @Override
    public void onChangeListDesign(int listType) {
        // Changes the span count on the existing layout manager, so setUpUIList must have run;
        // e.g. GRID with AppUtils returning 2 gives two columns, while LIST always gives one.
        mListType = listType;
        if (mListType == GRID) {
            mGridLayoutManager.setSpanCount(getColumnsCount());
        } else {
            mGridLayoutManager.setSpanCount(DEFAULT_LIST_COLUMN_COUNT);
        }
        // The adapter also needs the RecyclerView for the new design.
        mAdapter.setListType(listType, mRecyclerView);
    }

    /**
     * LIST yields one column; any other type gets a count from AppUtils based on the resources.
     */
    public int getColumnsCount() {
        return mListType == LIST ? DEFAULT_LIST_COLUMN_COUNT
                : AppUtils.getColumnsCount(getResources());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only while attached; the layout manager state holds the scroll position to restore
        // later.
        if (isAdded()) {
            //Store current appearance (list or grid)
            outState.putInt(ADVERT_LIST_APPEARANCE, mListType);

            //Store current state of elements
            outState.putParcelable(LIST_STATE, mRecyclerView.getLayoutManager().onSaveInstanceState());

            if (mAdvertisements != null) {
                // Copied into an ArrayList because putParcelableArrayList takes that type, which
                // requires Advertisement to be Parcelable.
                outState.putParcelableArrayList(ADVERTS, new ArrayList<>(mAdvertisements));
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Each value is taken only if its key is present, so missing keys keep the current field
        // values.
        if (savedInstanceState != null) {
            //Restore adverts appearance
            if (savedInstanceState.containsKey(ADVERT_LIST_APPEARANCE)) {
                mListType = savedInstanceState.getInt(ADVERT_LIST_APPEARANCE);
            }
            if (savedInstanceState.containsKey(LIST_STATE)) {
                mListState = savedInstanceState.getParcelable(LIST_STATE);
            }
            if (savedInstanceState.containsKey(ADVERTS)) {
                mAdvertisements = savedInstanceState.getParcelableArrayList(ADVERTS);
            }
        }
        // onViewStateRestored follows onViewCreated for every new view, so the adapter and
        // RecyclerView wiring are rebuilt on each view creation, with or without saved state.
        createAdapter();
        setUpUIList(getView());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated.
        TorvilioBus.getBus().unregister(mFavoriteEventListener);
    }

    /**
     * Clear the pointer, to avoid memory leaks
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference the scroll listener holds before the field itself is dropped.
        mEndlessScrollListener.setListener(null);
        mEndlessScrollListener = null;
    }

    protected void setupListeners(T listViewActions) {
        mOnAdvertListViewActions = listViewActions;
    }

    protected void createAdapter() {
        mAdapter = new AdvertListAdapter(mIsOwnCabinet);
        mAdapter.setListType(mListType, mRecyclerView);
        mAdapter.setItemClickListener(this);
        //Update list with items
        if (mAdvertisements != null) {
            // Adverts restored or kept from an earlier view are shown at once, without a new
            // request.
            mAdapter.setList(mAdvertisements);
        }
    }

    protected void setUpUIList(View view) {
        // The layout must contain both ids; later calls use these views without null checks.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.adverts_list_recycler_view);
        mEmptyView = view.findViewById(R.id.adverts_list_empty_view);

        mGridLayoutManager = new StaggeredGridLayoutManager(getColumnsCount(),
                StaggeredGridLayoutManager.VERTICAL);
        // Lets the manager move items between spans to close gaps when item heights differ.
        mGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        mRecyclerView.setLayoutManager(mGridLayoutManager);
        // The decoration reads mListType on every layout pass, so a design change takes effect
        // without replacing it.
        mRecyclerView.addItemDecoration(new BaseItemDecoration());
        mRecyclerView.setAdapter(mAdapter);
        //we need for pagination
        mRecyclerView.addOnScrollListener(mEndlessScrollListener);

        // Applied only after the adapter and manager are attached; mListState is kept and applied
        // again on the next setup.
        if (mListState != null) {
            mGridLayoutManager.onRestoreInstanceState(mListState);
        }
    }

    //------------------handling favorites item---------------------------------------------------

    private LoaderManager.LoaderCallbacks<Response<FavoriteEvent>> mAdvertFavoriteCallback
            = new LoaderManager.LoaderCallbacks<Response<FavoriteEvent>>() {
        @Override
        public Loader<Response<FavoriteEvent>> onCreateLoader(int id, Bundle args) {
            AsyncTaskLoader<Response<FavoriteEvent>> loader;
            // Only the two ids used by onFavoriteClick are known; any other id throws.
            switch (id) {
                case L_ADVERT_ADD_FAVORITE : {
                    loader = new FavoriteSaveLoader(getContext(), args);
                    break;
                }
                case L_ADVERT_REMOVE_FAVORITE : {
                    loader = new FavoriteRemoveLoader(getContext(), args);
                    break;
                }
                default:
                    throw new IllegalArgumentException("loader identifier " + id + " is not defined");
            }
            return loader;
        }

        @Override
        public void onLoadFinished(
                Loader<Response<FavoriteEvent>> loader, Response<FavoriteEvent> data) {
            // Failed responses are ignored; on success the event goes to every registered
            // subscriber, including this fragment's own, which updates the adverts.
            if (data.isSuccess()) {
                TorvilioBus.getBus().post(data.result);
                //we need to save it here
                AppSettings.getEditor().putBoolean(
                        "is_favorite_saved",
                        data.result.getFavorite().isFavorite());
            }
        }

        @Override
        public void onLoaderReset(Loader<Response<FavoriteEvent>> loader) {
        }
    };

    private Object mFavoriteEventListener = new Object() {
        @SuppressWarnings("unused")
        @Subscribe
        public void advertUpdated(@Nullable FavoriteEvent event) {
            // Events arriving when the fragment is detached or has no adapter yet are ignored, as
            // are null events.
            if (isAdded() && mAdapter != null && event != null) {
                final FavoriteItem favorite = event.getFavorite();
                onFavoriteUpdated(event.getAdvertId(), favorite);
            }
        }
    };

    @UiThread
    protected void onFavoriteUpdated(long advertId, @NonNull FavoriteItem favoriteItem) {
        if (mAdapter != null) {
            mAdapter.invalidateFavoriteAdvert(advertId, favoriteItem);
        }
        if (mAdvertisements == null) {
            return;
        }
        // Linear scan that stops at the first matching id, so with duplicate ids only the first
        // entry changes.
        for (int i = 0; i < mAdvertisements.size(); i++) {
            Advertisement advertisement = mAdvertisements.get(i);
            if (advertisement.getId() == advertId) {
                advertisement.setFavoriteItem(favoriteItem);
                break;
            }
        }
    }

    /**
     * Set the padding to recycler view items.
     */
    public class BaseItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Read from resources when the decoration is built, which needs the fragment attached.
         */
        private final int mSpacing = (int) getResources().getDimension(R.dimen.view_medium_margin);
        /**
         * Integer division: a spacing of 17 px gives 8 px per side, so neighbouring grid items end
         * up 16 px apart.
         */
        private final int mHalfSpacing = mSpacing / 2;

        BaseItemDecoration() {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // For any value other than GRID or LIST the offsets are left unchanged.
            switch (mListType) {
                case GRID:
                    setItemOffsetsGrid(outRect, view, parent);
                    break;
                case LIST:
                    setItemOffsetsList(outRect, view, parent);
                    break;
            }
        }

        private void setItemOffsetsGrid(Rect outRect, View view, RecyclerView parent) {
            // Uses the layout position; position 0 is treated as the header only when the adapter
            // reports headers.
            int index = parent.getChildLayoutPosition(view);

            outRect.bottom = mSpacing;

            //the header item keeps its own side offsets
            if (index == 0 && mAdapter.getHeadersCount() > 0) {
                return;
            }

            outRect.top = 0;
            // Half spacing on each side sums to one full gap between adjacent columns, with half a
            // gap at the outer edges.
            outRect.left = mHalfSpacing;
            outRect.right = mHalfSpacing;
        }

        private void setItemOffsetsList(Rect outRect, View v, RecyclerView parent) {
            int index = parent.getChildLayoutPosition(v);
            outRect.bottom = mSpacing;

            if (index == 0 && mAdapter.getHeadersCount() > 0) {
                return;
            }

            outRect.top = 0;
            // In list mode the single column gets full spacing on both sides.
            outRect.right = mSpacing;
            outRect.left = mSpacing;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null Bundle means the fragment is being recreated, so the event is sent only on
        // first creation.
        if (savedInstanceState == null) {
            //show analytics only one time(!)
            Analytics.getInstance().sendEvent("view_listing",
                    "stat");
        }
    }

    /**
     * Adverts list activities must implement this event listener.
     */
    public interface OnAdvertListViewActions extends EndlessScrollListener.Listener {

        /**
         * Show advert details, when user selected some ad item from list.
         *
         * @param fragment    caller fragment
         * @param advert      current advert which was selected.
         * @param position    - position in view.
         * @param clickedView clicked view if we want to do some animations.
         */
        void onAdvertSelected(
                AdvertsListFragment fragment, Advertisement advert, int position, View clickedView);
    }
}
