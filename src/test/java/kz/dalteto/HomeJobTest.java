/*
 * Robolectric tests of the home screen against the fake server. They check that a sync was
 * requested for the app's account at start, and that a start message stored for this app's version
 * is shown. An emergency message has no negative button and shows again after a pause. They check
 * that the category tree opens level by level with counters and starts search results with the
 * right category ids, and that back climbs the tree before leaving. `startMessage` edits the
 * server seed for the running version, and the `@After` removes the entry so the next test starts
 * with none.
 */
package kz.dalteto;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.SearchResultActivity;

import static kz.dalteto.BrowseScreens.find;
import static kz.dalteto.BrowseScreens.row;
import static kz.dalteto.BrowseScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: the dictionary the system's sync brings, the category tree with its
 * counters, the start message.
 */
public class HomeJobTest extends MarketTestCase {

    private static final int LABEL = R.id.layout_item_category_label;

    @After
    public void dropStartMessage() {
        startMessage(null);
    }

    @Test
    public void browsingTheCategoryTreeFromTheStart() {
        // `syncRequests` counts the sync requests Robolectric saw for this account and authority.
        // Above zero means a sync was asked for before the test body ran.
        assertTrue(ShadowContentResolver.getStatus(new Account("Market", "kz.dalteto.account"),
                "kz.dalteto.provider").syncRequests > 0);
        // Set before `startHome` so the message is in place when the screen asks for it.
        startMessage("0.9");
        MainActivity home = startHome();

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update available", ((TextView) message.findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("A newer version of the app is out.",
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        // The negative button dismisses this message, so the dialog must close.
        message.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !message.isShowing());

        // Three root counters, in tree order.
        waitFor(() -> texts(home, R.id.layout_item_category_counter).equals(Arrays.asList("3", "2", "3")));
        assertEquals(android.view.View.INVISIBLE, home.findViewById(R.id.layout_progress_bar_top).getVisibility());

        // The click goes to the whole list row, found by climbing up from its label.
        row(home, LABEL, "Transport").performClick();
        waitFor(() -> texts(home, LABEL).equals(
                Arrays.asList("Transport", "Cars", "Motorcycles", "All in Transport")));
        row(home, LABEL, "All in Transport").performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        // The search starts with exactly two category ids, 10 and 11, in that order.
        assertEquals(Arrays.asList(10, 11), query(search).getCatIds());

        // The section block takes the tree back to its root.
        home.findViewById(R.id.activity_main_section_block).performClick();
        waitFor(() -> texts(home, LABEL).equals(Arrays.asList("Transport", "Real estate", "Electronics")));
    }

    @Test
    public void aStartMessageShowsOnlyWhenTheServerHasOne() throws Exception {
        syncDictionary();
        ActivityController<MainActivity> plain = Robolectric.buildActivity(MainActivity.class).setup();
        // Loader 4's task ending shows its answer reached the screen, so a missing dialog means
        // there is no message rather than one that is late.
        waitForLoader(plain.get().getSupportLoaderManager().getLoader(4));
        assertNull(ShadowDialog.getLatestDialog());
        // The first screen is torn down so its dialogs cannot be mixed up with the second
        // screen's.
        plain.pause().stop().destroy();

        startMessage("0.1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog emergency = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please update the app to go on.",
                ((TextView) emergency.findViewById(android.R.id.message)).getText().toString());
        // A `GONE` negative button leaves the user no way to dismiss the message.
        assertEquals(android.view.View.GONE, emergency.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        controller.pause();
        assertFalse(emergency.isShowing());
        controller.resume();
        // Resuming must show a new dialog, a different object, and that dialog must be showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != emergency && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCategoryWithoutSubcategoriesOpensItsResults() {
        MainActivity home = startHome();
        row(home, LABEL, "Electronics").performClick();
        waitFor(() -> find(home, LABEL, "Phones and tablets") != null);
        row(home, LABEL, "Phones and tablets").performClick();
        waitFor(() -> find(home, LABEL, "Smartphones") != null);
        // Smartphones has no subcategories, so a click starts results for its single id.
        row(home, LABEL, "Smartphones").performClick();

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Collections.singletonList(30), query(intent).getCatIds());
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        // The results load from the server, and that one title must be the only one listed.
        waitFor(() -> find(results, R.id.layout_item_adv_text_view_title, "Smartphone 128 GB, black") != null);
        assertEquals(Collections.singletonList("Smartphone 128 GB, black"),
                texts(results, R.id.layout_item_adv_text_view_title));
    }

    @Test
    public void backAtTheRootLeavesTheScreen() {
        MainActivity home = startHome();
        row(home, LABEL, "Real estate").performClick();
        waitFor(() -> texts(home, LABEL).equals(
                Arrays.asList("Real estate", "Flats for sale", "Flats for rent", "All in Real estate")));

        // At a subcategory level, back climbs to the root and keeps the activity.
        home.onBackPressed();
        waitFor(() -> find(home, LABEL, "Transport") != null);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** The system's first sync, then the launcher screen with the root of the tree. */
    private static MainActivity startHome() {
        syncDictionary();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> texts(home, LABEL).equals(Arrays.asList("Transport", "Real estate", "Electronics")));
        return home;
    }

    /** Gives the server the seed's message of another version for this app's version, or none. */
    @SuppressWarnings("unchecked")
    private static void startMessage(String seedVersion) {
        synchronized (sServer.getStore()) {
            Map<String, Object> messages = (Map<String, Object>) sServer.getStore().seed.get("startMessages");
            if (seedVersion == null) {
                // With null, the entry for this app's version is removed. Otherwise the message
                // the seed keeps under `seedVersion` is stored under the running version, so the
                // app finds it as its own.
                messages.remove(BuildConfig.VERSION_NAME);
            } else {
                messages.put(BuildConfig.VERSION_NAME, messages.get(seedVersion));
            }
        }
    }

    private static SearchQueryBuilder query(Intent intent) {
        return intent.getParcelableExtra(SearchResultActivity.SQB_KEY);
    }

    /** Waits until the loader's answer has reached the screen: its running task is gone. */
    private static void waitForLoader(Loader<?> loader) throws Exception {
        // `mTask` is a private field of the support `AsyncTaskLoader`. It is null when no load is
        // running.
        Field task = android.support.v4.content.AsyncTaskLoader.class.getDeclaredField("mTask");
        task.setAccessible(true);
        waitFor(() -> {
            try {
                return task.get(loader) == null;
            } catch (IllegalAccessException e) {
                // `IllegalAccessException` is checked, so inside the lambda it is rethrown as a
                // test failure.
                throw new AssertionError(e);
            }
        });
    }
}
