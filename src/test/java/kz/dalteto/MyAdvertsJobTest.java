/*
 * Tests that drive the screens for managing a user's own adverts through Robolectric, against a
 * server whose store is reset to seed data before each test, and check both what the screens show
 * and what the store records. Each test clicks real views and waits for the screens to settle.
 * `open` builds each advert screen from the intent My adverts started for a result and records its
 * request code in `mRequestCodes`. `returnTo` later reads that code to hand the finished screen's
 * result back to My adverts, so a screen must go through `open` before it is passed to `returnTo`.
 * `row` finds a list row only in the ViewPager page currently on screen.
 */
package kz.dalteto;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.ui.AdvertPostContactActivity;
import kz.dalteto.ui.AdvertPostParamActivity;
import kz.dalteto.ui.AdvertPostPhotoActivity;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.MyAdvertActivity;
import kz.dalteto.ui.MyAdvertsActivity;
import kz.dalteto.ui.WriteLetterActivity;

import static kz.dalteto.JobSteps.confirm;
import static kz.dalteto.JobSteps.dialog;
import static kz.dalteto.Screens.find;
import static kz.dalteto.JobSteps.idle;
import static kz.dalteto.JobSteps.loadRegions;
import static kz.dalteto.JobSteps.map;
import static kz.dalteto.Screens.next;
import static kz.dalteto.Screens.shows;
import static kz.dalteto.Screens.snackbar;
import static kz.dalteto.JobSteps.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: manage own adverts. My adverts by status, an advert's statistics and
 * management: free prolong, auto-prolong, share, archive, restore, delete and edit.
 */
public class MyAdvertsJobTest extends MarketTestCase {

    /**
     * System property name that Robolectric reads; it is set for this class only and cleared
     * afterwards, so other test classes keep the default spinner behaviour.
     */
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    /**
     * Filled by open and read by returnTo; JUnit makes a new instance for each test method, so
     * codes never carry over between tests.
     */
    private final Map<Activity, Integer> mRequestCodes = new HashMap<>();

    /** Spinners tell their listener about a selection after layout, with the row, as on a device. */
    @BeforeClass
    public static void realSpinnerSelection() {
        // Set in @BeforeClass so it is already in place when the first activity of any test is
        // built.
        System.setProperty(REAL_SPINNER_SELECTION, "true");
    }

    @AfterClass
    public static void defaultSpinnerSelection() {
        // Clearing the property, rather than setting it to false, restores the state from before
        // this class ran.
        System.clearProperty(REAL_SPINNER_SELECTION);
    }

    /** Each test starts from the seed data: the whole job archives, restores and deletes adverts. */
    @Before
    public void freshServer() throws Exception {
        // Stopping before starting throws away the previous test's archived, restored and deleted
        // adverts; the tests expect seed ids such as 103, 105, 107 and 109 in their seed states.
        stopServer();
        startServer();
    }

    @Test
    public void myAdvertsWhileSignedOut() {
        // The system's part: it creates the providers the manifest declares (the social sign-out needs this one).
        Robolectric.setupContentProvider(FacebookInitProvider.class, "kz.dalteto.FacebookInitProvider");
        // setup() runs the create, start and resume steps, so any finish the screen calls during
        // those steps is already visible in the next assertion.
        MyAdvertsActivity mine = Robolectric.buildActivity(MyAdvertsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyAdvertsActivity.class)).setup().get();

