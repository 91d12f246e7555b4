package kz.dalteto;

import android.app.Application;

import com.vk.sdk.VKSdk;

import kz.albevo.sdk.AlbeVoSDK;
import kz.albevo.sdk.auth.BasicDatabaseCredentials;
import kz.albevo.sdk.auth.BasicNetworkCredentials;
import kz.albevo.sdk.auth.DatabaseCredentials;
import kz.albevo.sdk.auth.FavoriteCredentials;
import kz.albevo.sdk.database.DatabaseManager;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Settings;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.AdvertViewsCountManager;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.favorite.MarketFavoriteManager;
import kz.dalteto.data.messages.MessagesManager;
import kz.dalteto.database.MarketDatabaseManager;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.MarketLogger;
import kz.dalteto.util.PluralHelper;
import kz.torvilio.metric.FileStorage;
import kz.torvilio.metric.KpiAnalytics;

/**
 * The app's Application: holds the database credentials (the content providers read them before
 * onCreate) and sets up the SDK and the app's singletons.
 */
public class MarketApplication extends Application {

    /**
     * The dictionary database (asset market.db); the authority is MarketContentProvider's and the
     * account is the sync account of the manifest's sync adapter.
     */
    public static final DatabaseCredentials DATABASE_CREDENTIALS = new BasicDatabaseCredentials(
            "market.db", 1, "kz.dalteto.provider", "Market", "kz.dalteto.account");

    /**
     * The favorites database; the authority is MarketFavoriteContentProvider's.
     */
    public static final FavoriteCredentials FAVORITE_CREDENTIALS = new BasicDatabaseCredentials(
            "favorite.db", 1, "kz.dalteto.favorite", "Market", "kz.dalteto.account");

    private static final String PROJECT = "market";
    private static final String APP_ID = "android";
    private static final String APP_KEY = "market-android-key";

    @Override
    public void onCreate() {
        super.onCreate();
        // First, so that everything below already logs through it.
        MarketLogger.initialize(AppUtils.isRelease() ? Logger.Level.WARN : Logger.Level.OFF);

        // The stored settings: the SDK's favorites read them through Settings.
        AppSettings.init(this);
        Settings.initialize(AppSettings.getEditor());

        // The SDK: network, database, sync account, locale, and a plain APIClient.
        AlbeVoSDK.init(this, new BasicNetworkCredentials(BuildConfig.SERVER_URL, BuildConfig.SERVER_URL,
                BuildConfig.SERVER_URL, PROJECT, APP_ID, APP_KEY), DATABASE_CREDENTIALS);
        // Must follow AlbeVoSDK.init, which sets the shared client to a plain APIClient: this
        // replaces it with the app's client, which getMarketInstance casts to.
        MarketApiClient.init(DatabaseManager.getInstance());

        MarketDatabaseManager.initialize(this, DATABASE_CREDENTIALS);
        MarketFavoriteManager.initialize(this, FAVORITE_CREDENTIALS);
        MessagesManager.init(this);
        KpiAnalytics.init(new FileStorage(this), MarketApiClient.getMarketInstance());
        Analytics.init(this);
        AdvertViewsCountManager.init(this);
        PluralHelper.init(getResources());

        // VK sign-in and sign-out need the VK SDK set up here; its app id is the integer resource
        // com_vk_sdk_AppId.
        VKSdk.initialize(this);
    }
}
