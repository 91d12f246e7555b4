/*
 * Describes a category with an id, a version, an internal name, a Russian label with optional
 * English and Kazakh translations, and an ISO 8601 update time string; it can be parcelled.
 * getLabel picks the translation that matches the app locale from LocaleHelper. When that
 * translation is empty, it falls back to the Russian label and logs a warning. equals and hashCode
 * cover the same seven fields, so equal categories also hash alike.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import kz.albevo.sdk.api.models.exceptions.TranslationNotFoundException;
import kz.albevo.sdk.util.LocaleHelper;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

public class Category implements Parcelable {
    public static final String CATEGORY_ID = "id";
    public static final String CATEGORY_NAME = "name";
    public static final String CATEGORY_LABEL = "label";
    public static final String CATEGORY_LABEL_ENG = "labelEng";
    public static final String CATEGORY_LABEL_KAZ = "labelKaz";
    public static final String CATEGORY_VERSION = "version";
    public static final String CATEGORY_UPDATED_AT = "updatedAt";
    public static final String CATEGORY_PARAMETERS = "parameters";
    private static final String TAG = Logger.makeLogTag(Category.class.getSimpleName());
    private long id;
    private String name;
    private String label;
    @Nullable private String labelEng;
    @Nullable private String labelKaz;
    private long version;
    /**
     * Kept as an ISO 8601 string; getUpdatedAtDate parses it on each call, and setUpdatedAt(Date)
     * formats into it.
     */
    private String updatedAt;

    public Category(long id, long version, String name, String label,
                    @Nullable String labelEng, @Nullable String labelKaz, String updatedAt) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.labelEng = labelEng;
        this.labelKaz = labelKaz;
        this.version = version;
        this.updatedAt = updatedAt;
    }

    public Category(Parcel parcel) {
        id = parcel.readLong();
        version = parcel.readLong();
        name = parcel.readString();
        label = parcel.readString();
        labelEng = parcel.readString();
        labelKaz = parcel.readString();
        updatedAt = parcel.readString();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @NonNull
    public String getLabel() {
        Locale locale = LocaleHelper.getInstance().getLocale();
        // An English locale selects getLabelEng and a Kazakh locale selects getLabelKaz. Any other
        // locale, including Russian, returns the raw label.
        return LocaleHelper.LOCALE_EN.equals(locale) ? getLabelEng() : LocaleHelper.LOCALE_KZ.equals(
                locale) ? getLabelKaz() : getLabelRus();
    }

    public String getLabelRus() {
        // Returns the label field as stored, with no check for empty or null.
        return label;
    }

    @NonNull
    public String getLabelEng() {
        // TextUtils.isEmpty treats null and "" alike, so both trigger the fallback.
        if (TextUtils.isEmpty(labelEng)) {
            String warningMessage = String.format("labelEng not found: category_id = %s", id);
            // The exception is built only to give the logger a stack trace; it is not thrown, and
            // the caller receives the Russian label.
            Logger.w(TAG, warningMessage, new TranslationNotFoundException(warningMessage));
            return getLabelRus();
        }
        return labelEng;
    }

    @NonNull
    public String getLabelKaz() {
        if (TextUtils.isEmpty(labelKaz)) {
            String warningMessage = String.format("labelKaz not found: category_id = %s", id);
            Logger.w(TAG, warningMessage, new TranslationNotFoundException(warningMessage));
            return getLabelRus();
        }
        return labelKaz;
    }

    public long getVersion() {
        return version;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public Date getUpdatedAtDate() throws ParseException {
        // Throws ParseException when updatedAt is not valid ISO 8601.
        return Utils.formatDate(updatedAt, "iso_8601");
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUpdatedAt(Date updatedAt) {
        // Stores the date as an ISO 8601 string so getUpdatedAtDate can parse it back.
        this.updatedAt = Utils.formatDate(updatedAt, "iso_8601");
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id and version before the strings; the Parcel constructor reads in this same
        // order.
        dest.writeLong(id);
        dest.writeLong(version);
        dest.writeString(name);
        dest.writeString(label);
        dest.writeString(labelEng);
        dest.writeString(labelKaz);
        dest.writeString(updatedAt);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Category)) return false;

        final Category category = (Category)o;

        // Equality includes version and updatedAt, so two records with the same id that differ
        // only in version are not equal.
        return id == category.id
                && version == category.version
                && !(label != null ? !label.equals(category.label) : category.label != null)
                && !(labelEng != null ? !labelEng.equals(category.labelEng)
                : category.labelEng != null)
                && !(labelKaz != null ? !labelKaz.equals(category.labelKaz)
                : category.labelKaz != null)
                && !(name != null ? !name.equals(category.name) : category.name != null)
                && !(updatedAt != null ? !updatedAt.equals(category.updatedAt)
                : category.updatedAt != null);
    }

    @Override
    public int hashCode() {
        // Folds each long's high and low 32 bits with xor, then mixes in each field with the
        // multiplier 31; null fields contribute 0. For example, id 1, version 0 and all strings
        // null give 1, 31, 961, 29791, 923521, 28629151, and finally 887503681.
        int result = (int)(id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (labelEng != null ? labelEng.hashCode() : 0);
        result = 31 * result + (labelKaz != null ? labelKaz.hashCode() : 0);
        result = 31 * result + (int)(version ^ (version >>> 32));
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The result ends with a newline, so concatenated categories print one per line.
        return "Category{"
                + "id="
                + id
                + ", name='"
                + name
                + '\''
                + ", label='"
                + label
                + '\''
                + ", labelEng='"
                + labelEng
                + '\''
                + ", labelKaz='"
                + labelKaz
                + '\''
                + ", version="
                + version
                + ", updatedAt='"
                + updatedAt
                + '\''
                + '}'
                + "\n";
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel pc) {
            return new Category(pc);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
