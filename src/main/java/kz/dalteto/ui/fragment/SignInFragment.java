/*
 * Runs email/password sign-in inside AuthActivity. login() checks the fields, shows the full
 * loader, and restarts UserSignInLoader with id L_USER_SIGN_IN; mUserSignInCallbacks either
 * completes sign-in through onSignIn or sends an analytics event and passes the failure to
 * handleException with RC_AUTHORIZATION_ERROR. The overridden error callbacks then pick a
 * snackbar, the forbidden dialog with an activation-resend button, or the invalid-login message.
 * That message counts failures in mRetryCount and offers password restore after enough of them.
 * mAuthEvent listens on TorvilioBus only between onViewCreated and onDestroyView, and saved state
 * brings back the forbidden dialog and a sign-in that was still running.
 */
package kz.dalteto.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.MarketApiErrorCodes;
import kz.dalteto.data.MarketSdkCodesHandler;
import kz.dalteto.data.favorite.MarketFavoriteManager;
import kz.dalteto.data.loader.UserSignInLoader;
import kz.dalteto.service.MarketFirebaseTokenService;
import kz.dalteto.ui.AuthActivity;
import kz.dalteto.ui.BaseActivity;
import kz.dalteto.ui.RestorePasswordActivity;
import kz.dalteto.ui.SignUpActivity;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.MarketLogger;

/**
 * Фрагмент входа в клиент
 */
