/*
 * Runs social sign-in through the Facebook, Google and VK SDKs and turns each provider's result
 * into a SocialCredential that is posted to the market API. Every provider path ends in
 * sendSocialCredentialAuth. Facebook gets there through a Graph "me" request for the email, VK
 * through onResult, and Google through a sign-in intent whose account name feeds GoogleTokenLoader
 * to fetch an OAuth token. A credential without an email takes a per-platform stored email, or
 * else asks for one through EmailFragmentDialog, whose answer comes back through onActivityResult.
 * SocialUserLoader then posts the credential; success reaches SocialAuthCallback.onSignIn, and
 * server errors go through onServerResponse, so setSocialButtons must run first to set that
 * callback.
 */
package kz.dalteto.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import kz.albevo.sdk.api.models.ApiCredential;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.MarketApiErrorCodes;
import kz.dalteto.model.SocialCredential;
import kz.dalteto.model.SocialNetwork;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.SocialButton;
import kz.dalteto.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the SDK and loader callback interfaces itself, so this one instance receives Facebook
 * login results, VK tokens, Google token loader results and activation-email responses. Subclasses
 * build the view and then call setSocialButtons.
 */
public abstract class BaseAuthFragment extends BaseFragment implements
        SocialButton.SocialConfiguration, FacebookCallback<LoginResult>, VKCallback<VKAccessToken>,
        LoaderManager.LoaderCallbacks<Response<SocialCredential>>, Response.Listener,
        GoogleApiClient.ConnectionCallbacks {
    private static final String TAG = Logger.makeLogTag(BaseAuthFragment.class.getSimpleName());
    /**
     * Activity request code for the Google sign-in intent, matched in onActivityResult.
     */
    private static final int RC_GOOGLE_SIGN_IN = 1001;
    /**
     * Loader ids. RC_USER_SIGN_IN is also passed to handleException, so onServerResponse can tell
     * a sign-in failure from other requests.
     */
    private static final int RC_GOOGLE_TOKEN_LOADER = 1002;
    private static final int RC_USER_SIGN_IN = 1003;
    /**
     * Extra keys set on the hand-built VKServiceActivity intent in startLoginActivity.
     */
    private static final String KEY_TYPE = "arg1";
    private static final String KEY_SCOPE_LIST = "arg2";
    private static final String KEY_SDK_CUSTOM_INITIALIZE = "arg4";
    private static final String EMAIL = "email";
    private static final String TOKEN_KEY = "token";
    private static final String SOCIAL_CREDENTIAL_KEY = "social_credential";
    private static final String FIELDS = "fields";
    /**
     * Value of the Graph "fields" parameter, so the "me" response carries the id and email.
     */
    private static final String FACEBOOK_LOGIN_SCOPES = "id, email";
    /**
     * Target request code for EmailFragmentDialog, which hands its result straight to
     * onActivityResult.
     */
    private static final int RC_EMAIL_FORM = 0x3;
    private GoogleApiClient mGoogleApiClient;
    private CallbackManager mFacebookManager;
    private SocialAuthCallback mSocialAuthCallback;
    /**
     * Set after the first connect, so the default Google account is cleared only once per fragment
     * instance.
     */
    private boolean mClearedDefaultGoogleAccount;
    /**
     * Credential currently being signed in. It is kept here and in saved state, so the email
     * dialog result and later server errors can still reach it.
     */
    @Nullable
    private SocialCredential mSocialCredential;

    /**
     * Receiver of sign-in outcomes. It is set by setSocialButtons and called on most success and
     * failure paths.
     */
    public interface SocialAuthCallback {
        /**
         * Called with the user returned by SocialUserLoader when the sign-in response succeeds
         * with a non-null result.
         */
        @UiThread
        void onSignIn(User user);

        /**
         * Called when the server answers error code 100, with the pending credential's email,
         * which may be null.
         */
        @UiThread
        void onSignUp(@Nullable String email);

        /**
         * Receives a MarketApiErrorCodes constant or a raw API error code; getErrorCodeMessageRes
         * maps these to text.
         */
        @UiThread
        void onError(int errorCode);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any button is set up, because setFacebook registers against it and
        // onActivityResult forwards every result to it.
        mFacebookManager = CallbackManager.Factory.create();
        
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // The client is built with email scope and connected here; onConnected then clears its
        // default account.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .addConnectionCallbacks(this)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        // Disconnects only when connected, because the client may still be connecting or may have
        // failed.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to the Facebook and VK SDKs first; each acts only on its own
        // request codes.
        mFacebookManager.onActivityResult(requestCode, resultCode, data);
        VKSdk.onActivityResult(requestCode, resultCode, data, this);
        // A failed or missing Google sign-in result is dropped in handleSignInResult without
        // calling the callback.
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }

        if (requestCode == RC_EMAIL_FORM) {
            // RESULT_OK comes from EmailFragmentDialog's save click, which puts the entered email
            // into the result intent.
            if (resultCode == Activity.RESULT_OK) {
                String email = data.getStringExtra(EmailFragmentDialog.EMAIL_KEY);
                onEmailSubmitted(email);
            } else {
                // user cancelled the email form
                mSocialAuthCallback.onError(MarketApiErrorCodes.ERROR_USER_CANCEL);
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // clearDefaultAccountAndReconnect triggers another connect, and the flag keeps that second
        // onConnected from clearing again.
        if (!mClearedDefaultGoogleAccount) {
            mGoogleApiClient.clearDefaultAccountAndReconnect();
            mClearedDefaultGoogleAccount = true;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Held final so the Graph callback can build the credential from the same token.
        final AccessToken accessToken = loginResult.getAccessToken();
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The email stays null when the response lacks an "email" field;
                        // sendSocialCredentialAuth then falls back to a stored email or the
                        // dialog.
                        String email = null;
                        try {
                            email = object.getString(EMAIL);
                        } catch (JSONException e) {
                            Logger.w(TAG, e.getLocalizedMessage(), e);
                            Analytics.getInstance().sendEvent("no_email_facebook", "auth");
                        }

                        SocialCredential facebookToken = new SocialCredential(accessToken, email);
                        sendSocialCredentialAuth(facebookToken);
                    }
                }
        );

        Bundle parameters = new Bundle();
        parameters.putString(FIELDS, FACEBOOK_LOGIN_SCOPES);
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void sendSocialCredentialAuth(@NonNull SocialCredential socialCredential) {
        mSocialCredential = socialCredential;
        if (socialCredential.getEmail() == null) {
            String storedEmail = AppSettings.getEditor().getString(
                    socialCredential.getPlatform().platform,
                    null
            );
            if (AppUtils.isEmpty(storedEmail)) {
                showEmailFormDialog();
            } else {
                socialCredential.setEmail(storedEmail);
                startUserSignInLoader(socialCredential);
            }
        } else {
            startUserSignInLoader(socialCredential);
        }
    }

    /**
     * Shows the full-screen loader, then creates the sign-in loader only if none with
     * RC_USER_SIGN_IN exists. A second call while one is running therefore starts no new request.
     */
    private void startUserSignInLoader(@NonNull SocialCredential socialCredential) {
        Bundle args = SocialUserLoader.createBundle(socialCredential);
        // full-screen loader
        startLoader(Loadable.FULL);
        Loader<Response<User>> loader = getLoaderManager().getLoader(RC_USER_SIGN_IN);
        if (loader == null) {
            getLoaderManager().restartLoader(RC_USER_SIGN_IN, args, new LoaderManager.LoaderCallbacks<Response<User>>() {
                @Override
                public Loader<Response<User>> onCreateLoader(int id, Bundle args) {
                    return new SocialUserLoader(getContext(), args);
                }

                @Override
                public void onLoadFinished(Loader<Response<User>> loader, Response<User> data) {
                    // The full-screen loader is hidden before the result is routed, on both
                    // success and failure.
                    stopLoader(Loadable.FULL);
                    if (data.isSuccess() && data.result != null) {
                        mSocialAuthCallback.onSignIn(data.result);
                    } else {
                        // After a failed sign-in every social session is logged out, and the error
                        // goes on tagged with RC_USER_SIGN_IN.
                        SocialNetwork.logOutAll();
                        handleException(data.exception, RC_USER_SIGN_IN);
                    }
                    // The loader is destroyed after each delivery, so the next sign-in creates a
                    // new SocialUserLoader with new arguments instead of redelivering its cached
                    // user.
                    getLoaderManager().destroyLoader(RC_USER_SIGN_IN);
                }

                @Override
                public void onLoaderReset(Loader<Response<User>> loader) {
                }
            });
        }
    }

    @Override
    public void onServerResponse(ServerResponseException e, int requestCode) {
        // Other requests get the base handling first. The switch below runs for every request
        // code.
        if (requestCode != RC_USER_SIGN_IN) {
            super.onServerResponse(e, requestCode);
        }
        switch (e.getApiErrorCode()) {
            // no such user
            case 100:
                // Code 100 turns into a sign-up prompt with the pending email. Without a pending
                // credential it is reported as an error instead.
                if (mSocialCredential != null) {
                    mSocialAuthCallback.onSignUp(mSocialCredential.getEmail());
                } else {
                    mSocialAuthCallback.onError(e.getApiErrorCode());
                }
                break;
            // account not activated yet
            case MarketApiErrorCodes.ID_AUTH_NOT_ACTIVATED_YET:
                // When the error carries an activation token, the activation email is re-sent with
                // this fragment as listener; onResponse only logs the outcome.
                Map<String, Object> raw = e.getRaw();
                if (raw != null && raw.containsKey(TOKEN_KEY)) {
                    Object token = raw.get(TOKEN_KEY);
                    MarketApiClient.getMarketInstance().sendEmailActivation(String.valueOf(token), this);
                }
                // With a known email the user sees a snackbar naming it. Without one, this case
                // falls through and reports ID_AUTH_NOT_ACTIVATED_YET as an error.
                if (mSocialCredential != null && mSocialCredential.getEmail() != null) {
                    String message = getString(R.string.fragment_auth_error_not_activated_yet_fmt, mSocialCredential.getEmail());
                    showSnackbar(getView(), message);
                    break;
                }
            default:
                mSocialAuthCallback.onError(e.getApiErrorCode());
        }
    }

    @Override
    public void onResponse(Response response, Exception e) {
        // Only failures are logged: a lost connection as a warning, anything else as an error.
        // Success is ignored.
        if (!response.isSuccess()) {
            if (e instanceof NoConnectionException) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
            } else {
                Logger.e(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Maps error codes to string resources. Any code not listed, including code 100 and other raw
     * server codes, gives unknown_error.
     */
    @StringRes
    protected int getErrorCodeMessageRes(int errorCode) {
        switch (errorCode) {
            case MarketApiErrorCodes.ID_AUTH_ACTIVATE_ERROR:
                return R.string.fragment_auth_error_activate_retry;
            case MarketApiErrorCodes.ERROR_USER_CANCEL:
                return R.string.fragment_auth_error_user_cancel;
            case MarketApiErrorCodes.ID_AUTH_NOT_ACTIVATED_YET:
                return R.string.fragment_auth_error_not_activated_yet;
            case MarketApiErrorCodes.AUTH_INVALID_LOGIN_PASSWORD:
                return R.string.fragment_sign_in_invalid_login;
            case MarketApiErrorCodes.ID_AUTH_IS_DISABLED_ERROR:
                return R.string.fragment_auth_error_blacklist_user;
            case MarketApiErrorCodes.ERROR_VK:
                return R.string.fragment_auth_error_vk;
            case MarketApiErrorCodes.ERROR_FACEBOOK:
                return R.string.fragment_auth_error_facebook;
            case MarketApiErrorCodes.ERROR_FACEBOOK_CANCEL:
                return R.string.fragment_auth_error_facebook_cancel;
            case MarketApiErrorCodes.ERROR_GOOGLE:
                return R.string.fragment_auth_error_google;
        }

        return R.string.unknown_error;
    }

    @Override
    public void onResult(VKAccessToken res) {
        // A null VK token is reported as ERROR_VK instead of starting sign-in.
        if (res != null) {
            SocialCredential vkToken = new SocialCredential(res);
            sendSocialCredentialAuth(vkToken);
        } else {
            mSocialAuthCallback.onError(MarketApiErrorCodes.ERROR_VK);
        }
    }

    @Override
    public void onCancel() {
        // A cancelled Facebook login is reported as ERROR_FACEBOOK_CANCEL.
        mSocialAuthCallback.onError(MarketApiErrorCodes.ERROR_FACEBOOK_CANCEL);
    }

    @Override
    public void onError(FacebookException error) {
        Logger.e(TAG, error.getLocalizedMessage(), error);
        mSocialAuthCallback.onError(MarketApiErrorCodes.ERROR_FACEBOOK);
    }

    @Override
    public void onError(VKError error) {
        // VK errors are logged with reason and message before ERROR_VK is reported.
        Logger.e(TAG, error.errorReason + '\n' + error.errorMessage);
        mSocialAuthCallback.onError(MarketApiErrorCodes.ERROR_VK);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that, if the fragment is recreated while the email dialog is open,
        // onEmailSubmitted still finds the credential instead of throwing.
        outState.putParcelable(SOCIAL_CREDENTIAL_KEY, mSocialCredential);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here rather than in onCreate; a null bundle leaves the current value in
            // place.
            mSocialCredential = savedInstanceState.getParcelable(SOCIAL_CREDENTIAL_KEY);
        }
    }

    @Override
    public int getFullId() {
        // Id of the view used by startLoader and stopLoader for Loadable.FULL.
        return R.id.base_auth_fragment_full_loader_id;
    }

    /**
     * Must be called after onCreateView, because it looks the buttons up in getView() and throws
     * when there is no view. Each id must resolve to a SocialButton, and this fragment becomes its
     * SocialConfiguration. The given callback replaces any earlier one.
     */
    protected void setSocialButtons(
            SocialAuthCallback signUpCallback,
            @IdRes int... socialButtonIds
    ) {
        if (getView() == null) {
            throw new NullPointerException("You should create view inside the onCreateView");
        }

        mSocialAuthCallback = signUpCallback;
        for (int socialButtonId : socialButtonIds) {
            SocialButton socialButton = (SocialButton) getView().findViewById(socialButtonId);
            socialButton.setSocialConfiguration(this);
        }
    }

    @Override
    public void setFacebook(Button facebookView) {
        // Registers this fragment for Facebook login results on the manager that onActivityResult
        // feeds. Login asks only for the email read permission.
        LoginManager.getInstance().registerCallback(mFacebookManager, this);
        facebookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(
                        BaseAuthFragment.this,
                        Arrays.asList(EMAIL)
                );
            }
        });
    }

    @Override
    public void setGoogle(Button googleView) {
        googleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent comes from the connected client, and its result returns to
                // onActivityResult under RC_GOOGLE_SIGN_IN.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
            }
        });
    }

    @Override
    public void setVK(Button vkontakteView) {
        vkontakteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VK login asks for the email and offline scopes.
                startLoginActivity(EMAIL, "offline");
            }
        });
    }

    @Override
    public Loader<Response<SocialCredential>> onCreateLoader(int id, Bundle args) {
        return new GoogleTokenLoader(getContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<Response<SocialCredential>> loader, Response<SocialCredential> data) {
        // On failure the response is expected to carry an exception, which is logged before
        // ERROR_GOOGLE is reported.
        if (data.isSuccess() && data.result != null) {
            SocialCredential googleAccessToken = data.result;
            sendSocialCredentialAuth(googleAccessToken);
        } else {
            Logger.e(TAG, data.exception.getLocalizedMessage(), data.exception);
            mSocialAuthCallback.onError(MarketApiErrorCodes.ERROR_GOOGLE);
        }
        // Destroyed after each result, so the next Google sign-in starts a new loader for the new
        // account.
        getLoaderManager().destroyLoader(RC_GOOGLE_TOKEN_LOADER);
    }

    @Override
    public void onLoaderReset(Loader<Response<SocialCredential>> loader) {
    }

    /**
     * A null result, a failed sign-in or a missing account ends here without any callback.
     */
    private void handleSignInResult(@Nullable GoogleSignInResult result) {
        if (result != null && result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            if (account != null) {
                Bundle args = GoogleTokenLoader.createBundle(account);
                AppUtils.initLoader(RC_GOOGLE_TOKEN_LOADER, args, this, getLoaderManager());
            }
        }
    }

    /**
     * Builds the VK authorization intent by hand. Its request code is the Authorization outer
     * code, so VKSdk.onActivityResult in onActivityResult picks up the result.
     */
    private void startLoginActivity(String... scopes) {
        ArrayList<String> scopeList = new ArrayList<>(Arrays.asList(scopes));
        Intent intent = new Intent(getContext(), VKServiceActivity.class);
        intent.putExtra(KEY_TYPE, VKServiceActivity.VKServiceType.Authorization.name());
        intent.putExtra(KEY_SDK_CUSTOM_INITIALIZE, VKSdk.isCustomInitialize());
        intent.putStringArrayListExtra(KEY_SCOPE_LIST, scopeList);
        startActivityForResult(intent, VKServiceActivity.VKServiceType.Authorization.getOuterCode());
    }

    private void showEmailFormDialog() {
        EmailFragmentDialog fragmentDialog = new EmailFragmentDialog();
        // Targeting this fragment with RC_EMAIL_FORM lets the dialog hand its result straight to
        // onActivityResult.
        fragmentDialog.setTargetFragment(this, RC_EMAIL_FORM);
        fragmentDialog.show(getFragmentManager().beginTransaction(), null);
    }

    /**
     * Stores the email under the platform name, so the next login on that platform without an
     * email skips the dialog. Then it continues sign-in with the updated credential; it needs
     * mSocialCredential to be set.
     */
    private void onEmailSubmitted(@NonNull String email) {
        if (mSocialCredential == null) {
            throw new NullPointerException("SocialCredential can not be null");
        }
        AppSettings.getEditor().putString(mSocialCredential.getPlatform().platform, email);
        mSocialCredential.setEmail(email);
        startUserSignInLoader(mSocialCredential);
    }

    /**
     * Fetches an OAuth token with GoogleAuthUtil.getToken off the main thread for the account
     * named in its arguments. It wraps either the token as a Google SocialCredential or the
     * exception in a Response.
     */
    private static class GoogleTokenLoader extends AsyncTaskLoader<Response<SocialCredential>> {
        private static final String SCOPES = "oauth2:profile email";
        private static final String ACCOUNT_NAME_KEY = "accountName";
        private String mAccountName;

        GoogleTokenLoader(Context context, Bundle args) {
            super(context);
            String accountName = args.getString(ACCOUNT_NAME_KEY);
            // A missing account name fails at loader creation.
            if (accountName == null) {
                throw new NullPointerException("accountName can't be null");
            }
            mAccountName = accountName;
        }

        public static Bundle createBundle(GoogleSignInAccount account) {
            Bundle args = new Bundle();
            // The sign-in account's email is the account name. A null email makes the constructor
            // throw.
            args.putString(ACCOUNT_NAME_KEY, account.getEmail());
            return args;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // No result is cached, so every start fetches the token again.
            forceLoad();
        }

        @Override
        public Response<SocialCredential> loadInBackground() {
            Response<SocialCredential> response;
            try {
                String token = GoogleAuthUtil.getToken(getContext(), mAccountName, SCOPES);
                SocialCredential accessToken = new SocialCredential(
                        token,
                        mAccountName,
                        SocialNetwork.GooglePlus
                );
                response = new Response<>(accessToken);
            } catch (IOException | GoogleAuthException e) {
                // IO and Google auth failures come back as a failed Response instead of being
                // thrown.
                Logger.e(TAG, e.getLocalizedMessage(), e);
                response = new Response<>(e);
            }
            return response;
        }
    }

    /**
     * Posts a SocialCredential to the market API and signs the user in from the returned
     * ApiCredential. The last delivered user is kept so a restart does not post again.
     */
    private static class SocialUserLoader extends AsyncTaskLoader<Response<User>> {
        private static final String SOCIAL_CREDENTIAL_KEY = "social_credential";
        private SocialCredential mSocialCredential;
        private User mUser;

        public static Bundle createBundle(SocialCredential socialCredential) {
            Bundle args = new Bundle();
            args.putParcelable(SOCIAL_CREDENTIAL_KEY, socialCredential);
            return args;
        }

        SocialUserLoader(Context context, Bundle bundle) {
            super(context);
            mSocialCredential = bundle.getParcelable(SOCIAL_CREDENTIAL_KEY);
        }

        @Override
        public Response<User> loadInBackground() {
            Response<User> response;
            try {
                MarketApiClient apiClient = MarketApiClient.getMarketInstance();
                ApiCredential apiCredential = apiClient.postSocialAuthorisation(mSocialCredential);
                // The credential's email is copied onto the returned ApiCredential before
                // User.signIn.
                apiCredential.setEmail(mSocialCredential.getEmail());
                response = new Response<>(User.signIn(apiCredential));
            } catch (MalformedURLException | AuthenticationException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
                response = new Response<>(e);
            } catch (ServerResponseException e) {
                // Server errors are logged together with the credential that was sent.
                Logger.e(TAG, e.getLocalizedMessage() + "\nSocialCredential: " + mSocialCredential.toString(), e);
                response = new Response<>(e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                response = new Response<>(e);
            }
            return response;
        }

        @Override
        protected void onStartLoading() {
            // A cached user is redelivered without another network call. After a failure mUser is
            // null, so the next start loads again.
            if (mUser != null) {
                deliverResult(new Response<>(mUser));
            } else {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Response<User> data) {
            super.deliverResult(data);
            // Caches the delivered result, which is null on failure.
            mUser = data.result;
        }
    }

    /**
     * Asks for an email when a social credential has none. It reports back by calling the target
     * fragment's onActivityResult with RESULT_OK and the email.
     */
    public static class EmailFragmentDialog extends DialogFragment implements View.OnClickListener {
        public static final String EMAIL_KEY = "email";
        private EditText mEmailEditText;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Not cancelable, so back presses and outside touches do not close it.
            setCancelable(false);
        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();
            Window window = dialog.getWindow();
            if (window != null) {
                // Stretches the dialog to full width; the height follows its content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            getDialog().setTitle(R.string.fragment_dialog_email_form_title);
            return inflater.inflate(R.layout.dialog_fragment_email, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mEmailEditText = (EditText) view.findViewById(R.id.fragment_dialog_email_edit_text);
            view.findViewById(R.id.fragment_dialog_email_save).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Editable email = mEmailEditText.getText();
            // Empty or badly formed input keeps the dialog open and shows an error on the field.
            if (!TextUtils.isEmpty(email) && AppUtils.isValidEmail(email)) {
                AppUtils.hideKeyboard(getView());
                Intent result = new Intent();
                result.putExtra(EMAIL_KEY, email.toString());
                // Calls the target directly with the request code set in showEmailFormDialog,
                // because a target fragment gets no activity result on its own.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                dismiss();
            } else {
                mEmailEditText.setError(getString(R.string.input_invalid_email));
            }
        }
    }
}
