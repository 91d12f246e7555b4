package kz.torvilio.cdnmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kz.albevo.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * CDN manager is responsible for picking up the best host in the list. A node is checked periodically.
 * The chosen host is added to every request as a cookie.
 */
public class CdnManager extends CookieManager {

    /**
     * One hour in milliseconds
     */
    private static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * ping count for checking node
     */
    private static final int PING_COUNT = 5;

    private static final String HTTPS_SCHEME_FMT = "https:%s%s";

    /**
     * Log tag
     */
    private static final String TAG = Logger.makeLogTag(CdnManager.class.getSimpleName());

    /**
     * Last update timestamp
     */
    private static final String LAST_UPDATE_TIME_KEY = "last_update_time";

    /**
     * Cookie tag key
     */
    private static final String COOKIE_KEY = "Cookie";

    /**
     * Best host key
     */
    private static final String BEST_HOST_KEY = "best_host";

    /**
     * Shared pref key
     */
    private static final String CDN_HOST = "cdn_host";

    /**
     * Manager instance
     */
    private static CdnManager sInstance;

    /**
     * Holds the best host address
     */
    @Nullable
    private String mBestHost;

    /**
     * Shared preferences
     */
    private final SharedPreferences mSharedPreferences;

    /**
     * File pinging thread
     */
    private Thread mGetCdnThread;

    /**
     * Cdn file url
     */
    private final String mCdnFileUrl;

    /**
     * Path to file which is used to check the speed of internet between client and hosts.
     */
    private final String mTestFilePath;

    /**
     * Cookie key
     */
    private final String mCookieKey;

    /**
     * Retrieves the instance of CdnManager
     *
     * @return Instance of {@link CdnManager}
     */
    public static CdnManager getInstance() {
        // the instance is null only if 'init' has not been called
        if (sInstance == null) {
            // Callers must run init once before the first call to this method.
            throw new IllegalStateException(CdnManager.class.getSimpleName() + " hasn't been initialized yet");
        }
        return sInstance;
    }

    /**
     * Initializes instance of {@link CdnManager}
     *
     * @param context      Application context
     * @param cdnFileUrl   URL to CDN hosts list
     * @param testFilePath Path to file which is used to check the speed of internet between client and hosts.
     */
    public static void init(@NonNull Context context, @NonNull String cdnFileUrl, @NonNull String testFilePath, @NonNull String cookieKey) {
        // Only one init per process is allowed; a second call throws instead of replacing the
        // instance.
        if (sInstance != null) {
            throw new IllegalStateException(CdnManager.class.getSimpleName() + " has been already initialized");
        }

        sInstance = new CdnManager(context, cdnFileUrl, testFilePath, cookieKey);
    }

    @VisibleForTesting
    public static boolean hasInitialized() {
        return sInstance != null;
    }

    private CdnManager(@NonNull Context context, @NonNull String cdnFileUrl, @NonNull String testFilePath, @NonNull String cookieKey) {
        Context applicationContext = context.getApplicationContext();
        mSharedPreferences = applicationContext.getSharedPreferences(CDN_HOST, Context.MODE_PRIVATE);
        mCdnFileUrl = cdnFileUrl;
        mTestFilePath = testFilePath;
        mCookieKey = cookieKey;
        // This may start a background refresh at once when no host is cached or the cached one is
        // over an hour old.
        loadCdn();
    }

    /**
     * Gets cookies which should be added to the current request.
     *
     * @return String which contains cookies
     */
    @NonNull
    public String getCookies() {
        // The refresh runs on its own thread, so this call still uses the old host, or none, and
        // only later calls see the new one.
        if (mBestHost == null || isExpired()) {
            forceUpdate();
        }

        String cookies = "";

        // With no host known yet an empty string is returned.
        if (mBestHost != null) {
            // building a cookie
            cookies += mCookieKey + "=" + mBestHost.substring(1);
        }

        return cookies;
    }

    /**
     * Loads CDN reading info from shared preference
     */
    private void loadCdn() {
        mBestHost = mSharedPreferences.getString(BEST_HOST_KEY, null);
        if (mBestHost == null || isExpired()) {
            forceUpdate();
        }
    }

    /**
     * Checks if bestHost data is expired or not.
     *
     * @return true if expired, false otherwise
     */
    private boolean isExpired() {
        long currentTime = System.currentTimeMillis();
        // A missing timestamp reads as 0, so a host that was never saved always counts as expired.
        long lastUpdateTime = mSharedPreferences.getLong(LAST_UPDATE_TIME_KEY, 0);
        return (currentTime - lastUpdateTime) >= ONE_HOUR_MILLIS;
    }