public class SignInFragment extends BaseAuthFragment implements View.OnClickListener,
    BaseAuthFragment.SocialAuthCallback {
    private static final String TAG = Logger.makeLogTag("SignInFragment");

    /**
     * Ключи используемые для {@link Bundle}
     */
    private static final String DIALOG_SHOWN_KEY = "dialog_shown";
    /**
     * Bundle key recording whether the full loader started by login() was running at save time.
     */
    private static final String IS_LOADER_SHOWN = "is_loader_shwon";
    /**
     * Argument key for the email that prefills the login field.
     */
    private static final String LOGIN_KEY = "login";

    /**
     * Идентификатор загрузчика входа
     */
    private static final int L_USER_SIGN_IN = 0;
    /**
     * Код по которому будет обрабатываться AuthenticationError
     */
    private static final int RC_AUTHORIZATION_ERROR = 1;

    /**
     * The snackbar offers password restore once mRetryCount reaches this value. For example, the
     * first two wrong-login failures show the plain message, and the third and later ones add the
     * restore action.
     */
    private static final int RESTORE_PASSWORD_THRESHOLD = 3;

    /**
     * Количество попыток входа при неправильно заданном пароле
     */
    private int mRetryCount = 0;

    private EditText mLoginEditText;
    private EditText mPasswordEditText;
    private Button mSignInButton;
    private TextInputLayout mLoginWrapper;
    private TextInputLayout mPasswordWrapper;
    /**
     * Non-null from showForbiddenDialog until that dialog's dismiss listener clears it; this is
     * the only dialog the field holds.
     */
    private Dialog mDialog;

    /**
     * Because login() uses restartLoader, each attempt builds a fresh UserSignInLoader from the
     * new credentials bundle instead of reusing an earlier result.
     */
    private LoaderManager.LoaderCallbacks<Response<User>> mUserSignInCallbacks =
        new LoaderManager.LoaderCallbacks<Response<User>>() {
            @Override
            public Loader<Response<User>> onCreateLoader(int id, Bundle args) {
                return new UserSignInLoader(getActivity(), args);
            }

            @Override
            public void onLoadFinished(Loader<Response<User>> loader, Response<User> response) {
                // Hides whichever loader is up before the result is handled.
                stopLoader(Loadable.ANY);
                if (response.isSuccess()) {
                    onSignIn(response.result);
                } else {
                    // On failure: send an "error_auth" analytics event with the message, pass the
                    // exception on tagged with RC_AUTHORIZATION_ERROR, and enable the inputs
                    // again. On success, onSignIn enables them instead.
                    Throwable t = response.exception;
                    Bundle bundle = new Bundle();
                    bundle.putString("error_message", t.getLocalizedMessage());
                    Analytics.getInstance().sendEvent("error_auth", "auth", bundle);

                    handleException(t, RC_AUTHORIZATION_ERROR);
                    toggleViewStates(true);
                }
            }

            // Left empty because the callbacks keep no reference to the loader's data.
            @Override
            public void onLoaderReset(Loader<Response<User>> loader) {

            }
        };

    /**
     * События регистрации
     */
    private Object mAuthEvent = new Object() {
        // Copies the email of a newly registered user into the login field. The isAdded check
        // skips events that arrive while the fragment is detached.
        @Subscribe
        public void onSignUp(@NonNull User.OnRegisteredEvent event) {
            if (isAdded()) {
                mLoginEditText.setText(event.email);
            }
        }
    };

    /**
     * A null tempEmail is allowed and simply leaves the login field empty.
     */
    public static SignInFragment newInstance(@Nullable String tempEmail) {
        SignInFragment fragment = new SignInFragment();

        Bundle args = new Bundle();
        args.putString(LOGIN_KEY, tempEmail);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be AuthActivity, because onSignIn casts getActivity() to it.
        if (!(getActivity() instanceof AuthActivity)) {
            throw new RuntimeException(SignInFragment.class.getSimpleName() +
                " is used to work in AuthActivity.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        ActionBar toolbar = ((BaseActivity) getActivity()).initToolbar(R.id.layout_toolbar);
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.fragment_sign_in_title);


        mLoginEditText = (EditText) v.findViewById(R.id.fragment_sign_in_login);
        mPasswordEditText = (EditText) v.findViewById(R.id.fragment_sign_in_password);
        mLoginWrapper = (TextInputLayout) v.findViewById(R.id.fragment_sign_in_login_wrapper);
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // actionId can carry flag bits, so it is masked with IME_MASK_ACTION before
                // comparing; both Done and Next on the password field submit the form.
                if ((id & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE ||
                    (id & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {
                    login();
                    handled = true;
                }

                return handled;
            }
        });
        mPasswordWrapper = (TextInputLayout) v.findViewById(R.id.fragment_sign_in_password_wrapper);
        mSignInButton = (Button) v.findViewById(R.id.fragment_sign_in_button);
        mSignInButton.setOnClickListener(this);
        setSocialButtons(
            this,
            R.id.fragment_sign_in_facebook,
            R.id.fragment_sign_in_google,
            R.id.fragment_sign_in_vk
        );

        v.findViewById(R.id.fragment_sign_in_registration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity starts this request, so the result arrives in the activity's
                // onActivityResult with request code AuthActivity.SIGN_UP_REQUEST_CODE unchanged.
                getActivity().startActivityForResult(
                    SignUpActivity.createIntent(
                        getContext(),
                        mLoginEditText.getText().toString()
                    ),
                    AuthActivity.SIGN_UP_REQUEST_CODE
                );
            }
        });

        v.findViewById(R.id.fragment_sign_in_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever is currently in the login field, which may be empty, to the
                // restore screen.
                goToRestorePassword(mLoginEditText.getText().toString());
            }
        });

        // Prefills only on first creation, so text restored after rotation is kept.
        if (savedInstanceState == null && getArguments() != null) {
            mLoginEditText.setText(getArguments().getString(LOGIN_KEY));
        }

        // Registration here is matched by the unregister in onDestroyView, so the subscriber only
        // runs while the views exist.
        TorvilioBus.getBus().register(mAuthEvent);
    }

    @Override
    public void onDestroyView() {
        // Closing the dialog makes its dismiss listener clear mDialog.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroyView();
        TorvilioBus.getBus().unregister(mAuthEvent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves true whenever mDialog is non-null, which holds from showForbiddenDialog until the
        // dialog is dismissed.
        outState.putBoolean(DIALOG_SHOWN_KEY, mDialog != null);
        // The full-screen loader is the one started by login().
        outState.putBoolean(IS_LOADER_SHOWN, isLoaderLoading(Loadable.FULL));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(DIALOG_SHOWN_KEY, false)) {
                // Rebuilds the forbidden dialog with the login now in the restored field.
                showForbiddenDialog(mLoginEditText.getText().toString());
            }

            // If a sign-in was running at save time, login() runs again: it re-checks the restored
            // fields and restarts the loader.
            if (savedInstanceState.getBoolean(IS_LOADER_SHOWN, false)) {
                login();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the sign-in button is routed here; other clicks are ignored.
        switch(v.getId()) {
            case R.id.fragment_sign_in_button:
                login();
                break;
        }
    }

    /**
     * Запуск входа в систему
     */
    private void login() {
        // Clears earlier errors so that only this attempt's problems are shown.
        mPasswordWrapper.setError(null);
        mLoginWrapper.setError(null);

        final String email = mLoginEditText.getText().toString();
        final String password = mPasswordEditText.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordWrapper.setError(getString(R.string.input_required_field));
            focusView = mPasswordWrapper;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mLoginWrapper.setError(getString(R.string.input_required_field));
            focusView = mLoginEditText;
            cancel = true;
        } else if (!AppUtils.isValidEmail(email)) {
            mLoginWrapper.setError(getString(R.string.input_invalid_email));
            focusView = mLoginWrapper;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Shows the full loader and disables the inputs before the request starts;
            // onSaveInstanceState checks that loader.
            startLoader(Loadable.FULL);
            toggleViewStates(false);
            Bundle b = UserSignInLoader.createBundle(email, password);
            // Credentials are passed to UserSignInLoader in the bundle built by createBundle.
            getLoaderManager().restartLoader(L_USER_SIGN_IN, b, mUserSignInCallbacks);
        }
    }

    /**
     * Обработка ошибки отсутствия соединения
     * @param e исключение отсутствия соединения
     * @param requestCode код запроса
     */
    @Override
    public void onNoConnection(NoConnectionException e, int requestCode) {
        // Maps the connection error code to the string resource used as the snackbar text.
        int resId = MarketSdkCodesHandler.getErrorCodeMessage(e.getCode());

        showSnackbar(
            getView(),
            getString(resId),
            Snackbar.LENGTH_LONG,
            getString(R.string.action_retry),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry goes through onClick with the sign-in button, so the fields are
                    // checked again before a new request.
                    SignInFragment.this.onClick(mSignInButton);
                }
            }
        );
    }

    /**
     * Обработка ошибки авторизации с кодом
     * @param e полученная ошибка
     * @param requestCode код запроса
     */
    @Override
    public void onAuthentication(AuthenticationException e, int requestCode) {
        // Only failures from the sign-in loader are handled here; other request codes go to the
        // superclass.
        if (RC_AUTHORIZATION_ERROR == requestCode) {
            // API error code 101 shows the fragment_auth_error_not_activated_yet message, with the
            // typed login filled into the format version when the field is not empty.
            if (101 == e.getApiErrorCode()) {
                Editable loginEmail = mLoginEditText.getText();

                if (TextUtils.isEmpty(loginEmail)) {
                    showSnackbar(getView(), R.string.fragment_auth_error_not_activated_yet);
                } else {
                    String message =
                        getString(R.string.fragment_auth_error_not_activated_yet_fmt, loginEmail);
                    showSnackbar(getView(), message);
                }
            } else if (MarketApiErrorCodes.AUTH_INVALID_LOGIN_PASSWORD == e.getApiErrorCode()) {
                // Wrong credentials increase the retry count and may add the restore offer.
                setInvalidLoginMessage();
            } else if (HttpURLConnection.HTTP_FORBIDDEN == e.getServerStatusCode()) {
                // User.signIn refuses a not-activated user with status 403.
                showForbiddenDialog(mLoginEditText.getText().toString());
            } else {
                // Any other authentication error shows the message mapped from its API error code.
                showSnackbar(getView(), getErrorCodeMessageRes(e.getApiErrorCode()));
            }
        } else {
            super.onAuthentication(e, requestCode);
        }
    }

    @Override
    public void onServerResponse(ServerResponseException rse, int requestCode) {
        // API code 150 and CLIENT_FORBIDDEN both open the forbidden dialog for the typed email;
        // other codes go to the superclass.
        switch (rse.getApiErrorCode()) {
            case 150:
            case MarketApiErrorCodes.CLIENT_FORBIDDEN:
                final String email = mLoginEditText.getText().toString();
                showForbiddenDialog(email);
                break;
            default:
                super.onServerResponse(rse, requestCode);
                break;
        }
    }

    @Override
    public void onNotFound(Resources.NotFoundException nfe, int requestCode) {
        // Not-found is treated as a wrong login and counts toward RESTORE_PASSWORD_THRESHOLD.
        setInvalidLoginMessage();
    }

    private void setInvalidLoginMessage() {
        final String message = getString(R.string.fragment_sign_in_invalid_login);

        // The count is raised before the comparison, so the attempt that reaches the threshold
        // already gets the restore action; it is never reset within this fragment.
        mRetryCount++;
        if (mRetryCount >= RESTORE_PASSWORD_THRESHOLD) {
            final String highlightedMessage =
                getString(R.string.fragment_sign_in_invalid_login_with_restore);
            final String restoreActionMessage =
                getString(R.string.fragment_sign_in_invalid_restore_btn);
            // The email is taken when the snackbar is shown, not when its action is tapped.
            final String email = mLoginEditText.getText().toString();
            showSnackbar(
                getView(),
                highlightedMessage,
                Snackbar.LENGTH_LONG,
                restoreActionMessage,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToRestorePassword(email);
                    }
                }
            );
        } else {
            showSnackbar(getView(), message);
        }

        // Both fields get the plain invalid-login error in either branch.
        if (mLoginEditText != null) {
            mLoginEditText.setError(message);
        }

        if (mPasswordEditText != null) {
            mPasswordEditText.setError(message);
        }
    }

    private void goToRestorePassword(String login) {
        Intent intent = RestorePasswordActivity.createIntent(getContext(), login);

        // The activity starts this request, so its onActivityResult receives request code
        // AuthActivity.RESTORE_PASSWORD_REQUEST_CODE.
        getActivity().startActivityForResult(intent, AuthActivity.RESTORE_PASSWORD_REQUEST_CODE);
    }

    /**
     * OK only dismisses; the neutral button resends activation to the email given here. Calling
     * this again replaces the reference in mDialog.
     */
    private void showForbiddenDialog(final String email) {
        mDialog = new AlertDialog.Builder(getContext())
            .setMessage(R.string.fragment_sign_in_error_user_forbidden)
            .setPositiveButton(R.string.action_ok, null)
            .setNeutralButton(R.string.fragment_sign_in_error_resend_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resendActivationCode(email);
                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog = null;
                }
            })
            .show();
    }

    private void resendActivationCode(final String email) {
        final Thread submiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Resending runs on a worker thread; the result snackbar is posted back to the
                    // UI thread.
                    User.resendActivation(email);
                    runOnUiThread(new ThreadSafeRunnable() {
                        @Override
                        protected void runSafe() {
                            String message = getString(R.string.fragment_sign_in_resend_activation_successful_fmt,
                                email);
                            showSnackbar(getView(), message);
                        }
                    });
                } catch (Exception e) {
                    // Any exception, of whatever type, gives the same generic resend-failed
                    // message.
                    runOnUiThread(new ThreadSafeRunnable() {
                        @Override
                        protected void runSafe() {
                            showSnackbar(getView(),
                                R.string.fragment_sign_in_resend_activation_failed);
                        }
                    });
                }
            }
        });

        submiThread.start();
    }

    /**
     * The null checks make this safe before the views are bound.
     */
    private void toggleViewStates(boolean enabled) {
        if (mLoginEditText != null) {
            mLoginEditText.setEnabled(enabled);
        }

        if (mPasswordEditText != null) {
            mPasswordEditText.setEnabled(enabled);
        }

        if (mSignInButton != null) {
            mSignInButton.setEnabled(enabled);
        }
    }

    @UiThread
    @Override
    public void onSignUp(@Nullable String email) {
        // A null email gives the generic activation message; otherwise the format version names
        // the address.
        if (email == null) {
            showSnackbar(getView(), R.string.fragment_auth_error_activate_email);
        } else {
            String message = getString(R.string.fragment_auth_error_activate_email_fmt, email);
            showSnackbar(getView(), message);
        }
    }

    @UiThread
    @Override
    public void onSignIn(User user) {
        // Enables the inputs, posts OnSignedInEvent, tells AuthActivity sign-in is complete, then
        // starts the token service, logs the user, and starts a favorites sync.
        toggleViewStates(true);
        TorvilioBus.getBus().post(new User.OnSignedInEvent(user));
        ((AuthActivity) getActivity()).authComplete();

        Intent intent = MarketFirebaseTokenService.createIntent(getContext());
        getActivity().startService(intent);

        MarketLogger.onUserLoggedIn(user);
        MarketFavoriteManager.getInstance().executeSyncTask();
    }

    @UiThread
    @Override
    public void onError(int errorCode) {
        // Shows the message mapped from the given error code.
        showSnackbar(getView(), getErrorCodeMessageRes(errorCode));
    }
}
