/*
 * Start-up checks against the fake server. The first checks that the manifest's Application and
 * the launcher activity come up with their drawer, search field and category list, and that the
 * network endpoint is the fake server's URL. The second checks that exactly one
 * account-authenticator service is declared, and that its XML metadata names the account type used
 * by `DATABASE_CREDENTIALS`.
 */
package kz.dalteto;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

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
        // Robolectric builds the Application class named in the manifest before the test body
        // runs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MarketApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.layout_suggestion_text) instanceof TextSuggestionView);
        assertTrue(activity.findViewById(R.id.dialog_fragment_categories_recycler_view) instanceof RecyclerView);
        // The endpoint must equal the fake server's URL so that every request the app makes
        // reaches `sServer`.
        assertEquals(sServer.getUrl(), NetworkManager.getCredentials().getEndPoint());
    }

    /** SyncManager adds its account explicitly, which the system allows only for a type the app authenticates. */
    @Test
    public void theSyncAccountTypeHasAnAuthenticator() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = packages.queryIntentServices(
                new Intent("android.accounts.AccountAuthenticator"), PackageManager.GET_META_DATA);
        // Exactly one service may answer the authenticator action, so the metadata read next is
        // unambiguous.
        assertEquals(1, found.size());
        XmlResourceParser xml = found.get(0).serviceInfo.loadXmlMetaData(packages, "android.accounts.AccountAuthenticator");
        xml.next();
        xml.next();
        // `getAttributeValue` takes the Android namespace URI and the bare attribute name, not an
        // `android:` prefix.
        assertEquals(MarketApplication.DATABASE_CREDENTIALS.getAccountType(),
                xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
    }
}
