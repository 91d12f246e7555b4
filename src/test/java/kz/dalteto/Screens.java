package kz.dalteto;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.dalteto.ui.AdvertActivity;
import kz.dalteto.ui.SearchResultActivity;
import kz.dalteto.ui.adapter.AdvertListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static kz.dalteto.MarketTestCase.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the screens of the job tests: waits for what a screen shows, taps a text,
 * follows the screen the app opened. Frames run only when the clock moves (see await), because
 * the indeterminate progress bars would otherwise animate for ever.
 */
final class Screens {

    private Screens() {
    }

    /** Runs the main looper a frame at a time until the condition holds. */
    static void await(BooleanSupplier condition) {
        MarketTestCase.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** The screen the activity started, built from the intent the app fired. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar the screen shows, or null. */
    static String snackbar(Activity activity) {
        TextView view = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    /** Opens the results that MainActivity opens for the category "Cars" and taps the first advert. */
    static AdvertActivity openFirstCarFromTheResults() {
        SearchQueryBuilder builder = new SearchQueryBuilder();
        builder.setCatId(10);
        builder.setStorageId(Storage.LIVE);
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class,
                SearchResultActivity.newInstance(RuntimeEnvironment.getApplication(), builder)).setup().get();
        RecyclerView list = results.findViewById(R.id.adverts_list_recycler_view);
        // Row 0 is the carousel of hot adverts, whose request may answer after the list's; row 1
        // the first advert of the list.
        waitFor(() -> list.getChildCount() > 1 && ((AdvertListAdapter) list.getAdapter()).getHeadersCount() == 1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        return showAdvert(shadowOf(results).getNextStartedActivity());
    }

    /** Opens the advert by its id, as links, favorites and chats do: the screen loads it. */
    static AdvertActivity openAdvert(long id) {
        return showAdvert(AdvertActivity.createIntent(RuntimeEnvironment.getApplication(), id));
    }

    private static AdvertActivity showAdvert(Intent intent) {
        AdvertActivity advert = Robolectric.buildActivity(AdvertActivity.class, intent).setup().get();
        waitFor(() -> advert.findViewById(R.id.layout_advert_details_header_owner_name) != null
                && !text(advert, R.id.layout_advert_details_header_owner_name).isEmpty());
        return advert;
    }

    /** The shown text view with this text, once the screen shows it. */
    static TextView shown(Activity activity, String text) {
        try {
            await(() -> find(activity.getWindow().getDecorView(), text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown; the screen shows " + texts(activity.getWindow().getDecorView()));
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The texts the view shows. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Taps the text where the user would: on it, or on the row that holds it. */
    static void tap(Activity activity, String text) {
        View view = shown(activity, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
