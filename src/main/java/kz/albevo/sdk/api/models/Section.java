/*
 * Extends Category with a list of child categories and adds that list to Parcel transfer,
 * equality, hashing and toString. Each override calls the Category version first. In a Parcel, the
 * base fields therefore always come before the list, and the list is compared only once the base
 * fields are equal.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Section extends Category {
    private List<Category> mCategories;

    /**
     * Key strings for each field; none of them is referenced inside this class.
     */
    public static final String SECTION_ID = "id";
    public static final String SECTION_VERSION = "version";
    public static final String SECTION_NAME = "name";
    public static final String SECTION_CHILDREN = "children";
    public static final String SECTION_LABEL = "label";
    public static final String SECTION_LABEL_KAZ = "labelKaz";
    public static final String SECTION_LABEL_ENG = "labelEng";
    public static final String SECTION_UPDATED_AT = "updatedAt";

    /**
     * Fixed section name strings; none of them is referenced inside this class.
     */
    public static final String SECTION_NAME_CARS = "cars";
    public static final String SECTION_NAME_SPECIAL_TECHNICS = "special-technics";
    public static final String SECTION_NAME_PARTS = "parts";
    public static final String SECTION_NAME_SERVICES = "services";
    public static final String SECTION_NAME_OTHERS = "others";

    /**
     * Stores the given list as is, so the categories can be null here, unlike with the
     * seven-argument constructor.
     */
    public Section(long id, long version, String name, String label, String labelEng, String labelKaz, String updatedAt, List<Category> categories) {
        super(id, version, name, label, labelEng, labelKaz, updatedAt);

        mCategories = categories;
    }

    /**
     * Copies the base fields through Category's getters, so whatever those getters return becomes
     * the stored value; the categories list is stored as given.
     */
    public Section(Category category, List<Category> categories) {
        super(
                category.getId(),
                category.getVersion(),
                category.getName(),
                category.getLabel(),
                category.getLabelEng(),
                category.getLabelKaz(),
                category.getUpdatedAt()
        );
        mCategories = categories;
    }

    public Section(long id, long version, String name, String label, String labelEng, String labelKaz, String updatedAt) {
        super(id, version, name, label, labelEng, labelKaz, updatedAt);

        // Starts with an empty ArrayList, so getCategories returns a non-null list for sections
        // built this way.
        mCategories = new ArrayList<>();
    }

    protected Section(Parcel in) {
        // Must read first, because writeToParcel writes the Category fields before the list.
        super(in);
        // readValue returns Object, so the cast to List<Category> is unchecked and is not verified
        // element by element.
        mCategories = (List<Category>) in.readValue(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // writeValue records the list's type along with its contents, and the Parcel constructor
        // reads it back with readValue.
        parcel.writeValue(mCategories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    public List<Category> getCategories() {
        return mCategories;
    }

    public void setCategories(List<Category> categories) {
        this.mCategories = categories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Section)) return false;
        // Sections are equal only when the Category fields match and the category lists are equal
        // element by element; two null lists count as equal.
        if (!super.equals(o)) return false;

        Section section = (Section) o;

        return mCategories != null ? mCategories.equals(section.mCategories) : section.mCategories == null;

    }

    @Override
    public int hashCode() {
        // Starts from Category's hash and mixes in the list's hash the same way, so the result
        // stays consistent with equals.
        int result = super.hashCode();
        result = 31 * result + (mCategories != null ? mCategories.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Section{" +
                super.toString() +
                "mCategories=" + mCategories +
                "}";
    }
}
