/*
 * Requests the startup message for the running app version and device type, and wraps the result
 * or any checked failure in a Response. The first start loads it, and later starts redeliver the
 * cached Response, error Responses included, because no onReset override clears it.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.StartMessage;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.util.AppUtils;

public class StartMessageLoader extends AsyncTaskLoader<Response<StartMessage>> {

    private Response<StartMessage> mResponse;

    public StartMessageLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mResponse == null) {
            forceLoad();
        } else {
            deliverResult(mResponse);
        }
    }

    @Override
    public Response<StartMessage> loadInBackground() {
        Response<StartMessage> response;
        try {
            // The request is made with the app's version name and a tablet flag derived from the
            // context.
            String version = AppUtils.getVersionName();
            boolean isTablet = AppUtils.isTablet(getContext());
            response = MarketApiClient.getMarketInstance().getStartupMessage(version, isTablet);
        } catch (MalformedURLException | ServerResponseException | AuthenticationException | NoConnectionException e) {
            response = new Response<>(e);
        }
        return response;
    }

    @Override
    public void deliverResult(Response<StartMessage> data) {
        super.deliverResult(data);
        mResponse = data;
    }
}
