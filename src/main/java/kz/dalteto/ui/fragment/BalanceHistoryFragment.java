/*
 * Shows a paged list of balance operations under three filters (all, credit, debit), and each
 * filter has its own loader id and its own cached BalanceResponse. Tapping a filter, pulling to
 * refresh, or resuming the fragment restarts that filter's loader from offset 0. Scrolling near
 * the end asks for the next page at offset + limit, but only while total is larger than that.
 * onLoadFinished merges each page into the matching cache through changeResponse, then
 * setUpListToAdapterById gives the selected cache's operations to the adapter. The caches and the
 * selected filter are saved to the Bundle and restored in onViewStateRestored, which runs after
 * onViewCreated has found the views.
 */
package kz.dalteto.ui.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kz.albevo.sdk.api.models.BalanceOperation;
import kz.albevo.sdk.api.models.BalanceResponse;
import kz.albevo.sdk.network.Response;
import kz.dalteto.R;
import kz.dalteto.data.BalanceHistoryLoader;
import kz.dalteto.ui.adapter.BaseRecycleViewAdapter;
import kz.dalteto.ui.widget.BalanceItemViewHolder;
import kz.dalteto.ui.widget.BaseViewHolder;
import kz.dalteto.ui.widget.EndlessScrollListener;
import kz.dalteto.ui.widget.Loadable;

