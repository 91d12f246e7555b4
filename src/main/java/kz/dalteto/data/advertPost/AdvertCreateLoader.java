/*
 * Runs the network steps that publish a new advert, or an edit of an existing one, as a single
 * background load. The constructor reads the category, form fields and photos from a Bundle, and
 * createTasks builds an ordered chain of BaseAdvertCreationTask steps. loadInBackground then feeds
 * each step the advert returned by the one before and stops at the first unsuccessful Response.
 * deliverResult caches the final Response so a later start redelivers it instead of sending the
 * requests again, and onReset drops that cache.
 */
package kz.dalteto.data.advertPost;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

public class AdvertCreateLoader extends AsyncTaskLoader<Response<Advertisement>> {

    public static final String CATEGORY_KEY = "category";
    public static final String DATA_BUNDLE_KEY = "data_bundle";
    public static final String CONTACT_BUNDLE_KEY = "contact_bundle";
    public static final String PHOTO_KEY = "photo";
    public static final String ADVERT_KEY = "advert";
    public static final String ADVERT_BUILDER_BUNDLE_KEY = "advert_builder";

    /**
     * Whenever the edited values contain a price, this is sent as currency, and
     * DEFAULT_PRICE_VALUE is sent as deal-type if the form gives none.
     */
    private static final int DEFAULT_CURRENCY_VALUE = 1;
    private static final String DEFAULT_PRICE_VALUE = "1";
    private static final String TAG = Logger.makeLogTag(AdvertCreateLoader.class.getSimpleName());

    /**
     * Stays true from forceLoad until deliverResult, so a second onStartLoading during a load does
     * not start another one.
     */
    private boolean mIsLoaderRunning;
    @Nullable
    private Response<Advertisement> mAdvertResponse;
    @NonNull
    private Category mCategory;
    @NonNull
    private List<? extends Photo> mPhotos;
    @NonNull
    private Map<String, Object> mData;
    @Nullable
    private Advertisement mOriginalAdvert;

    /**
     * Throws IllegalArgumentException naming the first missing key among category, data and
     * contact; photos and the original advert are optional.
     */
    public AdvertCreateLoader(Context context, Bundle args) {
        super(context);
        if (!args.containsKey(CATEGORY_KEY)) {
            throw new IllegalArgumentException("Bundle argument " + CATEGORY_KEY +
                    "doesn't exists\n" + args.toString());
        } else if (!args.containsKey(DATA_BUNDLE_KEY)) {
            throw new IllegalArgumentException("Bundle argument " + DATA_BUNDLE_KEY + "" +
                    "doesn't exists\n" + args.toString());
        } else if (!args.containsKey(CONTACT_BUNDLE_KEY)) {
            throw new IllegalArgumentException("Bundle argument " + CONTACT_BUNDLE_KEY +
                    "doesn't exists\n" + args.toString());
        }

        mCategory = args.getParcelable(CATEGORY_KEY);
        mData = Utils.mapFrom(args.getBundle(DATA_BUNDLE_KEY));
        // Contact fields are merged into the form fields, so a contact key overwrites a data key
        // of the same name.
        mData.putAll(Utils.mapFrom(args.getBundle(CONTACT_BUNDLE_KEY)));
        mPhotos = args.getParcelableArrayList(PHOTO_KEY);
        if (mPhotos == null) {
            mPhotos = new ArrayList<>();
        }
        mOriginalAdvert = args.getParcelable(ADVERT_KEY);
    }

    /**
     * Checks for the same ADVERT_KEY whose presence in the loader's args selects edit mode; an
     * intent without the builder bundle gives false.
     */
    public static boolean isEditingAdvert(Intent intent) {
        Bundle bundle = intent.getBundleExtra(ADVERT_BUILDER_BUNDLE_KEY);
        return (bundle != null) && (bundle.containsKey(ADVERT_KEY));
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // A cached response is redelivered as it is; otherwise a load starts unless one is already
        // running.
        if (!mIsLoaderRunning) {
            if (mAdvertResponse != null) {
                deliverResult(mAdvertResponse);
            } else {
                mIsLoaderRunning = true;
                forceLoad();
            }
        }
    }

    @Override
    public Response<Advertisement> loadInBackground() {
        // The first task gets a null advert, which CreateAdvertTask ignores; each later task
        // receives the result of the step before it.
        Advertisement advert = null;
        List<BaseAdvertCreationTask> creationTasks = createTasks();
        Response<Advertisement> response = null;
        for (BaseAdvertCreationTask task : creationTasks) {
            response = task.sendRequest(advert);

            if (response.isSuccess()) {
                advert = response.result;
            } else {
                // Later steps need the advert from this one, so the chain ends here and the
                // failing response is returned.
                break;
            }
        }

        return response;
    }

