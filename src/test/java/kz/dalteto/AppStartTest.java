package kz.dalteto;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import kz.albevo.sdk.network.NetworkManager;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.widget.TextSuggestionView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: the Application from the manifest, then the launcher, MainActivity, with its drawer,
 * category list and search field, talking to the server the setting names.
 */
public class AppStartTest extends MarketTestCase {

    @Test
    public void appStartsOnTheHomeScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MarketApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.layout_suggestion_text) instanceof TextSuggestionView);
        assertTrue(activity.findViewById(R.id.dialog_fragment_categories_recycler_view) instanceof RecyclerView);
        assertEquals(sServer.getUrl(), NetworkManager.getCredentials().getEndPoint());
    }
}
