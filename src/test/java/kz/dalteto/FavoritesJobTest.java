/*
 * Robolectric tests of the favorites job against the fake server's store. One test goes the whole
 * way: sign in, add a favorite from the advert menu, type a note, find it in the Favorites list
 * beside the seed's favorite, then remove it from the list. Others cover a favorite added while
 * signed out, which stays on the phone, and an add and a removal made while the server is stopped,
 * which go out with the next sync. The last covers removing a favorite the server has already
 * dropped. The helpers read the store under its monitor, drive the advert's options menu directly,
 * and open Favorites through the home drawer.
 */
package kz.dalteto;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import kz.dalteto.data.favorite.MarketFavoriteManager;
import kz.dalteto.ui.AdvertActivity;
import kz.dalteto.ui.FavoriteAdvertsActivity;
import kz.dalteto.ui.MainActivity;

import static kz.dalteto.Screens.openAdvert;
import static kz.dalteto.Screens.openFirstCarFromTheResults;
import static kz.dalteto.Screens.text;
import static kz.dalteto.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: favorites. Add one from an advert, write a note, see it in Favorites, remove it; signed in,
 * each change goes to the server and the list follows the server's.
 */
public class FavoritesJobTest extends MarketTestCase {

    @Before
    public void startFacebook() {
        // Runs before each test so the sign-in in `signIn` can go ahead.
        UserSteps.startFacebook();
    }

    @Test
    public void addNoteListAndRemoveAFavorite() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(home);

        AdvertActivity advert = openFirstCarFromTheResults();
        select(advert, R.id.action_activity_advert_add_favorite);
        // `serverNote(1, 101)` is user 1's favorite for advert 101. It turns non-null once the add
        // has reached the server.
        waitFor(() -> serverNote(1, 101) != null);
        // After the add, the menu swaps the add item for the remove item.
        waitFor(() -> menuItem(advert, R.id.action_activity_advert_remove_favorite).isVisible());
        assertFalse(menuItem(advert, R.id.action_activity_advert_add_favorite).isVisible());

        // The note appears under the header once the advert is a favorite; a pause in typing saves it.
        waitFor(() -> advert.findViewById(R.id.fragment_advert_details_favorite_note).getVisibility() == View.VISIBLE);
        advert.findViewById(R.id.layout_favorite_note_add).performClick();
        ((EditText) advert.findViewById(R.id.layout_favorite_note_edit)).setText("Ask about tyres");
        waitFor(() -> "Ask about tyres".equals(serverNote(1, 101)));

        // Favorites holds it with its note, and the one saved on another device (the seed's).
        FavoriteAdvertsActivity favorites = openFavorites(home);
        waitFor(() -> texts(list(favorites)).contains("Ask about tyres"));
        assertTrue(texts(list(favorites)).contains("Volta One sedan, 2012"));
        assertTrue(texts(list(favorites)).contains("Call in the evening"));

