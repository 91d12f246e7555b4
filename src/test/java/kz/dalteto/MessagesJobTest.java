/*
 * Covers conversations, offers, reviews and other users' profiles by driving the screens the way a
 * user does: the Screens helpers tap text, wait for text and take the next started activity. Users
 * switch through User.signIn, and checks read the stub server's store under its lock because a
 * server thread writes it. The first test is one long story: a visitor writes, signs in and
 * merges, makes an offer, then the seller reads, answers, accepts and reviews. The shorter tests
 * seed conversations through the app's own client and check empty input, deletion and the
 * conversation menu.
 */
package kz.dalteto;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.messages.OutgoingMessage;
import kz.dalteto.ui.AdvertActivity;
import kz.dalteto.ui.ConversationActivity;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.MyMessagesActivity;
import kz.dalteto.ui.ProfileActivity;
import kz.dalteto.ui.SearchResultActivity;

import static kz.dalteto.Screens.await;
import static kz.dalteto.Screens.next;
import static kz.dalteto.Screens.shown;
import static kz.dalteto.Screens.shows;
import static kz.dalteto.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Messages, offers and reviews and other users' profiles, from the start: a buyer
 * writes to Sam Seller (seller@example.com) about his adverts, the seller answers.
 */
public class MessagesJobTest extends MarketTestCase {

    @Before
    public void framesOnDemand() {
        // Set before every test, ahead of any screen being built.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void writeBargainAnswerAndReview() throws Exception {
        // A visitor, not signed in, writes to the seller under the advert and on his profile.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdvertActivity advert = searchAndOpen(main, "Volta One", "Volta One sedan");
        // The visitor is not signed in here; the message is sent without an account and is merged
        // into the account later.
        send(advert, "Is it still for sale?");
        shown(advert, "Message sent");
        tap(advert, "Sam Seller");
        ProfileActivity profile = next(advert, ProfileActivity.class);
        // The profile's adverts tab is checked first, then the profile tab holds the message box.
        tap(profile, "Adverts");
        shown(profile, "Volta One sedan, 2012");
        tap(profile, "Profile");
        send(profile, "Do you sell spare parts?");
        shown(profile, "Message sent");

        // Signed in, the messages written before are offered once to be merged into the account.
        User.signIn("user@example.com", "secret");
        main.findViewById(R.id.navigation_drawer_item_messages).performClick();
        MyMessagesActivity messages = next(main, MyMessagesActivity.class);
        // The merge offer arrives as a dialog once the messages screen has asked, so it is awaited
        // before its positive button is clicked.
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(messages, "Conversations merged");
        shown(messages, "Do you sell spare parts?");
        tap(messages, "Is it still for sale?");
        ConversationActivity buyer = next(messages, ConversationActivity.class);
        shown(buyer, "Is it still for sale?");
        // The offer button turns the input into a price field, and the ordinary send button sends
        // the offer.
        buyer.findViewById(R.id.layout_message_offer_button).performClick();
        ((EditText) buyer.findViewById(R.id.layout_offer_state_create_price_edit_text)).setText("5000000");
        buyer.findViewById(R.id.layout_message_send_button).performClick();
        shown(buyer, "You offered 5000000 ₸");

        // The seller sees the unread count, reads the thread, answers, accepts the offer and rates.
        User.signIn("seller@example.com", "secret");
        // A new home screen is built after the seller signs in, so it loads the seller's unread
        // state.
        MainActivity sellerMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getText returns a CharSequence, hence contentEquals rather than equals.
        await(() -> "3".contentEquals(text(sellerMain, R.id.navigation_drawer_unread_counter)));
        assertEquals("3", text(sellerMain, R.id.layout_text_suggestion_unread_counter));
        sellerMain.findViewById(R.id.navigation_drawer_item_messages).performClick();
        MyMessagesActivity sellerMessages = next(sellerMain, MyMessagesActivity.class);
        await(() -> "3".contentEquals(text(sellerMessages, R.id.activity_my_messages_unread_threads)));
        tap(sellerMessages, "You were offered 5000000 ₸");
        ConversationActivity seller = next(sellerMessages, ConversationActivity.class);
        shown(seller, "Test User offered 5000000 ₸");
        // Waits until the server marks the thread's message read for the seller, user 2, now that
        // the conversation is open.
        await(() -> unread(2, "Is it still for sale?").isEmpty());
        send(seller, "Yes, it is");
        shown(seller, "Yes, it is");
        tap(seller, "Accept");
        shown(seller, "You accepted the offer of 5000000 ₸");
        ((RatingBar) seller.findViewById(R.id.layout_message_type_ask_review_rating_bar)).setRating(5);
        seller.findViewById(R.id.layout_message_type_ask_review_send_button).performClick();
        shown(seller, "Your review");
        synchronized (sServer.getStore()) {
            Map<String, Object> review = last(sServer.getStore().messages);
            assertEquals("review", review.get("type"));
            assertEquals(5L, ((Number) review.get("rate")).longValue());
        }
        // The deal takes one review; the server's reason for refusing a second one is shown.
        seller.findViewById(R.id.layout_message_type_ask_review_send_button).performClick();
        // Sending the same review again is refused by the server, and its reason is shown on the
        // screen.
        shown(seller, "A review is not allowed");
    }

