/*
 * Retrieves the list of payment methods from the market API, choosing the refill list or the
 * service list by a flag set at construction. The app version is sent with either request. Results
 * and caught failures are both wrapped in a Response, cached on delivery and redelivered on
 * restart until onReset.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;
import java.util.List;

import kz.albevo.sdk.api.models.PaymentMethod;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.util.AppUtils;

public class PaymentMethodsLoader extends AsyncTaskLoader<Response<List<PaymentMethod>>> {


    private static final String TAG = Logger.makeLogTag(PaymentMethodsLoader.class.getSimpleName());

    /**
     * Holds the last delivered Response, including an error one, so a restart redelivers a failure
     * instead of retrying.
     */
    private Response<List<PaymentMethod>> mCachePaymentMethodResponse;
    private boolean mIsRefill;

    public PaymentMethodsLoader(Context context) {
        // The one-argument constructor asks for the refill list.
        this(context, true);
    }

    public PaymentMethodsLoader(Context context, boolean isRefill) {
        super(context);
        mIsRefill = isRefill;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mCachePaymentMethodResponse == null) {
            forceLoad();
        } else {
            deliverResult(mCachePaymentMethodResponse);
        }
    }

    @Override
    public Response<List<PaymentMethod>> loadInBackground() {
        final MarketApiClient api = MarketApiClient.getMarketInstance();

        Response<List<PaymentMethod>> methodsResponse;

        try {
            // Resources.NotFoundException is among the caught types below, so it is reported
            // through the Response like the network failures.
            String appVersion = AppUtils.getVersion(getContext());
            List<PaymentMethod> paymentMethods;

            if (mIsRefill) {
                paymentMethods = api.getPaymentMethodsRefill(appVersion);
            } else {
                paymentMethods = api.getPaymentMethodsService(appVersion);
            }
            methodsResponse = new Response<>(paymentMethods);
        } catch (MalformedURLException | ServerResponseException | AuthenticationException | Resources.NotFoundException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            methodsResponse = new Response<>(e);
        } catch (NoConnectionException e) {
            // A lost connection is logged only as a warning, and it is wrapped the same way as the
            // other errors.
            Logger.w(TAG, e.getLocalizedMessage(), e);
            methodsResponse = new Response<>(e);
        }
        return methodsResponse;
    }

    @Override
    public void deliverResult(Response<List<PaymentMethod>> data) {
        super.deliverResult(data);
        mCachePaymentMethodResponse = data;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mCachePaymentMethodResponse = null;
    }


}
