/*
 * Signs a user in on a background thread from either a social credential or an API credential
 * passed in a Bundle. A social credential alone is first exchanged for an API credential through
 * MarketApiClient. User.signIn then runs with the API credential, and any failure comes back as
 * the exception inside a Response. The signed-in user from the last delivery is kept and
 * redelivered on restart instead of signing in again.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.ApiCredential;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.SocialCredential;

public class AuthUserLoader extends AsyncTaskLoader<Response<User>> {

    private static final String TAG = Logger.makeLogTag(AuthUserLoader.class.getSimpleName());
    private static final String SOCIAL_CREDENTIAL_KEY = "social_credential";
    private static final String API_CREDENTIAL_KEY = "api_credential";

    @Nullable
    private SocialCredential mSocialCredential;
    @Nullable
    private ApiCredential mApiCredential;
    private User mUser;

    public static Bundle createBundle(SocialCredential socialCredential) {
        Bundle args = new Bundle();
        args.putParcelable(SOCIAL_CREDENTIAL_KEY, socialCredential);
        return args;
    }

    public static Bundle createBundle(ApiCredential apiCredential) {
        Bundle args = new Bundle();
        args.putParcelable(API_CREDENTIAL_KEY, apiCredential);
        return args;
    }

    public AuthUserLoader(Context context, Bundle args) {
        super(context);
        mSocialCredential = args.getParcelable(SOCIAL_CREDENTIAL_KEY);
        mApiCredential = args.getParcelable(API_CREDENTIAL_KEY);
        // Each createBundle overload stores only one credential, so at least one must be present
        // or the constructor throws IllegalArgumentException.
        if (mSocialCredential == null && mApiCredential == null) {
            throw  new IllegalArgumentException("You should pass arguments through createBundle");
        }
    }

    @Override
    public Response<User> loadInBackground() {
        MarketApiClient marketApiClient = MarketApiClient.getMarketInstance();
        Response<User> response;
        try {
            // When both credentials are present the API credential wins and no social exchange
            // occurs; the exchanged credential is stored in the field, so a later reload skips the
            // exchange.
            if (mSocialCredential != null && mApiCredential == null) {
                mApiCredential = marketApiClient.postSocialAuthorisation(mSocialCredential);
            }
            assert mApiCredential != null;
            User user = User.signIn(mApiCredential);
            response = new Response<>(user);
        } catch (MalformedURLException | AuthenticationException | ServerResponseException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        } catch (Resources.NotFoundException e) {
            // A not-found error is also reported as a 404 analytics event, with the localized
            // message under error_message, before being logged.
            Bundle bundle = new Bundle();
            bundle.putString("error_message", e.getLocalizedMessage());
            Analytics.getInstance().sendEvent("404", "stat", bundle);
            Logger.e(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        } catch (NoConnectionException e) {
            Logger.w(TAG, e.getLocalizedMessage(), e);
            response = new Response<>(e);
        }
        return response;
    }

    @Override
    protected void onStartLoading() {
        if (mUser != null) {
            deliverResult(new Response<>(mUser));
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Response<User> data) {
        super.deliverResult(data);
        // Only the user is cached, not the whole response; when result is null, the next start
        // loads again.
        mUser = data.result;
    }
}
