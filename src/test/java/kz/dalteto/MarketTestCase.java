package kz.dalteto;

import android.accounts.Account;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import kz.dalteto.service.MarketSyncAdapter;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as it starts from its manifest under Robolectric, against the replacement server, which
 * listens where the app's server setting points. Each test gets a fresh process state: the
 * singletons that a process would lose are cleared after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MarketTestCase {

    private static final String[] SINGLETONS = {
            "kz.albevo.sdk.AlbeVoSDK#sInstance", "kz.albevo.sdk.util.LocaleHelper#sInstance",
            "kz.albevo.sdk.util.Settings#sSettings", "kz.albevo.sdk.database.AssetDatabase#sDatabase",
            "kz.albevo.sdk.database.DatabaseManager#sManager",
            "kz.albevo.sdk.api.models.User#sUser", "kz.albevo.sdk.api.models.InstallationId#sInstance",
            "kz.albevo.sdk.network.NetworkManager#sRequestQueue", "kz.albevo.sdk.network.ImageLoader#sInstance",
            "kz.albevo.sdk.sync.SyncService#sSyncAdapter", "kz.dalteto.util.PluralHelper#sPluralHelper",
            "kz.dalteto.database.MarketDatabaseManager#sMarketDatabaseManager",
            "kz.dalteto.database.favorite.MarketFavoriteDatabase#sMarketFavoriteDatabase",
            "kz.dalteto.data.favorite.MarketFavoriteManager#sMarketFavoriteManager",
            "kz.dalteto.data.messages.MessagesManager#sInstance", "kz.dalteto.data.RegionManager#mRegions",
            "kz.dalteto.analytics.Analytics#sInstance", "kz.torvilio.metric.KpiAnalytics#sKpiAnalytics"};

    protected static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new StubServer(URI.create(BuildConfig.SERVER_URL).getPort());
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @After
    public void clearProcessState() throws Exception {
        for (String singleton : SINGLETONS) {
            String[] parts = singleton.split("#");
            Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Plays the system's part: runs the app's sync adapter once, as the sync manager would. */
    protected static void syncDictionary() {
        new MarketSyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(
                new Account("Market", "kz.dalteto.account"), new Bundle(), "kz.dalteto.provider", null,
                new SyncResult());
    }

    /** Runs the main looper until the condition holds: loaders and requests answer through it. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
