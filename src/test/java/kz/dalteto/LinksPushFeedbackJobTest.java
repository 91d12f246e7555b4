/*
 * Exercises the app's entry points from outside: site links through the dispatcher screen, the
 * install referrer broadcast, push tokens and pushes through the messaging services, the review
 * prompt, the about screen and the feedback letter. The long test runs these in one process, so
 * each step depends on state an earlier one left, such as the dictionary sync, the signed-in user
 * and the open home screen. The shorter tests cover edge cases of links, pushes and the letter
 * form. openLink runs the dispatcher and returns the intent it forwards. pushSubscription, the
 * letter checks and sendMessageAsSeller read or change the stub server's store, which a server
 * thread also writes, while waitFor runs the main looper until asynchronous answers arrive.
 */
package kz.dalteto;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.service.MarketFirebaseInstanceIdService;
import kz.dalteto.service.MarketFirebaseMessagingService;
import kz.dalteto.service.MarketFirebaseTokenService;
import kz.dalteto.ui.AboutAppActivity;
import kz.dalteto.ui.AdvertActivity;
import kz.dalteto.ui.ConversationActivity;
import kz.dalteto.ui.DeepLinkDispatcherActivity;
import kz.dalteto.ui.DeepLinkingWebActivity;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.MyProfileActivity;
import kz.dalteto.ui.SearchResultActivity;
import kz.dalteto.ui.WebAboutActivity;
import kz.dalteto.ui.WriteLetterActivity;

import static kz.dalteto.Screens.text;
import static kz.dalteto.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: links to the site and the install referrer, push notifications, feedback and about.
 */
public class LinksPushFeedbackJobTest extends MarketTestCase {

    /**
     * Every link the tests open is built on this base. The deferred-link test checks hosts that
     * only look like it, so it has to stay the site's own scheme and host.
     */
    private static final String SITE = "https://market.kz";

    /**
     * Runs before every test in this class, ahead of the first screen being built.
     */
    @Before
    public void startFacebook() {
        UserSteps.startFacebook();
    }

    @Test
    public void linksPushAndFeedbackFromTheStart() throws Exception {
        // The controller is kept, not only the activity, because after the sign-in screen closes
        // the test pauses and resumes home through it.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = start.get();
        // Fills the local dictionary through the sync adapter; the region, category and parameter
        // links below are resolved only after this.
        syncDictionary();
        Application app = RuntimeEnvironment.getApplication();

        // Push: the messaging service issues a token; the app subscribes it, with no user yet.
        issueToken("push-token-1");
        // The subscription reaches the store through a request answered on the main looper, so it
        // is null until waitFor has idled enough.
        waitFor(() -> pushSubscription("push-token-1") != null);
        // No one is signed in yet, so the stored subscription carries no user id.
        assertNull(pushSubscription("push-token-1").get("user_id"));

        // Links: an advert, a category with region, SEO parameter and text, a text search, the site root.
        Intent advert = openLink(SITE + "/a/volta-one-sedan-101/");
        // The advert link's trailing number is the id: "/a/volta-one-sedan-101/" forwards to the
        // advert screen with 101.
        assertEquals(AdvertActivity.class.getName(), advert.getComponent().getClassName());
        assertEquals(101L, advert.getLongExtra(AdvertActivity.ADVERT_ID_KEY, -1));
        // Region, category, a parameter value and the term all narrow the search, so only the
        // sedan is expected and the wagon must be absent.
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class,
                openLink(SITE + "/northville/transport/cars/volta--60/?term=sedan")).setup().get();
        RecyclerView list = results.findViewById(R.id.adverts_list_recycler_view);
        waitFor(() -> texts(list).contains("Volta One sedan, 2012"));
        assertFalse(texts(list).contains("Norda Five wagon"));
        // A "k--" segment is a text search: "k--one-sedan" becomes the term shown as the title,
        // "one sedan", with the dashes read as spaces.
        SearchResultActivity found = Robolectric.buildActivity(SearchResultActivity.class,
                openLink(SITE + "/northville/transport/k--one-sedan/")).setup().get();
        waitFor(() -> texts(found.findViewById(R.id.adverts_list_recycler_view)).contains("Volta One sedan, 2012"));
        assertEquals("1 advert", text(found, R.id.activity_search_count));
        assertEquals("one sedan", found.getSupportActionBar().getTitle().toString());
        // The bare site root has nothing to parse and goes to home.
        assertEquals(MainActivity.class.getName(), openLink(SITE + "/").getComponent().getClassName());

