/*
 * Wraps an advertisement and reads typed values out of its loosely typed data, service-data and
 * system-data maps: price text, user ids, deal type, title, dates, phone lists, coordinates and
 * messenger handles. Most getters compute a value once and cache it in a field, so later changes
 * to the underlying maps are not seen. Some caches treat null, zero or a separate flag as "not
 * computed yet". Only the formatted price text is parcelled on top of the superclass data, so the
 * other caches are rebuilt after unparcelling. Dates shown to users are formatted in Russian.
 */
package kz.dalteto.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.ParameterUtils;

public class MarketAdvertisement extends Advertisement {

    protected String mAddDate;
    protected String mAddedDate;
    protected String mRegion;

    /**
     * Cached result of getHot. mIsHotObtained records that the lookup has run, so a null result
     * from a missing or unparsable value is not retried.
     */
    protected Date mIsHot;
    protected boolean mIsHotObtained;
    protected Date mLastPaymentDate;
    /**
     * Set on the first lookup whether or not a date was found, so a missing or unparsable last
     * payment date is not looked up again.
     */
    private boolean mIsLastPaymentDateObtained;

    protected Date mUpDate;

    protected String mTitle;
    protected String mAddress;
    /**
     * Zero or below means not resolved yet; getLocalUserId fills it in.
     */
    protected long mLocalUserId;

    protected double mLatitude;
    protected double mLongitude;

    /**
     * Lazy caches where null means not computed yet; priceCurrency is also written to the parcel.
     */
    private String text;
    private String priceCurrency;

    /**
     * Deal type codes read from the deal-type entry; with any other code, getPriceCurrency leaves
     * its cache unchanged.
     */
    public static final int DEAL_TYPE_DEFAULT = 1;
    public static final int DEAL_TYPE_FREE = 2;
    public static final int DEAL_TYPE_NEGOTIABLE = 4;

    public static final String USER_ID_LOCAL_KEY = "user_id_local";
    public static final String USER_ID_KEY = "user_id";
    public static final String ALIAS_KEY = "alias";
    public static final String NB_PHONE_VIEWS_KEY = "nb_phone_views";
    public static final String PRICE_KEY = "price";
    public static final String CURRENCY_KEY = "currency";
    public static final String TITLE_KEY = "title";
    public static final String TEXT_KEY = "text";
    public static final String PHONES_KEY = "phones";
    public static final String DEAL_TYPE_KEY = "deal-type";
    public static final String REGION_KEY = "region";
    public static final String EDIT_ID_KEY = "edit_id";
    public static final String LIVE_ID_KEY = "live_id";
    public static final String LAST_PAYMENT_DATE = "last_payment_date";
    public static final String ADD_DATE = "add_date";

    /**
     * Also carries over the favorite date, the favorite and unsend flags, and the note from the
     * given advertisement.
     */
    public MarketAdvertisement(Advertisement advertisement) {
        super(advertisement,
                advertisement.getFavoriteAddedDate(),
                advertisement.isFavorite(),
                advertisement.isUnsend(),
                advertisement.getNote());
    }

    /**
     * The short form returns the cached text if there is one, otherwise the formatted number
     * alone.
     */
    public String getPriceCurrency(@Nullable String currencySign) {
        return getPriceCurrency(false, currencySign);
    }

