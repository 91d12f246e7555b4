/*
 * Robolectric job tests for the advert screen, each driving the app against the shared fake server
 * `sServer` and checking what lands in its store. The main test opens the first search result and
 * checks the header, the gallery, the contacts, dialling, SMS and sharing. It then waits for the
 * view and phone-view counters and the metric events to reach the store. The other tests cover a
 * device with no phone or SMS app, an advert the server does not have, metrics sent while the
 * server is down, and a view recorded while a batch is already being sent. The helpers read the
 * store while holding its monitor, the same lock one test takes to hold the server in the middle
 * of a send. They also reach private fields of the metrics dispatcher by reflection to watch its
 * sleep semaphore.
 */
package kz.dalteto;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Semaphore;

import kz.dalteto.data.AdvertViewsCountManager;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.AdvertActivity;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.fragment.GalleryFragment;
import kz.dalteto.ui.widget.PhotoStatusFlipper;
import kz.torvilio.metric.KpiAnalytics;

import static kz.dalteto.Screens.openAdvert;
import static kz.dalteto.Screens.openFirstCarFromTheResults;
import static kz.dalteto.Screens.snackbar;
import static kz.dalteto.Screens.text;
import static kz.dalteto.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: view an advert from the search results, with its contacts, views counters and metrics.
 */
public class AdvertViewJobTest extends MarketTestCase {

    @Before
    public void freshViewsCounter() {
        // The counter keeps its preferences in a static field, which would outlive the test's app.
        AdvertViewsCountManager.forceInit(RuntimeEnvironment.getApplication());
        // The device can make calls.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    @Test
    public void viewAnAdvertFromTheResults() {
        // `setup()` takes the activity through create, start and resume. The controller is kept so
        // that `destroy()` can be called later to make the app send the pending batch of counters.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        syncDictionary();
        // Gives advert 101 two numbers in the server's data before the advert is opened. The
        // contacts list and the call dialog then have two entries, and the SMS row of the first
        // number can be checked.
        data(101).put("phones", "+7 (702) 222-33-44, +7 (702) 555-66-77");

        AdvertActivity advert = openFirstCarFromTheResults();
        assertEquals("Volta One sedan, 2012", text(advert, R.id.layout_advert_details_header_title));
        assertEquals("5 200 000 ₸", text(advert, R.id.layout_advert_details_header_price));
        assertEquals("One owner, full service history.", text(advert, R.id.layout_advert_details_description_text));
        assertEquals("Northville", text(advert, R.id.layout_advert_details_address_text));
        assertEquals("1/2", text(advert, R.id.fragment_advert_details_photo_number));
        // The owner's name and avatar arrive after the screen shows, so they are polled with
        // `waitFor` and not asserted at once.
        waitFor(() -> text(advert, R.id.layout_advert_details_header_owner_name).equals("Sam Seller"));
        ImageView picture = advert.findViewById(R.id.layout_advert_details_header_owner_avatar);
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        View parameters = advert.findViewById(R.id.fragment_advert_details_parameters_layout);
        waitFor(() -> texts(parameters).contains("Volta One"));
        assertTrue(texts(parameters).contains("Model"));

        // The photo is shown; it opens the full-screen gallery; back closes it.
        PhotoStatusFlipper photo = (PhotoStatusFlipper) ((ViewGroup) advert.findViewById(
                R.id.fragment_advert_details_photo_view_pager)).getChildAt(0);
        // The first page of the photo pager is a `PhotoStatusFlipper`. Waiting until its success
        // view holds a bitmap makes sure the photo has loaded before it is clicked.
        waitFor(() -> photo.getSuccessView().getImageHolder().getDrawable() instanceof BitmapDrawable);
        photo.performClick();
        // Runs the main looper's queued work so that the fragment transaction started by the click
        // has committed before the fragment list is read.
        idle();
        assertTrue(advert.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GalleryFragment));
        advert.onBackPressed();
        idle();
        assertFalse(advert.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GalleryFragment));

