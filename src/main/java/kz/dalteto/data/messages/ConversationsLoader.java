/*
 * Loads the conversations for one advert and the current user on a background thread, and hands
 * them back as a Response. Callers build the arguments with createBundle and pass that bundle to
 * the constructor, which reads the advert id and limit once. Every start of the loader then
 * triggers a new network request.
 */
package kz.dalteto.data.messages;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.Auth;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.messages.ConversationResponse;

public class ConversationsLoader extends AsyncTaskLoader<Response<ConversationResponse>> {
    private static final String ADVERT_ID = "advert_id";
    private static final String LIMIT = "limit";
    private long mAdvertId;
    private int mLimit;

    public static Bundle createBundle(long advertId, int maxConversationsNumber) {
        Bundle bundle = new Bundle();
        bundle.putLong(ADVERT_ID, advertId);
        bundle.putInt(LIMIT, maxConversationsNumber);
        return bundle;
    }

    /**
     * A missing key reads as 0, since Bundle getters return 0 for absent long and int values.
     */
    public ConversationsLoader(final Context context, @NonNull Bundle arguments) {
        super(context);
        mAdvertId = arguments.getLong(ADVERT_ID);
        mLimit = arguments.getInt(LIMIT);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // No result is kept between starts, so the request runs again each time the loader is
        // started.
        forceLoad();
    }

    @Override
    public Response<ConversationResponse> loadInBackground() {
        Response<ConversationResponse> response = null;

        try {
            Auth user = User.getCurrentUser();
            response = MarketApiClient.getMarketInstance().getAllConversations(user, mLimit, 0, mAdvertId);
        } catch (MalformedURLException | ServerResponseException | AuthenticationException | NoConnectionException e) {
            response = new Response<>(e);
        }

        return response;
    }
}