        // A deferred link is unwrapped; the install referrer opens the same screens after install.
        assertEquals(102L, openLink("https://m.market.kz/?deffer=" + Uri.encode(SITE + "/a/norda-five-102/"))
                .getLongExtra(AdvertActivity.ADVERT_ID_KEY, -1));
        // The package is set explicitly so that only the app's own receiver gets the referrer
        // broadcast.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", SITE + "/a/norda-five-102/"));
        // The broadcast is delivered on the main looper, so it must be idled before the receiver
        // has started anything.
        idle();
        // The receiver starts the screen from the application context, so the started intent is
        // read from the application, not from an activity.
        Intent installed = shadowOf(app).getNextStartedActivity();
        assertEquals(AdvertActivity.class.getName(), installed.getComponent().getClassName());
        assertEquals(102L, installed.getLongExtra(AdvertActivity.ADVERT_ID_KEY, -1));

        // Another page of the site opens in the web screen, whose own site links open in the app.
        DeepLinkingWebActivity web = Robolectric.buildActivity(DeepLinkingWebActivity.class,
                openLink(SITE + "/help/contacts/")).setup().get();
        WebView page = web.findViewById(R.id.activity_web_webview);
        // Calling the web client directly stands for the page following a link; a link to one of
        // the site's adverts is handed to the app instead of loading in the web view.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, SITE + "/a/volta-one-sedan-101/");
        assertEquals(101L, shadowOf(web).getNextStartedActivity().getLongExtra(AdvertActivity.ADVERT_ID_KEY, -1));

        // The fifth advert the user opens asks whether the user likes the app.
        for (int i = 1; i < 5; i++) {
            // The loop opens the same advert four times, and none of them shows the prompt;
            // destroying each screen makes the next open a new one.
            ActivityController<AdvertActivity> seen = showAdvert(advert);
            assertEquals(View.GONE, seen.get().findViewById(R.id.fragment_advert_details_score_view).getVisibility());
            seen.pause().stop().destroy();
        }
        // The fifth open crosses the count, and the score view becomes visible with the question.
        AdvertActivity fifth = showAdvert(advert).get();
        assertEquals(View.VISIBLE, fifth.findViewById(R.id.fragment_advert_details_score_view).getVisibility());
        assertEquals("Do you like the app?", text(fifth, R.id.layout_review_text_message));

