/*
 * Applies a paid service to one advertisement on behalf of a user by posting it to the market API,
 * and reports which service was requested. createBundle packs the advertisement's storage name and
 * id, the service, the user and an optional paid colour, and the constructor unpacks them into
 * final fields. loadInBackground picks the account key and comment, posts them, and wraps the
 * service or the failure in a Response, which deliverResult caches so later starts redeliver it.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import java.io.Serializable;
import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.MarketService;

public class ServiceLoader extends AsyncTaskLoader<Response<MarketService>> {
    private static final String TAG = Logger.makeLogTag(ServiceLoader.class.getSimpleName());

    private static final String STORAGE_KEY = "storage";
    private static final String SERVICE_KEY = "service";
    private static final String ID_KEY = "id";
    private static final String USER_KEY = "user";
    private static final String PAID_COLOR_KEY = "paid_color";

    private final String mStorageId;
    private final long mId;
    private final User mUser;
    private final MarketService mService;
    private Response<MarketService> mServiceResponse;
    @Nullable
    private MarketService.PaidColor mPaidColor;

    /**
     * Builds a request with no paid colour, so the service's own account key and comment are used.
     */
    public static Bundle createBundle(@NonNull Advertisement advertisement,
                                      MarketService service, @NonNull User user) {
        return createBundle(advertisement, service, user, null);
    }

    public static Bundle createBundle(@NonNull Advertisement advertisement,
                                      MarketService service, @NonNull User user, @Nullable MarketService.PaidColor paidColor) {
        Bundle args = new Bundle();
        // The storage is sent as its lowercased name, the same form ServicePricesLoader uses.
        args.putString(STORAGE_KEY, advertisement.getStorageId().nameLowerCased());
        args.putLong(ID_KEY, advertisement.getId());
        args.putSerializable(SERVICE_KEY, service);
        args.putParcelable(USER_KEY, user);
        args.putSerializable(PAID_COLOR_KEY, paidColor);
        return args;
    }

    public ServiceLoader(Context context, Bundle args) {
        super(context);
        mStorageId = args.getString(STORAGE_KEY);
        mId = args.getLong(ID_KEY);
        mUser = args.getParcelable(USER_KEY);
        mService = (MarketService) args.getSerializable(SERVICE_KEY);
        // A null entry means no colour was chosen, and mPaidColor then stays null, which
        // loadInBackground reads as a request for the plain service.
        Serializable color = args.getSerializable(PAID_COLOR_KEY);
        if (color != null) {
            mPaidColor = (MarketService.PaidColor) color;
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // There is no onReset override, so once a Response is cached this loader instance keeps
        // redelivering it instead of posting again.
        if (mServiceResponse == null) {
            forceLoad();
        } else {
            deliverResult(mServiceResponse);
        }
    }

    @Override
    public Response<MarketService> loadInBackground() {
        Response<MarketService> response;
        MarketApiClient apiClient = MarketApiClient.getMarketInstance();
        try {
            // True only for AutoRe and UnsetAutoRe. The flag is passed to the API client as the
            // last argument.
            boolean ignoreLogChange = mService == MarketService.AutoRe || mService == MarketService.UnsetAutoRe;
            final String serviceName;
            // When a paid colour is given, it supplies both the account key and the comment in
            // place of the service. With no colour, both come from mService.
            if (mPaidColor == null) {
                serviceName = mService.accountKey;
            } else {
                serviceName = mPaidColor.accountKey;
            }

            final String comment;
            if (mPaidColor == null) {
                comment = mService.accountComment;
            } else {
                comment = mPaidColor.accountComment;
            }
            apiClient.postUserSetService(mStorageId, mId, serviceName, comment, mUser, ignoreLogChange);
            // The success Response carries mService and not the colour, so the caller learns which
            // service was applied even when a colour was chosen.
            response = new Response<>(mService);
        } catch (MalformedURLException | AuthenticationException | ServerResponseException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        } catch (NoConnectionException | Resources.NotFoundException e) {
            Logger.w(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        }
        return response;
    }

    @Override
    public void deliverResult(Response<MarketService> data) {
        super.deliverResult(data);
        mServiceResponse = data;
    }
}
