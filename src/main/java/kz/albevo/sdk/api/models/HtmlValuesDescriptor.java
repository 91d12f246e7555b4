/*
 * Describes one form field: the kind of element, the kind of value it takes, and its list of
 * `HtmlValue` options. The constructor builds a key-to-option map, so single options can be looked
 * up by key. Display values and keys are turned into lists lazily and cached on first request.
 * Static helpers turn element and value type names into the two enums, with `UNKNOWN` as the
 * fallback. The class is parcelable: the enums travel as their names, and the list and map as
 * parcel values.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kz.albevo.sdk.api.models.exceptions.HtmlValueNotFoundException;

public class HtmlValuesDescriptor implements Parcelable {
    /**
     * Key names for the entries this descriptor is built from; the lowercase element names match
     * the `ElementType` constants.
     */
    public static final String HTML_VALUES = "values";
    public static final String HTML_ELEMENT = "element";
    public static final String ELEMENT_SEARCH = "elementSearch";

    public static final String INPUT = "input";
    public static final String SELECT = "select";
    public static final String TEXT = "text";
    public static final String TEXTAREA = "textarea";

    private ElementType element;
    private ValueType type;

    public static final String HTML_TYPE = "type";
    public static final String RANGE = "range";

    /**
     * Source-only marker with no members; it leaves nothing in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ElementSearch {
    }

    private List<HtmlValue> htmlValues;
    /**
     * Built only in the main constructor, or restored from a parcel; stays null when no option
     * list was given.
     */
    private Map<String, HtmlValue> htmlValuesMap;
    /**
     * Caches for `getValues` and `getKeys`; they are not written to a parcel and are rebuilt on
     * first use after restoring.
     */
    private List<String> values;
    private List<String> keys;

    @Nullable
    private String mElementSearch;

    public HtmlValuesDescriptor(ElementType element, ValueType htmlValueType, List<HtmlValue> htmlValues) {
        this(element, htmlValueType, htmlValues, null);
    }

    public HtmlValuesDescriptor(ElementType element, ValueType valueType, List<HtmlValue> htmlValues, String elementSearch) {
        this.element = element;
        this.type = valueType;
        this.htmlValues = htmlValues;

        if (htmlValues != null) {
            // With duplicate keys, the later option replaces the earlier one in the map, while
            // both stay in `htmlValues`.
            htmlValuesMap = new HashMap<>(htmlValues.size());
            for (int i = 0; i < htmlValues.size(); i++) {
                final HtmlValue htmlValue = htmlValues.get(i);
                htmlValuesMap.put(htmlValue.getKey(), htmlValue);
            }
        }

        mElementSearch = elementSearch;
    }

    public HtmlValuesDescriptor(Parcel parcel) {
        // Reads in `writeToParcel` order; `valueOf` throws on a name that is not a constant, so
        // the written names must match the enum.
        element = ElementType.valueOf(parcel.readString());
        type = ValueType.valueOf(parcel.readString());
        htmlValues = (List<HtmlValue>) parcel.readValue(HtmlValue.class.getClassLoader());
        htmlValuesMap = (Map<String, HtmlValue>) parcel.readValue(getClass().getClassLoader());
        mElementSearch = parcel.readString();
    }

    public ElementType getElement() {
        return element;
    }

    public ValueType getType() {
        return type;
    }

    public boolean hasHtmlValues() {
        return htmlValues != null && !htmlValues.isEmpty();
    }

    public List<HtmlValue> getHtmlValues() {
        return htmlValues;
    }

    public List<String> getValues() {
        return htmlValues == null ? null : getValuesLazy();
    }

    /**
     * Each option's `getValue` is localized, and the list is built only once, so it keeps the
     * texts for the locale active on the first call.
     */
    private List<String> getValuesLazy() {
        if (values == null) {
            values = new ArrayList<>(htmlValues.size());
            for (int i = 0; i < htmlValues.size(); i++) {
                values.add(htmlValues.get(i).getValue());
            }
        }

        return values;
    }

    @Nullable
    public HtmlValue getHtmlValueForKey(@NonNull String key) throws HtmlValueNotFoundException {
        return htmlValuesMap == null ? null : htmlValuesMap.get(key);
    }

    /**
     * Throws `HtmlValueNotFoundException` for a missing key; otherwise returns the option's
     * localized value.
     */
    public String getValueForKey(@NonNull String key) throws HtmlValueNotFoundException {
        final HtmlValue htmlValue = getHtmlValueForKey(key);

        if (htmlValue == null) {
            throw (new HtmlValueNotFoundException("There is no htmlValue for key: " + key));
        }

        return htmlValue.getValue();
    }

    @Nullable
    public List<String> getKeys() {
        return htmlValues == null ? null : getKeysLazy();
    }

    private List<String> getKeysLazy() {
        if (keys == null) {
            keys = new ArrayList<>(htmlValues.size());
            for (int i = 0; i < htmlValues.size(); i++) {
                keys.add(htmlValues.get(i).getKey());
            }
        }

        return keys;
    }

    @Nullable
    public String getDefaultKey() {
        // Returns the first option whose `extra` maps `isDefault` to a String equal to "1"; a
        // numeric 1 does not match. If none matches, returns the first option's key, or null for
        // an empty list. The option list must be non-null here.
        for (int i = 0; i < htmlValues.size(); i++) {
            final HtmlValue htmlValue = htmlValues.get(i);
            if (htmlValue.hasExtra() && htmlValue.getExtra().containsKey(HtmlValue.IS_DEFAULT_KEY) && htmlValue.getExtra().get(HtmlValue.IS_DEFAULT_KEY).equals("1")) {
                return htmlValue.getKey();
            }
        }

        return !htmlValues.isEmpty()
                ? htmlValues.get(0).getKey()
                : null;
    }

    /**
     * Matching ignores case via `Locale.ROOT`, so "select" gives `SELECT`; any unmatched name
     * gives `UNKNOWN`. The name must be non-null.
     */
    public static ElementType getElementTypeByName(String name) {
        ElementType type;
        try {
            type = ElementType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            type = ElementType.UNKNOWN;
        }

        return type;
    }

    /**
     * Same rule as `getElementTypeByName`: "radio" gives `RADIO`, an unmatched name gives
     * `UNKNOWN`.
     */
    public static ValueType getValueTypeByName(String name) {
        ValueType type;
        try {
            type = ValueType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            type = ValueType.UNKNOWN;
        }

        return type;
    }

    @Nullable
    public String getElementSearch() {
        return mElementSearch;
    }

    @Nullable
    public String getHtmlValueByEnValue(@NonNull String value) {

        if (htmlValues != null) {
            for (int i = 0; i < htmlValues.size(); i++) {
                final HtmlValue htmlValue = htmlValues.get(i);

                if (value.equals(htmlValue.getValueEn())) {
                    return htmlValue.getKey();
                }
            }
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Wire format is element name, type name, list, map, then search text; the cached `values`
        // and `keys` lists are left out.
        dest.writeString(element.name());
        dest.writeString(type.name());
        dest.writeValue(htmlValues);
        dest.writeValue(htmlValuesMap);
        dest.writeString(mElementSearch);
    }

    @Override
    public String toString() {
        return "HtmlValuesDescriptor{" +
                "element=" + element +
                ", valueType=" + type +
                ", elementSearch=" + mElementSearch +
                ", htmlValues=" + htmlValues +
                ", values=" + values +
                ", keys=" + keys +
                '}';
    }

    public static final Parcelable.Creator<HtmlValuesDescriptor> CREATOR
            = new Parcelable.Creator<HtmlValuesDescriptor>() {
        public HtmlValuesDescriptor createFromParcel(Parcel in) {
            return new HtmlValuesDescriptor(in);
        }

        public HtmlValuesDescriptor[] newArray(int size) {
            return new HtmlValuesDescriptor[size];
        }
    };

    public enum ElementType {
        INPUT,
        SELECT,
        TEXT,
        TEXTAREA,
        UNKNOWN;
    }

    public enum ValueType {
        AUTOCOMPLETE,
        CHECKBOX,
        CHECKBOXGROUP,
        HIDDEN,
        TEXT,
        RADIO,
        ENUM,
        MULTIPLE,
        UNKNOWN;
    }

}
