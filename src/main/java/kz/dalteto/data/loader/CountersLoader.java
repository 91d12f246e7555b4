/*
 * Fetches all counters for the signed-in user on a background thread, optionally after a delay,
 * and returns them or the failure inside a Response. The delay comes from a Bundle made by
 * createBundle; the one-argument constructor leaves it at 0, which skips waiting. Nothing is
 * cached, so every start reloads.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Locale;

import kz.albevo.sdk.api.models.Counter;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;

public class CountersLoader extends AsyncTaskLoader<Response<List<Counter>>> {

    private static final String DELAY_KEY = "delay";
    private static final String TAG = Logger.makeLogTag(CountersLoader.class.getSimpleName());

    private long mDelay;

    public CountersLoader(Context context) {
        super(context);
    }

    public CountersLoader(Context context, Bundle args) {
        super(context);
        // The bundle constructor requires the delay key and throws IllegalArgumentException
        // without it, since a missing long would silently read as 0.
        if (!args.containsKey(DELAY_KEY)) {
            throw new IllegalArgumentException("Argument " + DELAY_KEY + " does not exist. " + args.toString());
        }
        mDelay = args.getLong(DELAY_KEY);
    }

    public static Bundle createBundle(long delay) {
        Bundle bundle = new Bundle();
        bundle.putLong(DELAY_KEY, delay);
        return bundle;
    }

    @Override
    public Response<List<Counter>> loadInBackground() {
        if (mDelay > 0) {
            try {
                // An interrupted sleep is only logged as a warning, and the load continues at
                // once.
                Thread.sleep(mDelay);
            } catch (InterruptedException e) {
                Logger.w(TAG, "Error delaying CountersLoader", e);
            }
        }
        Response<List<Counter>> response;
        User user = User.getCurrentUser();
        // With no signed-in user no request is made; an AuthenticationException is wrapped in the
        // response instead.
        if (user == null) {
            response = new Response<>(new AuthenticationException("User hasn't authorized yet"));
        }else {
            MarketApiClient apiClient = MarketApiClient.getMarketInstance();
            try {
                List<Counter> counterList = apiClient.getAllCounters(user);
                response = new Response<>(counterList);
            } catch (MalformedURLException | AuthenticationException e) {
                Logger.e(TAG, "Error loading counters", e);
                response = new Response<>(e);
            } catch (ServerResponseException e) {
                // For server errors, a copy of the exception with the user id appended to its
                // message is logged, e.g. message Bad for user 7 becomes Bad; userId = 7, while
                // the response still carries the original exception.
                String localizedMessage = String.format(Locale.getDefault(), "%s; userId = %d",
                        e.getLocalizedMessage(), user.id);

                Logger.e(TAG, "Error loading counters", new ServerResponseException(localizedMessage,
                        e.getApiErrorCode(), e.getServerStatusCode(), e.getRaw()));
                response = new Response<>(e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                response = new Response<>(e);
            }
        }
        return response;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }
}
