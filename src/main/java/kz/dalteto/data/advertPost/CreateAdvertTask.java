/*
 * First step of both flows: it asks the market API to create a new advert in the category, named
 * by getName, and returns that response. Its result becomes the advert that every later step works
 * on. The incoming advert is ignored.
 */
package kz.dalteto.data.advertPost;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.util.MarketLogger;

class CreateAdvertTask extends BaseAdvertCreationTask {

    private final String TAG = Logger.makeLogTag(CreateAdvertTask.class.getSimpleName());
    @NonNull
    private Category mCategory;

    CreateAdvertTask(@NonNull Category category) {
        mCategory = category;
    }

    @NonNull
    @Override
    public Response<Advertisement> sendRequest(@Nullable Advertisement advertisement) {
        Response<Advertisement> response;

        // Each exception kind is logged differently and returned inside a Response rather than
        // thrown. Server errors are reported with 0 as the advert id because this step has no
        // advert yet.
        try {
            response = MarketApiClient.getMarketInstance().postNewAdvert(mCategory.getName());
        } catch (MalformedURLException | AuthenticationException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        } catch (ServerResponseException e) {
            MarketLogger.sendAdvertPostException(TAG, 0, "postNewAdvert", e);
            response = new Response<>(e);
        } catch (NoConnectionException e) {
            Logger.w(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        }

        return response;
    }

}
