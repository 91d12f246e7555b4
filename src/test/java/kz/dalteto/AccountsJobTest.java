/*
 * Drives the app's screens under Robolectric against the shared test server. Most tests start from
 * the drawer's sign-in in MainActivity and walk through AuthActivity, SignUpActivity or
 * RestorePasswordActivity. They then check the views, the SDK's current user and the server's
 * store of users and mails. Helpers play the parts outside the app: typing and tapping, following
 * mailed links, and the Facebook and VK logins, whose results are handed in by hand. Checks that
 * depend on a server answer or a posted message are wrapped in Screens.await instead of being made
 * at once.
 */
package kz.dalteto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginResult;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.ui.AuthActivity;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.MyAdvertsActivity;
import kz.dalteto.ui.RestorePasswordActivity;
import kz.dalteto.ui.SignUpActivity;
import kz.dalteto.ui.fragment.BaseAuthFragment;
import kz.dalteto.ui.fragment.SignInFragment;

import static kz.dalteto.Screens.await;
import static kz.dalteto.Screens.next;
import static kz.dalteto.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The accounts job: signing in from the drawer and out again, signing up,
 * restoring the password, resending the activation, the expired session and the social sign-ins.
 */
public class AccountsJobTest extends MarketTestCase {

    /**
     * Controller of the MainActivity most recently started by openSignIn, kept so a test can pause
     * and resume that same screen after signing in.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() {
        // Frames only when the clock moves (see Screens.await): progress bars animate for ever.
        ShadowChoreographer.setPaused(true);
        // The system's part at the app's start: it creates the manifest's providers, Facebook's too.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "kz.dalteto.FacebookInitProvider");
    }

    @Test
    public void userSignsInFromTheDrawerAndSignsOut() {
        AuthActivity auth = openSignIn();
        signIn(auth, "user@example.com", "secret");
        await(auth::isFinishing);
        // containsValue checks every value in the kt.torvilio.user preferences, whatever its key,
        // so the password must not be stored there under any name.
        assertFalse(auth.getSharedPreferences("kt.torvilio.user", 0).getAll().containsValue("secret"));

        // The auth screen has finished; pausing and resuming the main screen, as coming back to it
        // does, comes before the checks that the drawer now shows the user.
        MainActivity main = mMain.pause().resume().get();
        assertEquals("Test User", text(main, R.id.navigation_drawer_user_name));
        assertEquals(View.GONE, main.findViewById(R.id.navigation_drawer_item_sign_in).getVisibility());

        main.findViewById(R.id.navigation_drawer_item_sign_out).performClick();

        // Signing out takes effect at once: these checks run right after the click, with no wait.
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
        // Sign-up answers with a dialog whose positive button must be pressed before the sign-up
        // screen finishes.
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);

        await(signUp::isFinishing);
        // The sign-in form already holds the new email, so only the password is typed.
        assertEquals("dina@example.com", text(auth, R.id.fragment_sign_in_login));
        // Activation has to come before the sign-in, because an account that is not activated is
        // refused.
        openActivationLink("dina@example.com");
        type(auth, R.id.fragment_sign_in_password, "pass1");
        auth.findViewById(R.id.fragment_sign_in_button).performClick();

        await(auth::isFinishing);
        assertEquals("Dina Doe", User.getCurrentUser().username);
    }

    @Test
    public void forgottenPasswordIsRestored() {
        AuthActivity auth = openSignIn();
        type(auth, R.id.fragment_sign_in_login, "seller@example.com");
        auth.findViewById(R.id.fragment_sign_in_restore).performClick();
        // peek leaves the started intent in place for next to find, and keeps it for
        // receiveResult, which matches the result to this request by its intent.
        Intent intent = shadowOf(auth).peekNextStartedActivity();
        RestorePasswordActivity restore = next(auth, RestorePasswordActivity.class);

        // Nothing is typed on this screen, so the address that receives the code is the one
        // entered on the sign-in form.
        restore.findViewById(R.id.fragment_restore_password_button).performClick();
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);

        // The mailed code must equal the one the server stored for the user.
        assertEquals(sServer.getStore().user("seller@example.com").get("passwordCode"),
                lastMail("seller@example.com").get("code"));
        // The restore screen's result is handed to the sign-in screen by hand, matched by the kept
        // intent and carrying the code and data the restore screen set.
        shadowOf(auth).receiveResult(intent, shadowOf(restore).getResultCode(), shadowOf(restore).getResultIntent());
        await(() -> "seller@example.com".equals(text(auth, R.id.fragment_sign_in_login)));
    }

    @Test
    public void notActivatedUserIsOfferedToResendTheActivation() {
        AuthActivity auth = openSignIn();
        signIn(auth, "new@example.com", "secret");

        // The neutral button of the refusal dialog asks for the activation letter again.
        press(awaitDialog(), DialogInterface.BUTTON_NEUTRAL);

        shown(auth, "The activation letter was sent to new@example.com");
        assertEquals(sServer.getStore().user("new@example.com").get("activationCode"),
                lastMail("new@example.com").get("code"));
        assertNull(User.getCurrentUser());
    }

    @Test
    public void facebookUserSignsIn() throws Exception {
        // The Facebook SDK's background work is collected instead of run, so its Graph request can
        // be found and answered by hand. The list is synchronized because the SDK may add to it
        // from its own threads.
        List<Runnable> facebookCalls = Collections.synchronizedList(new ArrayList<>());
        FacebookSdk.setExecutor(facebookCalls::add);
        AuthActivity auth = openSignIn();
        tapSocial(auth, R.id.fragment_sign_in_facebook);

        // Facebook's part: its login hands the token to the callback the screen registered, and
        // its Graph API answers the app's "me" request.
        AccessToken token = new AccessToken("fb-token", "app", "fb-42", null, null, null, null, null, null);
        // The sign-in fragment is cast to the login callback, so it must implement
        // FacebookCallback<LoginResult>; only the type argument is unchecked.
        @SuppressWarnings("unchecked")
        FacebookCallback<LoginResult> callback = (FacebookCallback<LoginResult>) signInScreen(auth);
        callback.onSuccess(
                new LoginResult(token, Collections.singleton("email"), Collections.<String>emptySet()));
        // The answer carries the email of the existing Test User, which the checks below expect to
        // be signed in.
        answerGraphMe(facebookCalls, "{\"id\":\"fb-42\",\"email\":\"user@example.com\"}");

        await(auth::isFinishing);
        assertEquals("Test User", User.getCurrentUser().username);
        // The server records the social login on user 1 as provider:token.
        assertTrue(((List<?>) sServer.getStore().user(1).get("social")).contains("facebook:fb-token"));
    }

    @Test
    public void vkUserSignsIn() {
        AuthActivity auth = openSignIn();

        // An email already in the store signs in as that account, here Sam Seller, stored as user
        // 2.
        signInWithVk(auth, "vk-2", "seller@example.com");

        await(auth::isFinishing);
        assertEquals("Sam Seller", User.getCurrentUser().username);
        assertTrue(((List<?>) sServer.getStore().user(2).get("social")).contains("vkontakte:vk-2"));
    }

    @Test
    public void unknownSocialUserIsSignedUpWithTheSocialEmail() {
        AuthActivity auth = openSignIn();

        signInWithVk(auth, "vk-new", "vkfan@example.com");

        shown(auth, "We sent an activation letter to vkfan@example.com");
        assertEquals(Boolean.FALSE, sServer.getStore().user("vkfan@example.com").get("isActivated"));
        assertEquals(sServer.getStore().user("vkfan@example.com").get("activationCode"),
                lastMail("vkfan@example.com").get("code"));
        assertNull(User.getCurrentUser());
    }

    @Test
    public void notActivatedSocialUserGetsTheActivationAgain() {
        AuthActivity auth = openSignIn();
        // Counted before the tap, so the wait below sees the letter this sign-in sends and not an
        // older one to the same address.
        int mails = sServer.getStore().mails.size();

        signInWithVk(auth, "vk-3", "new@example.com");

        shown(auth, "The account new@example.com is not activated yet. Check your email.");
        // The check on the message does not wait for the mail, so the mail count gets a wait of
        // its own.
        await(() -> sServer.getStore().mails.size() > mails);
        assertEquals(sServer.getStore().user("new@example.com").get("activationCode"),
                lastMail("new@example.com").get("code"));
        assertNull(User.getCurrentUser());
    }

    @Test
    public void missingSocialEmailIsAskedFor() {
        AuthActivity auth = openSignIn();
        // A VK token without an email makes the app ask for one in a dialog fragment.
        signInWithVk(auth, "vk-1", null);
        BaseAuthFragment.EmailFragmentDialog dialog = emailDialog(auth);
        TextView email = (TextView) dialog.getDialog().findViewById(R.id.fragment_dialog_email_edit_text);

        email.setText("user-at-example");
        dialog.getDialog().findViewById(R.id.fragment_dialog_email_save).performClick();
        // An invalid address is refused on the field itself and the dialog stays open; only a
        // valid address goes on to sign in.
        assertEquals("Invalid email", email.getError().toString());
        assertTrue(dialog.getDialog().isShowing());
        email.setText("user@example.com");
        dialog.getDialog().findViewById(R.id.fragment_dialog_email_save).performClick();

        await(auth::isFinishing);
        assertEquals("Test User", User.getCurrentUser().username);
    }

    @Test
    public void expiredSessionSignsOut() throws Exception {
        // Signs in through the SDK directly, so MainActivity starts with a user already set.
        User.signIn("user@example.com", "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Emptying the server's tokens leaves the token the app holds unknown, so the next request
        // made with it meets the expired-session answer.
        sServer.getStore().tokens.clear();

        main.findViewById(R.id.navigation_drawer_item_my_adverts).performClick();
        MyAdvertsActivity adverts = next(main, MyAdvertsActivity.class);
        AlertDialog dialog = awaitDialog();
        assertEquals("Your session has expired. Please sign in again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Confirming the dialog signs the user out and leads from the adverts screen to the
        // sign-in screen.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertNull(User.getCurrentUser());
        next(adverts, AuthActivity.class);
    }

    // ---- the checks of the issue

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
        // The first two wrong attempts give the plain message, and the third brings the offer to
        // restore. Between attempts the test waits for the button to be enabled again before
        // looking for the message.
        for (int attempt = 0; attempt < 2; attempt++) {
            signIn(auth, "user@example.com", "wrong");
            await(() -> auth.findViewById(R.id.fragment_sign_in_button).isEnabled());
            shown(auth, "Wrong email or password");
        }
        signIn(auth, "user@example.com", "wrong");

        TextView snackbar = shown(auth, "Wrong email or password. Forgot your password?");
        ((ViewGroup) snackbar.getParent()).findViewById(android.support.design.R.id.snackbar_action).performClick();
        next(auth, RestorePasswordActivity.class);
        assertNull(User.getCurrentUser());
    }

    @Test
    public void signUpNeedsMatchingPasswords() {
        SignUpActivity signUp = openSignUp(openSignIn());
        fillSignUp(signUp, "Dina Doe", "dina2@example.com", "pass1", "pass2");
        signUp.findViewById(R.id.fragment_sign_up_button).performClick();

        assertEquals("The passwords do not match", error(signUp, R.id.fragment_sign_up_password_retype_wrapper));
        // No account is created when the check fails in the app; the store's lookup returns null
        // for an unknown email.
        assertNull(sServer.getStore().user("dina2@example.com"));
    }

    @Test
    public void signUpRefusesATakenEmail() {
        SignUpActivity signUp = openSignUp(openSignIn());
        fillSignUp(signUp, "Another User", "user@example.com", "pass1", "pass1");
        signUp.findViewById(R.id.fragment_sign_up_button).performClick();

        shown(signUp, "user@example.com is already registered. Sign in?");
        assertEquals("This email is already taken", error(signUp, R.id.fragment_sign_up_email_wrapper));
        // The existing account keeps its name, so the refused sign-up changed nothing on the
        // server.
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
        RestorePasswordActivity restore = next(auth, RestorePasswordActivity.class);
        // Counted after the restore screen opens, so only a mail sent by the button press would
        // change it.
        int mails = sServer.getStore().mails.size();

        restore.findViewById(R.id.fragment_restore_password_button).performClick();

        assertEquals("Invalid email", error(restore, R.id.fragment_restore_password_email_wrapper));
        assertEquals(mails, sServer.getStore().mails.size());
    }

    // ---- the user's steps

    /** Starts the app and opens "sign in" from the drawer. */
    private AuthActivity openSignIn() {
        // Each call starts a new MainActivity and replaces mMain, so any later use of mMain refers
        // to the screen from the latest call.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mMain.get().findViewById(R.id.navigation_drawer_item_sign_in).performClick();
        return next(mMain.get(), AuthActivity.class);
    }