public class BalanceHistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Response<BalanceResponse>>,
        SwipeRefreshLayout.OnRefreshListener,
        EndlessScrollListener.Listener,
        View.OnClickListener {

    /**
     * Loader ids, one per filter. onLoadFinished uses loader.getId() to choose which cache to
     * update, so each id must match the filter string passed to createBundle in restartLoaderById.
     */
    private static final int ALL_HISTORY_LOADER = 0;
    private final static int DEBIT_HISTORY_LOADER = 1;
    private final static int CREDIT_HISTORY_LOADER = 2;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onViewStateRestored.
     */
    private final static String ALL_BALANCE_RESPONSE = "all_balance_response";
    private final static String DEBIT_BALANCE_RESPONSE = "debit_balance_response";
    private final static String CREDIT_BALANCE_RESPONSE = "credit_balance_response";
    private final static String SELECTED_TYPE = "selected_type";


    private EndlessScrollListener mEndlessScrollListener;
    private RecyclerView mRecyclerView;
    private BalanceItemsAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mEmptyView;
    private TextView mCreditBalanceHistoryBtn;
    private TextView mAllBalanceHistoryBtn;
    private TextView mDebitBalanceHistoryBtn;

    /**
     * One cache per filter. Null means nothing is loaded yet or the cache was just cleared for a
     * fresh load, and that makes restartLoaderById and setUpListToAdapterById request offset 0.
     */
    private BalanceResponse mAllBalanceResponse;
    private BalanceResponse mDebitBalanceResponse;
    private BalanceResponse mCreditBalanceResponse;

    /**
     * Holds one of the three filter view ids, not a loader id. restartLoaderById and
     * setUpListToAdapterById turn it into a loader id and a filter string.
     */
    @IdRes
    private int mSelectedType = R.id.fragment_account_balance_all;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_balance, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_account_balance_recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_account_balance_swipe_refresh);
        mEmptyView = view.findViewById(R.id.fragment_account_balance_empty_view);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mAdapter = new BalanceItemsAdapter();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext().getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The scroll listener calls onNeedToLoadMore. onDestroy detaches it again.
        mEndlessScrollListener = new EndlessScrollListener();
        mEndlessScrollListener.setListener(this);
        mRecyclerView.addOnScrollListener(mEndlessScrollListener);

        mRecyclerView.setAdapter(mAdapter);


        mAllBalanceHistoryBtn = (TextView) view.findViewById(R.id.fragment_account_balance_all);
        mAllBalanceHistoryBtn.setOnClickListener(this);
        mCreditBalanceHistoryBtn = (TextView) view.findViewById(R.id.fragment_account_balance_credit);
        mCreditBalanceHistoryBtn.setOnClickListener(this);
        mDebitBalanceHistoryBtn = (TextView) view.findViewById(R.id.fragment_account_balance_debit);
        mDebitBalanceHistoryBtn.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null caches are also stored. Their keys still exist on restore, so getParcelable puts
        // null back into the field.
        outState.putParcelable(ALL_BALANCE_RESPONSE, mAllBalanceResponse);
        outState.putParcelable(DEBIT_BALANCE_RESPONSE, mDebitBalanceResponse);
        outState.putParcelable(CREDIT_BALANCE_RESPONSE, mCreditBalanceResponse);
        outState.putInt(SELECTED_TYPE, mSelectedType);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Shows the top progress indicator even when savedInstanceState is null. In that case
        // nothing else happens here, and onResume starts the first load.
        startLoader(Loadable.TOP);
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(SELECTED_TYPE)) {
                mSelectedType = savedInstanceState.getInt(SELECTED_TYPE);
            } else {
                mSelectedType = R.id.fragment_account_balance_all;
            }

            if (savedInstanceState.containsKey(ALL_BALANCE_RESPONSE)) {
                mAllBalanceResponse = savedInstanceState.getParcelable(ALL_BALANCE_RESPONSE);
            }
            if (savedInstanceState.containsKey(CREDIT_BALANCE_RESPONSE)) {
                mCreditBalanceResponse = savedInstanceState.getParcelable(CREDIT_BALANCE_RESPONSE);
            }
            if (savedInstanceState.containsKey(DEBIT_BALANCE_RESPONSE)) {
                mDebitBalanceResponse = savedInstanceState.getParcelable(DEBIT_BALANCE_RESPONSE);
            }

            // Restored caches are shown at once. For a cache saved as null, setUpListToAdapterById
            // calls initLoader, which attaches to an existing loader with that id or creates one.
            setSelectedType(mSelectedType);

            setUpListToAdapterById(mSelectedType);

            mRecyclerView.scrollToPosition(0);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the selected filter's cache and reloads page one on every resume, so restored or
        // earlier pages are replaced by a fresh first page.
        restartLoaderById(mSelectedType, true);

    }

    @Override
    public Loader<Response<BalanceResponse>> onCreateLoader(int id, Bundle args) {
        // args is the Bundle from BalanceHistoryLoader.createBundle, which carries the filter
        // string and the offset.
        return new BalanceHistoryLoader(getContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<Response<BalanceResponse>> loader, Response<BalanceResponse> response) {
        // This override also ends the swipe-refresh indicator when it receives position
        // Loadable.ANY.
        stopLoader(Loadable.ANY);

        // The cache is chosen by the id of the loader that finished, not by the current selection.
        // A late result for another filter updates that filter's cache, and the list is then
        // redrawn for whichever filter is selected.
        if (response.isSuccess()) {

            switch (loader.getId()) {
                case ALL_HISTORY_LOADER: {
                    mAllBalanceResponse = changeResponse(mAllBalanceResponse, response.result);
                    break;
                }
                case DEBIT_HISTORY_LOADER: {
                    mDebitBalanceResponse = changeResponse(mDebitBalanceResponse, response.result);
                    break;
                }
                case CREDIT_HISTORY_LOADER: {
                    mCreditBalanceResponse = changeResponse(mCreditBalanceResponse, response.result);
                    break;
                }
            }

            setSelectedType(mSelectedType);
            setUpListToAdapterById(mSelectedType);
        } else {
            // On failure the caches and the adapter list are left as they were.
            handleException(response.exception);

        }
    }

    @Override
    public void onLoaderReset(Loader<Response<BalanceResponse>> loader) {
        // Empties the adapter when a loader is reset, whichever filter it belonged to.
        mAdapter.setList(null);
    }

    @Override
    public int getBottomId() {
        return R.id.layout_progress_bar_bottom;
    }

    @Override
    public int getTopId() {
        return R.id.layout_progress_bar_top;
    }

    @Override
    public void onRefresh() {
        // A refresh is ignored while position Loadable.ANY reports loading, so two loads do not
        // overlap.
        if (!isLoaderLoading(Loadable.ANY)) {
            // Clears the cache and reloads the selected filter from offset 0.
            startLoader(Loadable.TOP);
            restartLoaderById(mSelectedType, true);

        }
    }

    /**
     * Only position Loadable.ANY turns off the swipe-refresh indicator. The null check covers
     * calls made before onViewCreated has set the layout.
     */
    @Override
    public void stopLoader(int position) {
        super.stopLoader(position);

        if (position == Loadable.ANY) {
            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onNeedToLoadMore() {
        // Guards against asking for a page while any load is running. restartLoaderById with false
        // only loads when more rows remain.
        if (!isLoaderLoading(Loadable.ANY)) {
            restartLoaderById(mSelectedType, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEndlessScrollListener != null) {
            // Detaching the listener stops scroll events from reaching a destroyed fragment.
            mEndlessScrollListener.setListener(null);
            mEndlessScrollListener = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Any clicked view id is passed on here. An id that is none of the three filters changes
        // no button state and, because no case in the switch below matches it, starts no load.
        setSelectedType(id);

        // The three cases are alike: they store the filter, drop its cache, reload from offset 0
        // and jump to the top.
        switch (id) {
            case R.id.fragment_account_balance_all: {
                mSelectedType = id;
                restartLoaderById(mSelectedType, true);
                mRecyclerView.scrollToPosition(0);

                break;
            }
            case R.id.fragment_account_balance_credit: {
                mSelectedType = id;
                restartLoaderById(mSelectedType, true);
                mRecyclerView.scrollToPosition(0);

                break;
            }
            case R.id.fragment_account_balance_debit: {
                mSelectedType = id;
                restartLoaderById(mSelectedType, true);
                mRecyclerView.scrollToPosition(0);
                break;
            }
        }
    }


    /**
     * With isClearResponse true or no cache, the cache is nulled and offset 0 is requested.
     * Otherwise the next page is requested only while total > offset + limit. For example, offset
     * 20, limit 20 and total 55 requests offset 40. After that page, offset 40 + limit 20 = 60 is
     * not below 55, so no further request is made. restartLoader replaces any running load that
     * has the same id.
     */
    private void restartLoaderById(int selectedType, boolean isClearResponse) {
        switch (selectedType) {
            case R.id.fragment_account_balance_all: {
                Bundle bundle;
                if (isClearResponse || mAllBalanceResponse == null) {
                    mAllBalanceResponse = null;
                    bundle = BalanceHistoryLoader.createBundle("", 0);
                    getLoaderManager()
                            .restartLoader(ALL_HISTORY_LOADER, bundle, this);
                } else if (mAllBalanceResponse.getTotal() > (mAllBalanceResponse.getOffset() + mAllBalanceResponse.getLimit())) {
                    // The bottom indicator is shown only for a further page. When nothing remains,
                    // no indicator is started and no load runs.
                    startLoader(Loadable.BOTTOM);
                    bundle = BalanceHistoryLoader.createBundle("", mAllBalanceResponse.getOffset() + mAllBalanceResponse.getLimit());
                    getLoaderManager()
                            .restartLoader(ALL_HISTORY_LOADER, bundle, this);
                }
                break;
            }
            case R.id.fragment_account_balance_credit: {
                Bundle bundle;
                if (isClearResponse || mCreditBalanceResponse == null) {
                    mCreditBalanceResponse = null;
                    bundle = BalanceHistoryLoader.createBundle("credit", 0);
                    getLoaderManager()
                            .restartLoader(CREDIT_HISTORY_LOADER, bundle, this);
                } else if (mCreditBalanceResponse.getTotal() > (mCreditBalanceResponse.getOffset() + mCreditBalanceResponse.getLimit())) {
                    startLoader(Loadable.BOTTOM);
                    bundle = BalanceHistoryLoader.createBundle("credit", mCreditBalanceResponse.getOffset() + mCreditBalanceResponse.getLimit());
                    getLoaderManager()
                            .restartLoader(CREDIT_HISTORY_LOADER, bundle, this);
                }
                break;
            }
            case R.id.fragment_account_balance_debit: {
                Bundle bundle;
                if (isClearResponse || mDebitBalanceResponse == null) {
                    mDebitBalanceResponse = null;
                    bundle = BalanceHistoryLoader.createBundle("debit", 0);
                    getLoaderManager()
                            .restartLoader(DEBIT_HISTORY_LOADER, bundle, this);
                } else if (mDebitBalanceResponse.getTotal() > (mDebitBalanceResponse.getOffset() + mDebitBalanceResponse.getLimit())) {
                    startLoader(Loadable.BOTTOM);
                    bundle = BalanceHistoryLoader.createBundle("debit", mDebitBalanceResponse.getOffset() + mDebitBalanceResponse.getLimit());
                    getLoaderManager()
                            .restartLoader(DEBIT_HISTORY_LOADER, bundle, this);
                }
                break;
            }
        }
    }

    /**
     * An empty cache simply adopts the new response. Otherwise offset, limit and total are copied
     * from the new page and its operations are appended. The cache object is modified in place and
     * returned, so the caller's field keeps the same instance.
     */
    private BalanceResponse changeResponse(BalanceResponse responseToChange, BalanceResponse newResponse) {

        if (responseToChange == null) {
            responseToChange = newResponse;
        } else {
            // A page whose offset is not beyond the stored one counts as a reload, so the old rows
            // are removed first to avoid duplicates. Example: a stored offset of 20 holding 40
            // rows, then a new page at offset 0 with 20 rows, leaves 20 rows. A new page at offset
            // 40 instead appends, giving 60 rows.
            if (responseToChange.getOffset() >= newResponse.getOffset()) {
                responseToChange.getBalanceOperations().clear();
                mRecyclerView.scrollToPosition(0);
            }

            responseToChange.setOffset(newResponse.getOffset());
            responseToChange.setLimit(newResponse.getLimit());
            responseToChange.setTotal(newResponse.getTotal());

            responseToChange.getBalanceOperations().addAll(newResponse.getBalanceOperations());
        }


        return responseToChange;
    }

    /**
     * Without a cache, initLoader requests page one and the adapter keeps its current list. With a
     * cache, indicators are stopped and that cache's operations are shown.
     */
    private void setUpListToAdapterById(int key) {
        switch (key) {
            case R.id.fragment_account_balance_all: {
                if (mAllBalanceResponse == null) {
                    Bundle bundle = BalanceHistoryLoader.createBundle("", 0);
                    getLoaderManager()
                            .initLoader(ALL_HISTORY_LOADER, bundle, this);
                } else {
                    stopLoader(Loadable.ANY);

                    mAdapter.setList(mAllBalanceResponse.getBalanceOperations());
                }
                break;
            }
            case R.id.fragment_account_balance_credit: {
                if (mCreditBalanceResponse == null) {
                    Bundle bundle = BalanceHistoryLoader.createBundle("credit", 0);
                    getLoaderManager()
                            .initLoader(CREDIT_HISTORY_LOADER, bundle, this);
                } else {
                    stopLoader(Loadable.ANY);

                    mAdapter.setList(mCreditBalanceResponse.getBalanceOperations());
                }
                break;
            }
            case R.id.fragment_account_balance_debit: {
                if (mDebitBalanceResponse == null) {
                    Bundle bundle = BalanceHistoryLoader.createBundle("debit", 0);
                    getLoaderManager()
                            .initLoader(DEBIT_HISTORY_LOADER, bundle, this);
                } else {
                    stopLoader(Loadable.ANY);

                    mAdapter.setList(mDebitBalanceResponse.getBalanceOperations());
                }
                break;
            }
        }
        // The empty view is checked against whatever the adapter holds after the switch. INVISIBLE
        // keeps its space in the layout.
        mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Marks exactly one filter button as selected. An id that is none of the three leaves all
     * three states as they were. This needs the views from onViewCreated to be set.
     */
    private void setSelectedType(int selectedType) {
        switch (selectedType) {
            case R.id.fragment_account_balance_all: {
                mAllBalanceHistoryBtn.setSelected(true);
                mDebitBalanceHistoryBtn.setSelected(false);
                mCreditBalanceHistoryBtn.setSelected(false);

                break;
            }
            case R.id.fragment_account_balance_credit: {
                mAllBalanceHistoryBtn.setSelected(false);
                mDebitBalanceHistoryBtn.setSelected(false);
                mCreditBalanceHistoryBtn.setSelected(true);

                break;
            }
            case R.id.fragment_account_balance_debit: {
                mAllBalanceHistoryBtn.setSelected(false);
                mDebitBalanceHistoryBtn.setSelected(true);
                mCreditBalanceHistoryBtn.setSelected(false);

                break;
            }
        }
    }

    /**
     * Adapter for balance rows. Items are shown as they are, because convertTo returns its
     * argument unchanged.
     */
    public class BalanceItemsAdapter extends BaseRecycleViewAdapter<BalanceOperation, BaseRecycleViewAdapter.OnItemClickListener<BalanceOperation>,
            BalanceOperation, BalanceItemViewHolder> implements BaseViewHolder.OnHolderClickListener {

        @Override
        protected BalanceOperation convertTo(BalanceOperation object) {
            return object;
        }

        @Override
        protected BalanceItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_balance_list, parent, false);

            return new BalanceItemViewHolder(view);
        }

        @Override
        protected void onBindItemViewHolderListener(BalanceItemViewHolder holder, int position) {
            holder.onBindListener(this);
        }

        /**
         * A null item at a bound position is treated as a broken list and fails at once rather
         * than binding an empty row.
         */
        @Override
        protected void onBindItemViewHolderPosition(BalanceItemViewHolder holder, int position) {
            BalanceOperation item = getItem(position);
            if (item == null) {
                throw new IllegalStateException("Item on position: " + position + " is null");
            }

            holder.onBind(convertTo(item));
        }

        /**
         * Row clicks are received but do nothing.
         */
        @Override
        public void onHolderClicked(int position, @NonNull View viewClicked) {
        }
    }
}
