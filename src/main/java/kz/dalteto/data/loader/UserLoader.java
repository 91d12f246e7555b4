/*
 * Loads a user profile by id through the SDK's API client, optionally flagged as local, and
 * delivers it wrapped in a Response. A zero id is rejected without any request. A cached Response
 * is reused only when it succeeded, so a failed load is tried again on the next start.
 * Resource-not-found failures are also reported to analytics as a "404" event.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.analytics.Analytics;

public class UserLoader extends AsyncTaskLoader<Response<User>> {
    private static final String TAG = Logger.makeLogTag(UserLoader.class.getSimpleName());
    /**
     * An id equal to this value means "no user", and onStartLoading answers it with an error
     * instead of loading.
     */
    private static final long USER_ID_EMPTY = 0;

    private static final String USER_ID = "user_id";
    private static final String IS_LOCAL = "is_local";
    private Response<User> mUserResponse;
    private boolean mIsLocal;
    private long mUserId;

    public static Bundle createBundle(long userId) {
        // Defaults the local flag to false.
        return createBundle(userId, false);
    }

    public static Bundle createBundle(long userId, boolean isLocal) {
        Bundle args = new Bundle();
        args.putLong(USER_ID, userId);
        args.putBoolean(IS_LOCAL, isLocal);
        return args;
    }

    public UserLoader(Context context, Bundle bundle) {
        super(context);
        // The id key is required. The local flag may be absent and then defaults to false.
        if (!bundle.containsKey(USER_ID)) {
            throw new IllegalStateException("You need userId to load user");
        }
        mUserId = bundle.getLong(USER_ID);
        mIsLocal = bundle.getBoolean(IS_LOCAL, false);
    }

    @Override
    protected void onStartLoading() {
        if (mUserId == USER_ID_EMPTY) {
            // Delivered on the calling thread without a background load. For example, a bundle
            // from createBundle(0) gives at once an error Response holding an
            // IllegalArgumentException.
            deliverResult(new Response<User>(new IllegalArgumentException("You can't load user with id=" + USER_ID_EMPTY)));
        } else if (mUserResponse != null && mUserResponse.isSuccess()) {
            deliverResult(mUserResponse);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        mUserResponse = null;
    }

    @Override
    public void deliverResult(Response<User> userResponse) {
        super.deliverResult(userResponse);
        mUserResponse = userResponse;
    }

    @Override
    public Response<User> loadInBackground() {
        Response<User> responseUser;
        try {
            User user = APIClient.getInstance().getUser(mUserId, mIsLocal);
            responseUser = new Response<>(user);
        } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            responseUser = new Response<>(e);
        } catch (Resources.NotFoundException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            // The exception message is sent under "error_message" with the event, and then the
            // caller gets an error Response.
            Bundle args = new Bundle();
            args.putString("error_message", e.getLocalizedMessage());
            Analytics.getInstance().sendEvent("404", "stat", args);
            responseUser = new Response<>(e);
        } catch (NoConnectionException e) {
            Logger.w(TAG, e.getLocalizedMessage(), e);
            responseUser = new Response<>(e);
        }
        return responseUser;
    }
}