    private static SignUpActivity openSignUp(AuthActivity auth) {
        auth.findViewById(R.id.fragment_sign_in_registration).performClick();
        // getNextStartedActivityForResult takes the intent off the queue. The sign-up screen is
        // then built from it by hand, because Robolectric only records started activities.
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
        // values and wrappers are matched by index, so both arrays must list the fields in the
        // same order; each value goes into the EditText its TextInputLayout holds.
        String[] values = {name, email, password, repeat};
        int[] wrappers = {R.id.fragment_sign_up_username_wrapper, R.id.fragment_sign_up_email_wrapper,
                R.id.fragment_sign_up_password_wrapper, R.id.fragment_sign_up_password_retype_wrapper};
        for (int i = 0; i < wrappers.length; i++) {
            ((TextInputLayout) signUp.findViewById(wrappers[i])).getEditText().setText(values[i]);
        }
    }

    /** Taps the button a SocialButton holds. */
    private static void tapSocial(AuthActivity auth, int id) {
        ((ViewGroup) auth.findViewById(id)).getChildAt(0).performClick();
    }

    /**
     * Taps VK; the VK SDK's part: its login screen keeps the token it got and returns OK to the
     * screen that started it.
     */
    private static void signInWithVk(AuthActivity auth, String token, String email) {
        tapSocial(auth, R.id.fragment_sign_in_vk);
        // peek leaves the VK login's request in place and keeps its intent for receiveResult.
        Intent login = shadowOf(auth).peekNextStartedActivityForResult().intent;
        Map<String, String> params = new HashMap<>();
        params.put(VKAccessToken.ACCESS_TOKEN, token);
        params.put(VKAccessToken.USER_ID, token);
        // An email is added only when one is given; a null email yields a token without one, which
        // is the case missingSocialEmailIsAskedFor covers.
        if (email != null) {
            params.put(VKAccessToken.EMAIL, email);
        }
        // Clears any VK session an earlier sign-in left before the new token is saved.
        VKSdk.logout();
        VKAccessToken.tokenFromParameters(params).save();
        // The app gets an empty result intent, so what it signs in with comes from the saved
        // token.
        shadowOf(auth).receiveResult(login, Activity.RESULT_OK, new Intent());
    }

