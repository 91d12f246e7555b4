/*
 * Sets one named status to a value on the advert from the previous step; both flows use it to set
 * MODER to FOR_CHECK after fields and photos are saved. It ignores any original advert and
 * addresses the request by the incoming advert's storage and id.
 */
package kz.dalteto.data.advertPost;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.util.MarketLogger;

class SetStatusTask extends BaseAdvertCreationTask {

    private final String TAG = Logger.makeLogTag(SetStatusTask.class.getSimpleName());
    @NonNull
    private final Advertisement.StatusName mStatusName;
    @NonNull
    private final Advertisement.StatusValue mStatusValue;

    SetStatusTask(@NonNull Advertisement.StatusName name, @NonNull Advertisement.StatusValue value) {
        mStatusName = name;
        mStatusValue = value;
    }

    @NonNull
    @Override
    public Response<Advertisement> sendRequest(@Nullable Advertisement advertisement) {
        Response<Advertisement> result;

        // There is no fallback to the original advert, so a null input gives an
        // IllegalArgumentException in the Response and no request is sent.
        if (advertisement == null) {
            result = new Response<>(new IllegalArgumentException("Advertisement is null"));
        } else {
            // Malformed URL and authentication errors are logged as errors and lost connections as
            // warnings. Server errors are reported with the advert id, and each error is returned
            // in the Response.
            try {
                MarketApiClient api = MarketApiClient.getMarketInstance();
                result = api.postSetStatus(advertisement.getStorageId().nameLowerCased(),
                        advertisement.getId(),
                        mStatusName,
                        mStatusValue);
            } catch (MalformedURLException | AuthenticationException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
                result = new Response<>(e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                result = new Response<>(e);
            } catch (ServerResponseException e) {
                MarketLogger.sendAdvertPostException(TAG, advertisement.getId(), "postSetStatus", e);
                result = new Response<>(e);
            }
        }

        return result;
    }

}
