/*
 * A Category that also carries a flat list of category ids, taken from subcategories in the local
 * database, from the market API client for a section, or from a Parcel. The parent fields copy id,
 * version, name, label and update time, with null for the other two parent arguments.
 * writeToParcel writes the parent data and then the id list, and the Parcel constructor reads them
 * back in that order.
 */
package kz.dalteto.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.database.DatabaseManager;
import kz.dalteto.data.MarketApiClient;

public class MultiCategory extends Category {

    List<Integer> mCategories;

    /**
     * Each Section in the list is replaced by its subcategories from DatabaseManager, any other
     * entry adds its own id, and null entries are skipped. Ids are cast to int and duplicates are
     * kept. Example: [section with subcategories 51 and 52, category 7] gives [51, 52, 7].
     */
    public MultiCategory(@NonNull Category category, @NonNull List<Category> categoryList) {
        super(category.getId(), category.getVersion(), category.getName(), category.getLabel(), null, null, category.getUpdatedAt());

        mCategories = new ArrayList<>();
        for (int i = 0; i < categoryList.size(); ++i) {
            Category cat = categoryList.get(i);
            if (cat instanceof Section) {
                List<Category> cats = DatabaseManager.getInstance().getSubcategories(cat.getId());
                for (Category subcategory : cats) {
                    if (subcategory != null)
                        mCategories.add((int) subcategory.getId());
                }
            } else {
                Category subcategory = categoryList.get(i);
                if (subcategory != null)
                    mCategories.add((int) subcategory.getId());
            }
        }
    }

    /**
     * Ids come from getCategoryIdsBySectionId for this category's id; the category's own id is not
     * added.
     */
    public MultiCategory(@NonNull Category category) {
        super(category.getId(), category.getVersion(), category.getName(), category.getLabel(), null, null, category.getUpdatedAt());
        mCategories = new ArrayList<>();
        List<Integer> categoryList = MarketApiClient.getMarketInstance().getCategoryIdsBySectionId(category.getId());
        mCategories.addAll(categoryList);
    }

    public MultiCategory(Parcel pc) {
        super(pc);
        mCategories = new ArrayList<>();
        pc.readList(mCategories, Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(mCategories);
    }

    /**
     * Returns the field itself, so changes to the list change this object.
     */
    @NonNull
    public List<Integer> getIdsCategories() {
        return mCategories;
    }

    public static final Parcelable.Creator<MultiCategory> CREATOR = new Parcelable.Creator<MultiCategory>() {
        @Override
        public MultiCategory createFromParcel(Parcel pc) {
            return new MultiCategory(pc);
        }

        @Override
        public MultiCategory[] newArray(int size) {
            return new MultiCategory[size];
        }
    };

}
