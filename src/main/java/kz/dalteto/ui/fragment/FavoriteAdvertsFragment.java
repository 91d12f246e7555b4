/*
 * Shows the user's favourite adverts in a swipe-to-refresh list and loads them through one loader
 * whose results go to the base list fragment. onResume starts the loader, and a swipe calls
 * onRefresh, which starts it over. Each load shows the top progress bar until it finishes. On
 * success the list is updated through onUpdateAdvertsList; on failure the exception goes to
 * handleException. The endless scroll listener reports to the hosting activity.
 */
package kz.dalteto.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.network.Response;
import kz.dalteto.R;
import kz.dalteto.data.favorite.FavoriteAdvertsLoader;
import kz.dalteto.ui.widget.EndlessScrollListener;
import kz.dalteto.ui.widget.Loadable;

public class FavoriteAdvertsFragment extends AdvertsListFragment<AdvertsListFragment.OnAdvertListViewActions, EndlessScrollListener>
    implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Loader id in this fragment's LoaderManager; onResume and onRefresh must use the same id so a
     * refresh replaces the loader that onResume started.
     */
    private static final int L_FAVORITE_ADVERTS = 2;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * onCreateLoader shows progress with startLoader(Loadable.TOP) and onLoadFinished hides it
     * with stopLoader(Loadable.TOP), so both must use the same index.
     */
    private LoaderManager.LoaderCallbacks<Response<List<Advertisement>>> mAdvertCallback = new LoaderManager.LoaderCallbacks<Response<List<Advertisement>>>() {
        @Override
        public Loader<Response<List<Advertisement>>> onCreateLoader(int id, Bundle args) {
            startLoader(Loadable.TOP);
            return new FavoriteAdvertsLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<Response<List<Advertisement>>> loader, Response<List<Advertisement>> data) {
            stopLoader(Loadable.TOP);
            // Only a successful response reaches onUpdateAdvertsList; a failed one leaves the list
            // as it is and passes the exception on.
            if (data.isSuccess()) {
                onUpdateAdvertsList(data.result, true);
            } else {
                handleException(data.exception);
            }
        }

        @Override
        public void onLoaderReset(Loader<Response<List<Advertisement>>> loader) {

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite_advert_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = ((SwipeRefreshLayout) view.findViewById(R.id.fragment_favorite_advert_list_refresh));
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses a loader that already exists under this id, so resuming again does not
        // start a new load.
        getLoaderManager().initLoader(L_FAVORITE_ADVERTS, null, mAdvertCallback);
    }

    @Override
    protected void setupListeners(OnAdvertListViewActions listViewActions) {
        super.setupListeners(listViewActions);
        mEndlessScrollListener = new EndlessScrollListener(5);
        // The hosting activity must implement EndlessScrollListener.Listener, or this cast throws
        // ClassCastException.
        mEndlessScrollListener.setListener((EndlessScrollListener.Listener) getActivity());
    }

    @Override
    public void onRefresh() {
        // restartLoader drops the old loader and calls onCreateLoader again, so the reload shows
        // the top progress bar.
        getLoaderManager().restartLoader(L_FAVORITE_ADVERTS, null, mAdvertCallback);
        // The swipe spinner is hidden at once, because the top progress bar shows the load.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public int getTopId() {
        return R.id.layout_progress_bar_top;
    }
}
