/*
 * Sends a set of field values, plus optional service values, to the save endpoint for one advert.
 * It targets the original advert when one is set and otherwise the advert from the previous step,
 * addressing it by that advert's storage and id.
 */
package kz.dalteto.data.advertPost;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;
import java.util.Map;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.util.MarketLogger;

class SaveAdvertTask extends BaseAdvertCreationTask {

    private final String TAG = Logger.makeLogTag(SaveAdvertTask.class.getSimpleName());
    @NonNull
    private final Map<String, Object> mChangedValues;
    @Nullable
    private final Map<String, Object> mServiceValues;

    SaveAdvertTask(@NonNull Map<String, Object> putValues,
                   @Nullable Map<String, Object> serviceValues) {
        mChangedValues = putValues;
        mServiceValues = serviceValues;
    }

    @NonNull
    @Override
    public Response<Advertisement> sendRequest(@Nullable Advertisement advertisement) {
        Response<Advertisement> result = null;
        if (advertisement == null && mOriginalAdvertisement == null) {
            result = new Response<>(new IllegalArgumentException("Advertisement is null"));
        } else {

            // In the edit flow, saveTempTask has the original set, so its values go to the
            // original's storage and id. The final save has no original and uses the incoming
            // advert instead.
            Advertisement adToSend = mOriginalAdvertisement != null ? mOriginalAdvertisement : advertisement;
            // When both an original and an incoming advert exist, the incoming one's id is written
            // into the service map as edit_id. This changes the map that was passed to the
            // constructor.
            if (mServiceValues != null && advertisement != null) {
                if (mOriginalAdvertisement != null) {
                    mServiceValues.put("edit_id", advertisement.getId());
                }
            }
            // Errors come back inside the Response, and server errors are reported with the target
            // advert's id.
            try {
                MarketApiClient api = MarketApiClient.getMarketInstance();
                result = api.postSaveAdvert(adToSend.getStorageId().nameLowerCased(),
                        adToSend.getId(),
                        mChangedValues,
                        mServiceValues);
            } catch (MalformedURLException | AuthenticationException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
                result = new Response<>(e);
            } catch (ServerResponseException e) {
                MarketLogger.sendAdvertPostException(TAG, adToSend.getId(), "postSaveAdvert", e);
                result = new Response<>(e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                result = new Response<>(e);
            }
        }

        return result;
    }

}