    /**
     * The cache is reused unless showFullCurrency is set. That path recomputes and overwrites the
     * cache, so a later short-form call returns the full text. For example, with price 1500 and
     * sign "X", the full form is formatDecimalSpace(1500), a space, then "X". With no sign, the
     * currency entry is passed to AppUtils only when the price is known and the currency is
     * non-empty; otherwise the cache keeps its previous value.
     */
    public String getPriceCurrency(boolean showFullCurrency, @Nullable String currencySign) {
        if (priceCurrency == null || showFullCurrency) {
            long price;
            int dealType = getDealType();
            // Codes 2 and 4 show the deal-type parameter's display value instead of a number.
            switch (dealType) {
                case DEAL_TYPE_DEFAULT:
                    Object data = getData().get(PRICE_KEY);
                    price = data != null ? Utils.convertToLong(data, -1L) : -1L;
                    if (showFullCurrency) {
                        if (currencySign != null) {
                            priceCurrency = Utils.formatDecimalSpace(price) + " " + currencySign;
                        } else {
                            // A missing currency becomes an empty string, which isEmpty catches.
                            Object currency = getData().get(CURRENCY_KEY);
                            String currencyForTwo = currency != null ? "" + currency : "";
                            if (price != -1L && !TextUtils.isEmpty(currencyForTwo)) {
                                priceCurrency = AppUtils.getPriceWithSymbol(price, currencyForTwo);
                            }
                        }
                    } else {
                        priceCurrency = String.valueOf(Utils.formatDecimalSpace(price));
                    }
                    break;
                case DEAL_TYPE_FREE:
                case DEAL_TYPE_NEGOTIABLE:
                    priceCurrency = ParameterUtils.getValue(this, DEAL_TYPE_KEY);
                    break;
            }
        }
        return priceCurrency;
    }

    /**
     * Reads the superclass fields and then the cached price text, mirroring writeToParcel.
     */
    public MarketAdvertisement(Parcel parcel) {
        super(parcel);
        priceCurrency = parcel.readString();
    }

    /**
     * Returns -1 when the user_id entry is absent.
     */
    public long getUserId() {
        Object data = getData().get(USER_ID_KEY);
        return data != null ? Utils.convertToLong(data, -1L) : -1L;
    }

    /**
     * Because -1 is also at or below zero, a failed or missing lookup is repeated on every call.
     */
    public long getLocalUserId() {
        if (mLocalUserId <= 0L) {
            Object localUserId = getData().get(USER_ID_LOCAL_KEY);
            if (localUserId != null) {
                try {
                    mLocalUserId = Utils.convertToLong(localUserId, -1L);
                } catch (NumberFormatException e) {
                    Logger.e(TAG, e.getLocalizedMessage(), e);
                    mLocalUserId = -1L;
                }
            } else {
                mLocalUserId = -1L;
            }
        }
        return mLocalUserId;
    }

    /**
     * A missing key gives DEAL_TYPE_DEFAULT, which is also passed as the conversion fallback.
     */
    public int getDealType() {
        return getData().containsKey(DEAL_TYPE_KEY) ?
                Utils.convertToInt(getData().get(DEAL_TYPE_KEY), DEAL_TYPE_DEFAULT) : DEAL_TYPE_DEFAULT;
    }

    /**
     * Any non-null value is turned into its string form; a missing entry leaves the cache null, so
     * the lookup repeats on each call.
     */
    public String getText() {
        if (text == null) {
            Object value = getData().get(TEXT_KEY);
            if (value != null) {
                text = "" + value;
            }
        }
        return text;
    }

    @NonNull
    public String getAddOrUpdatedDate() {
        if (mAddDate == null) {
            Date date = getLastPaymentDate();
            if (date == null) {
                mAddDate = getAddedAt();
            } else {
                mAddDate = AppUtils.formatDate(date, "d MMMM yyyy", AppUtils.LOCALE_RUSSIA);
            }
        }
        return mAddDate;
    }

    @NonNull
    public String getRegion() {
        if (mRegion == null) {
            mRegion = ParameterUtils.getValue(this, REGION_KEY);
        }
        return mRegion;
    }

    /**
     * Returns whether an up date exists and caches the parsed date; a parse failure leaves the
     * cache null, so parsing is tried again on the next call.
     */
    public boolean getUpDate() {
        if (mUpDate == null) {
            try {
                mUpDate = getUp();
            } catch (ParseException e) {
                Logger.e(TAG, "Error getting up date ", e);
            }
        }
        return mUpDate != null;
    }