    @Override
    public void deliverResult(Response<Advertisement> advertResponse) {
        super.deliverResult(advertResponse);
        // Caching here is what lets onStartLoading skip the network on a later start.
        mIsLoaderRunning = false;
        mAdvertResponse = advertResponse;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mIsLoaderRunning = false;
        mAdvertResponse = null;
    }

    @NonNull
    private List<BaseAdvertCreationTask> createTasks() {
        final List<BaseAdvertCreationTask> tasks = new LinkedList<>();

        // Edit flow: create a temporary advert in the category, move it to EDIT storage, save the
        // changes against the original with live_id set, upload photos to the original, set MODER
        // to FOR_CHECK on the advert passed along the chain, then save once more with no field
        // values.
        if (isEditState()) {
            CreateAdvertTask createAdvertTempTask = new CreateAdvertTask(mCategory);
            MoveAdvertTask moveToTempStorage = new MoveAdvertTask(Storage.EDIT);
            Map<String, Object> changedValues = getChangedValues(mOriginalAdvert);
            Map<String, Object> serviceValues = new HashMap<>();
            serviceValues.put("live_id", mOriginalAdvert.getId());
            SaveAdvertTask saveTempTask = new SaveAdvertTask(changedValues, serviceValues);
            PhotoSaveTask photoSaveOriginalTask = new PhotoSaveTask(mPhotos);
            photoSaveOriginalTask.setOriginalAdvertisement(mOriginalAdvert);
            SetStatusTask setStatusTempTask = new SetStatusTask(
                    Advertisement.StatusName.MODER,
                    Advertisement.StatusValue.FOR_CHECK);
            // A new map keeps the final save from sharing saveTempTask's map, which holds live_id
            // and later edit_id.
            serviceValues = new HashMap<>();
            SaveAdvertTask saveOriginalTask = new SaveAdvertTask(new HashMap<String, Object>(), serviceValues);

            saveTempTask.setOriginalAdvertisement(mOriginalAdvert);

            tasks.add(createAdvertTempTask);
            tasks.add(moveToTempStorage);
            tasks.add(saveTempTask);
            tasks.add(photoSaveOriginalTask);
            tasks.add(setStatusTempTask);
            tasks.add(saveOriginalTask);
        } else {
            // New advert: the original is null here, so getChangedValues returns every form field
            // unchanged, and no service values are sent.
            CreateAdvertTask createAdvertTask = new CreateAdvertTask(mCategory);
            Map<String, Object> changedValues = getChangedValues(mOriginalAdvert);
            SaveAdvertTask saveTask = new SaveAdvertTask(changedValues, null);
            PhotoSaveTask photoSaveTask = new PhotoSaveTask(mPhotos);
            SetStatusTask setStatusTask = new SetStatusTask(Advertisement.StatusName.MODER, Advertisement.StatusValue.FOR_CHECK);

            tasks.add(createAdvertTask);
            tasks.add(saveTask);
            tasks.add(photoSaveTask);
            tasks.add(setStatusTask);
        }

        return tasks;
    }

    private boolean isEditState() {
        return mOriginalAdvert != null;
    }

    @NonNull
    private Map<String, Object> getChangedValues(@Nullable Advertisement original) {
        Map<String, Object> allData = new HashMap<>(mData);

        // Если это не редактирование, то оставляем значения из mData as is.
        if (original != null) {
            Map<String, Object> originalData = original.getData();

            // Drops fields whose text matches the original. A field the form lacks compares as
            // "null", so unless the original text is also "null" it is sent as "" to clear it.
            for (String key : originalData.keySet()) {
                Object value = allData.get(key);
                String valueStr = originalData.get(key) + "";
                if (valueStr.equals(value + "")) {
                    allData.remove(key);
                } else if (value == null) {
                    allData.put(key, "");
                }
            }

            //Оставляем только те ключи, значения которых изменились на непустые
            Set<String> keys = new ConcurrentSkipListSet<>(allData.keySet());
            for (String key : keys) {
                Object valueObj = allData.get(key);
                String value = valueObj != null ? valueObj + "" : "";

                // Example: original {title=A, price=100} and form {title=A, price=200, color=""}
                // leave {price=200, color=""} after the first loop; color is empty and new, so
                // only price survives.
                if (TextUtils.isEmpty(value) && !originalData.containsKey(key)) {
                    allData.remove(key);
                }
            }

            // Если это редактирование и цена есть, то нужно добавить currency.
            if (allData.containsKey("price")) {
                allData.put("currency", DEFAULT_CURRENCY_VALUE);
                if (!allData.containsKey("deal-type")) {
                    allData.put("deal-type", DEFAULT_PRICE_VALUE);
                }
            }
        }

        return allData;
    }

    /**
     * Bus event that PhotoSaveTask posts on the main thread after each uploaded photo;
     * mLoadedCount is that photo's list position plus one.
     */
    public static class OnPhotoLoaded {

        public int mLoadedCount;

        public OnPhotoLoaded(int count) {
            mLoadedCount = count;
        }
    }
}
