/*
 * Deletes one advertisement for the signed-in user on a background thread and keeps the outcome.
 * createBundle stores the advert id and lowercased storage name, the constructor reads them back,
 * and loadInBackground sends the delete through MarketApiClient. onStartLoading, deliverResult and
 * the fields mResult and mLoadStarted work together so that onStartLoading starts the request at
 * most once per loader.
 */
package kz.dalteto.data.advert;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;

/**
 * The kind of loader which deletes an advertisement
 * from the API.
 */
public class DeleteAdvertLoader extends AsyncTaskLoader<Response<JsonNode>> {

    private static final String TAG = Logger.makeLogTag(DeleteAdvertLoader.class.getSimpleName());

    private static final String ADVERT_ID_KEY = "advert_id";
    private static final String STORAGE_NAME_KEY = "storage_name";

    private final long mAdvertId;
    private final String mStorageName;
    private Response<JsonNode> mResult;
    /**
     * Set before the first forceLoad and never cleared, so a start that arrives while the delete
     * is still running, before mResult is set, does not send it again.
     */
    private boolean mLoadStarted;

    /**
     * @param advertisement The advertisement we want to delete from the API
     * @return A bundle which could be passed as argument to the loader
     * provided by the LoaderManager
     */
    public static Bundle createBundle(@NonNull Advertisement advertisement) {
        final Bundle args = new Bundle();
        args.putLong(ADVERT_ID_KEY, advertisement.getId());
        args.putString(STORAGE_NAME_KEY, advertisement.getStorageId().nameLowerCased());
        return args;
    }

    public DeleteAdvertLoader(Context context, Bundle args) {
        super(context);
        mAdvertId = args.getLong(ADVERT_ID_KEY);
        mStorageName = args.getString(STORAGE_NAME_KEY);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // The result is cached. A later start, for example after the loader is restarted, hands
        // it back without sending the delete request again.
        if (mResult != null) {
            deliverResult(mResult);
        } else if (!mLoadStarted) {
            mLoadStarted = true;
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Response<JsonNode> data) {
        // Stored before passing the result on, so the cache is already filled when the listener
        // runs.
        mResult = data;
        super.deliverResult(data);
    }

    @Override
    public Response<JsonNode> loadInBackground() {
        Response<JsonNode> response;
        try {
            final User currentUser = User.getCurrentUser();
            // Without a signed-in user no request is made and the result carries an
            // AuthenticationException.
            if (currentUser == null) {
                final AuthenticationException exception = new AuthenticationException("User is not " +
                        "authorized");
                response = new Response<>(exception);
            } else {
                final MarketApiClient marketInstance = MarketApiClient.getMarketInstance();
                response = marketInstance.deleteAdvert(currentUser, mStorageName, mAdvertId);
            }
        } catch (MalformedURLException | ServerResponseException |
                AuthenticationException typeException) {
            // Every caught failure becomes a Response carrying the exception, so callers read
            // success or error from the same object; server, URL and authentication failures are
            // logged as errors.
            response = new Response<>(typeException);
            Logger.e(TAG, "Error deleting advertisement " + typeException.getLocalizedMessage(),
                    typeException);
        } catch (NoConnectionException | Resources.NotFoundException e) {
            // A missing connection or a not-found answer is logged only as a warning.
            response = new Response<>(e);
            Logger.w(TAG, e.getLocalizedMessage(), e);
        }

        return response;
    }
}