    /** Facebook's Graph API answers the "me" request the app sent through the Facebook SDK. */
    private static void answerGraphMe(List<Runnable> facebookCalls, String me) throws Exception {
        // Stays null if no captured task holds a Graph request, and the callback call at the end
        // then throws NullPointerException.
        GraphRequest request = null;
        for (Runnable call : facebookCalls) {
            // Every captured runnable must declare this$0, the field holding an inner class's
            // enclosing instance, or getDeclaredField throws NoSuchFieldException. The object that
            // field points to is what identifies a Graph request task.
            Field task = call.getClass().getDeclaredField("this$0");
            task.setAccessible(true);
            if (task.get(call) instanceof GraphRequestAsyncTask) {
                Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
                requests.setAccessible(true);
                // Takes the first request of the batch; when several tasks match, the last one in
                // the list wins.
                request = ((GraphRequestBatch) requests.invoke(task.get(call))).get(0);
            }
        }
        // GraphResponse is built through its non-public constructor with no connection, the raw
        // text and the parsed JSON. It is then handed straight to the request's callback, as if
        // the network had answered.
        Constructor<GraphResponse> response = GraphResponse.class.getDeclaredConstructor(GraphRequest.class,
                HttpURLConnection.class, String.class, JSONObject.class);
        response.setAccessible(true);
        request.getCallback().onCompleted(response.newInstance(request, null, me, new JSONObject(me)));
    }

