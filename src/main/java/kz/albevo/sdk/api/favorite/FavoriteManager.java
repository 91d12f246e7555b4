/*
 * Keeps the local favorite-adverts database in step with the server for the signed-in user. Both
 * full and micro synchronization first push locally pending changes through resendAdverts. They
 * then compare a server favorite list with the untouched local rows to choose IDs, fetch adverts
 * from LIVE and then ARCHIVE storage in batches, and write them back as favorites. A static
 * sIsSync flag is set when a sync starts and cleared by any load failure or by clearStorage; it
 * gates each later stage, including storing the new last-updated timestamp in Settings. saveAdvert
 * and deleteAdvert change the database first and call the server afterwards, marking the advert
 * for resend when that call fails or no user is signed in.
 */
package kz.albevo.sdk.api.favorite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.database.FavoriteDatabaseManager;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Settings;
import kz.albevo.sdk.util.Utils;

public abstract class FavoriteManager {

    private static final String TAG = Logger.makeLogTag("kt-sdk_", "FavoriteManager");

    /**
     * Default for the stored last-updated key. Because it is non-empty, a first sync asks for
     * favorites modified since this date rather than taking the fetch-all branch in
     * getFavoriteAdverts.
     */
    private static final String DEFAULT_FAVORITE_DATE = "1900-00-00 00:00:00";
    private static final String LAST_UPDATED_FAVORITE_KEY = "last_updated_favorite";
    /**
     * Batch size for advert requests: an ID list of this size or larger is fetched in slices of
     * this many.
     */
    private static final int MAX_ADVERTS_TO_LOAD = 100;

    private static final Object sMutex = new Object();

    /**
     * Static, so one flag is shared by every FavoriteManager instance and thread. A sync started
     * by one manager is halted by clearStorage or by a load failure on another.
     */
    private static volatile boolean sIsSync = true;

    @NonNull
    protected FavoriteDatabaseManager mFavoriteDatabaseManager;

    public FavoriteManager(@NonNull FavoriteDatabaseManager favoriteDatabaseManager) {
        mFavoriteDatabaseManager = favoriteDatabaseManager;
    }

    @NonNull
    @WorkerThread
    public Response<List<Advertisement>> synchronizeAdverts() {
        // Re-arms the shared flag. A failure inside loadAdverts or a concurrent clearStorage
        // clears it, and the remaining stages are then skipped.
        setSync(true);

        // Get current update date
        final Settings.Editor editor = Settings.getInstance().getEditor();
        // Read once, before resending; this value is the modified-since filter for the server
        // fetch below.
        String lastUpdatedAt = editor.getString(LAST_UPDATED_FAVORITE_KEY, DEFAULT_FAVORITE_DATE);

        // Resend all adverts on server with unsync needed, before the server list is fetched
        final LongSparseArray<Advertisement> advertisementHashMap = resendAdverts();

        // Get Actual List of favorite from server
        Response<FavoriteResponse> response = getFavoriteAdverts(lastUpdatedAt);

        Response<List<Advertisement>> syncResponse;

        // A failed fetch returns its exception and writes nothing more. Changes already pushed by
        // resendAdverts stay in effect.
        if (!response.isSuccess()) {
            syncResponse = new Response<>(response.exception);
        } else {
            final FavoriteResponse result = response.result;

            // Calculate IDs that we need to load
            final List<Favorite> favoriteListSite = result.getFavoriteList();

            // Find all items that we need to download
            final LongSparseArray<Favorite> idsToUpdate = mergeLocalAndSiteFavorites(favoriteListSite, advertisementHashMap, true);

            // Each stage checks the flag separately. If LIVE loading fails, loadAdverts clears the
            // flag, so the ARCHIVE pass and the timestamp save are both skipped, and the next sync
            // starts again from the old timestamp.
            if (sIsSync) {
                final List<Advertisement> advertisements = loadAdverts(idsToUpdate, Storage.LIVE);
                saveAdverts(idsToUpdate, advertisements, Storage.LIVE);
            }

            // ARCHIVE is queried with the same ID set; adverts returned from each storage are
            // saved tagged with that storage.
            if (sIsSync) {
                final List<Advertisement> advertisements = loadAdverts(idsToUpdate, Storage.ARCHIVE);
                saveAdverts(idsToUpdate, advertisements, Storage.ARCHIVE);
            }

            // The timestamp moves forward only when neither load cleared the flag.
            if (sIsSync) {
                editor.putString(LAST_UPDATED_FAVORITE_KEY, result.getLastUpdatedAt());
            }

            // The returned list is read back from the database, not taken from the server
            // response.
            final List<Advertisement> advertsList = mFavoriteDatabaseManager.getFavoriteAdverts();
            syncResponse = new Response<>(advertsList);
        }

        return syncResponse;
    }

