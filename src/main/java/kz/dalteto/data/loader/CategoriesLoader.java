/*
 * Loads the subcategories of a parent category on a background thread and fills in one more level
 * for each Section among them. The parent id comes from a Bundle made by createBundle and defaults
 * to 0 when absent. The delivered list is cached and redelivered on restart until onReset clears
 * it.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Section;

public class CategoriesLoader extends AsyncTaskLoader<List<Category>> {

    private static final String CATEGORY_ID = "category_id";

    private List<Category> mCategories;

    private long mParentId;

    public CategoriesLoader(Context context, @NonNull Bundle bundle) {
        super(context);
        mParentId = bundle.getLong(CATEGORY_ID, 0);
    }

    public static Bundle createBundle(long parentCategoryId) {
        Bundle bundle = new Bundle();
        bundle.putLong(CATEGORY_ID, parentCategoryId);
        return bundle;
    }

    @Override
    protected void onStartLoading() {
        if (mCategories == null) {
            forceLoad();
        } else {
            deliverResult(mCategories);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        mCategories = null;
    }

    @Override
    public void deliverResult(List<Category> data) {
        super.deliverResult(data);
        mCategories = data;
    }

    @Override
    public List<Category> loadInBackground() {
        List<Category> categories = APIClient.getInstance().getSubcategories(mParentId);
        // Each Section child costs an extra getSubcategories call, so a parent with three sections
        // makes four calls in total; levels below that are not loaded.
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (category instanceof Section) {
                List<Category> subcategories = APIClient.getInstance().getSubcategories(category.getId());
                ((Section) category).setCategories(subcategories);
            }
        }
        return categories;
    }
}