    @Test
    public void anEmptyMessageSendsNothing() throws Exception {
        User.signIn("user@example.com", "secret");
        AdvertActivity advert = searchAndOpen(startScreen(), "Norda", "Norda Five wagon");
        int before = messageCount();

        // An empty text must not reach the server; the input keeps focus instead.
        send(advert, "");

        assertTrue(advert.findViewById(R.id.layout_message_input_edit_text).hasFocus());
        // settle runs the screens for a second so that a late request would still show up in the
        // count.
        settle();
        assertEquals(before, messageCount());
        assertFalse(shows(advert, "Message sent"));
        // Neither a sent confirmation nor an empty-message warning is shown.
        assertFalse(shows(advert, "The message is empty"));
    }

    @Test
    public void anOfferWithAnEmptyPriceIsNotSent() throws Exception {
        User.signIn("user@example.com", "secret");
        AdvertActivity advert = searchAndOpen(startScreen(), "Norda", "Norda Five wagon");
        int before = messageCount();

        // The price field must be showing before send is pressed, so the test really sends an
        // offer with an empty price.
        tap(advert, "Make an offer");
        assertTrue(advert.findViewById(R.id.layout_offer_state_create_price_edit_text).isShown());
        advert.findViewById(R.id.layout_message_send_button).performClick();

        settle();
        assertEquals(before, messageCount());
        assertTrue(advert.findViewById(R.id.layout_offer_state_create_price_edit_text).isShown());
    }