    @NonNull
    @WorkerThread
    public Response<List<Advertisement>> microSynchronizeAdverts(@NonNull List<Favorite> favoriteList, @NonNull String lastUpdateDate) {
        setSync(true);

        // Resend all adverts on server with unsync needed
        final LongSparseArray<Advertisement> advertisementHashMap = resendAdverts();

        // Find all items that we need to download
        final LongSparseArray<Favorite> idsToUpdate = mergeLocalAndSiteFavorites(favoriteList, advertisementHashMap, false);

        if (sIsSync) {
            final List<Advertisement> advertisements = loadAdverts(idsToUpdate, Storage.LIVE);
            saveAdverts(idsToUpdate, advertisements, Storage.LIVE);
        }

        if (sIsSync) {
            final List<Advertisement> advertisements = loadAdverts(idsToUpdate, Storage.ARCHIVE);
            saveAdverts(idsToUpdate, advertisements, Storage.ARCHIVE);
        }

        if (sIsSync) {

            Settings.getInstance()
                    .getEditor()
                    .putString(LAST_UPDATED_FAVORITE_KEY, lastUpdateDate);
        }

        // The database list is returned in every case, even when loading failed and the timestamp
        // was not stored.
        final List<Advertisement> favoriteAdverts = mFavoriteDatabaseManager.getFavoriteAdverts();
        return new Response<>(favoriteAdverts);
    }

