/*
 * Moves the advert produced by the previous step from its current storage to a fixed destination;
 * the edit flow uses EDIT right after creating the temporary advert. The source storage and id are
 * read from the incoming advert itself, and both storages are sent as lowercased names.
 */
package kz.dalteto.data.advertPost;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.util.MarketLogger;

class MoveAdvertTask extends BaseAdvertCreationTask {

    private final String TAG = Logger.makeLogTag(MoveAdvertTask.class.getSimpleName());
    @NonNull
    private Storage mDestination;

    MoveAdvertTask(@NonNull Storage destination) {
        mDestination = destination;
    }

    @NonNull
    @Override
    public Response<Advertisement> sendRequest(@Nullable Advertisement advertisement) {
        Response<Advertisement> response;

        // Unlike the save and photo steps, this one has no fallback to an original advert, so a
        // null input gives an IllegalArgumentException inside the Response and no request is sent.
        if (advertisement == null) {
            response = new Response<>(new IllegalArgumentException("Advertisement is null"));
        } else {
            MarketApiClient api = MarketApiClient.getMarketInstance();
            // Errors are wrapped in the Response instead of thrown. Malformed URL and
            // authentication errors are logged as errors and lost connections as warnings, while
            // server errors are also reported with the advert id.
            try {
                response = api.postMoveAdvert(advertisement.getStorageId().nameLowerCased(),
                        advertisement.getId(),
                        mDestination.nameLowerCased());
            } catch (MalformedURLException | AuthenticationException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
                response = new Response<>(e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                response = new Response<>(e);
            } catch (ServerResponseException e) {
                MarketLogger.sendAdvertPostException(TAG, advertisement.getId(), "postMoveAdvert", e);
                response = new Response<>(e);
            }
        }

        return response;
    }

}