    @NonNull
    public String getTitle() {
        // Falls back to the ad text when the title entry is missing or empty; the result is
        // cached.
        if (mTitle == null) {
            mTitle = getTitleString();
            if (TextUtils.isEmpty(mTitle)) {
                mTitle = getText();
            }
        }
        return mTitle;
    }

    @Nullable
    private Date getLastPaymentDate() {
        // Both a missing key and a present key mark the lookup as done, so neither is repeated;
        // after a parse failure the date stays null for good.
        if (!mIsLastPaymentDateObtained) {
            if (!getSystemData().containsKey(LAST_PAYMENT_DATE)) {
                mLastPaymentDate = null;
                mIsLastPaymentDateObtained = true;
                return mLastPaymentDate;
            }
            Object paymentDate = getSystemData().get(LAST_PAYMENT_DATE);
            mIsLastPaymentDateObtained = true;
            if (paymentDate != null) {
                try {
                    // The value must be a String for this cast to succeed.
                    mLastPaymentDate = Utils.formatDate((String) paymentDate, "iso_8601");
                } catch (ParseException e) {
                    Logger.e(TAG, "Error getting last payment date", e);
                }
            }
        }
        return mLastPaymentDate;
    }

    @NonNull
    private String getTitleString() {
        // A missing title gives an empty string; a present value must be a String.
        Object title = getData().get(TITLE_KEY);
        title = title != null ? (String) title : "";
        return (String) title;
    }

    @Override
    @NonNull
    public String[] getPhoneNumbers() {
        // A missing key gives an empty array.
        Object phones = getData().get(PHONES_KEY);
        return phones != null ? getPhoneNumbers("" + phones) : new String[0];
    }

    @NonNull
    public String[] getWhatsappNumbers() {
        Map<String, Object> data = getData();
        // Uses the same splitting as getPhoneNumbers, applied to the whatsapp-phones entry.
        Object phones = data.get("whatsapp-phones");
        return phones != null ? getPhoneNumbers("" + phones) : new String[0];
    }

    @NonNull
    public String[] getViberNumbers() {
        Map<String, Object> data = getData();
        // Uses the same splitting, applied to the viber-phones entry.
        Object phones = data.get("viber-phones");
        return phones != null ? getPhoneNumbers("" + phones) : new String[0];
    }

    @NonNull
    private String[] getPhoneNumbers(@NonNull String phone) {
        // Splits on commas or semicolons and trims each piece, so "a, b;c" gives "a", "b", "c".
        // Empty pieces in the middle are kept, while String.split drops trailing empty ones.
        String[] phoneNumbers = phone.split("[,;]");
        for (int i = 0; i < phoneNumbers.length; i++) {
            phoneNumbers[i] = phoneNumbers[i].trim();
        }
        return phoneNumbers;
    }

    /**
     * Returns -1 and logs a warning when the count is missing from service data.
     */
    public int getPhoneViews() {
        Map<String, Object> serviceData = getServiceData();
        int nbPhoneViews = -1;
        Object data = serviceData.get(NB_PHONE_VIEWS_KEY);
        if (data != null) {
            nbPhoneViews = Utils.convertToInt(data, -1);
        } else {
            Logger.w(TAG, "This advertisement: "
                    + getId() + " doesn't have an nb_phone_views attribute in service");
        }
        return nbPhoneViews;
    }

    @Nullable
    public String getAlias() {
        Object alias = getSystemData().get(ALIAS_KEY);
        return alias != null ? String.valueOf(alias) : null;
    }

    @NonNull
    public String getAddedAt() {
        // A parse failure caches the raw value instead; a missing entry leaves the cache null, and
        // it is checked again next call.
        if (mAddedDate == null) {
            Object date = getServiceData().get(ADD_DATE);
            if (date != null) {
                try {
                    Date formatedDate = Utils.formatDate((String) date, "iso_8601");
                    mAddedDate = AppUtils.formatDate(formatedDate, "d MMMM yyyy", AppUtils.LOCALE_RUSSIA);
                } catch (ParseException e) {
                    Logger.e(TAG, "Error getting last payment date", e);
                    mAddedDate = String.valueOf(date);
                }
            }
        }
        return mAddedDate;
    }

