/*
 * Holds one selectable option of a form field: its key, a display value, an optional additional
 * text and several side fields, plus two free-form maps, `extra` and `rawValues`. The localized
 * getters read the current locale from `LocaleHelper` on every call. When `extra` holds a text for
 * that locale, they return it; otherwise they fall back to the plain fields. The English value is
 * taken once from `rawValues` at construction. Objects travel between components as a
 * `Parcelable`, so the parcel constructor must read fields in the exact order `writeToParcel`
 * writes them.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kz.albevo.sdk.util.LocaleHelper;

public class HtmlValue implements Parcelable {
    /**
     * Key names for the entries this model is built from; `IS_DEFAULT_KEY` is also looked up in
     * `extra` by `HtmlValuesDescriptor.getDefaultKey`.
     */
    public static final String HTML_VALUE_KEY = "key";
    public static final String HTML_VALUE_VALUE = "value";
    public static final String HTML_VALUE_ADDITIONAL = "additional";
    public static final String HTML_VALUE_PRODUCED = "produced";
    public static final String HTML_VALUE_RAW_VALUES = "rawValues";
    public static final String HTML_VALUE_PARENT_ID = "parent_id";
    public static final String HTML_VALUE_PARENT_ID_DB = "parentId";
    public static final String HTML_VALUE_AUTO_CAR_GRBODY = "auto.car.grbody";
    public static final String HTML_VALUE_EXTRA = "extra";
    public static final String IS_DEFAULT_KEY = "isDefault";
    public static final String HTML_VALUE_EN = "value_en";
    /**
     * Keys inside `extra` that hold the Kazakh and English texts used by `getValue`,
     * `hasAdditional` and `getAdditional`.
     */
    private static final String HTML_VALUE_EXTRA_INFO_KK = "info_kk";
    private static final String HTML_VALUE_EXTRA_INFO_EN = "info_en";
    private static final String HTML_VALUE_EXTRA_VAL_KK = "val_kk";
    private static final String HTML_VALUE_EXTRA_VAL_EN = "val_en";
    private String key;
    private String value;
    private String additional;
    private String produced;
    @Nullable
    private String parentId;
    private String auto_car_grbody;
    /**
     * Raw type with no copy taken, so entries of any type may appear and later changes by the
     * caller show through `getExtra`.
     */
    private final Map extra;
    @Nullable
    private String valueEn;

    public HtmlValue(String key, String value, String additional, String produced, String auto_car_grbody, HashMap<String, Object> extra, Map<String, Object> rawValues) {
        // Delegates with a null `parentId`.
        this(key, value, additional, produced, auto_car_grbody, null, extra, rawValues);
    }

    private final Map<String, Object> rawValues;

    public HtmlValue(String key, String value, String additional, String produced, String auto_car_grbody, @Nullable String parentId, HashMap<String, Object> extra, Map<String, Object> rawValues) {
        this.key = key;
        this.value = value;
        this.additional = additional;
        this.produced = produced;
        this.auto_car_grbody = auto_car_grbody;
        this.parentId = parentId;
        this.extra = extra;
        this.rawValues = rawValues;

        // `valueEn` is derived here and never refreshed, so changing `rawValues` after
        // construction does not update it; any non-string entry is turned into text with
        // `String.valueOf`.
        if (rawValues != null) {
            final Object valueEnObj = rawValues.get(HTML_VALUE_EN);
            if (valueEnObj != null) {
                valueEn = String.valueOf(valueEnObj);
            }
        }
    }

    /**
     * Reads in the same order `writeToParcel` writes: six strings, the two maps, then `valueEn`,
     * which is restored directly rather than re-derived from `rawValues`.
     */
    public HtmlValue(Parcel parcel) {
        key = parcel.readString();
        value = parcel.readString();
        additional = parcel.readString();
        produced = parcel.readString();
        auto_car_grbody = parcel.readString();
        parentId = parcel.readString();
        final ClassLoader classLoader = getClass().getClassLoader();
        extra = (Map) parcel.readValue(classLoader);
        rawValues = (Map) parcel.readValue(classLoader);
        valueEn = parcel.readString();
    }

    public String getKey() {
        return key;
    }

    /**
     * Picks the text for the active locale: with English active and a `val_en` entry present, that
     * entry is returned; with Kazakh and `val_kk` likewise; any other locale, or a missing entry,
     * returns the plain `value`. A present entry holding null comes back as the string "null".
     */
    public String getValue() {
        final Locale locale = LocaleHelper.getInstance().getLocale();
        if (hasExtra()) {
            if (LocaleHelper.LOCALE_EN.equals(locale) && extra.containsKey(HTML_VALUE_EXTRA_VAL_EN)) {
                return String.valueOf(extra.get(HTML_VALUE_EXTRA_VAL_EN));
            } else if (LocaleHelper.LOCALE_KZ.equals(locale) && extra.containsKey(HTML_VALUE_EXTRA_VAL_KK)) {
                return String.valueOf(extra.get(HTML_VALUE_EXTRA_VAL_KK));
            }
        }
        return value;
    }

    /**
     * Follows the same locale choice as `getAdditional`, but tests the chosen entry for null, so a
     * present-but-null `info_en` yields false even when the plain `additional` is set.
     */
    public boolean hasAdditional() {
        final Locale locale = LocaleHelper.getInstance().getLocale();
        if (hasExtra()) {
            if (LocaleHelper.LOCALE_EN.equals(locale) && extra.containsKey(HTML_VALUE_EXTRA_INFO_EN)) {
                return extra.get(HTML_VALUE_EXTRA_INFO_EN) != null;
            } else if (LocaleHelper.LOCALE_KZ.equals(locale) && extra.containsKey(HTML_VALUE_EXTRA_INFO_KK)) {
                return extra.get(HTML_VALUE_EXTRA_INFO_KK) != null;
            }
        }
        return additional != null;
    }

    /**
     * Calling `hasAdditional` first matters, because a present-but-null localized entry comes back
     * here as the text "null" rather than null.
     */
    public String getAdditional() {
        final Locale locale = LocaleHelper.getInstance().getLocale();
        if (hasExtra()) {
            if (LocaleHelper.LOCALE_EN.equals(locale) && extra.containsKey(HTML_VALUE_EXTRA_INFO_EN)) {
                return String.valueOf(extra.get(HTML_VALUE_EXTRA_INFO_EN));
            } else if (LocaleHelper.LOCALE_KZ.equals(locale) && extra.containsKey(HTML_VALUE_EXTRA_INFO_KK)) {
                return String.valueOf(extra.get(HTML_VALUE_EXTRA_INFO_KK));
            }
        }
        return additional;
    }

    public boolean hasProduced() {
        return produced != null;
    }

    public String getProduced() {
        return produced;
    }

    public boolean hasAutoCarGrbody() {
        return auto_car_grbody != null;
    }

    public String getAutoCarGrbody() {
        return auto_car_grbody;
    }

    @Nullable
    public String getParentId() {
        return parentId;
    }

    public boolean hasExtra() {
        return extra != null;
    }

    public Map getExtra() {
        return extra;
    }

    public Map<String, Object> getRawValues() {
        return rawValues;
    }

    /**
     * Returns null both when `rawValues` is absent and when the key is missing.
     */
    public Object getRawValue(String key) {
        return rawValues != null ? rawValues.get(key) : null;
    }

    @Nullable
    public String getValueEn() {
        return valueEn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(additional);
        dest.writeString(produced);
        dest.writeString(auto_car_grbody);
        dest.writeString(parentId);
        dest.writeValue(extra);
        dest.writeValue(rawValues);
        dest.writeString(valueEn);
    }

    @Override
    public String toString() {
        // Optional parts appear only when their `has` check passes; the additional part is gated
        // by the locale-aware `hasAdditional` but always prints the plain field.
        return "HtmlValue{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                (hasAdditional() ? ", additional='" + additional + "'" : "") +
                (hasProduced() ? ", produced='" + produced + "'" : "") +
                ", parent_id=" + parentId +
                (hasAutoCarGrbody() ? ", auto_car_grbody='" + auto_car_grbody + "'" : "") +
                (hasExtra() ? ", extra=" + extra : "") +
                '}';
    }

    /**
     * Used by the Android framework to rebuild instances and arrays from a `Parcel`.
     */
    public static final Parcelable.Creator<HtmlValue> CREATOR
            = new Parcelable.Creator<HtmlValue>() {
        public HtmlValue createFromParcel(Parcel in) {
            return new HtmlValue(in);
        }

        public HtmlValue[] newArray(int size) {
            return new HtmlValue[size];
        }
    };

}
