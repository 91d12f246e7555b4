/*
 * Runs a combined search-and-aggregation request for the query held in a parcelled
 * SearchQueryBuilder, marks the returned advertisements that are also stored as favorites, and
 * delivers the result wrapped in a Response. The last delivered Response is kept in a field, so a
 * restart redelivers it without a new request until onReset clears it. Checked API failures are
 * logged and returned as an error Response.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;
import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.favorite.MarketFavoriteManager;
import kz.dalteto.model.AggregationResponse;

public class SearchResponseLoader extends AsyncTaskLoader<Response<AggregationResponse>> {

    private static final String SEARCH_QUERY = "search_query";
    private static final String TAG = Logger.makeLogTag("AdvertisementsLoader");
    private SearchQueryBuilder mSearchQueryBuilder;
    private Response<AggregationResponse> mSearchResponse;

    public SearchResponseLoader(Context context, Bundle bundle) {
        super(context);
        // The bundle must come from createBundle so that the query is found under the expected
        // key.
        mSearchQueryBuilder = bundle.getParcelable(SEARCH_QUERY);
    }

    public static Bundle createBundle(@NonNull SearchQueryBuilder searchQueryBuilder) {
        Bundle args = new Bundle();
        args.putParcelable(SEARCH_QUERY, searchQueryBuilder);
        return args;
    }

    @Override
    protected void onStartLoading() {
        // A cached Response is handed back directly, so restarting the loader does not search
        // again.
        if (mSearchResponse == null) {
            forceLoad();
        } else {
            deliverResult(mSearchResponse);
        }
    }

    @Override
    public void deliverResult(Response<AggregationResponse> data) {
        super.deliverResult(data);
        // Stored after delivery so onStartLoading can redeliver it; error Responses are stored
        // too, so they are replayed rather than retried until onReset runs.
        mSearchResponse = data;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mSearchResponse = null;
    }

    @Override
    public Response<AggregationResponse> loadInBackground() {
        Response<AggregationResponse> searchResponse;
        try {
            MarketApiClient apiClient = MarketApiClient.getMarketInstance();
            //calls aggregation and search together
            AggregationResponse aggregationResponse = apiClient.searchAndAggregateCount(mSearchQueryBuilder, null, null);

            List<Advertisement> advertisements = aggregationResponse.getAdvertisements();
            MarketFavoriteManager favoriteManager = MarketFavoriteManager.getInstance();
            // Attaches favorite state by id: each advertisement for which the manager returns a
            // non-null favorite gets it through setFavoriteItem, and the others are left
            // unchanged. For example, if ads 5 and 9 come back and only 9 is a favorite, only ad 9
            // is changed.
            for (int i = 0; i < advertisements.size(); i++) {
                Advertisement ad = advertisements.get(i);
                Advertisement fav = favoriteManager.getFavoriteAdvertisement(ad.getId());
                if (fav != null) {
                    ad.setFavoriteItem(fav);
                }
            }
            searchResponse = new Response<>(aggregationResponse);
        } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
            Logger.e(TAG, "Error loading advertisements " + e.getLocalizedMessage(), e);
            searchResponse = new Response<>(e);
        } catch (NoConnectionException e) {
            Logger.w(TAG, e.getLocalizedMessage(), e);
            searchResponse = new Response<>(e);
        }
        return searchResponse;
    }
}
