/*
 * Fetches one advertisement by id on a background thread, trying several storages in turn.
 * createBundle turns the id and storages into loader arguments, the constructor reads them back,
 * and loadInBackground asks MarketApiClient for the advert in each storage until one answers. The
 * outcome, either the advert or the exception that ended the search, is wrapped in a Response.
 */
package kz.dalteto.data.advert;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.MarketApiClient;

/**
 * An AsyncTaskLoader which is used to get Advertisement by ID
 * from MarketApiClient.
 */
public class AdvertisementLoader extends AsyncTaskLoader<Response<Advertisement>> {

    private static final String ID_KEY = "id";
    private static final String STORAGE_ID_KEY = "storageId";

    /**
     * Lowercased storage names in the order given to createBundle; that order decides which
     * storage is tried first.
     */
    private String[] mStorageIds;
    private long mAdvertId;

    public AdvertisementLoader(Context context, Bundle args) {
        super(context);
        mStorageIds = args.getStringArray(STORAGE_ID_KEY);
        mAdvertId = args.getLong(ID_KEY);
    }

    /**
     * Creates a bundle of values to be used as arguments
     * for the loader
     *
     * @param advertId The advertisement id value
     * @param storage  The storage for which we want to apply the
     *                 search call
     * @return A bundle of argument to be used with this loader
     */
    public static Bundle createBundle(long advertId, @NonNull Storage... storage) {
        Bundle bundle = new Bundle();

        String[] insValues = new String[storage.length];
        for (int index = 0; index < storage.length; index++) {
            final Storage stor = storage[index];
            insValues[index] = stor.nameLowerCased();
        }

        bundle.putStringArray(STORAGE_ID_KEY, insValues);
        bundle.putLong(ID_KEY, advertId);

        return bundle;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // No result is cached here, so each start of the loader sends a new request.
        forceLoad();
    }

    @Override
    public Response<Advertisement> loadInBackground() {
        Response<Advertisement> response = null;
        Exception error = null;
        try {
            // A not-found answer only moves the search on to the next storage, after a 404
            // analytics event carrying the advert id; the first storage that returns an advert
            // ends the method at once.
            for (int i = 0; i < mStorageIds.length; i++) {
                try {
                    return new Response<>(MarketApiClient.getMarketInstance().getAdvertisement(mStorageIds[i],
                            mAdvertId));
                } catch (Resources.NotFoundException e) {
                    Bundle eventParams = new Bundle();
                    eventParams.putString("advert_id", String.valueOf(mAdvertId));
                    Analytics.getInstance().sendEvent("404", "stat", eventParams);
                    error = e;
                }
            }
            // Reached only when every storage reported not found; the response holds the last such
            // exception.
            response = new Response<>(error);
        } catch (MalformedURLException | ServerResponseException | AuthenticationException | NoConnectionException e) {
            // Any URL, server, authentication or connection failure stops the search at once,
            // without trying the remaining storages.
            response = new Response<>(e);
        }
        return response;
    }

}
