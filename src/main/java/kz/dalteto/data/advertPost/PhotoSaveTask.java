/*
 * Uploads photos that are PhotoUpload instances not yet marked sent, one request each. It targets
 * the original advert when one is set and otherwise the advert from the previous step. After each
 * successful upload it posts an OnPhotoLoaded event on the main thread, and it stops at the first
 * unsuccessful or throwing request. When nothing is uploaded, the incoming advert is passed on
 * unchanged.
 */
package kz.dalteto.data.advertPost;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;
import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.PhotoUpload;
import kz.dalteto.util.MarketLogger;

class PhotoSaveTask extends BaseAdvertCreationTask {

    private final String TAG = Logger.makeLogTag(PhotoSaveTask.class.getSimpleName());
    /**
     * Bound to the main looper so bus events are posted from the main thread rather than the
     * loader's background thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private List<? extends Photo> mPhotos;

    PhotoSaveTask(@NonNull List<? extends Photo> photo) {
        mPhotos = photo;
    }

    @NonNull
    @Override
    public Response<Advertisement> sendRequest(@Nullable Advertisement advertisement) {
        Response<Advertisement> response = null;
        if (advertisement == null && mOriginalAdvertisement == null) {
            response = new Response<>(new IllegalArgumentException("Advertisement is null"));
        } else {

            MarketApiClient api = MarketApiClient.getMarketInstance();
            Advertisement adToSend = mOriginalAdvertisement != null ? mOriginalAdvertisement : advertisement;
            for (int i = 0; i < mPhotos.size(); i++) {
                Photo photo = mPhotos.get(i);
                // Photos that are not PhotoUpload instances, or are already marked sent, are
                // skipped without a request.
                if (photo instanceof PhotoUpload && !((PhotoUpload) photo).isSent()) {
                    try {
                        // Counted by list position with skipped photos included: if index 0 was
                        // already sent and index 1 uploads, the event carries 2.
                        final int loadedCount = i + 1;
                        PhotoUpload photoUpload = (PhotoUpload) photo;
                        response = api.postAddPhoto(adToSend, photoUpload);
                        // The sent flag is set only when uploading to the original advert, so a
                        // later run over this list in edit mode skips those photos.
                        if (response.isSuccess() && mOriginalAdvertisement != null) {
                            photoUpload.setIsSent(true);
                        }
                        if (!response.isSuccess()) {
                            break;
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TorvilioBus.getBus().post(new AdvertCreateLoader.OnPhotoLoaded(loadedCount));
                            }
                        });
                    } catch (MalformedURLException | AuthenticationException | NoConnectionException e) {
                        Logger.e(TAG, e.getLocalizedMessage(), e);
                        response = new Response<>(e);
                        break;
                    } catch (ServerResponseException e) {
                        MarketLogger.sendAdvertPostException(TAG, adToSend.getId(), "postSavePhotos", e);
                        response = new Response<>(e);
                        break;
                    }
                }
            }

            // Still null means no request was made, so the previous advert is returned and the
            // next step keeps working on it. Otherwise the last upload's response is what the
            // loader passes on.
            if (response == null) {
                response = new Response<>(advertisement);
            }
        }

        return response;
    }

}
