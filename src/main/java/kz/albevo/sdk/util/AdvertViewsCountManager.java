/*
 * Collects IDs of viewed adverts, and of adverts whose phone was viewed, in two string sets in
 * private SharedPreferences and sends them to the server in bulk. The add methods store an ID and
 * trigger a push once more than five minutes have passed since the last one; sendViewsIfNeeded
 * pushes whenever either set is non-empty. A push snapshots both sets, stamps the push time and
 * runs PushViewsTask; only on a successful response are the sent IDs removed and the time stamped
 * again. Preference access goes through sMutex, and init must run before any other call.
 */
package kz.albevo.sdk.util;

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

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.NbViewsResponse;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;

public class AdvertViewsCountManager {

    private static final String TAG = "AdvertViewsManager";

    private static final String ADVERTS_SET_KEY = "advertisements_set";
    private static final String PHONE_ADVERTS_SET_KEY = "phone_advertisements_set";
    private static final String LAST_PUSH_TIMESTAMP = "last_push_timestamp";
    private static final String VIEWS_COUNTER = "advert_views_counter";
    /**
     * Equals 300000 ms.
     */
    private static final long SEND_VIEWS_PERIOD = TimeUnit.MINUTES.toMillis(5);

    /**
     * Null until init or forceInit runs; every other method dereferences it.
     */
    private static SharedPreferences sSharedPreferences;
    /**
     * Guards each read-modify-write of the two sets so that concurrent adds do not overwrite each
     * other's IDs.
     */
    private static final Object sMutex = new Object();


    public static void init(@NonNull Context context) {
        // The first instance is kept; later calls do nothing.
        if (sSharedPreferences == null) {
            forceInit(context);
        }
    }


    public static void forceInit(@NonNull Context context) {
        // Using the application context keeps this static reference from holding a shorter-lived
        // context such as an Activity.
        sSharedPreferences = context.getApplicationContext()
                .getSharedPreferences(VIEWS_COUNTER, Context.MODE_PRIVATE);
    }


    public static void addAdvertViewed(long advertId) {
        synchronized (sMutex) {
            // Copy the stored set: the instance returned by SharedPreferences must not be modified
            Set<String> advertIds = new HashSet<>(
                    sSharedPreferences.getStringSet(ADVERTS_SET_KEY, new HashSet<String>()));
            // Stored as a string because SharedPreferences keeps only string sets; adding an ID
            // that is already present leaves the set unchanged.
            advertIds.add(Long.toString(advertId));
            sSharedPreferences.edit()
                    .putStringSet(ADVERTS_SET_KEY, advertIds)
                    .apply();

            // Checked after each add, so a view stored within five minutes of the last push waits
            // for a later add or for sendViewsIfNeeded.
            if(isTimeToSendViews()) {
                pushAdvertViewsToServer();
            }
        }
    }

    /**
     * Same flow as addAdvertViewed, but on the phone-view set.
     */
    public static void addAdvertPhoneViewed(long advertId) {
        synchronized (sMutex) {
            // Copy the stored set: the instance returned by SharedPreferences must not be modified
            Set<String> advertIds = new HashSet<>(
                    sSharedPreferences.getStringSet(PHONE_ADVERTS_SET_KEY, new HashSet<String>()));
            advertIds.add(Long.toString(advertId));
            sSharedPreferences.edit()
                    .putStringSet(PHONE_ADVERTS_SET_KEY, advertIds)
                    .apply();

            if (isTimeToSendViews()) {
                pushAdvertViewsToServer();
            }
        }
    }


    /**
     * Ignores the five-minute period and pushes as soon as either set holds an ID; when both are
     * empty no request is made.
     */
    public static void sendViewsIfNeeded() {
        synchronized (sMutex) {
            Set<String> advertIds =
                    sSharedPreferences.getStringSet(ADVERTS_SET_KEY, new HashSet<String>());
            if(advertIds.size() > 0) {
                pushAdvertViewsToServer();
            } else {
                Set<String> phoneAdvertisementIds =
                        sSharedPreferences.getStringSet(PHONE_ADVERTS_SET_KEY, new HashSet<String>());
                if(phoneAdvertisementIds.size() > 0) {
                    pushAdvertViewsToServer();
                }
            }
        }
    }

    private static void clear() {
        synchronized (sMutex) {
            sSharedPreferences.edit().clear().apply();
        }
    }


