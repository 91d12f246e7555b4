/*
 * Describes one form parameter: an id, an optional parent id, labels in several languages, flags,
 * a type, a list of validators and an HTML value descriptor, and lets it pass through Android
 * Parcels. The label getters read LocaleHelper's current locale on each call. When the matching
 * translation is empty they log a warning and fall back to the base label. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them. equals, hashCode and toString
 * all cover the same full set of fields.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kz.albevo.sdk.api.models.exceptions.TranslationNotFoundException;
import kz.albevo.sdk.api.models.validators.Validator;
import kz.albevo.sdk.util.LocaleHelper;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

public class Parameter implements Parcelable {
    /**
     * Key strings for each field; none of them is referenced inside this class, so changing one
     * only affects code that uses the constant.
     */
    public static final String PARAMETER_ID = "id";
    public static final String PARAMETER_VERSION = "version";
    public static final String PARAMETER_NAME = "name";
    public static final String PARAMETER_LABEL = "label";
    public static final String PARAMETER_LABEL_ENG = "labelEng";
    public static final String PARAMETER_LABEL_KAZ = "labelKaz";
    public static final String PARAMETER_FORM_LABEL = "formLabel";
    public static final String PARAMETER_UPDATED_AT = "updatedAt";
    public static final String PARAMETER_REQUIRED = "required";
    public static final String PARAMETER_IS_MODERATED = "is_moderated";
    public static final String PARAMETER_HAS_DEPENDENTS = "has_dependents";
    public static final String PARAMETER_TYPE = "type";
    public static final String PARAMETER_PARENT_ID = "parent_id";
    public static final String PARAMETER_HTML = "html";
    public static final String PARAMETER_VALIDATORS = "validators";

    /**
     * Parent id stored by the constructors that take no parentId argument, marking a root-level
     * parameter; the full constructor stores whatever parentId it is given.
     */
    public static final long DEFAULT_PARENT_ID = -1;

    private static final String TAG = Logger.makeLogTag("Parameter");

    private long id;
    /**
     * Either DEFAULT_PARENT_ID (-1) or the id of the parameter this one depends on.
     */
    private long parentId;
    private long version;
    private String name;
    /**
     * Base label, returned by getLabelRus and used as the fallback whenever a translation is
     * empty; a null value is read as an empty string.
     */
    private String label;

    @Nullable
    private String labelEng;

    @Nullable
    private String labelKaz;

    /**
     * Consulted only by getFormLabel, and only when the current locale is neither English nor
     * Kazakh.
     */
    private String formLabel;
    /**
     * Kept as the raw string; getUpdatedAtDate parses it on each call rather than caching a Date.
     */
    private String updatedAt;
    private boolean required;
    private boolean moderated;
    private boolean hasDependents;
    private ParameterType type;
    /**
     * Checked in list order by validate, which stops at the first rejection.
     */
    private List<Validator> validators;
    private HtmlValuesDescriptor htmlValuesDescriptor;

    /**
     * This constructor is useful when parameter isn't dependent on some other parameter (i.e it is root level)
     */
    public Parameter(long id,
                     long version,
                     String name,
                     String label,
                     String formLabel,
                     String updatedAt,
                     boolean required,
                     boolean moderated,
                     boolean hasDependents,
                     ParameterType type,
                     List<Validator> validators,
                     HtmlValuesDescriptor htmlValuesDescriptor) {
        // Passes null for both translations, so getLabelEng and getLabelKaz on such a parameter
        // log a warning and return the base label.
        this(id, DEFAULT_PARENT_ID, version, name, label, null, null, formLabel,
                updatedAt, required, moderated, hasDependents, type, validators, htmlValuesDescriptor);
    }

    public Parameter(long id,
                     long version,
                     String name,
                     String label,
                     @Nullable String labelEng,
                     @Nullable String labelKaz,
                     String formLabel,
                     String updatedAt,
                     boolean required,
                     boolean moderated,
                     boolean hasDependents,
                     ParameterType type,
                     List<Validator> validators,
                     HtmlValuesDescriptor htmlValuesDescriptor) {
        // Same as the root-level constructor above, but keeps the English and Kazakh translations.
        this(id, DEFAULT_PARENT_ID, version, name, label, labelEng, labelKaz, formLabel, updatedAt,
                required, moderated, hasDependents, type, validators, htmlValuesDescriptor);
    }

    /**
     * This constructor is useful when parameter is dependent on some other parameter, which means its parentId
     * is set to other parameter's ID
     */
    public Parameter(long id,
                     long parentId,
                     long version,
                     String name,
                     String label,
                     @Nullable String labelEng,
                     @Nullable String labelKaz,
                     String formLabel,
                     String updatedAt,
                     boolean required,
                     boolean moderated,
                     boolean hasDependents,
                     ParameterType type,
                     List<Validator> validators,
                     HtmlValuesDescriptor htmlValuesDescriptor) {
        this.id = id;
        this.parentId = parentId;
        this.version = version;
        this.name = name;
        this.label = label;
        this.labelEng = labelEng;
        this.labelKaz = labelKaz;
        this.formLabel = formLabel;
        this.updatedAt = updatedAt;
        this.required = required;
        this.moderated = moderated;
        this.hasDependents = hasDependents;
        this.type = type;
        this.validators = validators;
        this.htmlValuesDescriptor = htmlValuesDescriptor;
    }

    /**
     * Builds a copy whose validator list and HTML value list are new ArrayLists holding the same
     * elements, so adding or removing items on the copy leaves the original's lists unchanged,
     * while the elements themselves stay shared. The descriptor is passed as null to the main
     * constructor and rebuilt below. oParam's descriptor is read without a null check, so it must
     * be set.
     */
    public Parameter(@NonNull final Parameter oParam) {
        this(oParam.getId(),
                oParam.getParentId(),
                oParam.getVersion(),
                oParam.getName(),
                oParam.label,
                oParam.labelEng,
                oParam.labelKaz,
                oParam.formLabel,
                oParam.getUpdatedAt(),
                oParam.isRequired(),
                oParam.isModerated(),
                oParam.hasDependents(),
                oParam.getType(),
                oParam.getValidators() == null ? null : new ArrayList<>(oParam.getValidators()), null);

        // Element and value types are mapped by enum name; since both sides use the same enums,
        // valueOf(name()) yields the same constant.
        HtmlValuesDescriptor oDesc = oParam.getHtmlValuesDescriptor();
        htmlValuesDescriptor = new HtmlValuesDescriptor(HtmlValuesDescriptor.ElementType.valueOf(oDesc.getElement().name()),
                HtmlValuesDescriptor.ValueType.valueOf(oDesc.getType().name()),
                oDesc.getHtmlValues() != null ? new ArrayList<>(oDesc.getHtmlValues()) : null,
                oDesc.getElementSearch());
    }

    /**
     * Reads fields in the same order writeToParcel writes them; a field added to one method must
     * be added at the same position in the other, or every later read is shifted onto the wrong
     * value.
     */
    public Parameter(Parcel parcel) {
        id = parcel.readLong();
        parentId = parcel.readLong();
        version = parcel.readLong();
        name = parcel.readString();
        label = parcel.readString();
        labelEng = parcel.readString();
        labelKaz = parcel.readString();
        formLabel = parcel.readString();
        updatedAt = parcel.readString();
        // Booleans are carried as bytes: 1 is read as true and any other byte as false.
        required = parcel.readByte() == 1;
        moderated = parcel.readByte() == 1;
        hasDependents = parcel.readByte() == 1;
        // The type travels as its enum name; valueOf throws IllegalArgumentException for a name
        // with no matching constant.
        type = ParameterType.valueOf(parcel.readString());
        // readList appends into the list it is given, so the list starts as a fresh empty
        // ArrayList.
        validators = new ArrayList<>();
        parcel.readList(validators, Validator.class.getClassLoader());
        htmlValuesDescriptor = parcel.readParcelable(HtmlValuesDescriptor.class.getClassLoader());
    }

    public long getId() {
        return id;
    }

    public long getParentId() {
        return parentId;
    }

    public long getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    /**
     * Picks the label for the current locale. English and Kazakh go through getters that fall back
     * to the base label, and any other locale gets the base label directly. Example: locale EN
     * with labelEng empty logs a warning and returns label, or an empty string when label is null.
     */
    public String getLabel() {
        Locale currentLocale = LocaleHelper.getInstance().getLocale();

        if (LocaleHelper.LOCALE_EN.equals(currentLocale)) {
            return getLabelEng();
        } else if (LocaleHelper.LOCALE_KZ.equals(currentLocale)) {
            return getLabelKaz();
        } else {
            return getLabelRus();
        }
    }

    public String getLabelRus() {
        // Never returns null, so callers of the fallback paths also never get null.
        return label == null ? "" : label;
    }

    public String getLabelEng() {
        // TextUtils.isEmpty treats both null and an empty string as a missing translation.
        if (TextUtils.isEmpty(labelEng)) {
            final String ERROR_LABEL = String.format("labelEng not found: parameter_id = %s", id);
            // The exception is only created and handed to the logger, never thrown, so the caller
            // still gets a label; the warning repeats on every call while labelEng stays empty.
            Logger.w(TAG, ERROR_LABEL, new TranslationNotFoundException(ERROR_LABEL));
            return getLabelRus();
        }

        return labelEng;
    }

    public String getLabelKaz() {
        if (TextUtils.isEmpty(labelKaz)) {
            final String ERROR_LABEL = String.format("labelKaz not found: parameter_id = %s", id);
            Logger.w(TAG, ERROR_LABEL, new TranslationNotFoundException(ERROR_LABEL));

            return getLabelRus();
        }

        return labelKaz;
    }

    /**
     * Only the default-locale branch uses formLabel, and it falls back to the base label when
     * formLabel is empty. English and Kazakh return the same translated label as getLabel.
     * Example: locale KZ with formLabel set and labelKaz empty yields the base label, not
     * formLabel.
     */
    public String getFormLabel() {
        Locale currentLocale = LocaleHelper.getInstance().getLocale();

        if (LocaleHelper.LOCALE_EN.equals(currentLocale)) {
            return getLabelEng();
        } else if (LocaleHelper.LOCALE_KZ.equals(currentLocale)) {
            return getLabelKaz();
        } else {
            return TextUtils.isEmpty(formLabel) ? getLabelRus() : formLabel;
        }
    }

    /**
     * Parses updatedAt through Utils.formatDate with the "iso_8601" format key; this method
     * declares ParseException and does not catch it.
     */
    public Date getUpdatedAtDate() throws ParseException {
        return Utils.formatDate(updatedAt, "iso_8601");
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isModerated() {
        return moderated;
    }

    public boolean hasDependents() {
        return hasDependents;
    }

    public ParameterType getType() {
        return type;
    }

    public List<Validator> getValidators() {
        return validators;
    }

    public HtmlValuesDescriptor getHtmlValuesDescriptor() {
        return htmlValuesDescriptor;
    }

    /**
     * Delegates to the descriptor, so htmlValuesDescriptor must be set; the returned list itself
     * may be null.
     */
    @Nullable
    public List<HtmlValue> getHtmlValues() {
        return htmlValuesDescriptor.getHtmlValues();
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

    public void setFormLabel(String formLabel) {
        this.formLabel = formLabel;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setModerated(boolean moderated) {
        this.moderated = moderated;
    }

    public void setHasDependents(boolean hasDependents) {
        this.hasDependents = hasDependents;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public void setValidators(ArrayList<Validator> validators) {
        this.validators = validators;
    }

    public void setHtmlValuesDescriptor(HtmlValuesDescriptor htmlValuesDescriptor) {
        this.htmlValuesDescriptor = htmlValuesDescriptor;
    }

    /**
     * Returns the first validator in list order that rejects value, or null when all accept it,
     * including when the list is empty. Example: with validators [A, B], where A accepts and B
     * rejects, the result is B.
     */
    public Validator validate(String value) {
        for (Validator validator : validators) {
            if (!validator.isValid(value)) {
                return validator;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. type must be non-null because
     * its name() is written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeLong(parentId);
        parcel.writeLong(version);
        parcel.writeString(name);
        parcel.writeString(label);
        parcel.writeString(labelEng);
        parcel.writeString(labelKaz);
        parcel.writeString(formLabel);
        parcel.writeString(updatedAt);
        parcel.writeByte((byte) (required ? 1 : 0));
        parcel.writeByte((byte) (moderated ? 1 : 0));
        parcel.writeByte((byte) (hasDependents ? 1 : 0));
        parcel.writeString(type.name());
        // writeList is paired with readList in the Parcel constructor, which needs Validator's
        // class loader to rebuild the elements.
        parcel.writeList(validators);
        parcel.writeParcelable(htmlValuesDescriptor, i);
    }

    /**
     * Compares every field, including the raw label strings rather than the locale-resolved ones.
     * Two parameters that show the same text under one locale can therefore still be unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Parameter)) return false;

        final Parameter parameter = (Parameter) o;

        if (hasDependents != parameter.hasDependents) return false;
        if (id != parameter.id) return false;
        if (parentId != parameter.parentId) return false;
        if (moderated != parameter.moderated) return false;
        if (required != parameter.required) return false;
        if (version != parameter.version) return false;
        if (formLabel != null ? !formLabel.equals(parameter.formLabel) : parameter.formLabel != null)
            return false;
        if (htmlValuesDescriptor != null ? !htmlValuesDescriptor.equals(parameter.htmlValuesDescriptor) : parameter.htmlValuesDescriptor != null)
            return false;
        if (label != null ? !label.equals(parameter.label) : parameter.label != null)
            return false;
        if (labelEng != null ? !labelEng.equals(parameter.labelEng) : parameter.labelEng != null)
            return false;
        if (labelKaz != null ? !labelKaz.equals(parameter.labelKaz) : parameter.labelKaz != null)
            return false;
        if (name != null ? !name.equals(parameter.name) : parameter.name != null) return false;
        if (type != parameter.type) return false;
        if (updatedAt != null ? !updatedAt.equals(parameter.updatedAt) : parameter.updatedAt != null)
            return false;
        if (validators != null ? !validators.equals(parameter.validators) : parameter.validators != null)
            return false;

        return true;
    }

    /**
     * Mixes in the same fields that equals compares, so equal parameters share a hash. Each long
     * is folded to an int by xoring its high 32 bits into its low bits, so an id of 5 contributes
     * 5. Each later field is then combined as 31 * result + fieldHash.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (parentId ^ (parentId >>> 32));
        result = 31 * result + (int) (version ^ (version >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (labelEng != null ? labelEng.hashCode() : 0);
        result = 31 * result + (labelKaz != null ? labelKaz.hashCode() : 0);
        result = 31 * result + (formLabel != null ? formLabel.hashCode() : 0);
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        result = 31 * result + (required ? 1 : 0);
        result = 31 * result + (moderated ? 1 : 0);
        result = 31 * result + (hasDependents ? 1 : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (validators != null ? validators.hashCode() : 0);
        result = 31 * result + (htmlValuesDescriptor != null ? htmlValuesDescriptor.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Parameter{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", version=" + version +
                ", name='" + name + '\'' +
                ", label='" + label + '\'' +
                ", labelEng='" + labelEng + '\'' +
                ", labelKaz='" + labelKaz + '\'' +
                ", formLabel='" + formLabel + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", required=" + required +
                ", moderated=" + moderated +
                ", hasDependents=" + hasDependents +
                ", type=" + type +
                ", validators=" + validators +
                ", htmlValuesDescriptor=" + htmlValuesDescriptor +
                '}';
    }

    /**
     * Lets Android rebuild Parameter objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel in) {
            return new Parameter(in);
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };

    /**
     * Upper-cases with Locale.ROOT so the match does not depend on the device locale. For example,
     * "string" gives STRING, while a name with no matching constant, such as "date", gives
     * UNKNOWN.
     */
    public static ParameterType getParameterTypeByName(final String name) {
        try {
            return ParameterType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return ParameterType.UNKNOWN;
        }
    }

    /**
     * Parameter types
     */
    public enum ParameterType {
        BOOLEAN,
        ENUM,
        FLOAT,
        INTEGER,
        STRING,
        TIMESTAMP,
        /**
         * Returned by getParameterTypeByName when no other constant matches the name.
         */
        UNKNOWN
    }
}
