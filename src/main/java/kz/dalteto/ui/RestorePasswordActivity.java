/*
 * Hosts RestorePasswordFragment under a toolbar with an up button and a fixed title, handing the
 * fragment the email extra, which may be null.
 */
package kz.dalteto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;

import kz.dalteto.R;
import kz.dalteto.ui.fragment.RestorePasswordFragment;

/**
 * Activity for restoring password.
 */
public class RestorePasswordActivity extends BaseActivity {

    private static final String EMAIL_KEY = "email";

    public static Intent createIntent(Context context, @Nullable String email) {
        Intent intent = new Intent(context, RestorePasswordActivity.class);
        intent.putExtra(EMAIL_KEY, email);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar supportActionBar = initToolbar(R.id.layout_toolbar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(R.string.fragment_restore_password_title);

        // The fragment is added only when the container is empty, so after recreation the restored
        // fragment is kept instead of a second one being added on top.
        if (getSupportFragmentManager().findFragmentById(R.id.activity_container) == null) {
            boolean stackable = false;
            replaceContent(RestorePasswordFragment.newInstance(getIntent().getStringExtra(EMAIL_KEY)), stackable);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_restore_password;
    }
}
