/*
 * Loads one page of the current user's advertisements for the status described by a Counter, and
 * pairs the page with that Counter in a Response. The offset and counter travel through a Bundle
 * made by createBundle and read back in the constructor. loadInBackground asks the market API
 * client for the page, and known failures are caught and returned inside the Response rather than
 * thrown. The last delivered Response is kept, so a restart redelivers it instead of querying
 * again until onReset drops it.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.Counter;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.api.models.search.SearchResponse;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.CounterMyAdvertsResponse;

public class MyAdvertsLoader extends AsyncTaskLoader<Response<CounterMyAdvertsResponse>> {

    private static final String TAG = Logger.makeLogTag("MyAdvertsLoader");
    /**
     * The Counter is stored under the key "label"; the constructor and createBundle share this
     * constant.
     */
    private static final String COUNTER = "label";
    private static final String OFFSET = "offset";

    /**
     * Holds the last delivered Response, failure or success alike, so a restart also redelivers an
     * error rather than retrying.
     */
    private Response<CounterMyAdvertsResponse> mMyAdvertsResponse;
    private int mOffset;
    private Counter mCounter;

    public MyAdvertsLoader(Context context, @NonNull Bundle args) {
        super(context);
        // getInt yields 0 when the key is missing, so such a bundle requests from offset 0.
        mOffset = args.getInt(OFFSET);
        mCounter = args.getParcelable(COUNTER);
    }

    public static Bundle createBundle(int offset, @NonNull Counter counter) {
        Bundle bundle = new Bundle();
        bundle.putInt(OFFSET, offset);
        bundle.putParcelable(COUNTER, counter);
        return bundle;
    }

    @Override
    protected void onStartLoading() {
        if (mMyAdvertsResponse == null) {
            forceLoad();
        } else {
            deliverResult(mMyAdvertsResponse);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        mMyAdvertsResponse = null;
    }

    @Override
    public void deliverResult(Response<CounterMyAdvertsResponse> data) {
        super.deliverResult(data);
        mMyAdvertsResponse = data;
    }

    @Override
    public Response<CounterMyAdvertsResponse> loadInBackground() {
        Response<CounterMyAdvertsResponse> result;

        try {
            final User user = User.getCurrentUser();
            if (user == null) {
                // With no current user nothing is requested, and the error is wrapped as an
                // AuthenticationException.
                result = new Response<>(new AuthenticationException("User is null"));
            } else {
                final Counter.Status status = mCounter.getStatus();
                final Advertisement.StatusName statusName = status.statusName;
                // Sends a fixed count of 20 together with mOffset. The status key is sent only
                // when the status has a name, otherwise null is passed.
                SearchResponse response = MarketApiClient.getMarketInstance().getUserAdverts(
                        user,
                        status.storageId.nameLowerCased(),
                        statusName != null
                                ? statusName.key
                                : null,
                        20,
                        mOffset
                );
                result = new Response<>(new CounterMyAdvertsResponse(mCounter, response));
            }
        } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
            Logger.e(TAG, "Error loading advertisements " + e.getLocalizedMessage(), e);
            result = new Response<>(e);
        } catch (NoConnectionException e) {
            Logger.w(TAG, e.getLocalizedMessage(), e);
            result = new Response<>(e);
        }

        return result;
    }
}
