/*
 * Fetches the view count data for a single advertisement from the market API on a background
 * thread. createBundle stores the advert id in the Bundle as a decimal string, and the constructor
 * reads it back as the String that getNbViews takes. Nothing is cached, so each start issues a new
 * request.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.NbViewsResponse;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.MarketAdvertisement;

public class NbViewsLoader extends AsyncTaskLoader<Response<NbViewsResponse>> {

    private static final String TAG = Logger.makeLogTag(NbViewsLoader.class.getSimpleName());

    private static final String ADVERT_ID_KEY = "advert_id";

    private final String mAdvertId;

    public static Bundle createBundle(@NonNull MarketAdvertisement advert) {
        Bundle args = new Bundle();
        // The long id is turned into text, so 12345 becomes "12345".
        args.putString(ADVERT_ID_KEY, Long.toString(advert.getId()));
        return args;
    }

    public NbViewsLoader(Context context, Bundle args) {
        super(context);
        mAdvertId = args.getString(ADVERT_ID_KEY);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public Response<NbViewsResponse> loadInBackground() {
        Response<NbViewsResponse> result;

        try {
            result = MarketApiClient.getMarketInstance().getNbViews(mAdvertId);
        } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            result = new Response<>(e);
        } catch (NoConnectionException e) {
            Logger.w(TAG, e.getLocalizedMessage(), e);
            result = new Response<>(e);
        }

        return result;
    }
}
