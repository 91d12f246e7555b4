/*
 * Fetches one Parameter by name from the market API on a background thread. The name must be in
 * the Bundle under PARAMETER_NAME, or the constructor throws. The delivered Parameter is cached
 * and returned on later starts until onReset.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.data.MarketApiClient;

public class ParameterLoader extends AsyncTaskLoader<Parameter> {

    public static final String PARAMETER_NAME = "parameter_name";

    private Parameter mResponse;

    private String mParameterName;

    public static Bundle createBundle(@NonNull String name) {
        Bundle args = new Bundle();
        args.putString(PARAMETER_NAME, name);
        return args;
    }

    public ParameterLoader(Context context, Bundle args) {
        super(context);
        // Checks only that the key exists; the value stored under it is not inspected.
        if (!args.containsKey(PARAMETER_NAME)) {
            throw new IllegalArgumentException("You shall not pass without " + PARAMETER_NAME);
        }
        mParameterName = args.getString(PARAMETER_NAME);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Reuses the cached parameter when one was delivered before.
        if (mResponse == null) {
            forceLoad();
        } else {
            deliverResult(mResponse);
        }
    }

    @Override
    public Parameter loadInBackground() {
        final MarketApiClient api = MarketApiClient.getMarketInstance();
        // The client's result is returned as is, with no Response wrapper around it.
        return api.getParameter(mParameterName);
    }

    @Override
    public void deliverResult(Parameter data) {
        super.deliverResult(data);
        mResponse = data;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mResponse = null;
    }
}
