/*
 * Common parent of the steps the loader runs in order. sendRequest receives the previous step's
 * advert, and an optional original advert redirects some steps to the advert being edited.
 */
package kz.dalteto.data.advertPost;

import android.support.annotation.Nullable;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.network.Response;

abstract class BaseAdvertCreationTask {

    @Nullable
    protected Advertisement mOriginalAdvertisement;

    void setOriginalAdvertisement(@Nullable Advertisement originalAdvertisement) {
        mOriginalAdvertisement = originalAdvertisement;
    }

    abstract public Response<Advertisement> sendRequest(@Nullable Advertisement advertisement);

}
