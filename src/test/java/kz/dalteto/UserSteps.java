package kz.dalteto;

import android.widget.EditText;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;

import kz.dalteto.ui.AuthActivity;
import kz.dalteto.ui.BaseNavigationActivity;

import static kz.dalteto.MarketTestCase.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's sign-in from the navigation drawer, for the jobs that need a signed-in user.
 */
final class UserSteps {

    private UserSteps() {
    }

    /** The system's part at the app's start: it creates the manifest's providers, Facebook's too. */
    static void startFacebook() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "kz.dalteto.FacebookInitProvider");
    }

    /** Signs in from the drawer of the screen; returns the sign-in screen once it has closed. */
    static AuthActivity signIn(BaseNavigationActivity screen, String email, String password) {
        screen.findViewById(R.id.navigation_drawer_item_sign_in).performClick();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(screen).getNextStartedActivity())
                .setup().get();
        ((EditText) auth.findViewById(R.id.fragment_sign_in_login)).setText(email);
        ((EditText) auth.findViewById(R.id.fragment_sign_in_password)).setText(password);
        auth.findViewById(R.id.fragment_sign_in_button).performClick();
        waitFor(auth::isFinishing);
        return auth;
    }
}
