/*
 * Holds one classified advert as three loosely typed maps (data, system_data, service_data) plus
 * its attached files, and offers typed accessors that read fixed keys with fallbacks and defaults.
 * Photos, prices, colour and phone numbers are derived once and cached in fields; setting the
 * underlying maps or files does not clear these caches. The object is passed between Android
 * components as a Parcelable, and the parcel constructor must read fields in exactly the order
 * writeToParcel writes them. It also carries favorite state (flag, added date, note, unsend flag)
 * through the FavoriteItem interface, and getStatus merges the storage with the moderation status
 * into a Counter.Status.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.favorite.FavoriteItem;
import kz.albevo.sdk.api.models.files.FileInAdv;
import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

public class Advertisement implements Parcelable, FavoriteItem {
    public static final String TAG = Logger.makeLogTag("Advertisement", "kt-sdk_");
    public static final int MAX_PHOTO_IN_AD = 500;

    public static final String ADVERTISEMENT_ID = "id";
    public static final String ADVERTISEMENT_STORAGE_ID = "storage_id";
    public static final String ADVERTISEMENT_VERSION = "version";
    public static final String ADVERTISEMENT_UPDATED_AT = "updated_at";

    public static final String ADVERTISEMENT_DATA = "data";
    public static final String ADVERTISEMENT_SYSTEM_DATA = "system_data";
    public static final String ADVERTISEMENT_SERVICE_DATA = "service_data";

    public static final String ADVERTISEMENT_FILES = "Files";

    public static final String ADVERTISEMENT_PHONE = "phone";

    /**
     * Key in data that isOwnAdvert compares, ignoring case, with the user's email.
     */
    public static final String ADVERTISEMENT_EMAIL = "email";

    public static final String STATUS_KEY = "status";

    public static final String MODER_KEY = "moder";
    public static final String REASON_KEY = "reason";
    public static final String REASON_DESCRIPTION_KEY = "reason_description";
    public static final String ALLOW_COMMENTS = "allow-comments";
    public static final String COMMENT_ALLOWED_FOR_KEY = "comments_allowed_for";
    public static final String HAS_COMMENT = "has_comment";
    /**
     * Codes returned by getCommentPermission; COMMENT_DISABLED is also the result when no comment
     * key is set.
     */
    public static final int COMMENT_ALL = 1;
    public static final int COMMENT_AUTHORIZED = 2;
    public static final int COMMENT_DISABLED = 0;
    /**
     * Codes read from service_data status.moder.reason; REASON_NO_REASON is returned whenever that
     * path is missing.
     */
    public static final int REASON_NO_REASON = 0;
    public static final int REASON_RULES = 1;
    public static final int REASON_PHONE = 2;
    public static final int REASON_SPAM = 3;
    public static final int REASON_OTHER = 4;
    public static final int REASON_CATEGORY = 5;
    public static final int REASON_PRICE = 6;
    public static final int REASON_TOPIC = 7;
    public static final int REASON_FROM_CABINET = 8;
    public static final int REASON_LANGUAGE = 9;

    public static final int NON_FAVORITE_STATUS_KEY = 0;
    public static final int FAVORITE_STATUS_KEY = 1;

    public static final String SERVICE_DATA_PHOTO_IDS = "photo_ids";

    private static final String UUID_KEY = "uuid";
    private static final String RE_KEY = "re";
    private static final String HOT_KEY = "hot";
    private static final String UP_KEY = "up";
    private static final String TORG_KEY = "torg";
    private static final String COLOR_KEY = "color";
    private static final String WPHOTO_KEY = "wphoto";
    private static final String AUTO_RE_KEY = "auto_re";
    private static final String SHOW_TILL_KEY = "show_till";
    /**
     * Prefix joined with a currency to form the system_data key that getPrice reads; the field is
     * public and not final, so reassigning it changes every later lookup not already cached in
     * mPrices.
     */
    public static String PRICE_CURRENCY_KEY = "price-";
    private static final String VALUE_KEY = "value";
    private static final String CAT_ID = "cat_id";
    private static final String NB_VIEWS_KEY = "nb_views";
    private static final String LIMIT_PAY_KEY = "limit_pay";
    private static final String PHOTOS_LAST_CHECKED_KEY = "photo_last_checked";
    private static final String PHOTOS_IDS_KEY = "photo_ids";

    /**
     * Numeric codes found at service_data status.moder.value, which getStatus maps to
     * Counter.Status.
     */
    private static final int STATUS_NOT_FOR_CHECK = 0;
    private static final int STATUS_FOR_CHECK = 1;
    private static final int STATUS_LOCKED = 2;
    private static final int STATUS_CHECKED = 3;
    private static final int STATUS_DELETED = 4;
    private static final int STATUS_REJECTED = 5;

    private long id;
    private Storage storageId;
    private long version;
    private String updatedAt;
    private Map<String, Object> data;
    private Map<String, Object> systemData;
    private Map<String, Object> serviceData;
    private List<FileInAdv> files;
    /**
     * Derived lazily from files; null means not yet derived.
     */
    private List<Photo> photos;
    /**
     * Raw JSON text supplied by the creator and carried through the copy constructor and the
     * parcel; nothing in this class reads its contents.
     */
    private String mJSON;

    /**
     * Per-currency cache filled by getPrice.
     */
    private HashMap<String, Long> mPrices;
    /**
     * 0 means the colour has not yet been read from system_data.
     */
    private int mColor;
    private String[] mPhoneNumbers;

    /**
     * Favorite state lives outside the three maps and is carried only by the copy constructor, the
     * parcel and setFavoriteItem.
     */
    private boolean mIsFavorite;
    private boolean mIsUnsend;
    @Nullable
    private String mNote;
    private long mFavoriteAddedDate;


    /**
     * Keeps the given maps and list by reference; a null map is replaced by an empty one the first
     * time its getter runs.
     */
    public Advertisement(long id, Storage storageId, long version, String updatedAt, Map<String, Object> data, Map<String, Object> systemData, Map<String, Object> serviceData, List<FileInAdv> files, String json) {
        this.id = id;
        this.storageId = storageId;
        this.version = version;
        this.updatedAt = updatedAt;
        this.data = data;
        this.systemData = systemData;
        this.serviceData = serviceData;
        this.files = files;
        this.mJSON = json;
    }

    /**
     * The maps and file list are shared with item, not copied, so edits through either object show
     * in both; item's cached photos, prices, colour and phones are not carried over.
     */
    public Advertisement(Advertisement item, long favoriteAddedDate, boolean isFavorite, boolean isUnsend, @Nullable String note) {
        this(item.getId(), item.getStorageId(), item.getVersion(), item.getUpdatedAt(), item.getData(), item.getSystemData(), item.getServiceData(), item.getFiles(), item.getJSON());
        this.mFavoriteAddedDate = favoriteAddedDate;
        this.mIsFavorite = isFavorite;
        this.mIsUnsend = isUnsend;
        this.mNote = note;
    }

    /**
     * Cached values are not in the parcel and are rebuilt on demand.
     */
    public Advertisement(Parcel in) {
        id = in.readLong();
        storageId = Storage.getStorageType(in.readString());
        version = in.readLong();
        updatedAt = in.readString();
        data = Utils.mapFrom(in);
        systemData = Utils.mapFrom(in);
        serviceData = Utils.mapFrom(in);
        // Uses this class's loader so the parcelled FileInAdv elements can be resolved.
        files = in.readArrayList(getClass().getClassLoader());
        // Mirrors the second updatedAt written by writeToParcel; dropping either side shifts every
        // later field.
        updatedAt = in.readString();
        mJSON = in.readString();
        mFavoriteAddedDate = in.readLong();
        mIsFavorite = in.readByte() == 1;
        mIsUnsend = in.readByte() == 1;
        mNote = in.readString();
    }

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    public Storage getStorageId() {
        return storageId;
    }
    public void setStorageId(Storage storageId) {
        this.storageId = storageId;
    }

    public long getVersion() {
        return version;
    }
    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * The stored email is turned into text before the comparison, so a non-string value is
     * compared by its string form; a null user or no email gives false.
     */
    public boolean isOwnAdvert(User user) {
        if (user != null) {
            Object advertEmail = this.data.get(ADVERTISEMENT_EMAIL);
            if (advertEmail != null) {
                return user.email.equalsIgnoreCase(String.valueOf(advertEmail));
            }
        }
        return false;
    }

    public String getUpdatedAt() { return updatedAt; }

    /**
     * A stored string that is not ISO 8601 makes this throw ParseException.
     */
    public Date getUpdatedAtDate() throws ParseException {
        return Utils.formatDate(updatedAt, "iso_8601");
    }

    public String getJSON() {
        return mJSON;
    }

    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = Utils.formatDate(updatedAt, "iso_8601");
    }

    /**
     * Replaces a null map with an empty HashMap and keeps it, so callers can always write into the
     * result; the two getters below follow the same rule.
     */
    public Map<String, Object> getData() {
        if (data == null) {
            data = new HashMap<>();
        }
        return data;
    }
    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Many accessors below read the systemData field directly instead of calling this getter, so
     * they need the field to be non-null already.
     */
    public Map<String, Object> getSystemData() {
        if (systemData == null) {
            systemData = new HashMap<>();
        }
        return systemData;
    }

    public void setSystemData(Map<String, Object> systemData) {
        this.systemData = systemData;
    }
    public Map<String, Object> getServiceData() {
        if (serviceData == null) {
            serviceData = new HashMap<>();
        }
        return serviceData;
    }

    public void setServiceData(HashMap<String, Object> serviceData) {
        this.serviceData = serviceData;
    }

    public boolean hasFiles() {
        return files != null && files.size() != 0;
    }

    public List<FileInAdv> getFiles() {
        return files;
    }
    public void setFiles(ArrayList<FileInAdv> files) {
        this.files = files;
    }

    /**
     * Builds and caches photos on the first call when files exist; the result can be false even
     * with photos attached, if photo_ids names none of them.
     */
    public boolean hasPhotos() {
        boolean hasPhotos = false;
        if (hasFiles()) {
            if (photos == null) {
                photos = getPhotosFromFiles(getFiles());
            }
            if (photos.size() != 0) {
                hasPhotos = true;
            }
        }
        return hasPhotos;
    }

    /**
     * Returns null, not an empty list, when there are no files; once built, the list is not
     * refreshed by later setFiles calls.
     */
    public List<Photo> getPhotos() {
        if (photos == null) {
            if (!hasFiles()) {
                return null;
            }
            photos = getPhotosFromFiles(getFiles());
        }
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }
    /**
     * Преобразует список файлов в формате List<FileInAdv> в List<Photo>
     * и отмечает уже проверенные модерацией файлы
     */
    private List<Photo> getPhotosFromFiles(List<FileInAdv> files) {
        Map<Long, Photo> photoMap = new HashMap<>();
        // -1 stays when photo_last_checked is absent, null or not convertible.
        int photoLastChecked = -1;
        if (getServiceData().containsKey(PHOTOS_LAST_CHECKED_KEY)) {
            Object photoLastCheckedObject = getServiceData().get(PHOTOS_LAST_CHECKED_KEY);
            if (photoLastCheckedObject != null) {
                photoLastChecked = Utils.convertToInt(photoLastCheckedObject, -1);
            }
        }
        for (FileInAdv file : files) {
            // Every file, not only photos, is marked moderated when its id is at or below the last
            // checked id, which changes the shared FileInAdv objects; with a last checked id of
            // 12, files 10 and 12 are marked and 15 is not.
            if (file.getId() <= photoLastChecked) {
                file.setModerated(true);
            }
            if (file instanceof Photo) {
                // Keyed by id, so two photos with the same id keep only the later one.
                photoMap.put(file.getId(), (Photo) file);
            }
        }
        return getSortedPhotos(photoMap);
    }

    /**
     * Сортирует фото в соответствии с порядком photo_ids из service data
     */
    private List<Photo> getSortedPhotos(Map<Long, Photo> photoMap) {
        List<Photo> sortedPhotos = new ArrayList<>(photoMap.size());
        if (getServiceData().containsKey(PHOTOS_IDS_KEY)) {
            Object photoIdsValue = getServiceData().get(PHOTOS_IDS_KEY);
            Iterable<Object> photoIds;
            // photo_ids may be a list, or a map whose key order gives the order; any other type
            // falls back to the unordered values.
            if (photoIdsValue instanceof List) {
                photoIds = (List) photoIdsValue;
            } else if (photoIdsValue instanceof Map) {
                Map photoIdsMap = (Map) photoIdsValue;
                photoIds = photoIdsMap.keySet();
            } else {
                sortedPhotos.addAll(photoMap.values());
                return sortedPhotos;
            }
            // Only photos named in photo_ids are kept, in that order; unknown ids are skipped and
            // a repeated id adds its photo twice. With photos 3 and 7 and photo_ids [7, 3, 99] the
            // result is [7, 3].
            for (Object photoId : photoIds) {
                Photo tempPhoto = photoMap.get(Utils.convertToLong(photoId, -1L));
                if (tempPhoto != null) {
                    sortedPhotos.add(tempPhoto);
                }
            }
        } else {
            // Without photo_ids the order follows HashMap iteration, which is unspecified.
            sortedPhotos.addAll(photoMap.values());
        }
        return sortedPhotos;
    }

    private Map<String, Long> getPrices() {
        if (mPrices == null) {
            mPrices = new HashMap<>();
        }
        return mPrices;
    }

    /**
     * Looks in the cache first, then at the system_data key PRICE_CURRENCY_KEY + currency, caching
     * a Long, Integer or String value as a long: for currency c the key is price-c, and an Integer
     * 1500 there returns 1500. A missing key or another value type gives -1 without caching, and a
     * non-numeric string throws NumberFormatException from Long.parseLong.
     */
    public long getPrice(String currency) {
        if (currency == null) {
            throw new IllegalArgumentException("Currency argument cannot be null");
        }
        if (getPrices().containsKey(currency)) {
            // A cached price wins even if system_data has changed since it was read.
            return getPrices().get(currency);
        } else if (getSystemData().containsKey(PRICE_CURRENCY_KEY + currency)) {
            Object price = getSystemData().get(PRICE_CURRENCY_KEY + currency);
            if (price instanceof Long) {
                getPrices().put(currency, (Long)price);
                return (Long) price;
            } else if (price instanceof Integer) {
                Long priceLong = ((Integer)price).longValue();
                getPrices().put(currency, priceLong);
                return priceLong;
            } else if (price instanceof String) {
                Long priceLong = Long.parseLong((String)price);
                getPrices().put(currency, priceLong);
                return priceLong;
            }
        }

        return -1;
    }

    /**
     * A non-string uuid throws ClassCastException from the cast; a missing key gives an empty
     * string and a stored null gives null.
     */
    public String getUuid() {
        if (this.systemData.containsKey(UUID_KEY)) {
            return (String) this.systemData.get(UUID_KEY);
        }
        return "";
    }

    public void setUuid(String uuid) {
        this.systemData.put(UUID_KEY, uuid);
    }

    /**
     * Null when re is absent, otherwise the stored string parsed as ISO 8601; getHot, getUp and
     * getShowTill follow the same rule for their keys.
     */
    public Date getRe() throws ParseException {
        if (this.systemData.containsKey(RE_KEY)) {
            return Utils.formatDate((String) this.systemData.get(RE_KEY), "iso_8601");
        }
        return null;
    }

    public void setRe(Date re) {
        this.systemData.put(RE_KEY, Utils.formatDate(re, "iso_8601"));
    }

    /**
     * The string is stored unchecked, so a value that is not ISO 8601 shows up only later as a
     * ParseException from getRe; the other String setters behave alike.
     */
    public void setRe(String re) {
        this.systemData.put(RE_KEY, re);
    }

    public Date getHot() throws ParseException {
        if (this.systemData.containsKey(HOT_KEY)) {
            return Utils.formatDate((String) this.systemData.get(HOT_KEY), "iso_8601");
        }
        return null;
    }

    public void setHot(Date hot) {
        this.systemData.put(HOT_KEY, Utils.formatDate(hot, "iso_8601"));
    }

    public void setHot(String hot) {
        this.systemData.put(HOT_KEY, hot);
    }

    public Date getUp() throws ParseException {
        if (this.systemData.containsKey(UP_KEY)) {
            return Utils.formatDate((String) this.systemData.get(UP_KEY), "iso_8601");
        }
        return null;
    }

    public void setUp(Date up) {
        this.systemData.put(UP_KEY, Utils.formatDate(up, "iso_8601"));
    }

    public void setUp(String up) {
        this.systemData.put(UP_KEY, up);
    }

    /**
     * The stored value is converted to a flag with false as the fallback; isWphoto and isAutoRe
     * work the same way.
     */
    public boolean isTorg() {
        if (this.systemData.containsKey(TORG_KEY)) {
            return Utils.convertToBool(this.systemData.get(TORG_KEY), false);
        }
        return false;
    }

    public void setTorg(boolean torg) {
        this.systemData.put(TORG_KEY, torg);
    }

    /**
     * The lookup runs once and caches its result, -1 when the key is absent or not convertible; a
     * stored colour of 0 leaves mColor at 0, so it is reread on every call but still returns 0.
     */
    public int getColor() {
        if (mColor == 0) {
            int color = -1;
            if (getSystemData().containsKey(COLOR_KEY)) {
                Object colorObject = getSystemData().get(COLOR_KEY);
                if (colorObject != null) {
                    color = Utils.convertToInt(colorObject, -1);
                }
            }
            mColor = color;
        }
        return mColor;
    }

    /**
     * Writes the map and the cache together so getColor stays in step.
     */
    public void setColor(int color) {
        this.systemData.put(COLOR_KEY, color);
        this.mColor = color;
    }

    public boolean isWphoto() {
        if (this.systemData.containsKey(WPHOTO_KEY)) {
            return Utils.convertToBool(this.systemData.get(WPHOTO_KEY), false);
        }
        return false;
    }

    public void setWphoto(boolean wphoto) {
        this.systemData.put(WPHOTO_KEY, wphoto);
    }

    public boolean isAutoRe() {
        if (this.systemData.containsKey(AUTO_RE_KEY)) {
            return Utils.convertToBool(this.systemData.get(AUTO_RE_KEY), false);
        }
        return false;
    }

    public void setAutoRe(boolean autoRe) {
        this.systemData.put(AUTO_RE_KEY, autoRe);
    }

    public Date getShowTill() throws ParseException {
        if (this.systemData.containsKey(SHOW_TILL_KEY)) {
            return Utils.formatDate((String) this.systemData.get(SHOW_TILL_KEY), "iso_8601");
        }
        return null;
    }

    public void setShowTill(Date showTill) {
        this.systemData.put(SHOW_TILL_KEY, Utils.formatDate(showTill, "iso_8601"));
    }

    public void setShowTill(String showTill) {
        this.systemData.put(SHOW_TILL_KEY, showTill);
    }

    /**
     * An absent cat_id gives -1 with a warning log, while a value that cannot be converted gives
     * -1 silently; getViews handles nb_views the same way.
     */
    public long getCategory() {
        long category = -1;
        if (this.serviceData.containsKey(CAT_ID)) {
            category = Utils.convertToLong(this.serviceData.get(CAT_ID), -1L);
        } else {
            Logger.w(TAG, "This advertisement: " + getId() + " doesn't have an cat_id attribute");
        }
        return category;
    }

    public int getViews() {
        int nbViews = -1;
        if (this.serviceData.containsKey(NB_VIEWS_KEY)) {
            nbViews = Utils.convertToInt(this.serviceData.get(NB_VIEWS_KEY), -1);
        } else {
            Logger.w(TAG, "This advertisement: " + getId() + " doesn't have an nb_views attribute in service");
        }
        return nbViews;
    }

    /**
     * Parsed once from data and cached; the result is never null.
     */
    @NonNull
    public String[] getPhoneNumbers() {
        if (mPhoneNumbers == null) {
            mPhoneNumbers = createPhoneNumbers();
        }
        return mPhoneNumbers;
    }

    /**
     * Tries comments_allowed_for, then allow-comments, then has_comment, converting the first
     * non-null value to int; nothing checks that the number is one of the CommentPermission codes.
     */
    @CommentPermission
    public int getCommentPermission() {
        int permission = COMMENT_DISABLED;
        @Nullable
        Object commentPermission = this.data.get(COMMENT_ALLOWED_FOR_KEY);
        if (commentPermission == null) {
            commentPermission = this.data.get(ALLOW_COMMENTS);
        }
        if (commentPermission == null) {
            commentPermission = this.data.get(HAS_COMMENT);
        }
        if (commentPermission != null) {
            permission = Utils.convertToInt(commentPermission, Integer.valueOf(COMMENT_DISABLED)).intValue();
        }
        return permission;

    }

    /**
     * Follows service_data status, then moder, then reason; if any level is missing or not a map
     * the result is REASON_NO_REASON.
     */
    @ReasonRejected
    public int getReasonRejected() {
        int reason = REASON_NO_REASON;
        @Nullable
        Object status = serviceData.get(STATUS_KEY);
        if (status != null && status instanceof Map) {
            Object moder = ((Map) status).get(MODER_KEY);
            if (moder != null && moder instanceof Map) {
                Object reasonObject = ((Map) moder).get(REASON_KEY);
                if (reasonObject != null) {
                    reason = Utils.convertToInt(reasonObject, REASON_NO_REASON);
                }
            }
        }
        return reason;
    }

    /**
     * Same path as getReasonRejected ending at reason_description; a non-string value is returned
     * as its text and a missing one gives null.
     */
    @Nullable
    public String getReasonDescription() {
        @Nullable Object status = serviceData.get(STATUS_KEY);
        if (status != null && status instanceof Map) {
            Object moder = ((Map) status).get(MODER_KEY);
            if (moder != null && moder instanceof Map) {
                Object reasonDescriptionObject = ((Map) moder).get(REASON_DESCRIPTION_KEY);
                if (reasonDescriptionObject != null) {
                    return reasonDescriptionObject + "";
                }
            }
        }
        return null;
    }

    /**
     * Splits the phone value on commas and semicolons and trims each piece, so a, b;c gives [a, b,
     * c]. Trailing separators are dropped by split, an empty value gives one empty string, and a
     * stored null becomes the text null; without the key the result is an empty array and a
     * warning.
     */
    @NonNull
    private String[] createPhoneNumbers() {
        String[] phones;
        if (this.data.containsKey(ADVERTISEMENT_PHONE)) {
            phones = (this.data.get(ADVERTISEMENT_PHONE) + "").split("[,;]");
            for (int i = 0; i < phones.length; i++) {
                phones[i] = phones[i].trim();
            }
        } else {
            Logger.w(TAG, "This advertisement: " + this.id + " doesn't have a phone parameter in data");
            phones = new String[0];
        }
        return phones;
    }

    public static final Creator<Advertisement> CREATOR = new Creator<Advertisement>() {
        @Override
        public Advertisement createFromParcel(Parcel in) {
            return new Advertisement(in);
        }

        @Override
        public Advertisement[] newArray(int size) {
            return new Advertisement[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the contract with the parcel constructor; storageId must be non-null because
     * name() is called on it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(storageId.name());
        dest.writeLong(version);
        dest.writeString(updatedAt);
        Utils.writeMap(dest, data);
        Utils.writeMap(dest, systemData);
        Utils.writeMap(dest, serviceData);
        dest.writeList(files);
        dest.writeString(updatedAt);
        dest.writeString(mJSON);
        dest.writeLong(mFavoriteAddedDate);
        dest.writeByte((byte) (mIsFavorite ? 1 : 0));
        dest.writeByte((byte) (mIsUnsend ? 1 : 0));
        dest.writeString(mNote);
    }

    @Override
    public boolean isFavorite() {
        return mIsFavorite;
    }

    @Override
    public long getFavoriteAddedDate() {
        return mFavoriteAddedDate;
    }

    /**
     * Goes through setIsFavorite so a subclass overriding that setter sees the change.
     */
    @Override
    public void invertFavorite() {
        setIsFavorite(!mIsFavorite);
    }

    @Override
    public void setIsFavorite(boolean isFavorite) {
        mIsFavorite = isFavorite;
    }

    public void setFavoriteAddedDate(long favoriteAddedDate) {
        mFavoriteAddedDate = favoriteAddedDate;
    }

    public boolean isUnsend() {
        return mIsUnsend;
    }

    public void setUnsend(boolean isUnsend) {
        mIsUnsend = isUnsend;
    }

    @Override
    @Nullable
    public String getNote() {
        return mNote;
    }

    @Override
    public void setNote(@Nullable String note) {
        mNote = note;
    }

    @IntDef({COMMENT_DISABLED, COMMENT_ALL, COMMENT_AUTHORIZED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommentPermission {

    }

    @IntDef({REASON_NO_REASON, REASON_RULES, REASON_PHONE, REASON_SPAM, REASON_OTHER, REASON_CATEGORY, REASON_PRICE, REASON_TOPIC, REASON_FROM_CABINET, REASON_LANGUAGE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReasonRejected {

    }

    /**
     * Copies the favorite flag, date and note from another item; the unsend flag is left
     * unchanged.
     */
    public void setFavoriteItem(@NonNull FavoriteItem favoriteItem) {
        this.setIsFavorite(favoriteItem.isFavorite());
        this.setFavoriteAddedDate(favoriteItem.getFavoriteAddedDate());
        this.setNote(favoriteItem.getNote());
    }

    /**
     * The storage decides first; only for any other storage is service_data status.moder.value
     * read, with 0 as DRAFT, 1 and 2 as MODER, 3 as LIVE, 4 as DELETE and 5 as REJECTED.
     */
    @Nullable
    public Counter.Status getStatus() {
        Counter.Status status = null;
        Storage storage = getStorageId();
        if (Storage.LIVE.equals(storage)) {
            status = Counter.Status.LIVE;
        } else if (Storage.ARCHIVE.equals(storage)) {
            status = Counter.Status.ARCHIVE;
        } else if (Storage.EDIT.equals(storage)) {
            status = Counter.Status.MODER;
        } else if (Storage.DELETE.equals(storage)) {
            status = Counter.Status.DELETE;
        } else {
            // The casts expect maps; a value of another type throws ClassCastException.
            Map statusMap = (Map) this.getServiceData().get(STATUS_KEY);
            if (statusMap != null) {
                Map moderMap = (Map) statusMap.get(StatusName.MODER.key);
                if (moderMap != null) {
                    // The value must be an Integer: a Long throws ClassCastException and a missing
                    // value throws NullPointerException on unboxing, while codes outside 0 to 5
                    // leave the status null.
                    int value = (Integer) moderMap.get(VALUE_KEY);
                    switch (value) {
                        case STATUS_NOT_FOR_CHECK:
                            status = Counter.Status.DRAFT;
                            break;
                        case STATUS_FOR_CHECK:
                        case STATUS_LOCKED:
                            status = Counter.Status.MODER;
                            break;
                        case STATUS_CHECKED:
                            status = Counter.Status.LIVE;
                            break;
                        case STATUS_DELETED:
                            status = Counter.Status.DELETE;
                            break;
                        case STATUS_REJECTED:
                            status = Counter.Status.REJECTED;
                            break;
                    }
                }
                // limit_pay counts only when moderation gave no status.
                if (status == null && statusMap.containsKey(LIMIT_PAY_KEY)) {
                    status = Counter.Status.LIMIT_PAY;
                }
            }
        }
        // An unresolved status is logged with an exception for its stack trace, not thrown, and
        // null is returned.
        if (status == null) {
            String message = "Unknown status for advert with id = " + this.getId();
            IllegalStateException e = new IllegalStateException(message);
            Logger.e(TAG, message, e);
        }
        return status;
    }

    /**
     * String names for moderation codes 0 to 4, as noted beside each constant.
     */
    public enum StatusValue {

        NOT_FOR_CHECK("not_for_check"), // 0

        FOR_CHECK("for_check"), // 1

        LOCKED("locked"), // 2

        CHECKED("checked"), // 3

        DELETED("deleted"); // 4

        public final String key;

        private StatusValue(String key) {
            this.key = key;
        }
    }

    /**
     * Имена статусов, которые могут прийти в поле {@link Advertisement#STATUS_KEY}  из сервиса
     */
    public enum StatusName {

        MODER("moder"),

        PHOTO("photo"),

        LIMIT_PAY("limit_pay"),

        DRAFT("draft"),

        POCKET("pocket"),

        REJECTED("rejected");

        public final String key;

        private StatusName(String key) {
            this.key = key;
        }
    }
}
