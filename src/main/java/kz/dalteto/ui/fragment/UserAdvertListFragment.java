/*
 * Lists the adverts of one User, newest first, loading them page by page. newInstance stores the
 * user in the arguments, onCreate turns it into a SearchQueryBuilder, and sendSearchRequest
 * restarts a SearchResponseLoader with that query. onLoadFinished keeps the first SearchResponse
 * as running state and merges later pages into it. onNeedToLoadMore advances the query offset when
 * the endless scroll listener reaches the end. If the host implements OnAdvertsReceived, it learns
 * the total advert count from the first page.
 */
package kz.dalteto.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.api.models.search.SearchResponse;
import kz.albevo.sdk.network.Response;
import kz.dalteto.R;
import kz.dalteto.data.loader.SearchResponseLoader;
import kz.dalteto.model.AggregationResponse;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.AdvertActivity;
import kz.dalteto.ui.SearchResultActivity;
import kz.dalteto.ui.adapter.BaseHeaderRecyclerViewAdapter;
import kz.dalteto.ui.widget.EndlessScrollListener;
import kz.dalteto.ui.widget.Loadable;

/**
 * Fragment that creates and handles requests for searching user adverts {@link SearchResponse}
 */
public class UserAdvertListFragment extends AdvertsListFragment<AdvertsListFragment.OnAdvertListViewActions, EndlessScrollListener> implements
        BaseHeaderRecyclerViewAdapter.OnHeaderClickListener<Advertisement, List<MarketAdvertisement>>,
        AdvertsListFragment.OnAdvertListViewActions, LoaderManager.LoaderCallbacks<Response<AggregationResponse>> {

    /**
     * A single loader id serves every page request; each page restarts this same loader with new
     * arguments.
     */
    private static final int RC_USER_ADVERTS = 10;
    private static final String USER_KEY = "user";

    @Nullable
    private OnAdvertsReceived mAdvertsCounterListener;
    private SearchQueryBuilder mQueryBuilder;
    /**
     * Null until the first successful page. onLoadFinished uses that null to tell a first load,
     * which replaces the list, from a later page, which appends.
     */
    private SearchResponse mSearchResponse = null;

    public static UserAdvertListFragment newInstance(@NonNull User user) {
        UserAdvertListFragment fragment = new UserAdvertListFragment();

        Bundle args = new Bundle();
        args.putParcelable(USER_KEY, user);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // Listeners are set up before super.onAttach, with this fragment handling the list actions
        // itself.
        setupListeners(this);
        // The count listener is optional; a host that doesn't implement OnAdvertsReceived simply
        // gets no count.
        if (context instanceof OnAdvertsReceived) {
            mAdvertsCounterListener = (OnAdvertsReceived) context;
        }
        super.onAttach(context);
    }

    @Override
    protected void setupListeners(OnAdvertListViewActions listViewActions) {
        super.setupListeners(listViewActions);
        // The endless scroll listener is rebuilt on each attach and reports to
        // mOnAdvertListViewActions.
        mEndlessScrollListener = new EndlessScrollListener(5);
        mEndlessScrollListener.setListener(mOnAdvertListViewActions);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListType = R.layout.layout_item_advert_list;
        User user = getArguments().getParcelable(USER_KEY);
        // The user is required, so a fragment created without newInstance fails here at creation.
        if (user == null) {
            throw new IllegalArgumentException("You should pass user through createIntent");
        }

        mQueryBuilder = new SearchQueryBuilder();
        // The query is bound to this user's local project id, asks for adverts in the response and
        // fetches DEFAULT_ADVERT_COUNT per page; only onNeedToLoadMore changes the offset later.
        mQueryBuilder.addToData("user_id_local", user.localProjectId);
        mQueryBuilder.setWithAdverts(true);
        mQueryBuilder.setLimit(DEFAULT_ADVERT_COUNT);
        // Existing ordering is cleared so the date order added next is the only sort.
        mQueryBuilder.removeAllOrderBy();

        int sortOrderResId = R.string.search_results_sort_by_date_to_old;
        mQueryBuilder.addOrderBy(SearchResultActivity.sSortMap.get(sortOrderResId));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_adverts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Loader<Response<AggregationResponse>> loader = getLoaderManager().getLoader(RC_USER_ADVERTS);
        // Sends a request only when no loader exists or it is not started, so a resume doesn't
        // start a duplicate of a running load.
        if (loader == null || !loader.isStarted()) {
            sendSearchRequest();
        }
    }

    @Override
    public int getTopId() {
        return R.id.layout_progress_bar_top;
    }

    @Override
    public int getBottomId() {
        return R.id.layout_progress_bar_bottom;
    }

    @Override
    public void onAdvertSelected(AdvertsListFragment advertsListFragment, Advertisement advert, int position, View clickedView) {

        MarketAdvertisement advertisement = new MarketAdvertisement(advert);
        Intent intent = AdvertActivity.createIntent(getContext(), advertisement);
        startActivity(intent);

    }

    @Override
    public void onNeedToLoadMore() {
        // A request still running blocks further ones, so scrolling doesn't queue a second page on
        // top of the first.
        if (isLoaderLoading(Loadable.ANY)) {
            return;
        }

        // Example with a page size of 20: total 45 at offset 0 gives 45 > 20, so the next request
        // uses offset 20. At offset 20, 45 > 40 gives offset 40. At offset 40, 45 > 60 is false
        // and loading stops. Before the first response nothing is requested.
        if (mSearchResponse != null && mSearchResponse.getTotal() > mSearchResponse.getOffset() + DEFAULT_ADVERT_COUNT) {
            startLoader(Loadable.BOTTOM);
            mQueryBuilder.setOffset((int) (mSearchResponse.getOffset() + DEFAULT_ADVERT_COUNT));
            sendSearchRequest();
        }
    }

    @Override
    public Loader<Response<AggregationResponse>> onCreateLoader(int id, Bundle args) {
        // args is the bundle built by sendSearchRequest, so each restart carries the query
        // builder's current offset and filters.
        return new SearchResponseLoader(getContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<Response<AggregationResponse>> loader, Response<AggregationResponse> data) {
        // Clears any progress state, whether it was shown at the top or at the bottom.
        stopLoader(Loadable.ANY);
        if (data.isSuccess()) {
            boolean isToClear = false;
            if (mSearchResponse == null) {
                mSearchResponse = data.result;
                isToClear = true;
                if (mAdvertsCounterListener != null) {
                    // Only the first response reports a count; later totals update mSearchResponse
                    // but are not sent again. The long total is narrowed to int.
                    mAdvertsCounterListener.onAdvertsCountReceived((int) mSearchResponse.getTotal());
                }
            } else {
                SearchResponse searchResponse = data.result;
                // Later pages overwrite offset, total and adverts in place, so mSearchResponse
                // describes the newest page, whose adverts are then appended with isToClear false.
                mSearchResponse.setOffset(searchResponse.getOffset());
                mSearchResponse.setTotal(searchResponse.getTotal());
                mSearchResponse.setAdvertisements(searchResponse.getAdvertisements());
            }

            onUpdateAdvertsList(mSearchResponse.getAdvertisements(), isToClear);
        } else {
            handleException(data.exception);
        }
    }

    @Override
    public void onLoaderReset(Loader<Response<AggregationResponse>> loader) {

    }

    private void sendSearchRequest() {
        // restartLoader replaces any running request and builds a fresh SearchResponseLoader from
        // this bundle through onCreateLoader.
        Bundle bundle = SearchResponseLoader.createBundle(mQueryBuilder);
        getLoaderManager().restartLoader(RC_USER_ADVERTS, bundle, this);
    }

    /**
     * Implemented by the host context to receive the user's total advert count after the first
     * successful page.
     */
    public interface OnAdvertsReceived {
        void onAdvertsCountReceived(int count);
    }
}
