/*
 * Fetches search suggestions for a title text, up to the given limit, and returns the suggestion
 * response itself without a Response wrapper. Each start forces a new request, so nothing is
 * reused between starts.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;

import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.SuggestionResponse;

public class SuggestionLoader extends AsyncTaskLoader<SuggestionResponse> {
    private static final String TAG = Logger.makeLogTag(SuggestionLoader.class.getSimpleName());
    private String mTitle;
    private int mLimit;

    public SuggestionLoader(Context context, String title, int limit) {
        super(context);
        mTitle = title;
        mLimit = limit;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public SuggestionResponse loadInBackground() {
        SuggestionResponse response;
        try {
            response = MarketApiClient.getMarketInstance().getSearchSuggestions(mTitle, mLimit, 0L, 0L);
        } catch (MalformedURLException | ServerResponseException | NoConnectionException | AuthenticationException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            // On any of these failures the error is logged and null is returned, so callers must
            // handle a null result.
            response = null;
        }
        return response;
    }
}