    private static boolean isTimeToSendViews() {
        synchronized (sMutex) {
            // Defaults to 0, so with no stored push the difference is very large and the first add
            // sends at once.
            long lastCommitTime = sSharedPreferences.getLong(LAST_PUSH_TIMESTAMP, 0);
            final long timeSinceLastPush = System.currentTimeMillis() - lastCommitTime;

            // Strictly greater: with a last push at T, an add at T+4 min gives 240000 and does not
            // send, one at T+6 min gives 360000 and sends, and one at exactly T+5 min does not
            // send.
            return timeSinceLastPush > SEND_VIEWS_PERIOD;
        }
    }

    /**
     * Takes no lock itself; the add methods and sendViewsIfNeeded call it while holding sMutex.
     * The IDs are copied into arrays, so later changes to the stored sets do not alter what the
     * task sends.
     */
    private static void pushAdvertViewsToServer() {
        Set<String> advertIdSet =
                sSharedPreferences.getStringSet(ADVERTS_SET_KEY, new HashSet<String>());
        String[] advertIds = new String[advertIdSet.size()];
        advertIdSet.toArray(advertIds);

        Set<String> phoneAdvertIdSet =
                sSharedPreferences.getStringSet(PHONE_ADVERTS_SET_KEY, new HashSet<String>());
        String[] phoneAdvertIds = new String[phoneAdvertIdSet.size()];
        phoneAdvertIdSet.toArray(phoneAdvertIds);

        // Stamped before the request finishes, so adds during the next five minutes start no
        // further push; if the request fails, the IDs stay stored for a later push.
        setLastPush();
        new PushViewsTask(advertIds, phoneAdvertIds).execute();
    }


    private static void setLastPush() {
        synchronized (sMutex) {
            sSharedPreferences.edit()
                    .putLong(LAST_PUSH_TIMESTAMP, System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * Subtracts the sent IDs from the current stored sets instead of clearing them, so IDs added
     * after the snapshot survive.
     */
    private static void removeSent(String[] advertIds, String[] phoneAdvertIds) {
        synchronized (sMutex) {
            Set<String> advertIdSet = new HashSet<>(
                    sSharedPreferences.getStringSet(ADVERTS_SET_KEY, new HashSet<String>()));
            advertIdSet.removeAll(Arrays.asList(advertIds));
            Set<String> phoneAdvertIdSet = new HashSet<>(
                    sSharedPreferences.getStringSet(PHONE_ADVERTS_SET_KEY, new HashSet<String>()));
            phoneAdvertIdSet.removeAll(Arrays.asList(phoneAdvertIds));
            sSharedPreferences.edit()
                    .putStringSet(ADVERTS_SET_KEY, advertIdSet)
                    .putStringSet(PHONE_ADVERTS_SET_KEY, phoneAdvertIdSet)
                    .apply();
        }
    }

    /**
     * doInBackground sends the snapshot on a worker thread; onPostExecute receives true only for a
     * non-null, successful response.
     */
    private static class PushViewsTask extends AsyncTask<String, Void, Boolean> {

        private String[] mAdvertIds;
        private String[] mPhoneAdvertIds;

        PushViewsTask(String[] advertIds, String[] phoneAdvertIds) {
            this.mAdvertIds = advertIds;
            this.mPhoneAdvertIds = phoneAdvertIds;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String exceptionMessage;
            Response<NbViewsResponse> response = null;
            APIClient apiClient = APIClient.getInstance();

            try {
                response = apiClient.postSendNbViewsBulk(mAdvertIds, mPhoneAdvertIds, false);
            } catch (MalformedURLException | ServerResponseException | AuthenticationException |
                    Resources.NotFoundException exception) {
                exceptionMessage = exception.getLocalizedMessage();
                if (exceptionMessage != null) {
                    Logger.e(TAG, exceptionMessage, exception);
                } else {
                    Logger.e(TAG, "Error occurred while sending views count", exception);
                }

                // Any of these failures yields false, which leaves the stored IDs for a later
                // push.
                return false;
            } catch (NoConnectionException exception) {
                // Logged at warning level rather than error; the task still reports false.
                Logger.w(TAG, exception.getLocalizedMessage(), exception);

                return false;
            }

            return response != null && response.isSuccess();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the main thread. Only the IDs sent by this task are removed, so views
            // stored meanwhile stay for the next push.
            if(aBoolean) {
                AdvertViewsCountManager.removeSent(mAdvertIds, mPhoneAdvertIds);
                // Restarts the five-minute period from the moment the server confirmed.
                AdvertViewsCountManager.setLastPush();
            }
        }
    }
}
