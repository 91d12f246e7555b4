/*
 * Fetches the paid-service price information for one advertisement, identified by storage name and
 * advert id, and delivers it wrapped in a Response. The constructor requires the storage value
 * from the bundle, and loadInBackground asks the market API client for the price. The delivered
 * Response is cached so later starts redeliver it, and onReset clears it so the next start
 * requests it again.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.ApsPrice;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.MarketAdvertisement;

public class ServicePricesLoader extends AsyncTaskLoader<Response<ApsPrice>> {
    private static final String TAG = Logger.makeLogTag(ServicePricesLoader.class.getSimpleName());

    private static final String ADVERT_ID_KEY = "advert_id";
    private static final String STORAGE_ID_KEY = "storage_id";

    private long mAdvertId;
    @NonNull
    private String mStorageId;
    private Response<ApsPrice> mApsPriceResponse;

    public static Bundle createBundle(MarketAdvertisement advertisement) {
        Bundle bundle = new Bundle();
        bundle.putLong(ADVERT_ID_KEY, advertisement.getId());
        // The storage is stored as its lowercased name, the same form ServiceLoader sends.
        bundle.putString(STORAGE_ID_KEY, advertisement.getStorageId().nameLowerCased());
        return bundle;
    }

    public ServicePricesLoader(Context context, Bundle args) {
        super(context);
        mAdvertId = args.getLong(ADVERT_ID_KEY);
        String storageId = args.getString(STORAGE_ID_KEY);
        // Rejects a missing storage value at once, because mStorageId is declared non-null and
        // goes straight into the price request. The message includes the whole bundle to show what
        // was received.
        if (storageId == null) {
            throw new IllegalArgumentException("argument doesn't contain storage_id value or is null" + args.toString());
        }
        mStorageId = storageId;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Only a missing cache starts a request. Error Responses are cached as well, so they are
        // redelivered until onReset runs.
        if (mApsPriceResponse == null) {
            forceLoad();
        } else {
            deliverResult(mApsPriceResponse);
        }
    }

    @Override
    public Response<ApsPrice> loadInBackground() {
        MarketApiClient marketApiClient = MarketApiClient.getMarketInstance();
        Response<ApsPrice> response;
        try {
            ApsPrice apsPrice = marketApiClient.getApsPrice(mStorageId, mAdvertId);
            response = new Response<>(apsPrice);
        } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
            // URL, server and authentication failures are logged as errors and lost connectivity
            // only as a warning. Either way the caller gets an error Response.
            Logger.e(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        } catch (NoConnectionException e) {
            Logger.w(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        }
        return response;
    }

    @Override
    public void deliverResult(Response<ApsPrice> data) {
        super.deliverResult(data);
        mApsPriceResponse = data;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mApsPriceResponse = null;
    }
}
