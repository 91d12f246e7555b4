/*
 * Runs the password-restore screen: it reads an email from the field, checks it, and then calls
 * User.restorePassword on a worker thread. The result comes back to the UI thread through
 * runOnUiThread. On success, a dialog is shown; its OK button posts a restore event and returns
 * the email to the calling activity with RESULT_OK. The dialog is kept in mDialog, so
 * onDestroyView can dismiss it and onSaveInstanceState / onViewStateRestored can show it again
 * after the fragment is recreated. The views are bound in onViewCreated, and both onClick and the
 * restore step read mLoginEditText.
 */
package kz.dalteto.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.util.TorvilioBus;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.MarketSdkCodesHandler;
import kz.dalteto.ui.BaseActivity;
import kz.dalteto.ui.RestorePasswordActivity;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.util.AppUtils;

/**
 * Фрагмент отвечающий за восстановлениея пароля.
 */

public class RestorePasswordFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Used twice under the same key: as the fragment argument that prefills the field, and as the
     * extra in the result intent given to the host activity.
     */
    public static final String EXTRA_EMAIL = "extra_email";

    /**
     * Bundle key for whether the success dialog was on screen when state was saved.
     */
    private static final String DIALOG_SHOWN_KEY = "dialog_shown";

    private Button mButton;
    private TextInputLayout mLoginWrapper;
    private EditText mLoginEditText;
    /**
     * Holds the success dialog while it exists; onSaveInstanceState and onDestroyView read it, and
     * onDestroyView sets it back to null.
     */
    private Dialog mDialog;

    /**
     * A null email is allowed; the field is then left empty, because only this value is copied
     * into it on first creation.
     */
    public static RestorePasswordFragment newInstance(@Nullable String email) {
        RestorePasswordFragment fragment = new RestorePasswordFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_EMAIL, email);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment may only be hosted by RestorePasswordActivity; any other host throws as
        // soon as it attaches.
        if (!(getActivity() instanceof RestorePasswordActivity)) {
            throw new RuntimeException(RestorePasswordFragment.class.getSimpleName() +
                " is used to work in AuthActivity.");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the toolbar home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restore_password, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        mLoginWrapper = (TextInputLayout) v.findViewById(R.id.fragment_restore_password_email_wrapper);
        mLoginEditText = (EditText) v.findViewById(R.id.fragment_restore_password_email);
        mButton = (Button) v.findViewById(R.id.fragment_restore_password_button);
        mButton.setOnClickListener(this);

        // The argument fills the field only on first creation, so after recreation the text the
        // user had typed is not replaced by the original email.
        if (savedInstanceState == null && getArguments() != null) {
            String email = getArguments().getString(EXTRA_EMAIL);
            mLoginEditText.setText(email);
        }

        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog together with the view so it does not outlive the window; the shown
        // flag was already written by onSaveInstanceState, so it can be restored later.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves true only when a dialog exists and is currently showing; a dismissed or
        // never-created dialog saves false.
        outState.putBoolean(DIALOG_SHOWN_KEY, mDialog != null && mDialog.isShowing());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after the views have restored their state, so the dialog is rebuilt with
            // the email currently in the field.
            if (savedInstanceState.getBoolean(DIALOG_SHOWN_KEY, false)) {
                showPasswordResetSuccessfulDialog(mLoginEditText.getText().toString());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandle = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                isHandle = false;
                break;
        }

        // Home is handled by acting as Back; any other item falls through to the superclass.
        return isHandle || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        final String login = mLoginEditText.getText().toString();
        // Validation stops at the first problem: empty input gets the required-field error,
        // non-empty but malformed input gets the invalid-email error, and in both cases focus
        // moves to the wrapper and no request is sent.
        if (AppUtils.isEmpty(login)) {
            mLoginWrapper.setError(getString(R.string.input_required_field));
            mLoginWrapper.requestFocus();
        } else if (!AppUtils.isValidEmail(login)) {
            mLoginWrapper.setError(getString(R.string.input_invalid_email));
            mLoginWrapper.requestFocus();
        } else {
            // Disables the field and button and shows the full loader before the thread starts, so
            // a second tap cannot send a second request while one is running.
            toggleViewStates(false);
            startLoader(Loadable.FULL);

            // User.restorePassword runs off the UI thread; every view update is posted back with
            // runOnUiThread inside ThreadSafeRunnable.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        User.restorePassword(login);
                        runOnUiThread(new ThreadSafeRunnable() {
                            @Override
                            protected void runSafe() {
                                stopLoader(Loadable.FULL);
                                // On success: hide the loader, show the dialog, then enable the
                                // inputs again.
                                showPasswordResetSuccessfulDialog(login);
                                toggleViewStates(true);
                            }
                        });
                    } catch (final Exception e) {
                        runOnUiThread(new ThreadSafeRunnable() {
                            @Override
                            protected void runSafe() {
                                stopLoader(Loadable.FULL);
                                // A Resources.NotFoundException gets the same success dialog as a
                                // normal success, and a "404" analytics event is also sent
                                // carrying the exception message.
                                if (e instanceof Resources.NotFoundException) {
                                    showPasswordResetSuccessfulDialog(login);

                                    Bundle bundle = new Bundle();
                                    bundle.putString("error_message", e.getLocalizedMessage());
                                    Analytics.getInstance().sendEvent("404", "stat", bundle);

                                } else {
                                    // Every other failure goes to handleException.
                                    handleException(e);
                                }

                                // Runs in both branches, so the inputs are enabled again whatever
                                // the failure was.
                                toggleViewStates(true);
                            }
                        });
                    }
                }
            });

            thread.start();
        }
    }

    private void showPasswordResetSuccessfulDialog(final String login) {
        // Stored in mDialog so that save, restore and onDestroyView can see it.
        mDialog = makeDialog(
            R.string.fragment_restore_password_title,
            R.string.fragment_restore_password_successful,
            R.string.action_ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK posts the restore event, hands the email back to the caller under
                    // EXTRA_EMAIL with RESULT_OK, and closes the host activity.
                    TorvilioBus.getBus().post(new User.OnRestorePasswordEvent(login));
                    Intent data = new Intent();
                    data.putExtra(EXTRA_EMAIL, login);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            },
            0,
            null
        );
        mDialog.show();
    }

    @Override
    public void onNoConnection(NoConnectionException nce, int requestCode) {
        // Turns the connection error code into a string resource for the snackbar text.
        int resId = MarketSdkCodesHandler.getErrorCodeMessage(nce.getCode());

        showSnackbar(
            getView(),
            getString(resId),
            Snackbar.LENGTH_LONG,
            getString(R.string.action_retry),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry calls onClick again with the button, so the current field text is
                    // checked again and a new worker thread is started.
                    RestorePasswordFragment.this.onClick(mButton);
                }
            }
        );
    }

    @Override
    public void onNotFound(Resources.NotFoundException nfe, int requestCode) {
        // Offers sign-up instead; the action reads the field when tapped and opens SignUpFragment
        // with that email.
        showSnackbar(
            getView(),
            getString(R.string.fragment_restore_not_found_msg),
            Snackbar.LENGTH_LONG,
            getString(R.string.fragment_restore_password_action_sign_up),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String email = mLoginEditText.getText().toString();
                    SignUpFragment fragment = SignUpFragment.newInstance(email);

                    ((BaseActivity) getActivity()).replaceContent(fragment, false);
                }
            }
        );
    }

    @Override
    public int getFullId() {
        // Supplies the auth full-loader view id for this fragment.
        return R.id.base_auth_fragment_full_loader_id;
    }

    /**
     * The null checks let this run safely before onViewCreated has bound the views.
     */
    private void toggleViewStates(boolean enable) {
        if (mLoginEditText != null) {
            mLoginEditText.setEnabled(enable);
        }

        if (mButton != null) {
            mButton.setEnabled(enable);
        }
    }
}