        // "Show contacts" reveals both numbers; the call button offers them and dials the chosen one.
        View contacts = advert.findViewById(R.id.layout_advert_details_contacts_container);
        // Before the switch button is pressed, the contacts container shows no text at all.
        assertTrue(texts(contacts).isEmpty());
        advert.findViewById(R.id.layout_advert_details_contacts_switch_button).performClick();
        assertEquals("[+7 (702) 222-33-44, +7 (702) 555-66-77]", texts(contacts).toString());
        advert.findViewById(R.id.fragment_advert_details_call_fab).performClick();
        ListView numbers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, numbers.getAdapter().getCount());
        // `performItemClick` with position 1 picks the second entry, so the dial intent must carry
        // the second number.
        numbers.performItemClick(null, 1, 1);
        Intent dial = shadowOf(advert).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+7 (702) 555-66-77", dial.getData().toString());
        // `findViewById` returns the first SMS button in the tree, the one in the row of the first
        // number, so the SMS goes to 222-33-44.
        advert.findViewById(R.id.layout_item_advert_details_phone_sms).performClick();
        assertEquals("smsto:+7 (702) 222-33-44", shadowOf(advert).getNextStartedActivity().getData().toString());

        // Share sends the advert's link.
        advert.onOptionsItemSelected(shadowOf(advert).getOptionsMenu().findItem(R.id.action_activity_advert_share));
        // The share goes through a chooser: the started intent wraps the real share intent in
        // `EXTRA_INTENT`, which is read back here.
        Intent share = shadowOf(advert).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the end of the shared text is checked, so any wording before the link passes. With
        // a server URL U, the text must end in U/a/show-101.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(sServer.getUrl() + "/a/show-101"));

        // The view went out at once; the phone view goes with the next batch, when the user leaves.
        waitFor(() -> count(101, "nb_views") == 1);
        assertEquals(0, count(101, "nb_phone_views"));
        // It is the home activity, not the advert one, that is destroyed. That destroy is what
        // sends the batch holding the phone view.
        home.destroy();
        waitFor(() -> count(101, "nb_phone_views") == 1);

        // The metrics loop sends when its timer fires; the test fires it.
        KpiAnalytics.getInstance().dispatch();
        waitFor(() -> metrics("101").contains("advert_phone_views"));
        assertTrue(metrics("101").contains("advert_views"));
    }

    @Test
    public void noPhoneAppShowsPhoneUnavailable() {
        AdvertActivity advert = openAdvert(102);
        // With `checkActivities(true)`, Robolectric's `startActivity` throws
        // `ActivityNotFoundException` for an intent no registered activity resolves, as on a
        // device without a dialler. The app is expected to answer with a snackbar.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        advert.findViewById(R.id.fragment_advert_details_call_fab).performClick();

        // The snackbar may appear after a posted step, so its text is polled.
        waitFor(() -> "Calls are not available on this device".equals(snackbar(advert)));
    }

    @Test
    public void noSmsAppShowsSmsUnavailable() {
        AdvertActivity advert = openAdvert(102);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The contacts are revealed first because the SMS button sits in a contact row.
        advert.findViewById(R.id.layout_advert_details_contacts_switch_button).performClick();

        advert.findViewById(R.id.layout_item_advert_details_phone_sms).performClick();

        waitFor(() -> "No app to send SMS".equals(snackbar(advert)));
    }

    @Test
    public void anAdvertTheServerNoLongerHasShowsTheDeletedView() {
        // The server's store has no advert with id 999, so the screen must fall back to its
        // deleted layout.
        ActivityController<AdvertActivity> screen = Robolectric.buildActivity(AdvertActivity.class,
                AdvertActivity.createIntent(RuntimeEnvironment.getApplication(), 999L)).setup();
        AdvertActivity advert = screen.get();
        waitFor(() -> advert.findViewById(R.id.layout_advert_deleted_search_button) != null);
        // With no advert to link to, the share item is hidden.
        assertFalse(shadowOf(advert).getOptionsMenu().findItem(R.id.action_activity_advert_share).isVisible());

        // Leaving and coming back asks again; the second answer finds the deleted view already shown.
        screen.pause().stop().start().resume();
        // No event marks when the second answer arrives, so the test waits a fixed second of wall
        // time before it clicks.
        long asked = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - asked > 1000);

        advert.findViewById(R.id.layout_advert_deleted_search_button).performClick();

        Intent next = shadowOf(advert).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flag is tested by masking the bits, so other flags may be set as well. `CLEAR_TASK`
        // must be one of them.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void metricsWaitWhileTheServerIsDownAndGoOnceItIsUp() throws Exception {
        AdvertActivity advert = openAdvert(104);
        // Waiting for the view counter makes sure the view happened, and its metric event exists,
        // before the server is stopped.
        waitFor(() -> count(104, "nb_views") == 1);

        // While the server is stopped, the send fails. The `finally` restarts the server even if
        // the wait times out, so the tests that follow still have a server.
        sServer.stop();
        try {
            KpiAnalytics.getInstance().dispatch();
            // Returns only once the loop has gone back to sleep, so the failed attempt is over
            // before the store is read.
            awaitMetricsSendAttempt();
        } finally {
            sServer.start();
        }
        // Nothing for advert 104 reached the store: `metrics()` reduces an empty stream to "",
        // which trims to "".
        assertEquals("", metrics("104"));

        // A second dispatch with the server back up must still carry the event, so a failed send
        // does not drop it.
        KpiAnalytics.getInstance().dispatch();
        waitFor(() -> metrics("104").contains("advert_views"));
    }

    @Test
    public void anAdvertOpenedWhileMetricsGoOutIsSentWithTheNextBatch() throws Exception {
        AdvertActivity first = openAdvert(105);
        MarketAdvertisement advert = (MarketAdvertisement) field(first, "mMarketAdvertisement");

        // The server holds the batch with the first view while the advert is opened again.
        synchronized (sServer.getStore()) {
            KpiAnalytics.getInstance().dispatch();
            // Scans every live thread's stack for a frame in a method named `sendPacket`, which
            // shows the dispatcher is in the middle of a send.
            waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                    .anyMatch(frame -> frame.getMethodName().equals("sendPacket"))));
            // Only `create()` is called, with the advert object already loaded by the first
            // screen. That is enough to record a second view while the first batch is still being
            // sent.
            Robolectric.buildActivity(AdvertActivity.class,
                    AdvertActivity.createIntent(RuntimeEnvironment.getApplication(), advert)).create();
        }
        // Once the monitor is released, the first batch lands with exactly one event. An exact
        // match shows the second view was neither added to that batch nor lost with it.
        waitFor(() -> metrics("105").equals("advert_views"));

        KpiAnalytics.getInstance().dispatch();
        // The next dispatch brings the held view, so the result is two names joined by a single
        // space.
        waitFor(() -> metrics("105").equals("advert_views advert_views"));
    }

    /** Waits until the metrics loop, woken, has tried a send and sleeps again. */
    private static void awaitMetricsSendAttempt() throws Exception {
        // Reflection reaches the `mDispatcher` of `KpiAnalytics`, then that object's `mSleepToken`
        // semaphore.
        Semaphore sleep = (Semaphore) field(field(KpiAnalytics.getInstance(), "mDispatcher"), "mSleepToken");
        // Both conditions are needed: the loop counts as asleep only when no permit is left and a
        // thread is queued to acquire one. Zero permits alone could also hold while the send is
        // still running.
        waitFor(() -> sleep.availablePermits() == 0 && sleep.hasQueuedThreads());
    }

    private static Object field(Object owner, String name) throws Exception {
        // `getDeclaredField` looks only at fields declared by the runtime class itself, not
        // inherited ones, so the owner's own class must declare the field.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(long id) {
        return (Map<String, Object>) sServer.getStore().advert(id).get("data");
    }

    @SuppressWarnings("unchecked")
    private static long count(long id, String counter) {
        // Read under the store's monitor, which the server also takes. The counter may be stored
        // as any `Number`, hence `longValue()`.
        synchronized (sServer.getStore()) {
            return ((Number) ((Map<String, Object>) sServer.getStore().advert(id).get("service_data")).get(counter))
                    .longValue();
        }
    }

    /** The names of the metric events the server stored for the advert. */
    private static String metrics(String advertId) {
        synchronized (sServer.getStore()) {
            // Keeps the events of one advert in stored order and joins their names with spaces.
            // For example, two `advert_views` then one `advert_phone_views` give "advert_views
            // advert_views advert_phone_views", built as " a", then " a b", then trimmed. No
            // events give "".
            return sServer.getStore().metrics.stream().filter(e -> advertId.equals(e.get("advert_id")))
                    .map(e -> e.get("eventName").toString()).reduce("", (a, b) -> a + " " + b).trim();
        }
    }
}
