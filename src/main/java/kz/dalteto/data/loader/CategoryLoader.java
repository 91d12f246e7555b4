/*
 * Resolves a single category on a background thread from either a search query builder or a
 * category name, depending on which createBundle overload built the Bundle. The delivered category
 * is cached and redelivered on restart until onReset clears it. A null result leaves the cache
 * empty, so the next start loads again.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.database.DatabaseManager;
import kz.dalteto.model.MultiCategory;

public class CategoryLoader extends AsyncTaskLoader<Category> {

    private static final String SEARCH_QUERY_BUILDER = "search_query_builder";
    private static final String CATEGORY_NAME = "category_name";

    @Nullable
    private SearchQueryBuilder mSQB;
    @Nullable
    private String mCategoryName;

    @Nullable
    private Category mCategory;

    public CategoryLoader(Context context, @NonNull Bundle bundle) {
        super(context);
        // Both fields are read from the bundle, but the query builder takes precedence in
        // loadInBackground when present.
        mSQB = bundle.getParcelable(SEARCH_QUERY_BUILDER);
        mCategoryName = bundle.getString(CATEGORY_NAME);
    }

    public static Bundle createBundle(SearchQueryBuilder sqb) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(SEARCH_QUERY_BUILDER, sqb);
        return bundle;
    }

    public static Bundle createBundle(@NonNull String categoryName) {
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY_NAME, categoryName);
        return bundle;
    }

    @Override
    protected void onStartLoading() {
        if (mCategory == null) {
            forceLoad();
        } else {
            deliverResult(mCategory);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        mCategory = null;
    }

    @Override
    public void deliverResult(Category data) {
        super.deliverResult(data);
        mCategory = data;
    }

    @Override
    public Category loadInBackground() {
        Category category;
        // With no query builder, the name is looked up in the local database as a category first,
        // then as a section, which is wrapped in a MultiCategory; if neither exists, the result is
        // null.
        if (mSQB == null) {
            category = DatabaseManager.getInstance().getCategory(mCategoryName);
            if (category == null) {
                Section section = DatabaseManager.getInstance().getSectionByName(mCategoryName);
                if (section != null) {
                    category = new MultiCategory(section);
                }
            }
        } else {
            List<Integer> catIds = mSQB.getCatIds();
            // Only the first category id of the query is used, fetched through APIClient; e.g. ids
            // [12, 40] load category 12, and a null or empty list yields null.
            if (catIds != null && !catIds.isEmpty()) {
                int catId = mSQB.getCatIds().get(0);
                category = APIClient.getInstance().getCategory(catId);
            } else {
                category = null;
            }
        }
        return category;
    }
}
