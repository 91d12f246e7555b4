/*
 * Builds a MultiCategory off the main thread from a category and an optional list of categories
 * carried in a Bundle. createBundle writes the two keys that the constructor reads back, so the
 * two must stay in step. The built object is cached in deliverResult and handed back on later
 * starts until onReset clears it.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.Category;
import kz.dalteto.model.MultiCategory;

public class MultiCategoryLoader extends AsyncTaskLoader<MultiCategory> {

    private static final String CATEGORY = "category";
    private static final String CATEGORY_LIST = "items_list";

    private MultiCategory mMultiCategory;
    private Category mCategory;
    private List<Category> mItems;

    public MultiCategoryLoader(Context context, @NonNull Bundle args) {
        super(context);
        mCategory = args.getParcelable(CATEGORY);
        // Stays null when createBundle got no list, and that null later selects the
        // single-argument MultiCategory constructor.
        mItems = args.getParcelableArrayList(CATEGORY_LIST);
    }


    public static Bundle createBundle(@NonNull Category category, @Nullable List<Category> categoryList) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(CATEGORY, category);
        if (categoryList != null) {
            // Copied into an ArrayList because that is the type the Bundle call takes.
            bundle.putParcelableArrayList(CATEGORY_LIST, new ArrayList<>(categoryList));
        }
        return bundle;
    }

    @Override
    protected void onStartLoading() {
        // Only the first start builds the object; later starts reuse the cached one.
        if (mMultiCategory == null) {
            forceLoad();
        } else {
            deliverResult(mMultiCategory);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        mMultiCategory = null;
    }

    @Override
    public void deliverResult(MultiCategory category) {
        super.deliverResult(category);
        mMultiCategory = category;
    }

    @Override
    public MultiCategory loadInBackground() {
        return mItems == null
                ? new MultiCategory(mCategory)
                : new MultiCategory(mCategory, mItems);
    }
}