    @Test
    public void deletingAConversationAsksFirst() throws Exception {
        User.signIn("user@example.com", "secret");
        // Seeds a conversation about advert 108 through the client, so the messages list has it
        // when opened.
        write(new OutgoingMessage("advert_id", "108", "message", "Does the laptop charge?"));
        ConversationActivity conversation = openConversation(startScreen(), "Does the laptop charge?");

        menu(conversation, R.id.action_delete_conversation);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this conversation?", ((TextView) confirm.findViewById(android.R.id.message)).getText());
        // Cancelling keeps the screen open and the thread not hidden for the user.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(conversation.isFinishing());
        assertFalse(hidden("Does the laptop charge?"));

        menu(conversation, R.id.action_delete_conversation);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(conversation::isFinishing);
        assertEquals("Conversation deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(hidden("Does the laptop charge?"));
    }

    @Test
    public void theConversationMenuOpensTheAdvertAndTheProfile() throws Exception {
        User.signIn("user@example.com", "secret");
        // One conversation about an advert and one directly with user 2 are seeded, because each
        // shows a different toolbar and menu.
        write(new OutgoingMessage("advert_id", "104", "message", "Is the flat on a high floor?"));
        write(new OutgoingMessage("user_id", "2", "message", "Hello Sam"));
        MainActivity main = startScreen();

        ConversationActivity aboutAdvert = openConversation(main, "Is the flat on a high floor?");
        menu(aboutAdvert, R.id.action_open_advert);
        shown(next(aboutAdvert, AdvertActivity.class), "Two-room flat in the centre");

        ConversationActivity withUser = openConversation(main, "Hello Sam");
        menu(withUser, R.id.action_open_profile);
        ProfileActivity profile = next(withUser, ProfileActivity.class);
        shown(profile, "Sam Seller");
    }

    // ---- helpers

    private static MainActivity startScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the text into the search field, searches, and opens the advert from the results. */
    private static AdvertActivity searchAndOpen(MainActivity main, String query, String title) {
        // Focus first, so the enter key goes to the search field and starts the search.
        EditText search = main.findViewById(R.id.layout_text_suggestion_text);
        search.requestFocus();
        search.setText(query);
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        SearchResultActivity results = next(main, SearchResultActivity.class);
        tap(results, title);
        AdvertActivity advert = next(results, AdvertActivity.class);
        shown(advert, title);
        return advert;
    }

    /** Drawer → Messages → the conversation whose last message is this text. */
    private static ConversationActivity openConversation(MainActivity main, String lastMessage) {
        main.findViewById(R.id.navigation_drawer_item_messages).performClick();
        MyMessagesActivity messages = next(main, MyMessagesActivity.class);
        tap(messages, lastMessage);
        ConversationActivity conversation = next(messages, ConversationActivity.class);
        // Waiting for the text ensures the thread has loaded before callers use the screen.
        shown(conversation, lastMessage);
        return conversation;
    }

    /** Types into the screen's message box and taps send. */
    private static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.layout_message_input_edit_text)).setText(text);
        // The same send button serves plain messages and offers.
        screen.findViewById(R.id.layout_message_send_button).performClick();
    }

    /** Picks the item from the menu of the toolbar shown, once the menu holds it. */
    private static void menu(Activity screen, int item) {
        // The menu is filled after the screen loads, so the item is awaited; the handler is then
        // called directly, not through a click.
        await(() -> menuItem(screen, item) != null);
        screen.onOptionsItemSelected(menuItem(screen, item));
    }

    /** A conversation with a user, not about an advert, shows its own toolbar. */
    private static MenuItem menuItem(Activity screen, int item) {
        // Only the toolbar that is shown counts: a conversation with a user uses the second one,
        // one about an advert the first.
        for (int id : new int[] {R.id.layout_toolbar, R.id.layout_toolbar_user_only}) {
            Toolbar toolbar = screen.findViewById(id);
            if (toolbar.isShown() && toolbar.getMenu().findItem(item) != null) {
                return toolbar.getMenu().findItem(item);
            }
        }
        return null;
    }

    /** Setup: a message the signed-in user wrote earlier, sent through the app's client. */
    private static void write(OutgoingMessage message) throws Exception {
        // A null result from the client means sending failed, and the test stops there.
        assertNotNull(MarketApiClient.getMarketInstance().sendMessage(User.getCurrentUser(), message));
    }

    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }

    /** Lets the screens run for a while: for checks that nothing happens. */
    private static void settle() {
        long end = System.currentTimeMillis() + 1000;
        // Reuses await as a timed loop: the condition turns true after a second, and the screens
        // run all the while.
        await(() -> System.currentTimeMillis() > end);
    }

    private static int messageCount() {
        synchronized (sServer.getStore()) {
            return sServer.getStore().messages.size();
        }
    }

    /** The messages with this text to the user that are not read yet. */
    private static List<Map<String, Object>> unread(long userId, String text) {
        // Keeps messages with this text that someone else sent and that have no read time.
        synchronized (sServer.getStore()) {
            return sServer.getStore().messages.stream().filter(m -> text.equals(m.get("text"))
                    && ((Number) m.get("from")).longValue() != userId && m.get("read_at") == null)
                    .collect(Collectors.toList());
        }
    }

    /** Whether the thread of the message is hidden from user@example.com (deleted by them). */
    @SuppressWarnings("unchecked")
    private static boolean hidden(String text) {
        synchronized (sServer.getStore()) {
            // Finds the thread of the first message with this text; get throws if no such message
            // or thread exists.
            Object thread = sServer.getStore().messages.stream().filter(m -> text.equals(m.get("text")))
                    .findFirst().get().get("thread_id");
            Map<String, Object> t = sServer.getStore().threads.stream().filter(x -> x.get("id").equals(thread))
                    .findFirst().get();
            return ((Map<String, Object>) t.getOrDefault("hidden", Map.of())).containsKey("1");
        }
    }

    private static Map<String, Object> last(List<Map<String, Object>> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }
}