        // The activation link of the mail (followed on the site) signs the new user in on the profile.
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
                openLink(SITE + activationRedirect("/activate/3/act3code/"))).setup().get();
        // The activation sign-in answers asynchronously, so the drawer name is awaited before the
        // current user is checked.
        waitFor(() -> "Nora New".equals(text(profile, R.id.navigation_drawer_user_name)));
        assertEquals("new@example.com", User.getCurrentUser().email);

        // Signed out and in again from the drawer: the app drops its token (the system runs the
        // service it starts), the messaging service issues a new one, subscribed for the user.
        profile.findViewById(R.id.navigation_drawer_item_sign_out).performClick();
        UserSteps.signIn(home, "new@example.com", "secret");
        // Pausing and resuming home makes it refresh once the sign-in screen has closed.
        start.pause().resume();   // home is back once the sign-in screen has closed
        // Robolectric only records started services, so the token service that sign-out started is
        // found among them; orElseThrow fails the test if it was never started.
        Intent renew = shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(MarketFirebaseTokenService.class.getName()))
                .findFirst().orElseThrow(AssertionError::new);
        // Runs the recorded service by hand, as the system would; the token is then deleted, which
        // the wait below observes.
        Robolectric.buildService(MarketFirebaseTokenService.class, renew).create().startCommand(0, 1);
        waitFor(() -> FirebaseInstanceId.getInstance().getToken() == null);
        issueToken("push-token-2");
        waitFor(() -> pushSubscription("push-token-2") != null);
        // The new token is now stored with user 3, the same id the activation path carried.
        assertEquals(3L, ((Number) pushSubscription("push-token-2").get("user_id")).longValue());

        // A message push shows a notification that opens the conversation, and the unread count.
        long conversation = sendMessageAsSeller(3, "Is it still for sale?");
        deliverPush("type", "messages", "conversation_id", String.valueOf(conversation), "title", "Sam Seller",
                "body", "Is it still for sale?");
        Notification message = waitForNotification("Sam Seller");
        // A content intent can hold a back stack of intents; the last one is the screen that
        // actually opens.
        Intent[] opens = shadowOf(message.contentIntent).getSavedIntents();
        Intent opened = opens[opens.length - 1];
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(conversation, opened.getLongExtra("conversation_id_key", -1));
        // The same push also raises the unread counter in the drawer of the home screen still
        // open.
        waitFor(() -> "1".equals(text(home, R.id.navigation_drawer_unread_counter)));

        // Opened (a tap clears the notification), that conversation's pushes show no notification.
        Robolectric.buildActivity(ConversationActivity.class, opened).setup();
        // Clearing all notifications stands for the tap dismissing the first one, so the next
        // check sees only what the new push adds.
        notifications().cancelAll();
        ServiceController<MarketFirebaseMessagingService> whileOpen = deliverPush("type", "messages",
                "conversation_id", String.valueOf(conversation), "title", "Sam Seller", "body", "Hello?");
        // The service stops itself once it has handled the push, so waiting for that ensures no
        // notification could still arrive.
        waitFor(() -> shadowOf(whileOpen.get()).isStoppedBySelf());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // A plain notification opens home.
        deliverPush("gcm.notification.title", "Weekend sale", "gcm.notification.body", "Look at the new adverts");
        Notification plain = waitForNotification("Weekend sale");
        assertEquals(MainActivity.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent()
                .getClassName());

        // About: the pages, rating the app in the store, and a letter to the team.
        home.findViewById(R.id.navigation_drawer_item_about).performClick();
        // The about screen is built from the intent home started when its drawer item was clicked.
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        assertEquals("1.0", text(about, R.id.activity_about_version));
        about.findViewById(R.id.item_terms_of_use).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(WebAboutActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("Terms of use", terms.getStringExtra("title"));
        // Rating takes two steps: the first yes turns the question into a request to rate, and the
        // second yes opens the store page for the app's package.
        about.findViewById(R.id.item_review_app).performClick();
        assertEquals("Do you like the app?", text(about, R.id.layout_review_text_message));
        about.findViewById(R.id.layout_review_button_yes).performClick();
        assertEquals("Please rate us in the store", text(about, R.id.layout_review_text_message));
        about.findViewById(R.id.layout_review_button_yes).performClick();
        assertEquals("market://details?id=kz.dalteto", shadowOf(about).getNextStartedActivity().getDataString());

        about.findViewById(R.id.item_write_letter).performClick();
        WriteLetterActivity letter = Robolectric.buildActivity(WriteLetterActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals("new@example.com", ((EditText) letter.findViewById(R.id.activity_write_letter_email)).getText().toString());
        ((EditText) letter.findViewById(R.id.activity_write_letter_message)).setText("The map does not open");
        // The count is taken first so that the letter just sent can be found at that index once
        // the store grows.
        int letters = sServer.getStore().letters.size();
        letter.findViewById(R.id.activity_write_letter_send_button).performClick();
        waitFor(() -> sServer.getStore().letters.size() > letters);
        // The success dialog is awaited separately because it appears only after the server has
        // answered, possibly after the store already changed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "Your letter has been sent.".equals(String.valueOf(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())));
        Map<String, Object> sent = sServer.getStore().letters.get(letters);
        assertEquals("new@example.com", sent.get("email"));
        assertEquals("The map does not open", sent.get("message"));
        // The version is sent with a fixed prefix before the app's version name.
        assertEquals("app_version_1.0", sent.get("version"));
    }

    @Test
    public void aLinkThatIsNotAWebAddressOpensHome() {
        // A link with the app's own scheme is not a web address, so the dispatcher falls back to
        // home.
        Intent next = openLink("marketkzapp://cabinet/");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aDeferredLinkToAnotherSiteOpensHome() {
        Intent next = openLink(SITE + "/?deffer=" + Uri.encode("https://other.example/a/volta-one-sedan-101/"));
        // The second host starts with the site's host but belongs to another domain; it must be
        // rejected like any other foreign host.
        Intent lookalike = openLink(SITE + "/?deffer=" + Uri.encode("https://market.kz.other.example/a/volta-one-sedan-101/"));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), lookalike.getComponent().getClassName());
    }

    @Test
    public void aDeferredSearchKeepsItsWholeQueryAndAnEmptyParameterIsSkipped() {
        // Needed so that the region and category of the deferred search can be resolved.
        syncDictionary();
        // The wrapped link keeps both query parameters, photo and term, so the wagon must not
        // appear among the results.
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, openLink(
                "https://m.market.kz/?deffer=" + Uri.encode(SITE + "/kazakhstan/transport/cars/?photo=1&term=sedan")))
                .setup().get();
        waitFor(() -> texts(results.findViewById(R.id.adverts_list_recycler_view)).contains("Volta One sedan, 2012"));
        assertFalse(texts(results.findViewById(R.id.adverts_list_recycler_view)).contains("Norda Five wagon"));

        // "volta--" has an empty value after the separator; that parameter is skipped and the link
        // still opens search results.
        Intent empty = openLink(SITE + "/northville/transport/cars/volta--/");
        assertEquals(SearchResultActivity.class.getName(), empty.getComponent().getClassName());
    }

    @Test
    public void aLinkTheParserCannotReadOpensTheWebScreen() {
        Intent next = openLink(SITE + "/help/contacts/");

        DeepLinkingWebActivity web = Robolectric.buildActivity(DeepLinkingWebActivity.class, next).setup().get();
        // The web screen loads exactly the link it was given.
        assertEquals(SITE + "/help/contacts/", shadowOf((WebView) web.findViewById(R.id.activity_web_webview))
                .getLastLoadedUrl());
        // A number and more segments in the path make no activation link: only the cabinet's do.
        assertEquals(DeepLinkingWebActivity.class.getName(),
                openLink(SITE + "/news/2024/spring-sale/").getComponent().getClassName());
    }

    @Test
    public void aPushOfAnUnknownTypeIsOnlyLogged() {
        // A type the app does not handle must neither crash the service nor show a notification.
        ServiceController<MarketFirebaseMessagingService> service = deliverPush("type", "promo", "title", "Sale");

        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aLetterNeedsAValidEmailAndAMessage() {
        // The screen is opened with its own intent factory, not from the about screen, so no email
        // is prefilled.
        WriteLetterActivity letter = Robolectric.buildActivity(WriteLetterActivity.class,
                WriteLetterActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        EditText email = letter.findViewById(R.id.activity_write_letter_email);
        EditText message = letter.findViewById(R.id.activity_write_letter_message);
        TextInputLayout emailField = letter.findViewById(R.id.activity_write_letter_email_wrapper);
        TextInputLayout messageField = letter.findViewById(R.id.activity_write_letter_message_wrapper);
        int letters = sServer.getStore().letters.size();

        // With only a message, the empty email fails first as required.
        message.setText("Hello");
        letter.findViewById(R.id.activity_write_letter_send_button).performClick();
        assertEquals("Required field", String.valueOf(emailField.getError()));

        // Text that is not an email address gets its own error.
        email.setText("not-an-email");
        letter.findViewById(R.id.activity_write_letter_send_button).performClick();
        assertEquals("Invalid email", String.valueOf(emailField.getError()));

        // With a valid email, emptying the message moves the required error to the message field.
        email.setText("user@example.com");
        message.setText("");
        letter.findViewById(R.id.activity_write_letter_send_button).performClick();
        assertEquals("Required field", String.valueOf(messageField.getError()));
        // Idling gives any request a chance to arrive, so the unchanged count proves none was
        // sent.
        idle();
        assertEquals(letters, sServer.getStore().letters.size());
    }

    /** The phone opens the link: DeepLinkDispatcherActivity forwards it and finishes. */
    private static Intent openLink(String link) {
        ActivityController<DeepLinkDispatcherActivity> dispatcher = Robolectric.buildActivity(
                DeepLinkDispatcherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // The dispatcher must finish itself after forwarding; the intent returned is null if it
        // started nothing.
        assertTrue(dispatcher.get().isFinishing());
        return shadowOf(dispatcher.get()).getNextStartedActivity();
    }

    private static ActivityController<AdvertActivity> showAdvert(Intent intent) {
        ActivityController<AdvertActivity> advert = Robolectric.buildActivity(AdvertActivity.class, intent).setup();
        // The details view appears only after the advert has loaded, so the score view's
        // visibility is checked only after that.
        waitFor(() -> advert.get().findViewById(R.id.fragment_advert_details_score_view) != null);
        return advert;
    }

    /** The messaging service issues a token and tells the app, as it does on every new token. */
    private static void issueToken(String token) {
        // The token is set before the service runs, so the service finds it when it reads the
        // current token.
        FirebaseInstanceId.getInstance().setToken(token);
        Robolectric.buildService(MarketFirebaseInstanceIdService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    /** The messaging service delivers a message with these extras. */
    private static ServiceController<MarketFirebaseMessagingService> deliverPush(String... extras) {
        Bundle bundle = new Bundle();
        // The extras are key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            bundle.putString(extras[i], extras[i + 1]);
        }
        // The controller is returned so that callers can check whether the service stopped itself.
        return Robolectric.buildService(MarketFirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(bundle)).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification waitForNotification(String title) {
        // Titles are compared through String.valueOf, so a notification without a title reads as
        // "null" and never matches.
        waitFor(() -> shadowOf(notifications()).getAllNotifications().stream()
                .anyMatch(n -> title.equals(String.valueOf(shadowOf(n).getContentTitle()))));
        return shadowOf(notifications()).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(shadowOf(n).getContentTitle()))).findFirst().get();
    }

    private static Map<String, Object> pushSubscription(String token) {
        // The store is locked because the server thread writes it while the test reads.
        synchronized (sServer.getStore()) {
            return sServer.getStore().pushes.stream().filter(p -> token.equals(p.get("token"))).findFirst()
                    .orElse(null);
        }
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Follows the mail's activation link on the site and returns the path the site redirects to. */
    private static String activationRedirect(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(sServer.getUrl() + path).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        // Only the path is kept, so the test can put it on the site's base and open it as a site
        // link.
        return Uri.parse(connection.getHeaderField("Location")).getPath();
    }

    /** The seller writes to the user from another device; returns the conversation id. */
    private static long sendMessageAsSeller(long userId, String text) throws Exception {
        // Posts as the seller with basic authentication, as another device would.
        HttpURLConnection connection = (HttpURLConnection) new URL(sServer.getUrl() + "/v1/messages/send.json")
                .openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString("seller@example.com:secret".getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is form-encoded and the text is URL-encoded, so spaces and the question mark
        // arrive intact.
        connection.getOutputStream().write(("type=message&user_id=" + userId + "&message=" + Uri.encode(text))
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        // The conversation is taken to be the store's most recently added thread.
        synchronized (sServer.getStore()) {
            List<Map<String, Object>> threads = sServer.getStore().threads;
            return ((Number) threads.get(threads.size() - 1).get("id")).longValue();
        }
    }
}
