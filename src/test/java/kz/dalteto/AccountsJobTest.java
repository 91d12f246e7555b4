package kz.dalteto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.ui.AuthActivity;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.MyAdvertsActivity;
import kz.dalteto.ui.RestorePasswordActivity;
import kz.dalteto.ui.SignUpActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The accounts job (J5, J6): signing in from the drawer, signing up, restoring the password,
 * resending the activation, signing out, the expired session and the social sign-ins.
 */
public class AccountsJobTest extends MarketTestCase {

    private ActivityController<MainActivity> mMain;

    /** The system's part at the app's start: it creates the manifest's providers, Facebook's too. */
    @Before
    public void createFacebookInitProvider() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "kz.dalteto.FacebookInitProvider");
    }

    @Test
    public void userSignsInFromTheDrawerAndSignsOut() {
        AuthActivity auth = openSignIn();
        signIn(auth, "user@example.com", "secret");
        waitFor(auth::isFinishing);

        MainActivity main = mMain.pause().resume().get();
        assertEquals("Test User", text(main, R.id.navigation_drawer_user_name));
        assertEquals(View.GONE, main.findViewById(R.id.navigation_drawer_item_sign_in).getVisibility());

        main.findViewById(R.id.navigation_drawer_item_sign_out).performClick();

        assertNull(User.getCurrentUser());
        assertEquals(View.GONE, main.findViewById(R.id.navigation_drawer_header).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_drawer_item_sign_in).getVisibility());
    }

    @Test
    public void newUserSignsUpActivatesAndSignsIn() throws Exception {
        AuthActivity auth = openSignIn();
        SignUpActivity signUp = openSignUp(auth);
        fillSignUp(signUp, "Dina Doe", "dina@example.com", "pass1", "pass1");
        signUp.findViewById(R.id.fragment_sign_up_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(signUp.isFinishing());
        assertEquals("dina@example.com", text(auth, R.id.fragment_sign_in_login));
        openLastMailLink("dina@example.com");
        type(auth, R.id.fragment_sign_in_password, "pass1");
        auth.findViewById(R.id.fragment_sign_in_button).performClick();

        waitFor(auth::isFinishing);
        assertEquals("Dina Doe", User.getCurrentUser().username);
    }

    @Test
    public void forgottenPasswordIsRestored() {
        AuthActivity auth = openSignIn();
        type(auth, R.id.fragment_sign_in_login, "seller@example.com");
        auth.findViewById(R.id.fragment_sign_in_restore).performClick();
        Intent intent = shadowOf(auth).getNextStartedActivity();
        RestorePasswordActivity restore = Robolectric.buildActivity(RestorePasswordActivity.class, intent).setup().get();

        restore.findViewById(R.id.fragment_restore_password_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertNotNull(lastMail("seller@example.com").get("code"));
        assertEquals(sServer.getStore().user("seller@example.com").get("passwordCode"),
                lastMail("seller@example.com").get("code"));
        shadowOf(auth).receiveResult(intent, shadowOf(restore).getResultCode(), shadowOf(restore).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("seller@example.com", text(auth, R.id.fragment_sign_in_login));
    }

    @Test
    public void notActivatedUserIsOfferedToResendTheActivation() {
        AuthActivity auth = openSignIn();
        signIn(auth, "new@example.com", "secret");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        press(dialog, DialogInterface.BUTTON_NEUTRAL);

        waitForSnackbar(auth, "The activation letter was sent to new@example.com");
        assertEquals(sServer.getStore().user("new@example.com").get("activationCode"),
                lastMail("new@example.com").get("code"));
        assertNull(User.getCurrentUser());
    }

    @Test
    public void signInNeedsAnEmail() {
        AuthActivity auth = openSignIn();
        signIn(auth, "", "secret");
        assertEquals("Required field", error(auth, R.id.fragment_sign_in_login_wrapper));
    }

    @Test
    public void signInNeedsAValidEmail() {
        AuthActivity auth = openSignIn();
        signIn(auth, "user-at-example", "secret");
        assertEquals("Invalid email", error(auth, R.id.fragment_sign_in_login_wrapper));
    }

    @Test
    public void signInNeedsAPassword() {
        AuthActivity auth = openSignIn();
        signIn(auth, "user@example.com", "");
        assertEquals("Required field", error(auth, R.id.fragment_sign_in_password_wrapper));
        assertNull(User.getCurrentUser());
    }

    @Test
    public void wrongPasswordsOfferToRestoreThePassword() {
        AuthActivity auth = openSignIn();
        signIn(auth, "user@example.com", "wrong");
        waitForSnackbar(auth, "Wrong email or password");
        signIn(auth, "user@example.com", "wrong");
        waitFor(() -> auth.findViewById(R.id.fragment_sign_in_button).isEnabled());
        signIn(auth, "user@example.com", "wrong");

        TextView snackbar = waitForSnackbar(auth, "Wrong email or password. Forgot your password?");
        ((ViewGroup) snackbar.getParent()).findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(RestorePasswordActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertNull(User.getCurrentUser());
    }

    @Test
    public void signUpNeedsMatchingPasswords() {
        SignUpActivity signUp = openSignUp(openSignIn());
        fillSignUp(signUp, "Dina Doe", "dina2@example.com", "pass1", "pass2");
        signUp.findViewById(R.id.fragment_sign_up_button).performClick();

        assertEquals("The passwords do not match", error(signUp, R.id.fragment_sign_up_password_retype_wrapper));
        assertNull(sServer.getStore().user("dina2@example.com"));
    }

    @Test
    public void signUpRefusesATakenEmail() {
        SignUpActivity signUp = openSignUp(openSignIn());
        fillSignUp(signUp, "Another User", "user@example.com", "pass1", "pass1");
        signUp.findViewById(R.id.fragment_sign_up_button).performClick();

        waitForSnackbar(signUp, "user@example.com is already registered. Sign in?");
        assertEquals("This email is already taken", error(signUp, R.id.fragment_sign_up_email_wrapper));
        assertEquals("Test User", sServer.getStore().user("user@example.com").get("name"));
    }

    @Test
    public void signUpNeedsAName() {
        SignUpActivity signUp = openSignUp(openSignIn());
        fillSignUp(signUp, "", "dina3@example.com", "pass1", "pass1");
        signUp.findViewById(R.id.fragment_sign_up_button).performClick();

        assertEquals("Required field", error(signUp, R.id.fragment_sign_up_username_wrapper));
        assertNull(sServer.getStore().user("dina3@example.com"));
    }

    @Test
    public void restoreNeedsAValidEmail() {
        AuthActivity auth = openSignIn();
        type(auth, R.id.fragment_sign_in_login, "seller-at-example");
        auth.findViewById(R.id.fragment_sign_in_restore).performClick();
        RestorePasswordActivity restore = Robolectric.buildActivity(RestorePasswordActivity.class,
                shadowOf(auth).getNextStartedActivity()).setup().get();

        restore.findViewById(R.id.fragment_restore_password_button).performClick();

        assertEquals("Invalid email", error(restore, R.id.fragment_restore_password_email_wrapper));
        assertNull(sServer.getStore().user("seller@example.com").get("passwordCode"));
    }

    @Test
    public void expiredSessionSignsOut() throws Exception {
        User.signIn("user@example.com", "secret");
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        sServer.getStore().tokens.clear();

        MainActivity main = mMain.get();
        main.findViewById(R.id.navigation_drawer_item_my_adverts).performClick();
        mMain.pause().stop();
        Activity adverts = Robolectric.buildActivity(MyAdvertsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your session has expired. Please sign in again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertNull(User.getCurrentUser());
        assertEquals(AuthActivity.class.getName(),
                shadowOf(adverts).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the user's steps

    /** Starts the app and opens "sign in" from the drawer. */
    private AuthActivity openSignIn() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mMain.get().findViewById(R.id.navigation_drawer_item_sign_in).performClick();
        Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    private static SignUpActivity openSignUp(AuthActivity auth) {
        auth.findViewById(R.id.fragment_sign_in_registration).performClick();
        Intent intent = shadowOf(auth).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
    }

    private static void signIn(AuthActivity auth, String email, String password) {
        type(auth, R.id.fragment_sign_in_login, email);
        type(auth, R.id.fragment_sign_in_password, password);
        auth.findViewById(R.id.fragment_sign_in_button).performClick();
    }

    private static void fillSignUp(SignUpActivity signUp, String name, String email, String password,
                                   String repeat) {
        String[] values = {name, email, password, repeat};
        int[] wrappers = {R.id.fragment_sign_up_username_wrapper, R.id.fragment_sign_up_email_wrapper,
                R.id.fragment_sign_up_password_wrapper, R.id.fragment_sign_up_password_retype_wrapper};
        for (int i = 0; i < wrappers.length; i++) {
            ((TextInputLayout) signUp.findViewById(wrappers[i])).getEditText().setText(values[i]);
        }
    }

    /** Presses a dialog button: the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int wrapperId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(wrapperId)).getError();
        return error == null ? null : error.toString();
    }

    /** Waits until a snackbar with the text is shown and returns its text view. */
    private static TextView waitForSnackbar(Activity activity, String text) {
        List<TextView> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            collectSnackbars(activity.getWindow().getDecorView(), text, found);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static void collectSnackbars(View view, String text, List<TextView> found) {
        if (view.getId() == android.support.design.R.id.snackbar_text
                && text.equals(((TextView) view).getText().toString())) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSnackbars(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    // ---- the server's mails

    private static Map<String, Object> lastMail(String email) {
        List<Map<String, Object>> mails = sServer.getStore().mails;
        for (int i = mails.size() - 1; i >= 0; i--) {
            if (email.equals(mails.get(i).get("to"))) {
                return mails.get(i);
            }
        }
        throw new AssertionError("no mail to " + email);
    }

    /** The user's part in the mail: follows the activation link. */
    private static void openLastMailLink(String email) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL((String) lastMail(email).get("link")).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
