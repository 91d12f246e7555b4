/*
 * Collects a username, an email and a password typed twice, checks them on the device, then
 * registers the account on a background thread through User.signUp and reports the outcome back on
 * the UI thread. On success a dialog opens; dismissing it posts a registration event on the bus
 * and backs out of the screen. On failure the error is logged to analytics and passed to
 * handleException. The onServerResponse and onAuthentication overrides turn the
 * login-already-taken code into a snackbar offering sign-in. The fragment must be hosted by
 * SignUpActivity, and whether the success dialog was open survives recreation through saved state.
 */
package kz.dalteto.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.MarketApiErrorCodes;
import kz.dalteto.ui.BaseActivity;
import kz.dalteto.ui.SignUpActivity;
import kz.dalteto.util.AppUtils;

/**
 * Used to sign up a new account
 */
public class SignUpFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Serves two purposes: it is the argument key for the prefilled email and the result extra
	 * that carries the email back when the user chooses to sign in.
	 */
	public static final String EMAIL_KEY = "email";

	/**
	 * Saved-state flag that records whether the success dialog was open; the dialog itself is not
	 * saved, only this boolean.
	 */
	private static final String DIALOG_SHOWN_KEY = "dialog_shown";

	private static final String TAG = Logger.makeLogTag(SignUpFragment.class.getSimpleName());

	private TextInputLayout mUsernameWrapper;

	private TextInputLayout mLoginWrapper;

	private TextInputLayout mPasswordWrapper;

	private TextInputLayout mPasswordRepeatWrapper;

	private Button mSignUpButton;

	/**
	 * Non-null only while the success dialog is showing. It is cleared by the dialog's dismiss
	 * listener and by onDestroy, and onSaveInstanceState stores only its nullness.
	 */
	private Dialog mDialog;

	/**
	 * The email may be null. onViewCreated copies it into the login field only on a first
	 * creation, never after a restore.
	 */
	public static SignUpFragment newInstance(@Nullable String emailLogin)
	{
		SignUpFragment instance = new SignUpFragment();

		Bundle bundle = new Bundle();
		bundle.putString(EMAIL_KEY, emailLogin);
		instance.setArguments(bundle);

		return instance;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Checks the host activity rather than the passed context and fails fast if the host is
		// any other activity.
		if (!(getActivity() instanceof SignUpActivity))
		{
			throw new RuntimeException(SignUpFragment.class.getSimpleName() + " is used to work in SignUpActivity.");
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		if (mDialog != null)
		{
			// The listener is removed before dismissing, so tearing the fragment down does not
			// post the registered event or call onBackPressed on a departing activity.
			mDialog.setOnDismissListener(null);
			mDialog.dismiss();
			mDialog = null;
		}
		super.onDestroy();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_sign_up, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Assumes the host is a BaseActivity and that initToolbar returns a non-null bar.
		final ActionBar actionBar = ((BaseActivity) getActivity()).initToolbar(R.id.layout_toolbar);
		actionBar.setTitle(R.string.fragment_sign_up_title);
		actionBar.setDisplayHomeAsUpEnabled(true);

		mUsernameWrapper = (TextInputLayout) view.findViewById(R.id.fragment_sign_up_username_wrapper);
		mLoginWrapper = (TextInputLayout) view.findViewById(R.id.fragment_sign_up_email_wrapper);
		mPasswordWrapper = (TextInputLayout) view.findViewById(R.id.fragment_sign_up_password_wrapper);
		mPasswordRepeatWrapper = (TextInputLayout) view.findViewById(R.id.fragment_sign_up_password_retype_wrapper);

		mSignUpButton = (Button) view.findViewById(R.id.fragment_sign_up_button);

		TextView agreement = (TextView) view.findViewById(R.id.fragment_sign_up_agreement);
		// The URL is a format argument of the agreement string; Html.fromHtml plus
		// LinkMovementMethod make links in the result tappable.
		String agreementText = getString(R.string.fragment_sign_up_agreement, "https://shop.example");
		agreement.setText(Html.fromHtml(agreementText));
		agreement.setMovementMethod(LinkMovementMethod.getInstance());

		mSignUpButton.setOnClickListener(this);

		// Try to restore email if it is passed
		if (savedInstanceState == null && getArguments() != null)
		{
			// Runs only on first creation, so text the framework restores into the field is not
			// overwritten.
			String emailTemp = getArguments().getString(EMAIL_KEY);
			mLoginWrapper.getEditText().setText(emailTemp);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(DIALOG_SHOWN_KEY, mDialog != null);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null)
		{
			// By this point super has restored the view hierarchy, so the login field already
			// holds the email shown before recreation, and that text is reused for the reopened
			// dialog.
			boolean needToShowDialog = savedInstanceState.getBoolean(DIALOG_SHOWN_KEY, false);
			if (needToShowDialog)
			{
				String email = mLoginWrapper.getEditText().getText().toString();
				showSuccessfulDialog(email);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.fragment_sign_up_button:
				// The repeated password is read inside processSignUp rather than here.
				String username = mUsernameWrapper.getEditText().getText().toString();
				String login = mLoginWrapper.getEditText().getText().toString();
				String password = mPasswordWrapper.getEditText().getText().toString();

				processSignUp(username, login, password);
				break;
		}
	}

	/**
	 * Fields are checked bottom-up (password, repeat, login, username), and each failure
	 * overwrites focusView, so focus lands on the topmost bad field. For example, an empty
	 * username plus a mismatched repeat shows both errors and focuses the username. Errors are
	 * cleared first so stale messages from a previous attempt disappear.
	 */
	private void processSignUp(String username, String login, String password)
	{
		String passwordRepeat = mPasswordRepeatWrapper.getEditText().getText().toString();

		mUsernameWrapper.setError(null);
		mLoginWrapper.setError(null);
		mPasswordWrapper.setError(null);
		mPasswordRepeatWrapper.setError(null);

		View focusView = null;
		String fieldRequired = null;

		if (TextUtils.isEmpty(password))
		{
			// The "required" text is loaded once and reused by every later empty-field check.
			fieldRequired = getString(R.string.input_required_field);
			mPasswordWrapper.setError(fieldRequired);
			focusView = mPasswordWrapper;
		}

		if (TextUtils.isEmpty(passwordRepeat))
		{
			if (fieldRequired == null)
			{
				fieldRequired = getString(R.string.input_required_field);
			}
			mPasswordRepeatWrapper.setError(fieldRequired);
			focusView = mPasswordRepeatWrapper;
		}
		else if (!passwordRepeat.equals(password))
		{
			// Reached only when the repeat is non-empty. An empty password with a filled repeat
			// therefore shows "required" on the password and "not match" on the repeat.
			mPasswordRepeatWrapper.setError(getString(R.string.fragment_sign_up_passwords_not_match));
			focusView = mPasswordRepeatWrapper;
		}

		if (TextUtils.isEmpty(login))
		{
			if (fieldRequired == null)
			{
				fieldRequired = getString(R.string.input_required_field);
			}
			mLoginWrapper.setError(fieldRequired);
			focusView = mLoginWrapper;
		}
		else if (!AppUtils.isValidEmail(login))
		{
			// Format is checked only for a non-empty login; an empty one already got the required
			// error.
			mLoginWrapper.setError(getString(R.string.input_invalid_email));
			focusView = mLoginWrapper;
		}

		if (TextUtils.isEmpty(username))
		{
			if (fieldRequired == null)
			{
				fieldRequired = getString(R.string.input_required_field);
			}
			mUsernameWrapper.setError(fieldRequired);
			focusView = mUsernameWrapper;
		}

		// Any error blocks the request; signUp runs only when every field passed.
		if (focusView != null)
		{
			focusView.requestFocus();
		}
		else
		{
			signUp(username, login, password);
		}
	}

	private void signUp(final String username, final String email, final String password)
	{
		// Inputs stay disabled while the request runs, which blocks a second submit. Both the
		// success and failure paths re-enable them on the UI thread.
		toggleViewStates(false);

		Thread signUpThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Blocking call on the worker thread. Any exception it throws, not only API
					// errors, reaches the catch below.
					User.signUp(username, email, password);
					// Views may only be touched on the UI thread, so the result is handed back
					// there.
					runOnUiThread(new ThreadSafeRunnable()
					{
						@Override
						protected void runSafe()
						{
							toggleViewStates(true);
							// Uses the submitted email rather than rereading the field.
							showSuccessfulDialog(email);
						}
					});

				}
				catch (final Exception exception)
				{
					Bundle params = new Bundle();
					params.putString("error_message", exception.getLocalizedMessage());

					// Logged for every failure type, before any UI handling.
					Analytics.getInstance().sendEvent("error_registration", "auth", params);

					runOnUiThread(new ThreadSafeRunnable()
					{
						@Override
						protected void runSafe()
						{
							// Handling happens before re-enabling, so onEmailAlreadyTaken reads
							// the field while it still holds the submitted value.
							handleException(exception);
							toggleViewStates(true);
						}
					});
				}
			}
		});

		signUpThread.start();
	}

	@Override
	public void onServerResponse(ServerResponseException e, int requestCode)
	{
		// API_ERROR_LOGIN_ALREADY_TAKEN offers a sign-in action. Every other code goes to the base
		// handling.
		switch (e.getApiErrorCode())
		{
			// Email already taken
			case MarketApiErrorCodes.API_ERROR_LOGIN_ALREADY_TAKEN:
				onEmailAlreadyTaken();
				break;

			default:
				super.onServerResponse(e, requestCode);
		}
	}

	/**
	 * Mirrors onServerResponse for authentication errors that carry the same taken-login code.
	 */
	@Override
	public void onAuthentication(AuthenticationException e, int requestCode)
	{
		switch (e.getApiErrorCode())
		{
			// Email already taken
			case MarketApiErrorCodes.API_ERROR_LOGIN_ALREADY_TAKEN:
				onEmailAlreadyTaken();
				break;

			default:
				super.onAuthentication(e, requestCode);
		}
	}

	private void onEmailAlreadyTaken()
	{
		// The inputs are still disabled at this point, so this equals the email that was just
		// submitted.
		final String email = mLoginWrapper.getEditText().getText().toString();
		String errorMessage = getString(R.string.fragment_sign_up_error_user_taken_with_sign_in_fmt, email);
		String button = getString(R.string.fragment_sign_up_error_user_taken_action_sign_in);
		// The action returns RESULT_OK with the email under EMAIL_KEY and finishes, letting the
		// caller move to sign-in with that address.
		showSnackbar(getView(), errorMessage, Snackbar.LENGTH_LONG, button, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent data = new Intent();
				data.putExtra(EMAIL_KEY, email);
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		});

		if (mLoginWrapper != null)
		{
			// The field error stays visible after the snackbar times out.
			mLoginWrapper.setError(getString(R.string.fragment_sign_up_error_user_taken));
			mLoginWrapper.requestFocus();
		}
	}

	private void showSuccessfulDialog(final String email)
	{
		// The positive button has no listener, so tapping it simply dismisses. Every way of
		// dismissing, including the button, ends in the same listener below.
		mDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.fragment_sign_up_successful_title)
				.setMessage(R.string.fragment_sign_up_successful_msg).setPositiveButton(R.string.action_ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						TorvilioBus.getBus().post(new User.OnRegisteredEvent(email));

						// Cleared before leaving, so a later state save no longer reports the
						// dialog as open.
						mDialog = null;

						// Hide keyboard when user taps ok
						AppUtils.hideKeyboard(getView());
						// Closes the sign-up screen once the user acknowledges success.
						getActivity().onBackPressed();
					}
				}).show();
	}

	/**
	 * Each view is null-checked, so the method tolerates being called before onViewCreated has
	 * assigned the fields.
	 */
	private void toggleViewStates(boolean enabled)
	{
		if (mUsernameWrapper != null)
		{
			mUsernameWrapper.setEnabled(enabled);
		}

		if (mLoginWrapper != null)
		{
			mLoginWrapper.setEnabled(enabled);
		}

		if (mPasswordWrapper != null)
		{
			mPasswordWrapper.setEnabled(enabled);
		}

		if (mPasswordRepeatWrapper != null)
		{
			mPasswordRepeatWrapper.setEnabled(enabled);
		}

		if (mSignUpButton != null)
		{
			mSignUpButton.setEnabled(enabled);
		}
	}
}
