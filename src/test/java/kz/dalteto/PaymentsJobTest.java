/*
 * Tests that drive the paid-service and balance screens through Robolectric for one seeded user
 * and one of that user's adverts, and check screens, web forms and the server store. Every read
 * and write of the store here runs inside a synchronized block on the store object. openService
 * walks from the drawer to a service's payment screen and saves the advert screen and the payment
 * intent in fields, which the first test later uses to send the payment result back. A web payment
 * is played by fetching the form URL and feeding the redirect target to the WebView's client, as
 * the browser would.
 */
package kz.dalteto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.MyAdvertActivity;
import kz.dalteto.ui.MyAdvertsActivity;
import kz.dalteto.ui.MyProfileActivity;
import kz.dalteto.ui.PaymentActivity;
import kz.dalteto.ui.PaymentWebActivity;

import static kz.dalteto.Screens.await;
import static kz.dalteto.Screens.next;
import static kz.dalteto.Screens.shown;
import static kz.dalteto.Screens.shows;
import static kz.dalteto.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paid services for an advert and the balance and payment history in My profile: from
 * the start, signed in as user@example.com, on the user's live advert "Studio flat for rent".
 */
public class PaymentsJobTest extends MarketTestCase {

    /**
     * Seed ids: USER is the identifier in the balance-refill form URL, and ADVERT is the
     * identifier in the service form URL.
     */
    private static final long USER = 1;
    private static final long ADVERT = 105;

    /**
     * Both set by openService; the intent is peeked before next takes it, so it can be passed back
     * to receiveResult.
     */
    private MyAdvertActivity mAdvertScreen;
    private Intent mPaymentIntent;

    @Before
    public void framesOnDemand() {
        // With the choreographer paused, frame callbacks do not run on their own when posted, only
        // when the test advances the clock.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void payForAServiceFromTheBalanceThenSeeTheBalanceAndTheHistory() throws Exception {
        setBalance(1000);
        MainActivity main = startSignedIn();
        PaymentActivity payment = openService(main, "Urgent");
        assertTrue(shows(payment, "Studio flat for rent"));
        assertTrue(shows(payment, "200 ₸"));

        tap(payment, "Bank card");
        PaymentWebActivity web = next(payment, PaymentWebActivity.class);
        // The card form carries the service and the advert id; the test then returns to the
        // payment screen and pays from the balance instead.
        assertTrue(formUrl(web).startsWith(sServer.getUrl() + "/pay/form/card?service=s&identifiers[0]=" + ADVERT));

        tap(payment, "Personal account");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(payment::isFinishing);
        assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
        synchronized (sServer.getStore()) {
            // The balance was set to 1000 and Urgent costs 200 ₸, so 1000 - 200 = 800 remains.
            assertEquals(800L, ((Number) sServer.getStore().user(USER).get("balance")).longValue());
            assertEquals(true, system(ADVERT).get("torg"));
        }

        // Delivers the payment screen's result code to the advert screen through the saved intent;
        // the advert screen then starts a fresh copy of itself, which is awaited.
        shadowOf(mAdvertScreen).receiveResult(mPaymentIntent, shadowOf(payment).getResultCode(), null);
        await(() -> shadowOf(mAdvertScreen).peekNextStartedActivity() != null);
        MyAdvertActivity reloaded = next(mAdvertScreen, MyAdvertActivity.class);
        await(() -> reloaded.findViewById(R.id.layout_item_adv_layout_torg).isShown());

        main.findViewById(R.id.navigation_drawer_item_profile).performClick();
        MyProfileActivity profile = next(main, MyProfileActivity.class);
        tap(profile, "Balance");
        tap(profile, "Bank card");
        // The refill form uses service "fill" and the user's id in place of the advert's.
        assertTrue(formUrl(next(profile, PaymentWebActivity.class)).startsWith(
                sServer.getUrl() + "/pay/form/card?service=fill&identifiers[0]=" + USER));
        tap(profile, "Payment history");
        shown(profile, "срочно, торг");
    }

    @Test
    public void colourWithNoColourChosenIsNotPaid() throws Exception {
        setBalance(1000);
        PaymentActivity payment = openService(startSignedIn(), "Colour");

        tap(payment, "Personal account");
        shown(payment, "Choose a colour");
        // With no colour chosen, the personal-account tap shows a prompt and no confirm dialog,
        // and the card tap starts no screen.
        assertNull(ShadowDialog.getLatestDialog());
        tap(payment, "Bank card");
        assertNull(shadowOf(payment).getNextStartedActivity());
    }