    /**
     * Returns the hot date or null; the lookup runs only once, whatever its outcome.
     */
    public Date isHot() {
        if (!mIsHotObtained) {
            try {
                mIsHot = getHot();
            } catch (ParseException e) {
                Logger.e(TAG, "Error parsing hottest", e);
            }
            mIsHotObtained = true;
        }
        return mIsHot;
    }

    /**
     * Returns -1 when nb_views is missing from service data.
     */
    public int getSeenCount() {
        Map<String, Object> serviceData = getServiceData();
        return serviceData.containsKey("nb_views") ? Utils.convertToInt(
                serviceData.get("nb_views"), -1) : -1;
    }

    /**
     * Adds two calendar years to the updated-at date, using the default time zone and locale;
     * parse errors pass to the caller.
     */
    public Date getArchiveTillDate() throws ParseException {
        Date updatedAtDate = getUpdatedAtDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(updatedAtDate);
        calendar.add(Calendar.YEAR, 2);
        return calendar.getTime();
    }

    public static final Parcelable.Creator<MarketAdvertisement> CREATOR = new Parcelable.Creator<MarketAdvertisement>() {
        public MarketAdvertisement createFromParcel(Parcel pc) {
            return new MarketAdvertisement(pc);
        }

        @Override
        public MarketAdvertisement[] newArray(int size) {
            return new MarketAdvertisement[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the price text is written after the superclass data.
        super.writeToParcel(dest, flags);
        dest.writeString(priceCurrency);
    }

    @Override
    public boolean isOwnAdvert(@Nullable User user) {
        // Ownership is decided by the local user id rather than user_id; a null user is never the
        // owner.
        return user != null && user.id == getLocalUserId();
    }

    public double getLatitude() {
        Map<String, Object> data = getData();
        // Zero doubles as "not loaded", so a stored coordinate of exactly 0 is read again on every
        // call.
        if (mLatitude == 0 && data.containsKey("map-latitude")) {
            mLatitude = Utils.convertToDouble(data.get("map-latitude"), 0D);
        }
        return mLatitude;
    }

    public double getLongitude() {
        Map<String, Object> data = getData();
        if (mLongitude == 0 && data.containsKey("map-longitude")) {
            mLongitude = Utils.convertToDouble(data.get("map-longitude"), 0D);
        }
        return mLongitude;
    }

    @Nullable
    public String getAddress() {
        Map<String, Object> data = getData();
        // The address entry must be a String; while it is missing, the check repeats on each call.
        if (mAddress == null && data.containsKey("address")) {
            mAddress = (String) data.get("address");
        }
        return mAddress;
    }

    public boolean isMapAvailable() {
        Map<String, Object> data = getData();
        // Returns false when the entry is missing, and false is also the conversion fallback.
        return data.containsKey("map-available") ?
                Utils.convertToBool(data.get("map-available"), false)
                : false;
    }

    /**
     * Collects only the messengers listed in ParameterUtils.sMessengersToShow that appear in the
     * data, casting each value to String. A new HashMap is built on each call, so entry order is
     * not fixed.
     */
    public Map<String, String> getMessengersMap() {
        Map<String, String> resultMap = new HashMap<>();
        Map<String, Object> data = getData();
        Set<String> messengers = ParameterUtils.sMessengersToShow.keySet();
        for (String messenger : messengers) {
            if (data.containsKey(messenger)) {
                resultMap.put(messenger, (String) data.get(messenger));
            }
        }
        return resultMap;
    }

    @NonNull
    public String getRegionAndAddress() {
        String region = "";
        if (!TextUtils.isEmpty(getRegion())) {
            region += getRegion();
        }

        if (!TextUtils.isEmpty(getAddress())) {
            if (!TextUtils.isEmpty(region)) {
                region += ", ";
            }
            region += getAddress();
        }

        return region;
    }
}
