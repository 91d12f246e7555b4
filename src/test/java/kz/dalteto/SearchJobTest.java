/*
 * Drives the search screens with Robolectric against the stub server. Home, suggestions, results,
 * filters, sort, list type, region chooser and hot strip are each checked by the texts they show.
 * The main test adds twenty wagon adverts to the server's store, and dropWagons removes them after
 * each test. The other tests start from the Cars results or the home field and check one behaviour
 * each. The helpers build each screen from the intent the previous one fired, and wait on shown
 * texts because the server answers asynchronously.
 */
package kz.dalteto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.AdvertActivity;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.RegionChooserActivity;
import kz.dalteto.ui.SearchResultActivity;
import kz.dalteto.ui.adapter.AdvertListAdapter;
import kz.dalteto.ui.fragment.AdvertListUpdatable;
import stubserver.Store;

import static kz.dalteto.JobSteps.loadRegions;
import static kz.dalteto.BrowseScreens.find;
import static kz.dalteto.BrowseScreens.layout;
import static kz.dalteto.BrowseScreens.row;
import static kz.dalteto.BrowseScreens.shown;
import static kz.dalteto.BrowseScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching adverts: suggestions, results with paging, sort, filters, list or grid,
 * region (chosen from the tree, filtered, or found from the device's location), the hot strip.
 */
public class SearchJobTest extends MarketTestCase {

    /**
     * Row view ids that texts, row and find read titles, region labels and the chooser's located
     * region from.
     */
    private static final int TITLE = R.id.layout_item_adv_text_view_title;
    private static final int REGION = R.id.layout_item_region_label;
    private static final int AUTO = R.id.activity_region_chooser_auto_text_view;

    @After
    public void dropWagons() {
        // The store is locked as addWagons locks it, and only the added adverts, with ids above
        // 3000, are removed, which leaves the server's own adverts for the next test.
        synchronized (sServer.getStore()) {
            sServer.getStore().adverts.removeIf(a -> ((Number) a.get("id")).longValue() > 3000);
        }
    }

    @Test
    public void searchingFromTheStart() throws Exception {
        // Twenty wagons go into Cars, with ids 3001 to 3020 and prices from 1 100 000 to 3 000 000
        // in steps of 100 000.
        addWagons(20);
        MainActivity home = startHome();
        AutoCompleteTextView field = home.findViewById(R.id.layout_text_suggestion_text);
        field.setText("volta");
        waitFor(field::isPopupShowing);
        ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // The two suggestion lines have the same text and differ in their category, so the row is
        // chosen by its category label "Cars".
        assertEquals(Arrays.asList("volta one sedan, 2012", "volta one sedan, 2012"),
                texts(layout(suggestions), R.id.layout_text_search_line));
        click(suggestions, row(suggestions, R.id.layout_text_search_line_category, "Cars"));

        Intent search = shadowOf(home).getNextStartedActivity();
        SearchResultActivity results = shown(Robolectric.buildActivity(SearchResultActivity.class,
                delivered(search)).setup());
        waitFor(() -> count(results).equals("1 advert"));
        assertEquals(Arrays.asList("Volta One sedan, 2012"), titles(results));
        assertEquals(Arrays.asList("Volta One sedan, 2012"), hot(results));

        View filters = openFilters(results);
        filters.findViewById(R.id.fragment_filters_clear).performClick();
        // Clearing the filters widens the search from the suggestion's query to the whole
        // category: the 20 wagons plus the 2 cars the category already holds make 22.
        waitFor(() -> showButton(filters).endsWith("22 adverts"));
        filters.findViewById(R.id.fragment_filters_btn_show_results).performClick();
        waitFor(() -> count(results).equals("22 adverts"));
        // A look at the filters, closed with no change, leaves the next pages coming.
        View looked = openFilters(results);
        waitFor(() -> showButton(looked).endsWith("22 adverts"));
        looked.findViewById(R.id.fragment_filters_close).performClick();
        RecyclerView list = results.findViewById(R.id.adverts_list_recycler_view);
        // The next page comes under the hot strip, each advert in its row.
        AdvertListAdapter adapter = (AdvertListAdapter) list.getAdapter();
        // Each poll scrolls down while fewer than 22 adverts are loaded, which asks for the next
        // page, and stops scrolling once all 22 are in.
        waitFor(() -> {
            if (adapter.getList().size() < 22) {
                list.scrollBy(0, 10000);
            }
            return adapter.getList().size() == 22;
        });
        assertTrue(titles(results).contains("Norda Five wagon"));

        results.findViewById(R.id.activity_search_sort).performClick();
        ListView sorts = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(sorts, row(layout(sorts), R.id.layout_item_sort_text, "Cheapest first"));
        // Each poll scrolls to the top, because only rows that are laid out show their titles. The
        // cheapest wagons, at 1 100 000, 1 200 000 and 1 300 000, must come first.
        waitFor(() -> {
            list.scrollToPosition(0);
            return titles(results).subList(0, 3).equals(Arrays.asList("Wagon 1", "Wagon 2", "Wagon 3"));
        });

        View priced = openFilters(results);
        waitFor(() -> find(layout(priced), R.id.layout_search_input_price_tv_title, "Price") != null);
        ((EditText) priced.findViewById(R.id.layout_search_input_price_et_to)).setText("2000000");
        waitFor(() -> showButton(priced).endsWith("10 adverts"));
        priced.findViewById(R.id.fragment_filters_btn_show_results).performClick();
        waitFor(() -> count(results).equals("10 adverts"));

        // No row shows a date before the list type is switched, and after the switch all ten rows
        // show one.
        assertTrue(texts(results, R.id.layout_item_advert_list_date).isEmpty());
        results.findViewById(R.id.activity_search_list_type).performClick();
        assertEquals(10, texts(results, R.id.layout_item_advert_list_date).size());
        // A new screen from the first intent shows the original single result, so the filters
        // changed above did not alter that intent, while the list type chosen above carries over.
        SearchResultActivity again = shown(Robolectric.buildActivity(SearchResultActivity.class,
                delivered(search)).setup());
        waitFor(() -> count(again).equals("1 advert"));
        assertEquals(1, texts(again, R.id.layout_item_advert_list_date).size());

        RegionChooserActivity chooser = openRegionChooser(results);
        List<String> country = Arrays.asList("All of Kazakhstan", "North region", "West region", "East region");
        // The chooser opens at the country level, with the row for the whole country first.
        assertEquals(country, texts(chooser, REGION));
        row(chooser, REGION, "North region").performClick();
        assertEquals(Arrays.asList("All of North region", "Northville", "Lakeside"), texts(chooser, REGION));
        chooser.findViewById(R.id.activity_region_chooser_up_button).performClick();
        assertEquals(country, texts(chooser, REGION));
        ((EditText) chooser.findViewById(R.id.activity_region_chooser_search_edit_text)).setText("west");
        // The search "west" keeps the whole-country row and the matching region and city.
        assertEquals(Arrays.asList("All of Kazakhstan", "West region", "Westport"), texts(chooser, REGION));
        // The chooser is given a location fix and must offer Westport in its auto row.
        chooser.onLocationChanged(location(51.14, 71.42));
        waitFor(() -> texts(chooser, AUTO).equals(Arrays.asList("Westport")));
        chooser.findViewById(AUTO).performClick();
        shadowOf(results).receiveResult(shadowOf(results).getNextStartedActivityForResult().intent,
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitFor(() -> count(results).equals("5 adverts"));
        // Only the odd wagons carry Westport's region, and with the price cap of 10 this leaves
        // wagons 1, 3, 5, 7 and 9.
        assertEquals(Arrays.asList("Wagon 1", "Wagon 3", "Wagon 5", "Wagon 7", "Wagon 9"), titles(results));

        row(results, TITLE, "Wagon 3").performClick();
        Intent advert = shadowOf(results).getNextStartedActivity();
        assertEquals(AdvertActivity.class.getName(), advert.getComponent().getClassName());
        // Wagon 3 was given id 3000 + 3, and that id must reach the advert screen in its "advert"
        // extra.
        assertEquals(3003, ((MarketAdvertisement) advert.getParcelableExtra("advert")).getId());

        // The region is widened back to the whole country.
        RegionChooserActivity widen = openRegionChooser(results);
        row(widen, REGION, "All of Kazakhstan").performClick();
        shadowOf(results).receiveResult(shadowOf(results).getNextStartedActivityForResult().intent,
                shadowOf(widen).getResultCode(), shadowOf(widen).getResultIntent());
        // Going back to the whole country keeps the price cap, so the count returns to 10 and not
        // to 22.
        waitFor(() -> count(results).equals("10 adverts"));
    }

    @Test
    public void hotAdvertsComingAfterTheRowsLeaveEachRowItsAdvert() {
        SearchResultActivity cars = carsResults();
        RecyclerView view = cars.findViewById(R.id.adverts_list_recycler_view);
        AdvertListAdapter adapter = (AdvertListAdapter) view.getAdapter();
        // The strip counts as one header, so once it has arrived adapter position 0 is the strip
        // and position 1 is the first row.
        waitFor(() -> adapter.getHeadersCount() == 1);
        List<String> rows = titles(cars);
        List<MarketAdvertisement> strip = adapter.getHeaders().get(0);
        AdvertListUpdatable list = (AdvertListUpdatable) cars.getDefaultContent();
        // The two requests race: replay the hot adverts' response coming after the rows were laid out.
        list.onUpdateHeaders(null);
        layout(cars);

        list.onUpdateHeaders(strip);
        // Adding the strip late must neither shift nor drop a row, and position 1 must still open
        // the first row's advert.
        assertEquals(rows, titles(cars));
        view.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(rows.get(0), ((MarketAdvertisement) shadowOf(cars).getNextStartedActivity()
                .getParcelableExtra("advert")).getData().get("title"));
    }

    @Test
    public void aFilterValueItsValidatorRejectsShowsTheMessage() {
        SearchResultActivity cars = carsResults();
        View filters = openFilters(cars);
        waitFor(() -> find(layout(filters), R.id.layout_search_input_title, "Year") != null);
        EditText year = row(filters, R.id.layout_search_input_title, "Year").findViewById(R.id.layout_search_input_edittext);

        year.setText("1900");
        // The year filter must report the minimum when the value is 1900, and must clear the error
        // once the value is 2010.
        assertEquals("At least 1 950", String.valueOf(year.getError()));
        year.setText("2010");
        assertEquals(null, year.getError());
    }

    @Test
    public void aSearchWithNoMatchShowsTheEmptyState() {
        MainActivity home = startHome();
        AutoCompleteTextView field = home.findViewById(R.id.layout_text_suggestion_text);
        field.setText("submarine");
        // A key-down ENTER alone starts the search here.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        SearchResultActivity results = shown(Robolectric.buildActivity(SearchResultActivity.class,
                shadowOf(home).getNextStartedActivity()).setup());
        waitFor(() -> count(results).equals("No adverts"));
        // With no match, the empty view is shown and the list is made invisible rather than
        // removed.
        assertEquals(View.VISIBLE, results.findViewById(R.id.adverts_list_empty_view).getVisibility());
        assertEquals(View.INVISIBLE, results.findViewById(R.id.adverts_list_recycler_view).getVisibility());
    }

    @Test
    public void gpsOffOffersTheLocationSettings() throws Exception {
        // The device reports a GPS feature, and the chooser's auto row must then say that location
        // is off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        RegionChooserActivity chooser = openRegionChooser(carsResults());
        waitFor(() -> texts(chooser, AUTO).equals(Arrays.asList("Location is turned off")));

        chooser.findViewById(AUTO).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Turn on location to find your region",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Accepting the prompt must start the system's location settings screen.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(chooser).getNextStartedActivity().getAction());
    }

    /** The system's first sync, then the launcher screen, shown, with the search field tapped. */
    private static MainActivity startHome() {
        syncDictionary();
        MainActivity home = shown(Robolectric.buildActivity(MainActivity.class).setup());
        // Tapping the search icon gets the suggestion field ready for the tests that type into it.
        home.findViewById(R.id.layout_text_suggestion_search).performClick();
        return home;
    }

    /** The results of the category Cars, reached through the home screen's tree. */
    private static SearchResultActivity carsResults() {
        MainActivity home = startHome();
        // Categories come from the dictionary, so each level of the tree is waited for before its
        // row is tapped.
        waitFor(() -> find(home, R.id.layout_item_category_label, "Transport") != null);
        row(home, R.id.layout_item_category_label, "Transport").performClick();
        waitFor(() -> find(home, R.id.layout_item_category_label, "Cars") != null);
        row(home, R.id.layout_item_category_label, "Cars").performClick();
        SearchResultActivity results = shown(Robolectric.buildActivity(SearchResultActivity.class,
                shadowOf(home).getNextStartedActivity()).setup());
        waitFor(() -> count(results).equals("2 adverts"));
        return results;
    }

    private static View openFilters(SearchResultActivity results) {
        results.findViewById(R.id.activity_search_exactly).performClick();
        // The main looper is idled so that the filters' DialogFragment has been added before it is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) results.getSupportFragmentManager().findFragmentByTag("filter_fragment"))
                .getDialog().getWindow().getDecorView();
        // The header "Category" appearing marks the filters as loaded from the server.
        waitFor(() -> find(layout(dialog), R.id.layout_search_header_label, "Category") != null);
        return dialog;
    }

    private static RegionChooserActivity openRegionChooser(SearchResultActivity results) {
        // The regions are loaded before the chooser opens, as the chooser lists them.
        loadRegions();
        results.findViewById(R.id.activity_search_region).performClick();
        RegionChooserActivity chooser = shown(Robolectric.buildActivity(RegionChooserActivity.class,
                shadowOf(results).peekNextStartedActivityForResult().intent).setup());
        waitFor(() -> !texts(chooser, REGION).isEmpty());
        return chooser;
    }

    /** A fix as the device's location provider reports it. */
    private static Location location(double latitude, double longitude) {
        // "fused" is the provider name given to the fix.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** The server gets more adverts in Cars than fit a page: wagons like advert 102, 100 000 dearer each. */
    @SuppressWarnings("unchecked")
    private static void addWagons(int count) {
        Store store = sServer.getStore();
        synchronized (store) {
            for (int i = 1; i <= count; i++) {
                // Each wagon is built from advert 102 as a map, and then gets its own id, title,
                // price and region.
                Map<String, Object> wagon = new ObjectMapper().convertValue(store.advert(102), Map.class);
                Map<String, Object> data = (Map<String, Object>) wagon.get("data");
                wagon.put("id", 3000 + i);
                data.put("title", "Wagon " + i);
                data.put("price", 1000000 + i * 100000);
                // Odd wagons get one region and even wagons another, so choosing a region later
                // splits the twenty into ten and ten.
                data.put("region", i % 2 == 1 ? "kz/2/21" : "kz/1/11");
                ((Map<String, Object>) wagon.get("system_data")).put("price-KZT", 1000000 + i * 100000);
                store.adverts.add(wagon);
            }
        }
    }

    /** The intent as the system hands it to the started activity: a copy, through a parcel. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // The position is rewound to 0 after writing, so the read starts at the beginning of
            // the parcel; the parcel is recycled even when reading fails.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static void click(ListView list, View item) {
        // Clicks the row at the adapter position of the given view, as a tap would.
        list.performItemClick(item, list.getPositionForView(item), 0);
    }

    /** The text of the filters' button, after its live count (made 0.8 s after a change) came. */
    private static String showButton(View filters) {
        // Each call moves the main looper 100 ms, so inside waitFor about eight polls cover the
        // 0.8 s before the live count is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((TextView) filters.findViewById(R.id.fragment_filters_btn_show_results)).getText().toString();
    }

    private static List<String> hot(Activity results) {
        View strip = layout(results).findViewById(R.id.layout_item_advert_container);
        // Returns an empty list when no strip is shown, for example before the hot adverts have
        // arrived.
        return strip == null ? new ArrayList<>() : texts(strip, TITLE);
    }

    /** The titles of the shown result rows, after the hot strip. */
    private static List<String> titles(Activity results) {
        // The strip's titles come before the rows in view order, so that many are dropped from the
        // front of all titles.
        List<String> all = texts(results, TITLE);
        return all.subList(hot(results).size(), all.size());
    }

    private static String count(SearchResultActivity results) {
        return ((TextView) results.findViewById(R.id.activity_search_count)).getText().toString();
    }
}