    private static Fragment signInScreen(AuthActivity auth) {
        for (Fragment fragment : auth.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SignInFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no sign-in screen");
    }

    private static BaseAuthFragment.EmailFragmentDialog emailDialog(AuthActivity auth) {
        List<BaseAuthFragment.EmailFragmentDialog> found = new ArrayList<>();
        // The list is a holder the lambda can fill, since a lambda cannot assign a local. A poll
        // that finds no dialog adds nothing, and the first poll that finds one ends the wait.
        await(() -> {
            for (Fragment fragment : auth.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BaseAuthFragment.EmailFragmentDialog) {
                    found.add((BaseAuthFragment.EmailFragmentDialog) fragment);
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static AlertDialog awaitDialog() {
        // Only the newest dialog is looked at; an older dialog that is still showing does not
        // count.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button: the dialog hands the click on, then closes, through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        await(() -> !dialog.isShowing());
        // After the dialog has closed, one more await follows on a condition already met, so the
        // caller's next check comes after that extra pass.
        await(() -> true);
    }

    /**
     * Sets the text directly, without key events or focus changes.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the field shows no error, so a test can assert that none is set.
     */
    private static String error(Activity activity, int wrapperId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(wrapperId)).getError();
        return error == null ? null : error.toString();
    }

    // ---- the server's mails

    private static Map<String, Object> lastMail(String email) {
        // Searches from the newest mail backwards, so the latest letter to the address wins; an
        // address with no mail fails the test with an AssertionError.
        List<Map<String, Object>> mails = sServer.getStore().mails;
        for (int i = mails.size() - 1; i >= 0; i--) {
            if (email.equals(mails.get(i).get("to"))) {
                return mails.get(i);
            }
        }
        throw new AssertionError("no mail to " + email);
    }

    /** The user's part in the mail: follows the activation link. */
    private static void openActivationLink(String email) throws Exception {
        // getResponseCode sends the GET to the activation link, which must answer 200.
        HttpURLConnection connection = (HttpURLConnection) new URL((String) lastMail(email).get("link")).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
