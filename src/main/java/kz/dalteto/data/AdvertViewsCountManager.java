package kz.dalteto.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kz.albevo.sdk.api.models.NbViewsResponse;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;

/**
 * Collects advert and phone views and sends them to the server in batches
 */
public class AdvertViewsCountManager {

    private static final String LAST_PUSH_TIMESTAMP = "last_push_timestamp";
    private static final String TAG = "AdvertViewsManager";
    private static final String ADVERTS_SET_KEY = "advertisements_set";
    private static final String PHONE_ADVERTS_SET_KEY = "phone_advertisements_set";
    /**
     * The add methods push a batch at most once every 5 minutes (300,000 ms).
     */
    private static final long SEND_VIEWS_PERIOD = TimeUnit.MINUTES.toMillis(5);
    private static final String VIEWS_COUNTER = "advert_views_counter";
    /**
     * Null until init or forceInit runs. Every other method dereferences it, so init must come
     * first.
     */
    private static SharedPreferences sSharedPreferences;
    /**
     * Guards the read-copy-write of the stored sets so that concurrent adds do not drop ids.
     */
    private static final Object sMutex = new Object();
    /**
     * True while a push task is running, so that no second push starts with the same ids.
     */
    private static boolean sPushInProgress;

    /**
     * Makes a late init with application context if it hasn't been before
     * @param context context
     */
    public static void init(@NonNull Context context) {
        if (sSharedPreferences == null) {
            // Skipped if already initialised, so a later call with another context keeps the first
            // preferences.
            forceInit(context);
        }
    }

    /**
     * Unconditional late init
     * @param context context
     */
    public static void forceInit(@NonNull Context context) {
        // Replaces the preferences even if already set. The file name is the same, so stored ids
        // persist.
        sSharedPreferences = context.getApplicationContext().getSharedPreferences(VIEWS_COUNTER, Context.MODE_PRIVATE);
    }

    /**
     *
     * @param id - added advert
     */
    public static void addAdvertViewed(long id) {
        synchronized (sMutex) {
            // copy, the set returned by SharedPreferences must not be modified
            Set<String> advertsSet = new HashSet<>(sSharedPreferences.getStringSet(ADVERTS_SET_KEY, new HashSet<>()));
            // Ids are stored as strings and duplicates collapse, so an advert viewed several times
            // within one batch is sent once.
            advertsSet.add(Long.toString(id));
            sSharedPreferences.edit().putStringSet(ADVERTS_SET_KEY, advertsSet).apply();

            // The mutex is held only while the task is started. The network call runs on an
            // AsyncTask outside the lock.
            if (isTimeToSendViews()) {
                pushAdvertViewsToServer();
            }
        }
    }

    /**
     *
     * @param id - added advert
     */
    public static void addAdvertPhoneViewed(long id) {
        synchronized (sMutex) {
            // copy, the set returned by SharedPreferences must not be modified
            Set<String> advertsSet = new HashSet<>(sSharedPreferences.getStringSet(PHONE_ADVERTS_SET_KEY, new HashSet<>()));
            advertsSet.add(Long.toString(id));
            sSharedPreferences.edit().putStringSet(PHONE_ADVERTS_SET_KEY, advertsSet).apply();

            if (isTimeToSendViews()) {
                pushAdvertViewsToServer();
            }
        }
    }

    /**
     * Resends stored views if there are any
     */
    public static void sendViewsIfNeeded() {
        // Ignores the 5-minute period. The phone set is checked only when the advert set is empty,
        // because one push sends both sets.
        synchronized (sMutex) {
            Set<String> advertsSet = sSharedPreferences.getStringSet(ADVERTS_SET_KEY, new HashSet<>());

            if (advertsSet.size() > 0) {
                pushAdvertViewsToServer();
            } else {
                advertsSet = sSharedPreferences.getStringSet(PHONE_ADVERTS_SET_KEY, new HashSet<>());

                if (advertsSet.size() > 0) {
                    pushAdvertViewsToServer();
                }
            }
        }
    }

    /**
     * Clear stored data
     */
    private static void clear() {
        synchronized (sMutex) {
            sSharedPreferences
                    .edit()
                    .clear()
                    .apply();
        }
    }