    /**
     * Re-pings hosts and saves best one.
     */
    private synchronized void forceUpdate() {
        // Only one refresh thread runs at a time; requests made while it is alive are dropped, not
        // queued.
        if (mGetCdnThread == null || !mGetCdnThread.isAlive()) {
            mGetCdnThread = new Thread(new Runnable() {
                public void run() {
                    // On a network or JSON error the list stays null and nothing is saved, so the
                    // next expiry check triggers another try.
                    String[] list = null;
                    try {
                        JSONArray responseJsonArray = getJSONArrayFromURL(mCdnFileUrl);
                        list = new String[responseJsonArray.length()];
                        for (int i = 0; i < list.length; i++) {
                            list[i] = responseJsonArray.getString(i);
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }

                    onHostsLoaded(list);
                }
            });
            try {
                mGetCdnThread.start();
            } catch (IllegalThreadStateException exception) {
                Logger.e(TAG, exception.getLocalizedMessage(), exception);
            }
        }
    }

    /**
     * Handles CDN hosts list when it is loaded.
     *
     * @param hosts List of CDN hosts
     */
    @WorkerThread
    private void onHostsLoaded(@Nullable final String[] hosts) {
        if (hosts != null) {
            long bestTime = Long.MAX_VALUE;
            String bestNode = null;
            // Hosts are measured one after another, each with up to PING_COUNT downloads, so a
            // full round can take a while.
            for (String node : hosts) {
                String srcUrl = String.format(HTTPS_SCHEME_FMT, node, mTestFilePath);

                long result = calcAverageDownloadTime(srcUrl);

                // The strict comparison keeps the earlier host on ties; hosts that failed every
                // ping return Long.MAX_VALUE and never win, leaving bestNode null.
                if (result < bestTime) {
                    bestTime = result;
                    bestNode = node;
                }
            }

            final String finalBestHost = bestNode;
            // The result is handed to the main thread so mBestHost and the preferences are written
            // there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onBestHostVerified(finalBestHost);
                }
            });
        }
    }

    @MainThread
    private void onBestHostVerified(@Nullable String host) {
        if (host != null) {
            // Collapses every "//" into "/", for example "//h" becomes "/h"; getCookies relies on
            // this leading slash.
            mBestHost = host.replaceAll("//", "/");
            // The timestamp is saved only with a new host, so a failed round does not reset the
            // expiry.
            mSharedPreferences
                    .edit()
                    .putString(BEST_HOST_KEY, mBestHost)
                    .putLong(LAST_UPDATE_TIME_KEY, System.currentTimeMillis())
                    .apply();
        }
    }

    @Nullable
    private static Bitmap getBitmapFromUrl(@NonNull String srcUrl) {
        Bitmap bitmap = null;

        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(srcUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return bitmap;
    }

    @NonNull
    private static JSONArray getJSONArrayFromURL(@NonNull String urlString) throws IOException, JSONException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        BufferedReader br = null;
        try {
            urlConnection.connect();

            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return new JSONArray(sb.toString());
        } finally {
            if (br != null) {
                br.close();
            }
            urlConnection.disconnect();
        }
    }

    /**
     * Calculates an average download time for the host. If host returned bad content
     * in all cases "Long.MAX_VALUE" returns.
     *
     * @param urlString Host URL
     * @return Average download time
     */
    private static long calcAverageDownloadTime(@NonNull String urlString) {
        // Only successful attempts are averaged, for example 3 of 5 taking 100, 200 and 300 ms
        // give 600 / 3 = 200 ms.
        long totalTime = 0;
        int successful = 0;
        for (int i = 0; i < PING_COUNT; i++) {
            // The measured time covers connecting, downloading and decoding.
            long curTime = System.currentTimeMillis();
            Bitmap hookResult = getBitmapFromUrl(urlString);
            if (hookResult != null) {
                successful++;
                long finalTime = System.currentTimeMillis();
                long delta = finalTime - curTime;
                totalTime += delta;
            }
        }

        return (successful > 0) ? totalTime / successful : Long.MAX_VALUE;
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // The parent's map and cookie list are copied so the extra cookie can be added without
        // changing what the parent returned.
        HashMap<String, List<String>> map = new HashMap<>(super.get(uri, requestHeaders));
        List<String> listCookies = map.get(COOKIE_KEY);
        if (listCookies == null) {
            listCookies = new ArrayList<>();
        } else {
            listCookies = new ArrayList<>(listCookies);
        }

        // The CDN cookie is added to every request, even as an empty string when no host is known.
        listCookies.add(getCookies());
        map.put(COOKIE_KEY, listCookies);
        return map;
    }
}
