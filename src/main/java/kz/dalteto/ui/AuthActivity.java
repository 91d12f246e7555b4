/*
 * Hosts the sign-in and sign-up fragments: an intent extra picks the first one shown, and results
 * from the sign-up and password-restore screens reopen sign-in prefilled with the returned email.
 * authComplete reports success to the caller and closes the activity, and the unread message count
 * is refreshed from bus events.
 */
package kz.dalteto.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import com.squareup.otto.Subscribe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.ui.fragment.SignInFragment;
import kz.dalteto.ui.fragment.SignUpFragment;

/**
 * Activity for user authenticate
 */
public class AuthActivity extends BaseNavigationActivity {

	private static final String TAG = Logger.makeLogTag(AuthActivity.class.getSimpleName());

	private static final String EXTRA_AUTH_TYPE_KEY = "auth_type";
	public static final int REQUEST_CODE = 1;
	/**
	 * Request codes matched in onActivityResult; each OK result carries an email used to prefill
	 * sign-in.
	 */
	public static final int RESTORE_PASSWORD_REQUEST_CODE = 2;
	public static final int SIGN_UP_REQUEST_CODE = 3;

	/**
	 * Values of the auth type extra; UNKNOWN is the default when the extra is missing and is shown
	 * as sign-in.
	 */
	public static final int EXTRA_AUTH_TYPE_SIGN_IN = 0;
	public static final int EXTRA_AUTH_TYPE_SIGN_UP = 1;
	public static final int EXTRA_AUTH_TYPE_UNKNOWN = -1;

	/**
	 * Source-only annotation that limits type arguments to the three auth type values.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(value = { EXTRA_AUTH_TYPE_SIGN_IN, EXTRA_AUTH_TYPE_SIGN_UP, EXTRA_AUTH_TYPE_UNKNOWN})
	private @interface AuthType {}

	public static Intent newInstance(Context context, @AuthType int type) {
		Intent intent = new Intent(context, AuthActivity.class);
		intent.putExtra(EXTRA_AUTH_TYPE_KEY, type);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on first creation; after recreation the fragment manager restores the fragment that
		// was showing.
		if (savedInstanceState == null) { // activity creation
			@AuthType int authType = getIntent().getIntExtra(EXTRA_AUTH_TYPE_KEY, EXTRA_AUTH_TYPE_UNKNOWN);

			switch (authType) {
				case EXTRA_AUTH_TYPE_SIGN_IN:
				case EXTRA_AUTH_TYPE_UNKNOWN:
					showSignIn(null);
					break;

				case EXTRA_AUTH_TYPE_SIGN_UP:
					SignUpFragment signUp = SignUpFragment.newInstance(null);
					replaceContent(signUp, false);
					break;
			}
		}
	}

	private void showSignIn(@Nullable String email) {
		SignInFragment signInFragment = SignInFragment.newInstance(email);
		replaceContent(signInFragment, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Sign-up returns the email under the key email, password restore under extra_email; both
		// paths show sign-in prefilled with it.
		if (requestCode == SIGN_UP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			String email = data.getStringExtra("email");
			showSignIn(email);
		}

		if (requestCode == RESTORE_PASSWORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			SignInFragment signInFragment = SignInFragment.newInstance(data.getStringExtra("extra_email"));
			replaceContent(signInFragment, false);
		}
	}

	/**
	 * Sets the OK result of AuthActivity and finishes it
	 */
	public void authComplete() {
		// RESULT_OK with no data tells the caller that authentication succeeded.
		setResult(RESULT_OK, null);
		finish();
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_auth;
	}

	/**
	 * Receives the unread count event from the Otto bus and shows it only when the load succeeded;
	 * failures leave the current count.
	 */
	@Subscribe
	@Override
	public void onUnreadCountLoaded(MessageEvent.UnreadCountLoadEvent event) {
		if (event.isSuccess()) {
			setUnreadCount(event.getResponse().getUnread());
		}
	}
}
