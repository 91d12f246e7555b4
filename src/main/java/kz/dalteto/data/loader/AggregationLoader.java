/*
 * Runs a search with an aggregation on a background thread and returns the result, or the caught
 * exception, wrapped in a Response. The query builder comes from a Bundle made by createBundle,
 * and the text field list always holds data.title. There is no result cache: every start forces a
 * new load.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.AggregationResponse;

public class AggregationLoader extends AsyncTaskLoader<Response<AggregationResponse>> {

    private static final String TAG = Logger.makeLogTag(AggregationLoader.class.getSimpleName());

    private static final String SQB_KEY = "sqbuilder";
    private static final String DATA_TITLE = "data.title";
    private static final int DEFAULT_AGGREGATION_LIMIT = 3;

    private SearchQueryBuilder mQueryBuilder;
    private List<Object> mTextFields;

    public static Bundle createBundle(SearchQueryBuilder queryBuilder) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(SQB_KEY, queryBuilder);
        return bundle;
    }

    public AggregationLoader(Context context, Bundle args) {
        super(context);
        mQueryBuilder = args.getParcelable(SQB_KEY);
        // The text field list is built once per loader and reused for every load.
        mTextFields = new ArrayList<>();
        mTextFields.add(DATA_TITLE);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Calling forceLoad unconditionally means each onStartLoading, such as on returning to the
        // screen, repeats the network request.
        forceLoad();
    }

    @Override
    public Response<AggregationResponse> loadInBackground() {
        Response<AggregationResponse> response;
        try {
            MarketApiClient marketApiClient = MarketApiClient.getMarketInstance();
            // Passes the query, the field path service_data.cat_id, the limit of 3 and the text
            // fields; a null query builder from a bundle lacking it is passed as is.
            AggregationResponse aggregationResponse = marketApiClient.searchAndAggregateCount(
                    mQueryBuilder,
                    "service_data.cat_id",
                    DEFAULT_AGGREGATION_LIMIT,
                    mTextFields
            );
            response = new Response<>(aggregationResponse);
        } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        } catch (NoConnectionException e) {
            Logger.w(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        }
        return response;
    }
}
