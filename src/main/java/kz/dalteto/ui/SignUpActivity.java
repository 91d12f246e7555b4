package kz.dalteto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.squareup.otto.Subscribe;

import kz.dalteto.R;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.ui.fragment.SignUpFragment;

/**
 * Registration screen, the twin of AuthActivity. Its SignUpFragment finishes it with RESULT_OK and
 * the registered email under "email".
 */
public class SignUpActivity extends BaseNavigationActivity {

    private static final String EXTRA_EMAIL_KEY = "email";

    /**
     * The email, which may be null or empty, prefills the login field.
     */
    public static Intent createIntent(Context context, @Nullable String email) {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra(EXTRA_EMAIL_KEY, email);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            SignUpFragment signUp = SignUpFragment.newInstance(getIntent().getStringExtra(EXTRA_EMAIL_KEY));
            replaceContent(signUp, false);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_auth;
    }

    @Subscribe
    @Override
    public void onUnreadCountLoaded(MessageEvent.UnreadCountLoadEvent event) {
        if (event.isSuccess()) {
            setUnreadCount(event.getResponse().getUnread());
        }
    }
}
