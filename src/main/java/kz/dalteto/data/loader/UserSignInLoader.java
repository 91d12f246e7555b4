/*
 * Signs a user in with email and password on a background thread and delivers the user or the
 * failure in a Response. A successful Response is cached and redelivered on later starts. A
 * missing or failed one causes a new sign-in attempt.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.MarketApiErrorCodes;

public class UserSignInLoader extends AsyncTaskLoader<Response<User>> {
    private static final String TAG = Logger.makeLogTag(UserSignInLoader.class.getSimpleName());

    private static final String USER_EMAIL = "user_email";
    private static final String USER_PASSWORD = "user_password";
    private String mEmail;
    private String mPassword;
    private Response<User> mUserResponse;

    public static Bundle createBundle(String email, String password) {
        Bundle args = new Bundle();
        args.putString(USER_EMAIL, email);
        args.putString(USER_PASSWORD, password);
        return args;
    }

    public UserSignInLoader(Context context, Bundle bundle) {
        super(context);
        // Only the email key is checked. A missing password reaches User.signIn as null.
        if (!bundle.containsKey(USER_EMAIL)) {
            throw new IllegalStateException("You need userId to load user");
        }
        mEmail = bundle.getString(USER_EMAIL);
        mPassword = bundle.getString(USER_PASSWORD);
    }

    @Override
    protected void onStartLoading() {
        // For example, after a wrong password the cached Response is a failure, so the next start
        // calls User.signIn again instead of replaying the error.
        if (mUserResponse == null || !mUserResponse.isSuccess()) {
            forceLoad();
        } else {
            deliverResult(mUserResponse);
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
            User user = User.signIn(mEmail, mPassword);
            responseUser = new Response<>(user);
        } catch (AuthenticationException e) {
            // The invalid login/password code is logged only as a warning and counted with a
            // "wrong_login_password" analytics event. Any other authentication error code is
            // logged as an error.
            if (e.getApiErrorCode() == MarketApiErrorCodes.AUTH_INVALID_LOGIN_PASSWORD) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                Analytics.getInstance().sendEvent("wrong_login_password", "auth");
            } else {
                Logger.e(TAG, e.getLocalizedMessage(), e);
            }
            responseUser = new Response<>(e);
        } catch (Exception e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            responseUser = new Response<>(e);
        }
        return responseUser;
    }
}