        assertTrue(mine.isFinishing());
        // Nobody to count adverts for: the counters loader (id 5) is never started.
        assertNull(mine.getSupportLoaderManager().getLoader(5));
    }

    @Test
    public void managesOwnAdvertsFromTheStart() throws Exception {
        syncDictionary();
        loadRegions();
        User.signIn("user@example.com", "secret");
        // Puts the counters into advert 107 before any screen loads, so the statistics fields
        // later read exactly 7 and 2.
        map(sServer.getStore().advert(107).get("service_data")).putAll(Map.of("nb_views", 7, "nb_phone_views", 2));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.navigation_drawer_item_my_adverts).performClick();
        MyAdvertsActivity mine = next(home, MyAdvertsActivity.class);
        waitFor(() -> shows(mine, "Tablet 10 inch"));
        // Each tab title carries the count of adverts with that status, and the order of tabs is
        // part of the check.
        assertEquals(List.of("On the site (3)", "On moderation (1)", "Archive (1)", "Rejected (1)"), tabTitles(mine));

        // restore: the archive's only advert goes back on the site, and its tab goes
        takeAction(mine, "Archive (1)", "Old smartphone", R.id.fragment_advert_management_restore_advert_button);
        // The store changes before the list does; the list update is awaited only on the next
        // line.
        assertEquals("live", sServer.getStore().advert(109).get("storage_id"));
        // The archive held one advert, so after the restore its count is zero and the tab is no
        // longer listed: three tabs remain.
        waitFor(() -> tabTitles(mine).equals(List.of("On the site (4)", "On moderation (1)", "Rejected (1)")));
        showTab(mine, "On the site (4)");

        // statistics, free prolong (the screen reloads the advert), auto-prolong, share, archive
        MyAdvertActivity tablet = open(mine, "Tablet 10 inch");
        // shows only finds the numbers somewhere on screen, so the next two assertions pin each
        // number to its own field.
        waitFor(() -> shows(tablet, "7") && shows(tablet, "2"));
        assertEquals("7", text(tablet, R.id.fragment_advert_management_statistics_seen));
        assertEquals("2", text(tablet, R.id.fragment_advert_management_statistics_phone_views));
        View prolong = tablet.findViewById(R.id.fragment_advert_management_prolong_free_button);
        // The button is clicked only after it becomes enabled, as a user could only use it then.
        waitFor(prolong::isEnabled);
        prolong.performClick();
        waitFor(() -> string(R.string.fragment_advert_management_success_free_prolong).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map(sServer.getStore().advert(107).get("system_data")).get("re") != null);
        // After a free prolong the screen finishes and starts a fresh advert screen, so the later
        // actions use `reloaded`, not `tablet`.
        waitFor(tablet::isFinishing);
        MyAdvertActivity reloaded = next(tablet, MyAdvertActivity.class);
        reloaded.findViewById(R.id.fragment_advert_management_auto_prolong).performClick();
        waitFor(() -> Boolean.TRUE.equals(map(sServer.getStore().advert(107).get("system_data")).get("auto_re")));
        reloaded.findViewById(R.id.fragment_advert_management_share_advert_button).performClick();
        // The share goes through a chooser, whose EXTRA_INTENT holds the real share intent; its
        // text must end with the advert id 107.
        Intent share = shadowOf(reloaded).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("-107"));
        reloaded.findViewById(R.id.fragment_advert_management_archive_advert_button).performClick();
        confirm();
        waitFor(reloaded::isFinishing);
        assertEquals("archive", sServer.getStore().advert(107).get("storage_id"));
        // Passes `tablet`, not `reloaded`: only screens built by open have a request code, and a
        // missing key would unbox null and throw NullPointerException.
        returnTo(mine, tablet);
        // contains rather than equals, since only the reappearance of the Archive tab is being
        // checked here.
        waitFor(() -> tabTitles(mine).contains("Archive (1)"));

        // delete from the archive
        takeAction(mine, "Archive (1)", "Tablet 10 inch", R.id.fragment_advert_management_delete_advert_button);
        assertEquals("delete", sServer.getStore().advert(107).get("storage_id"));
        // A Deleted tab appears at the end once the advert's storage_id is "delete", and the
        // archive tab goes again.
        waitFor(() -> tabTitles(mine).equals(List.of("On the site (3)", "On moderation (1)", "Rejected (1)", "Deleted (1)")));

        // edit: the posting flow on the advert, the server keeps the change as an edit copy
        showTab(mine, "On the site (3)");
        MyAdvertActivity moto = open(mine, "Sport motorcycle");
        moto.findViewById(R.id.fragment_advert_management_edit_advert_button).performClick();
        AdvertPostPhotoActivity photos = next(moto, AdvertPostPhotoActivity.class);
        photos.findViewById(R.id.activity_advert_post_photo_send_button).performClick();
        AdvertPostParamActivity params = next(photos, AdvertPostParamActivity.class);
        EditText title = params.findViewById(R.id.layout_post_category_title_edit);
        assertEquals("Sport motorcycle", title.getText().toString());
        title.setText("Sport motorcycle, new tyres");
        params.findViewById(R.id.activity_advert_post_send).performClick();
        AdvertPostContactActivity contacts = next(params, AdvertPostContactActivity.class);
        // Cancels the dialog that is showing as the contact screen opens, so the form behind it
        // can be checked and saved.
        dialog().cancel();
        waitFor(() -> shows(contacts, "+7 (701) 111-22-33"));
        contacts.findViewById(R.id.activity_advert_post_contact_save_button).performClick();
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.dialog_advert_contact_success_descr) != null);
        assertEquals(string(R.string.activity_advert_contact_success_descr_edit),
                text(dialog(), R.id.dialog_advert_contact_success_descr));
        confirm();
        next(contacts, MainActivity.class);
        // The edit copy is appended to the store, so it is the last advert in the list.
        Map<String, Object> copy = sServer.getStore().adverts.get(sServer.getStore().adverts.size() - 1);
        assertEquals("edit", copy.get("storage_id"));
        // Until the copy is published, the original advert 103 keeps its old title; publishing
        // carries the new title over and leaves 103 live.
        assertEquals("Sport motorcycle", map(sServer.getStore().advert(103).get("data")).get("title"));
        sServer.getStore().publish(((Number) copy.get("id")).longValue());
        assertEquals("Sport motorcycle, new tyres", map(sServer.getStore().advert(103).get("data")).get("title"));
        assertEquals("live", sServer.getStore().advert(103).get("storage_id"));
    }

    @Test
    public void deleteRestoreAndProlongNeedAUser() throws Exception {
        // Both advert screens are opened, and the prolong button is waited for, while still signed
        // in; only then is the user signed out, so each action runs against a loaded screen.
        MyAdvertsActivity mine = signedInMyAdverts();
        MyAdvertActivity live = open(mine, "Tablet 10 inch");
        View prolong = live.findViewById(R.id.fragment_advert_management_prolong_free_button);
        waitFor(prolong::isEnabled);
        showTab(mine, "Archive (1)");
        MyAdvertActivity archived = open(mine, "Old smartphone");
        User.getCurrentUser().signOut();

        archived.findViewById(R.id.fragment_advert_management_delete_advert_button).performClick();
        idle();
        assertEquals(string(R.string.unauthorized_error), snackbar(archived));
        // No confirm dialog may appear: the missing user is reported by a snackbar before any
        // confirmation.
        assertNull(dialog());
        archived.findViewById(R.id.fragment_advert_management_restore_advert_button).performClick();
        idle();
        assertEquals(string(R.string.unauthorized_error), snackbar(archived));
        assertNull(dialog());
        prolong.performClick();
        idle();
        assertEquals(string(R.string.unauthorized_error), snackbar(live));
        // Neither action reached the store: 109 stays archived and 107 gets no "re" entry.
        assertEquals("archive", sServer.getStore().advert(109).get("storage_id"));
        assertNull(map(sServer.getStore().advert(107).get("system_data")).get("re"));
    }

    @Test
    public void blackListedAdvertLeadsToALetter() throws Exception {
        // Flags the advert in the store before the screens load, so the management screen already
        // sees the flag.
        map(sServer.getStore().advert(105).get("service_data")).put("blacklisted", true);
        MyAdvertsActivity mine = signedInMyAdverts();
        MyAdvertActivity flat = open(mine, "Studio flat for rent");
        View prolong = flat.findViewById(R.id.fragment_advert_management_prolong_free_button);
        waitFor(prolong::isEnabled);
        // Auto-prolong refused: the switch's own message, not the black-list letter.
        flat.findViewById(R.id.fragment_advert_management_auto_prolong).performClick();
        waitFor(() -> snackbar(flat) != null);
        assertEquals(string(R.string.fragment_advert_management_auto_prolong), snackbar(flat));
        assertNull(dialog());
        prolong.performClick();

        waitFor(() -> dialog() != null);
        assertEquals(string(R.string.fragment_advert_management_blacklisted_service_error),
                text(dialog(), android.support.v7.appcompat.R.id.alertTitle));
        confirm();
        next(flat, WriteLetterActivity.class);
        // Confirming the dialog opens the letter screen and finishes the advert screen.
        assertTrue(flat.isFinishing());
    }

    /**
     * Signs in first, then builds My adverts directly and waits until a known advert title is
     * shown, which proves the list has loaded.
     */
    private static MyAdvertsActivity signedInMyAdverts() throws Exception {
        User.signIn("user@example.com", "secret");
        MyAdvertsActivity mine = Robolectric.buildActivity(MyAdvertsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyAdvertsActivity.class)).setup().get();
        waitFor(() -> shows(mine, "Tablet 10 inch"));
        return mine;
    }

    /** Opens the advert of the shown tab's list that has the title. */
    private MyAdvertActivity open(MyAdvertsActivity mine, String title) {
        // The list fills asynchronously, so the row is waited for and then looked up again for the
        // click.
        waitFor(() -> row(mine, title) != null);
        row(mine, title).performClick();
        // Robolectric only records the started intent; the advert screen is built from it here,
        // and its request code is kept for returnTo.
        IntentForResult started = shadowOf(mine).getNextStartedActivityForResult();
        MyAdvertActivity screen = Robolectric.buildActivity(MyAdvertActivity.class, started.intent).setup().get();
        mRequestCodes.put(screen, started.requestCode);
        return screen;
    }

    /** Opens the advert from the tab, takes the confirmed action, and comes back to My adverts with its result. */
    private void takeAction(MyAdvertsActivity mine, String tab, String title, int button) {
        showTab(mine, tab);
        MyAdvertActivity screen = open(mine, title);
        screen.findViewById(button).performClick();
        confirm();
        waitFor(screen::isFinishing);
        returnTo(mine, screen);
    }

    /**
     * Plays the system: back on My adverts, it gets the result of the advert screen it started
     * (a screen that reopened itself answers through the first one).
     */
    private void returnTo(MyAdvertsActivity mine, Activity finished) {
        // The request code is unboxed from the map, so a screen not opened through open throws
        // NullPointerException here.
        shadowOf(mine).callOnActivityResult(mRequestCodes.get(finished), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static List<String> tabTitles(MyAdvertsActivity mine) {
        TabLayout tabs = mine.findViewById(R.id.activity_my_adverts_tablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a tab without text into "null" instead of throwing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    private static void showTab(MyAdvertsActivity mine, String title) {
        TabLayout tabs = mine.findViewById(R.id.activity_my_adverts_tablayout);
        // A title that is not among the tabs makes indexOf return -1, and the test fails here;
        // idle lets the pager settle on the new page.
        tabs.getTabAt(tabTitles(mine).indexOf(title)).select();
        idle();
    }

    /**
     * Separate overloads for Dialog and Activity, since both have findViewById but share no
     * supertype that declares it; a non-TextView view throws ClassCastException.
     */
    private static String text(android.app.Dialog screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The list row that shows the text, in the tab shown, scrolled to as a user would. */
    private static View row(MyAdvertsActivity mine, String text) {
        ViewPager pager = mine.findViewById(R.id.activity_my_adverts_viewpager);
        for (int p = 0; p < pager.getChildCount(); p++) {
            RecyclerView list = pager.getChildAt(p).findViewById(R.id.adverts_list_recycler_view);
            // The pager keeps neighbouring pages as children too; only the page whose left edge
            // equals the pager's scroll offset is the one on screen.
            if (list == null || list.getLeft() != pager.getScrollX()) {
                continue;
            }
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Rows are bound only once laid out, so each position is scrolled to and idled
                // before its holder is looked up; an unbound position gives a null holder.
                list.scrollToPosition(i);
                idle();
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null && find(holder.itemView, text) != null) {
                    return holder.itemView;
                }
            }
        }
        // Null when no row of the visible page shows the text, which is the condition open waits
        // on.
        return null;
    }
}
