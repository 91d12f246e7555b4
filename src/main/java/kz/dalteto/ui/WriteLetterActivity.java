/*
 * Shows a form for sending an error report made of an email address and a message through the
 * market API client. A caller can prefill the message with createIntent(context, email, phones),
 * and that extra also changes where back navigation goes. onCreate fills the email from the
 * current user, or else from the last saved email. onClick validates both fields, then shows the
 * full loader and sends the report. onResponse clears the loader, then either shows a success
 * dialog whose OK button runs onBackPressed or passes the exception to handleException.
 */
package kz.dalteto.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.Response;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.Phone;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.ScoreView;
import kz.dalteto.util.AppUtils;

/**
 * WriteLetterActivity - экран отправки сообщения об ошибке.
 */
public class WriteLetterActivity extends BaseActivity implements View.OnClickListener,
        Response.Listener {
    /**
     * Intent extra that carries the prefilled message text; onBackPressed also tests whether it is
     * present to decide where back navigation goes.
     */
    private static final String MESSAGE_KEY = "message_key";

    private TextInputLayout mEmailWrapper;
    private TextInputLayout mMessageWrapper;
    private EditText mEmailEditText;
    private EditText mMessageEditText;

    public static Intent createIntent(Context context) {
        return new Intent(context, WriteLetterActivity.class);
    }

    /**
     * The text starts with a line separator, then the email label and email, then one
     * label-and-number line per phone, each ended by the system separator. For example, two phones
     * give four separators in total and an empty list gives only the email line. phones must not
     * be null, since size() is called on it.
     */
    public static Intent createIntent(Context context, String email, List<Phone> phones) {
        Intent intent = createIntent(context);

        StringBuilder builder = new StringBuilder();
        builder.append(System.getProperty("line.separator"));
        builder.append(context.getString(R.string.activity_advert_contact_error_email));
        builder.append(email);
        builder.append(System.getProperty("line.separator"));

        String phoneLabel = context.getString(R.string.activity_advert_contact_error_telephone);
        for (int i = 0; i < phones.size(); i++) {
            builder.append(phoneLabel);
            builder.append(phones.get(i).getNumber());
            builder.append(System.getProperty("line.separator"));
        }

        intent.putExtra(MESSAGE_KEY, builder.toString());

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar supportActionBar = initToolbar(R.id.layout_toolbar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(R.string.activity_write_letter);

        mEmailWrapper = (TextInputLayout) findViewById(R.id.activity_write_letter_email_wrapper);
        mMessageWrapper = (TextInputLayout) findViewById(R.id.activity_write_letter_message_wrapper);

        mEmailEditText = (EditText) findViewById(R.id.activity_write_letter_email);
        mMessageEditText = (EditText) findViewById(R.id.activity_write_letter_message);
        findViewById(R.id.activity_write_letter_send_button).setOnClickListener(this);

        Intent intent = getIntent();
        if (intent.hasExtra(MESSAGE_KEY)) {
            String message = intent.getStringExtra(MESSAGE_KEY);
            mMessageEditText.setText(message);
        }

        // A logged-in user's email takes priority over the saved one, and in both cases the cursor
        // is moved to the end of the prefilled text. The saved email is used only when it is not
        // empty.
        User user = User.getCurrentUser();
        if (user != null) {
            mEmailEditText.setText(user.email);
            mEmailEditText.setSelection(user.email.length());
        } else {
            String email = AppSettings.getLastSavedEmail();
            if (!TextUtils.isEmpty(email)) {
                mEmailEditText.setText(email);
                mEmailEditText.setSelection(email.length());
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_write_letter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_write_letter_send_button:
                // The reviewed version is saved and the ScoreView counters are reset as soon as
                // the request starts, before onResponse reports whether it succeeded.
                if (validateInputs()) {
                    AppUtils.hideKeyboard(getCurrentFocus());
                    sendMessage(mEmailEditText.getText().toString(),
                            mMessageEditText.getText().toString());
                    AppSettings.saveLastReviewedVersion();
                    ScoreView.resetCounters();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getFullId() {
        return R.id.base_auth_fragment_full_loader_id;
    }

    @Override
    public void onBackPressed() {
        // A screen opened with a prefilled message returns to MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing MainActivity, and
        // then finishes itself. A plain launch goes back normally.
        if (getIntent().hasExtra(MESSAGE_KEY)) {
            Intent intent = MainActivity.createIntent(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each field's error is set or cleared on every call, so errors from an earlier attempt
     * disappear once fixed. Focus always lands on some field: a valid email presets focus to the
     * message wrapper, so a fully valid form focuses the message.
     */
    private boolean validateInputs() {
        String email = mEmailEditText.getText().toString();
        String message = mMessageEditText.getText().toString();

        boolean isValid = true;
        View focusView = null;

        if (TextUtils.isEmpty(email)) {
            mEmailWrapper.setError(getString(R.string.input_required_field));
            focusView = mEmailWrapper;
            isValid = false;
        } else if (!AppUtils.isValidEmail(email)) {
            mEmailWrapper.setError(getString(R.string.input_invalid_email));
            focusView = mEmailWrapper;
            isValid = false;
        } else {
            focusView = mMessageWrapper;
            mEmailWrapper.setError(null);
        }

        if (TextUtils.isEmpty(message)) {
            mMessageWrapper.setError(getString(R.string.input_required_field));
            // Keeps focus on the email when both fields fail. For example, an empty email and an
            // empty message show two errors, and the email field gets focus.
            if (focusView == null) {
                focusView = mMessageWrapper;
            }
            isValid = false;
        } else {
            mMessageWrapper.setError(null);
        }

        if (focusView != null) {
            focusView.requestFocus();
        }

        return isValid;
    }

    /**
     * The activity is its own response listener, so the result arrives in onResponse, which stops
     * the same FULL loader started here.
     */
    private void sendMessage(String email, String message) {
        startLoader(Loadable.FULL);
        MarketApiClient.getMarketInstance().sendErrorReport(this, email, message, this);
    }

    @Override
    public void onResponse(Response response, Exception e) {
        // Position Loadable.FULL matches startLoader(Loadable.FULL) in sendMessage. The loader is
        // stopped before the result is checked, so both outcomes clear it.
        stopLoader(Loadable.FULL);

        if (response.isSuccess()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.activity_write_letter_success);
            builder.setPositiveButton(R.string.action_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reuses the back logic, so a launch with a prefilled message returns
                            // to MainActivity after success.
                            onBackPressed();
                        }
                    });
            builder.create().show();
        } else {
            handleException(e);
        }
    }
}