    /**
     * Checks whether time to push next batch
     * @return true if more than {@link #SEND_VIEWS_PERIOD} has passed since the last push
     */
    private static boolean isTimeToSendViews() {
        synchronized (sMutex) {
            // Defaults to 0 when there has never been a push, so the first add always triggers
            // one.
            long lastCommitTime = sSharedPreferences.getLong(LAST_PUSH_TIMESTAMP, 0);
            // Example: last push at 1,000,000 ms, now 1,300,001 ms. The difference of 300,001
            // exceeds 300,000, so it is time.
            return System.currentTimeMillis() - lastCommitTime > SEND_VIEWS_PERIOD;
        }
    }

    /**
     * Sends gathered views to backend, clears collection and set push timestamp on success
     */
    private static void pushAdvertViewsToServer() {
        if (sPushInProgress) {
            return;
        }
        sPushInProgress = true;
        // Copies both sets into arrays so the background task works on a fixed snapshot.
        Set<String> advertIdsSet = sSharedPreferences.getStringSet(ADVERTS_SET_KEY, new HashSet<>());
        String[] advertIds = new String[advertIdsSet.size()];
        advertIdsSet.toArray(advertIds);
        Set<String> phoneAdvertIdsSet = sSharedPreferences.getStringSet(PHONE_ADVERTS_SET_KEY, new HashSet<>());
        String[] phoneAdvertIds = new String[phoneAdvertIdsSet.size()];
        phoneAdvertIdsSet.toArray(phoneAdvertIds);

        PushViewsTask pushViewsTask = new PushViewsTask(advertIds, phoneAdvertIds);
        // AsyncTask.execute is expected on the main thread, so the add and send methods should be
        // called from it.
        pushViewsTask.execute();
    }

    /**
     * Removes the sent ids from the stored sets, keeping ids added after the snapshot
     */
    private static void removeSent(String[] advertIds, String[] phoneAdvertIds) {
        synchronized (sMutex) {
            Set<String> adverts = new HashSet<>(sSharedPreferences.getStringSet(ADVERTS_SET_KEY, new HashSet<>()));
            adverts.removeAll(Arrays.asList(advertIds));
            Set<String> phones = new HashSet<>(sSharedPreferences.getStringSet(PHONE_ADVERTS_SET_KEY, new HashSet<>()));
            phones.removeAll(Arrays.asList(phoneAdvertIds));
            sSharedPreferences.edit()
                    .putStringSet(ADVERTS_SET_KEY, adverts)
                    .putStringSet(PHONE_ADVERTS_SET_KEY, phones)
                    .apply();
        }
    }

    /**
     * Saves current time as last push time
     */
    private static void setLastPush() {
        synchronized (sMutex) {
            sSharedPreferences
                    .edit()
                    .putLong(LAST_PUSH_TIMESTAMP, System.currentTimeMillis())
                    .apply();
        }
    }

    private static class PushViewsTask extends AsyncTask<String, Void, Boolean> {

        private String[] mAdvertIds;
        private String[] mPhoneAdvertIds;

        PushViewsTask(String[] advertIds, String[] phoneAdvertIds) {
            mAdvertIds = advertIds;
            mPhoneAdvertIds = phoneAdvertIds;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            final MarketApiClient apiClient = MarketApiClient.getMarketInstance();
            Response<NbViewsResponse> response = null;
            try {
                response = apiClient.postSendNbViewsBulk(mAdvertIds, mPhoneAdvertIds, false);
            } catch (MalformedURLException | ServerResponseException | AuthenticationException | Resources.NotFoundException e) {
                String errorMsg = e.getLocalizedMessage();
                if (errorMsg != null) {
                    Logger.e(TAG, errorMsg, e);
                } else {
                    Logger.e(TAG, "Error occurred while sending views count", e);
                }
                return false;
            } catch (NoConnectionException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                return false;
            }
            // A null or unsuccessful response counts as failure, which keeps the stored ids for
            // the next attempt.
            return response != null && response.isSuccess();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            synchronized (sMutex) {
                sPushInProgress = false;
            }
            // On failure, both the ids and the old timestamp are kept, so the next add retries
            // immediately.
            if (success) {
                // removeSent drops only the ids in this batch, and setLastPush then writes a new
                // timestamp.
                removeSent(mAdvertIds, mPhoneAdvertIds);
                setLastPush();
            }
        }
    }

}