    @NonNull
    @WorkerThread
    public Response<FavoriteResponse> saveAdvert(@NonNull final Advertisement advertisement) {

        Response<FavoriteResponse> response;

        mFavoriteDatabaseManager.addFavoriteAdvertisement(advertisement);

        final User currentUser = User.getCurrentUser();
        if (null == currentUser) {
            mFavoriteDatabaseManager.advertNeedToResend("" + advertisement.getId(), true);
            response = new Response<>(new AuthenticationException("User is not authenticated"));
        } else {
            try {
                final String dateStr = Utils.formatDate(new Date(advertisement.getFavoriteAddedDate()),
                        "yyyy-MM-dd HH:mm:ss");
                String lastFavoriteDate = Settings.getInstance().getEditor()
                        .getString(LAST_UPDATED_FAVORITE_KEY, DEFAULT_FAVORITE_DATE);
                response = APIClient.getInstance().saveFavoriteAdvertSync(currentUser, dateStr,
                        advertisement.getNote(), "" + advertisement.getId(), lastFavoriteDate);
            } catch (AuthenticationException | ServerResponseException | MalformedURLException e) {
                Logger.e(TAG, "Error saving advert " + advertisement.getId(), e);
                response = new Response<>(e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                response = new Response<>(e);
            }
            // Covers both the caught exceptions and a server response that reports failure.
            if (!response.isSuccess()) {
                mFavoriteDatabaseManager.advertNeedToResend("" + advertisement.getId(), true);
            }
        }

        return response;
    }

    @NonNull
    @WorkerThread
    public Response<FavoriteResponse> deleteAdvert(@NonNull Advertisement advertisement) {

        Response<FavoriteResponse> response;

        mFavoriteDatabaseManager.updateAdvertStatus(false, "" + advertisement.getId());

        final User currentUser = User.getCurrentUser();
        if (null == currentUser) {
            mFavoriteDatabaseManager.advertNeedToResend("" + advertisement.getId(), true);
            response = new Response<>(new AuthenticationException("User is not authenticated"));
        } else {
            try {
                String lastFavoriteDate = Settings.getInstance().getEditor()
                        .getString(LAST_UPDATED_FAVORITE_KEY, DEFAULT_FAVORITE_DATE);
                response = APIClient.getInstance().deleteFavoriteAdvert(currentUser,
                        lastFavoriteDate, "" + advertisement.getId());
            } catch (AuthenticationException | ServerResponseException | MalformedURLException e) {
                Logger.e(TAG, "Error deleting advert " + advertisement);
                response = new Response<>(e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, "Error deleting advert " + advertisement);
                response = new Response<>(e);
            }
            if (response.isSuccess()) {
                mFavoriteDatabaseManager.removeFavoriteAdvertisementById("" + advertisement.getId());
            } else {
                mFavoriteDatabaseManager.advertNeedToResend("" + advertisement.getId(), true);
            }
        }
        return response;
    }

    public boolean isAdvertFavorite(final String id) {
        return mFavoriteDatabaseManager.isAdvertFavorite(id);
    }

    // region: - Private Methods

    @NonNull
    private Response<FavoriteResponse> getFavoriteAdverts(@Nullable String lastUpdateAt) {

        Response<FavoriteResponse> response;

        // With no signed-in user, the result is an authentication failure and no network call is
        // made.
        final User currentUser = User.getCurrentUser();
        if (null == currentUser) {
            response = new Response<FavoriteResponse>(new AuthenticationException("User is not authorized"));
        } else {
            try {
                // An empty or null timestamp requests the whole list; any other value requests
                // only changes since that time.
                if (TextUtils.isEmpty(lastUpdateAt)) {
                    response = APIClient.getInstance().getAllFavoritesFromServer(currentUser);
                } else {
                    response = APIClient.getInstance().getAllFavoritesAdvertsModifiedSince(currentUser, lastUpdateAt);
                }
            } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
                response = new Response<>(e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                response = new Response<>(e);
            }
        }

        return response;
    }

    /**
     * Handles each server favorite against the IDs from resendAdverts. A known ID marked deleted
     * has its local row removed. A known live ID is queued only when isToUpdate is true. An
     * unknown live ID is queued, and an unknown deleted ID is ignored. Rows with pending changes
     * are absent from dbAdvertIds, so they count as unknown here. Example: local {5} and server
     * entries 5 deleted, 7 live, 9 deleted remove row 5 and return only 7. A repeated ID
     * overwrites its earlier queue entry.
     */
    @NonNull
    private LongSparseArray<Favorite> mergeLocalAndSiteFavorites(@NonNull List<Favorite> favoriteList,
                                                                 @NonNull LongSparseArray<Advertisement> dbAdvertIds,
                                                                 boolean isToUpdate) {
        final LongSparseArray<Favorite> idsToInsert = new LongSparseArray<>();

        for (int i = 0; i < favoriteList.size(); i++) {
            final Favorite favorite = favoriteList.get(i);
            final long advertId = favorite.getId();

            if (dbAdvertIds.get(advertId) != null) {
                if (favorite.isDeleted()) {
                    mFavoriteDatabaseManager.removeFavoriteAdvertisementById("" + advertId);
                } else {
                    if (isToUpdate) {
                        idsToInsert.put(advertId, favorite);
                    }
                }
            } else {
                if (!favorite.isDeleted()) {
                    idsToInsert.put(advertId, favorite);
                }
            }
        }

        return idsToInsert;
    }

    @NonNull
    private LongSparseArray<Advertisement> resendAdverts() {
        final List<Advertisement> advertsInDatabase = mFavoriteDatabaseManager.getAllFavoriteAdverts();
        final LongSparseArray<Advertisement> advertisementHashMap = new LongSparseArray<>();

        for (int i = 0; i < advertsInDatabase.size(); i++) {
            final Advertisement advertisement = advertsInDatabase.get(i);

            if (advertisement.isUnsend()) {
                final long advertId = advertisement.getId();

                if (advertisement.isFavorite()) {
                    final String addedFavoriteDate = Utils.formatDate(new Date(advertisement.getFavoriteAddedDate()), "iso_8601");

                    // A successful save clears the resend flag; on failure sendAdvertToServer sets
                    // it again.
                    if (sendAdvertToServer(advertId + "", advertisement.getNote(), addedFavoriteDate)) {
                        mFavoriteDatabaseManager.advertNeedToResend(advertId + "", false);
                    }

                } else {
                    // The local row is dropped only once the server confirms the delete.
                    if (removeFavoriteAdvert(advertId + "")) {
                        mFavoriteDatabaseManager.removeFavoriteAdvertisementById(advertId + "");
                    }
                }
            } else {
                advertisementHashMap.put(advertisement.getId(), advertisement);
            }
        }
        return advertisementHashMap;
    }

    @NonNull
    private List<Advertisement> loadAdverts(@NonNull LongSparseArray<Favorite> favoriteAdverts,
                                            @NonNull Storage storageId) {
        List<Advertisement> advertisements = new ArrayList<>();

        try {
            List<Long> advertsIds = mFavoriteDatabaseManager.getAllFavoriteAdvertsIds();

            for (int i = 0; i < favoriteAdverts.size(); i++) {
                advertsIds.add(favoriteAdverts.keyAt(i));
            }

            APIClient apiClient = APIClient.getInstance();

            // With no IDs, no request is made and the empty list is returned.
            if (advertsIds.size() == 0) {
                Logger.w(TAG, "Empty favorite ids inside the database");
            } else if (advertsIds.size() < MAX_ADVERTS_TO_LOAD) {
                advertisements = apiClient.getAdvertisements(storageId.nameLowerCased(), advertsIds);
            } else {
                //need to load by 100
                int index = 0;
                int endIndex = 0;
                // With 250 IDs, the slices are [0,100), [100,200) and [200,250); endIndex then
                // equals 250 and the loop stops. With exactly 100 IDs, one slice [0,100) is
                // fetched.
                while (advertsIds.size() > endIndex) {
                    endIndex = (index + 1) * MAX_ADVERTS_TO_LOAD;
                    if (endIndex > advertsIds.size()) {
                        endIndex = advertsIds.size();
                    }
                    final List<Long> partIds = advertsIds.subList(index * MAX_ADVERTS_TO_LOAD, endIndex);
                    advertisements.addAll(apiClient.getAdvertisements(storageId.nameLowerCased(), partIds));
                    index++;
                }
            }
        } catch (NoConnectionException e) {
            Logger.w(TAG, e.getLocalizedMessage(), e);
            setSync(false);
        } catch (AuthenticationException | ServerResponseException | IOException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            setSync(false);
        }

        return advertisements;
    }

    @WorkerThread
    private void saveAdverts(@NonNull LongSparseArray<Favorite> favoriteAdverts,
                             @NonNull List<Advertisement> advertisements,
                             @NonNull Storage storageId) {
        for (int i = 0; i < advertisements.size(); i++) {
            Advertisement advertisement = advertisements.get(i);

            Favorite favorite = favoriteAdverts.get(advertisement.getId());
            if (favorite != null) {
                try {
                    // we need to transform from UTC date to normal date
                    Date date = Utils.formatDate(favorite.getUpdatedAt(), "iso_8601");
                    long milliseconds = date.getTime();
                    advertisement.setFavoriteAddedDate(milliseconds);
                } catch (ParseException e) {
                    Logger.e(TAG, e.getLocalizedMessage(), e);
                }

                advertisement.setNote(favorite.getNote());
                advertisement.setIsFavorite(true);
                advertisement.setStorageId(storageId);
                advertisement.setUnsend(false);

                if (!mFavoriteDatabaseManager.updateFavoriteAdvert(advertisement)) {
                    mFavoriteDatabaseManager.addFavoriteAdvertisement(advertisement);
                }
            }
        }
    }

    /**
     * Returns true only when the server confirms the delete, and any failure re-flags the row for
     * resend. With no signed-in user it returns false and leaves the flag untouched.
     */
    private boolean removeFavoriteAdvert(@NonNull final String favoriteId) {
        final User currentUser = User.getCurrentUser();

        if (null != currentUser) {
            final String lastUpdatedAt = Settings.getInstance().getEditor()
                    .getString(LAST_UPDATED_FAVORITE_KEY, DEFAULT_FAVORITE_DATE);
            try {
                final Response<FavoriteResponse> response = APIClient.getInstance()
                        .deleteFavoriteAdvert(currentUser, lastUpdatedAt, favoriteId);
                if (response.isSuccess()) {
                    return true;
                }
            } catch (AuthenticationException | ServerResponseException | MalformedURLException e) {
                Logger.e(TAG, "Error removing advert with id" + favoriteId, e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, "Error removing advert with id" + favoriteId, e);
            }
            mFavoriteDatabaseManager.advertNeedToResend(favoriteId, true);
        }
        return false;
    }

    @WorkerThread
    private boolean sendAdvertToServer(@NonNull String advertId,
                                       @Nullable String note,
                                       @NonNull String addedFavoriteDate) {
        boolean isSaved = false;
        final User currentUser = User.getCurrentUser();

        if (null == currentUser) {
            //nothing to do
        } else {
            String lastUpdateAt = Settings.getInstance().getEditor().
                    getString(LAST_UPDATED_FAVORITE_KEY, DEFAULT_FAVORITE_DATE);
            try {
                final Response<FavoriteResponse> response = APIClient.getInstance()
                        .saveFavoriteAdvertSync(currentUser, lastUpdateAt, note,
                                advertId, addedFavoriteDate);
                if (response.isSuccess()) {
                    isSaved = true;
                    return isSaved;
                }

            } catch (AuthenticationException | ServerResponseException | MalformedURLException e) {
                Logger.e(TAG, "Error saving advert with id " + advertId + " to server ", e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, "Error saving advert with id " + advertId + " to server ", e);
            }
            mFavoriteDatabaseManager.advertNeedToResend(advertId, true);
        }
        return isSaved;
    }

    @WorkerThread
    public void clearStorage() {
        // Clearing the flag first makes a sync running on another thread skip any stage it has not
        // yet reached, including writing the timestamp back.
        setSync(false);
        mFavoriteDatabaseManager.removeAllFavoriteAdvertsFromDB();
        // With the key removed, the next sync falls back to DEFAULT_FAVORITE_DATE.
        Settings.getInstance().getEditor().remove(LAST_UPDATED_FAVORITE_KEY);
    }

    // endregion

    public void setSync(boolean isSync) {
        // Writes take sMutex, but reads of sIsSync elsewhere do not; those reads see new values
        // because the field is volatile.
        synchronized (sMutex) {
            sIsSync = isSync;
        }
    }
}
