/*
 * Deletes one photo from an advertisement through the market API and returns, wrapped in a
 * Response, either the resulting Advertisement or the caught failure. The storage id, advert id
 * and photo id must all be in the Bundle, normally built by createBundle, and the constructor
 * rejects a bundle missing any of them. The response is cached on delivery, so a restart after a
 * finished delete redelivers it rather than sending the request again; onReset clears it.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.MarketApiClient;

public class PhotoDeleteLoader extends AsyncTaskLoader<Response<Advertisement>> {

    private static final String TAG = Logger.makeLogTag(PhotoDeleteLoader.class.getSimpleName());

    private static final String STORAGE_ID_KEY = "storageId";
    private static final String ADVERT_ID_KEY = "advertId";
    private static final String PHOTO_ID_KEY = "photo";

    private String mStorageId;
    private long mAdvertId;
    private long mPhotoId;

    private Response<Advertisement> mResponse;

    public PhotoDeleteLoader(Context context, Bundle args) {
        super(context);
        // Each key is checked separately, so the exception names the exact missing argument.
        if (!args.containsKey(STORAGE_ID_KEY)) {
            throw new IllegalArgumentException(String.format("Argument %s doesn't exist", STORAGE_ID_KEY));
        }
        if (!args.containsKey(ADVERT_ID_KEY)) {
            throw new IllegalArgumentException(String.format("Argument %s doesn't exist", ADVERT_ID_KEY));
        }
        if (!args.containsKey(PHOTO_ID_KEY)) {
            throw new IllegalArgumentException(String.format("Argument %s doesn't exist", PHOTO_ID_KEY));
        }
        mStorageId = args.getString(STORAGE_ID_KEY);
        mAdvertId = args.getLong(ADVERT_ID_KEY);
        mPhotoId = args.getLong(PHOTO_ID_KEY);
    }

    public static Bundle createBundle(@NonNull Storage storage, long advertisementId, long photoId) {
        final Bundle bundle = new Bundle();
        // The storage is stored by its lower-cased name, the same text form the advert listing
        // request sends for a storage id.
        bundle.putString(STORAGE_ID_KEY, storage.nameLowerCased());
        bundle.putLong(ADVERT_ID_KEY, advertisementId);
        bundle.putLong(PHOTO_ID_KEY, photoId);
        return bundle;
    }

    @Override
    protected void onStartLoading() {
        if (mResponse != null) {
            deliverResult(mResponse);
        } else {
            forceLoad();
        }
    }

    @Override
    public Response<Advertisement> loadInBackground() {
        Response<Advertisement> response;
        // The API takes a list of photo ids, and this loader sends exactly one.
        final List<Long> photosIds = Collections.singletonList(mPhotoId);
        try {
            response = MarketApiClient.getInstance().postDeletePhotos(mStorageId, mAdvertId, photosIds);
        } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        } catch (Resources.NotFoundException e) {
            final Bundle bundle = new Bundle();
            bundle.putString("error_message", e.getLocalizedMessage());
            bundle.putString("image_id", String.valueOf(mPhotoId));
            Analytics.getInstance().sendEvent("404", "stat", bundle);
            Logger.e(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        } catch (NoConnectionException e) {
            // Connection loss is logged as a warning only.
            Logger.w(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        }
        return response;
    }

    @Override
    public void deliverResult(Response<Advertisement> data) {
        super.deliverResult(data);
        mResponse = data;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mResponse = null;
    }
}