    @Test
    public void tooLowABalanceOffersARefill() throws Exception {
        setBalance(50);
        PaymentActivity payment = openService(startSignedIn(), "Move up");

        tap(payment, "Personal account");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(payment, "Not enough money on your balance");
        tap(payment, "Top up");
        MyProfileActivity profile = next(payment, MyProfileActivity.class);
        shown(profile, "Bank card");
        // The payment screen stays open beneath the profile, and neither the advert's "up" entry
        // nor the balance of 50 changes.
        assertFalse(payment.isFinishing());
        synchronized (sServer.getStore()) {
            assertNull(system(ADVERT).get("up"));
            assertEquals(50L, ((Number) sServer.getStore().user(USER).get("balance")).longValue());
        }
    }

    @Test
    public void anUnpaidWebPaymentShowsTheFailureAndAppliesNothing() throws Exception {
        setBalance(0);
        PaymentActivity payment = openService(startSignedIn(), "Hot");
        tap(payment, "Bank card");
        PaymentWebActivity web = next(payment, PaymentWebActivity.class);
        assertFalse(web.findViewById(R.id.activity_payment_web_done).isShown());

        // The browser's part: the provider's page answers with a redirect, which the WebView follows.
        HttpURLConnection form = (HttpURLConnection) new URL(formUrl(web)).openConnection();
        // Redirects are not followed, so the 302 answer and its Location header can be read
        // directly.
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        String result = form.getHeaderField("Location");
        WebView webView = web.findViewById(R.id.activity_payment_web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false means the WebView loads the result page itself; the page callbacks are then fired
        // by hand, since no real page loads under Robolectric.
        assertFalse(client.shouldOverrideUrlLoading(webView, result));
        client.onPageStarted(webView, result, null);
        client.onPageFinished(webView, result);

        assertTrue(page(result).contains("The payment was not completed."));
        // The done button, hidden while the form was shown, appears once the result page has
        // finished.
        assertTrue(web.findViewById(R.id.activity_payment_web_done).isShown());
        synchronized (sServer.getStore()) {
            assertNull(system(ADVERT).get("hot"));
            assertEquals(0L, ((Number) sServer.getStore().user(USER).get("balance")).longValue());
            // Nothing is applied: no "hot" entry, balance still 0, no log entry for the service,
            // and the last payment attempt is marked "unpaid".
            assertTrue(sServer.getStore().paymentLog.stream().noneMatch(e -> "hot".equals(e.get("service"))));
            assertEquals("unpaid", last(sServer.getStore().paymentAttempts).get("status"));
        }
    }

    @Test
    public void myProfileIsOnlyForASignedInUser() throws Exception {
        // The system's part: it creates the providers the manifest declares (the social sign-out needs this one).
        Robolectric.setupContentProvider(FacebookInitProvider.class, "kz.dalteto.FacebookInitProvider");
        MainActivity main = startSignedIn();
        main.findViewById(R.id.navigation_drawer_item_profile).performClick();
        MyProfileActivity profile = next(main, MyProfileActivity.class);

        profile.openDrawer();
        profile.findViewById(R.id.navigation_drawer_item_sign_out).performClick();
        assertTrue(profile.isFinishing());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh main screen is built because the profile screen finished on sign-out; the drawer
        // now hides Profile and shows Sign in.
        assertEquals(View.GONE, again.findViewById(R.id.navigation_drawer_item_profile).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.navigation_drawer_item_sign_in).getVisibility());
    }

    // ---- helpers

    private static MainActivity startSignedIn() throws Exception {
        User.signIn("user@example.com", "secret");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Drawer → My adverts → the advert → its management tab → the service row. */
    private PaymentActivity openService(MainActivity main, String service) {
        main.findViewById(R.id.navigation_drawer_item_my_adverts).performClick();
        MyAdvertsActivity adverts = next(main, MyAdvertsActivity.class);
        tap(adverts, "Studio flat for rent");
        mAdvertScreen = next(adverts, MyAdvertActivity.class);
        tap(mAdvertScreen, service);
        mPaymentIntent = shadowOf(mAdvertScreen).peekNextStartedActivity();
        PaymentActivity payment = next(mAdvertScreen, PaymentActivity.class);
        shown(payment, "Personal account");
        return payment;
    }

    private static String formUrl(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.activity_payment_web_view)).getLastLoadedUrl();
    }

    private static String page(String url) throws Exception {
        // Reads the whole body as UTF-8; try-with-resources closes the stream even when reading
        // fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void setBalance(int balance) {
        // Synchronized on the store, like every other store access in this class.
        synchronized (sServer.getStore()) {
            sServer.getStore().user(USER).put("balance", balance);
        }
    }

    private static Map<String, Object> last(List<Map<String, Object>> list) {
        // An empty list throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> system(long advert) {
        // Not synchronized itself; each call here sits inside a block synchronized on the store.
        return (Map<String, Object>) sServer.getStore().advert(advert).get("system_data");
    }
}