        // The heart in the list removes it, here and on the server.
        row(favorites, "Volta One sedan, 2012").findViewById(R.id.layout_item_advert_favorite).performClick();
        waitFor(() -> serverNote(1, 101) == null);
        // A fresh Favorites screen shows the list as now stored. Waiting for the flat's entry
        // first makes sure the list has loaded before the car's absence is checked.
        FavoriteAdvertsActivity again = openFavorites(home);
        waitFor(() -> texts(list(again)).contains("Two-room flat in the centre"));
        assertFalse(texts(list(again)).contains("Volta One sedan, 2012"));
    }

    @Test
    public void signedOutAFavoriteStaysOnThePhoneAndNothingIsSent() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A text snapshot of the store's favorites; an equal string afterwards means nothing was
        // sent.
        String before = String.valueOf(sServer.getStore().favorites);

        AdvertActivity advert = openAdvert(102);
        select(advert, R.id.action_activity_advert_add_favorite);
        waitFor(() -> menuItem(advert, R.id.action_activity_advert_remove_favorite).isVisible());

        FavoriteAdvertsActivity favorites = openFavorites(home);
        waitFor(() -> texts(list(favorites)).contains("Norda Five wagon"));
        assertEquals(before, String.valueOf(sServer.getStore().favorites));
    }

    @Test
    public void aSendThatFailsIsResentOnTheNextSync() throws Exception {
        signIn(Robolectric.buildActivity(MainActivity.class).setup().get());
        AdvertActivity advert = openAdvert(106);

        // The server is stopped inside `try` and restarted in `finally`, so later tests have a
        // server even if the wait fails.
        sServer.stop();
        try {
            select(advert, R.id.action_activity_advert_add_favorite);
            waitFor(() -> menuItem(advert, R.id.action_activity_advert_remove_favorite).isVisible());
        } finally {
            sServer.start();
        }
        // `isUnsend` marks a local favorite that the server has not yet accepted.
        assertTrue(MarketFavoriteManager.getInstance().getFavoriteAdvertisement(106).isUnsend());
        assertNull(serverNote(1, 106));

        syncDictionary();   // the system's periodic sync

        // "" is a favorite with no note, so the add went out with the sync and the flag was
        // cleared.
        assertEquals("", serverNote(1, 106));
        assertFalse(MarketFavoriteManager.getInstance().getFavoriteAdvertisement(106).isUnsend());
    }

    @Test
    public void aRemovalThatFailsIsResentAndTheFavoriteStaysGone() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        synchronized (sServer.getStore()) {
            // Puts advert 107 into user 1's favorites straight in the store before sign-in, so the
            // sign-in sync brings it to the phone.
            sServer.getStore().favorites(1).put(107L, Map.of("note", "Gift", "updated_at", "2026-01-01T00:00:00Z",
                    "modified", "2026-01-01 00:00:00"));
        }
        signIn(home);
        FavoriteAdvertsActivity favorites = openFavorites(home);
        waitFor(() -> texts(list(favorites)).contains("Gift"));

        sServer.stop();
        try {
            row(favorites, "Tablet 10 inch").findViewById(R.id.layout_item_advert_favorite).performClick();
            // The server is down, so only the local state can be waited on.
            waitFor(() -> !MarketFavoriteManager.getInstance().isAdvertFavorite("107"));
        } finally {
            sServer.start();
        }
        syncDictionary();   // the system's periodic sync

        // After the sync, the server holds no favorite, or only one marked deleted, and the phone
        // has not brought it back.
        assertNull(serverNote(1, 107));
        assertFalse(MarketFavoriteManager.getInstance().isAdvertFavorite("107"));
    }

    @Test
    public void removingAFavoriteTheServerAlreadyLost() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        synchronized (sServer.getStore()) {
            sServer.getStore().favorites(1).put(107L, Map.of("note", "Gift", "updated_at", "2026-01-01T00:00:00Z",
                    "modified", "2026-01-01 00:00:00"));
        }
        signIn(home);
        waitFor(() -> MarketFavoriteManager.getInstance().isAdvertFavorite("107"));
        synchronized (sServer.getStore()) {
            // Removed on the server only after the phone holds it, so the phone's later removal
            // finds nothing to delete there.
            sServer.getStore().favorites(1).remove(107L);
        }

        FavoriteAdvertsActivity favorites = openFavorites(home);
        waitFor(() -> texts(list(favorites)).contains("Gift"));
        row(favorites, "Tablet 10 inch").findViewById(R.id.layout_item_advert_favorite).performClick();
        // `getFavoriteAdvertisement` returning null means the local record is gone entirely, not
        // merely marked.
        waitFor(() -> MarketFavoriteManager.getInstance().getFavoriteAdvertisement(107) == null);

        FavoriteAdvertsActivity again = openFavorites(home);
        waitFor(() -> texts(list(again)).contains("Two-room flat in the centre"));
        assertFalse(texts(list(again)).contains("Tablet 10 inch"));
    }

    /** Signs in as user@example.com; the app then synchronises the favorites, the seed's one too. */
    private static void signIn(MainActivity home) {
        UserSteps.signIn(home, "user@example.com", "secret");
        // Sign-in is done once advert 104, the seed's favorite, is on the phone.
        waitFor(() -> MarketFavoriteManager.getInstance().isAdvertFavorite("104"));
    }




    /** Favorites, from the navigation drawer of the home screen. */
    private static FavoriteAdvertsActivity openFavorites(MainActivity home) {
        home.findViewById(R.id.navigation_drawer_item_favorites).performClick();
        // Robolectric only records the intent the drawer item starts, so the Favorites activity is
        // built here from that intent.
        return Robolectric.buildActivity(FavoriteAdvertsActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
    }

    private static RecyclerView list(FavoriteAdvertsActivity favorites) {
        return favorites.findViewById(R.id.adverts_list_recycler_view);
    }

    /** The row of the list that shows the text. */
    private static View row(FavoriteAdvertsActivity favorites, String text) {
        RecyclerView list = list(favorites);
        // Only attached children are scanned, that is, the rows currently laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static MenuItem menuItem(AdvertActivity advert, int id) {
        return shadowOf(advert).getOptionsMenu().findItem(id);
    }

    private static void select(AdvertActivity advert, int id) {
        // Calls the handler directly, as a tap on the item would.
        advert.onOptionsItemSelected(menuItem(advert, id));
    }

    /** The note the server keeps for the user's favorite, "" for none, null if not a favorite. */
    private static String serverNote(long userId, long advertId) {
        synchronized (sServer.getStore()) {
            Map<String, Object> favorite = sServer.getStore().favorites(userId).get(advertId);
            // A favorite the store marks `deleted` counts as absent, the same as no entry at all.
            return favorite == null || Boolean.TRUE.equals(favorite.get("deleted")) ? null
                    : String.valueOf(favorite.get("note"));
        }
    }
}
