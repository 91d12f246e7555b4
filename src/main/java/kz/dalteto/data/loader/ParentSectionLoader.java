/*
 * Looks up, in the local database, the parent section of a category id supplied through a Bundle,
 * and does so off the main thread. The found section is cached on delivery and handed back on
 * restart without a new query until onReset clears it.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.database.DatabaseManager;

public class ParentSectionLoader extends AsyncTaskLoader<Section> {

    private static final String CATEGORY_ID = "category_id";

    private Section mSection;
    private long mCategoryId;

    public ParentSectionLoader(Context context, @NonNull Bundle args) {
        super(context);
        // getLong gives 0 when the key is absent.
        mCategoryId = args.getLong(CATEGORY_ID);
    }

    public static Bundle createBundle(long categoryId) {
        Bundle bundle = new Bundle();
        bundle.putLong(CATEGORY_ID, categoryId);
        return bundle;
    }

    @Override
    protected void onStartLoading() {
        // Queries the database only when nothing has been delivered yet.
        if (mSection == null) {
            forceLoad();
        } else {
            deliverResult(mSection);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        mSection = null;
    }

    @Override
    public void deliverResult(Section category) {
        super.deliverResult(category);
        mSection = category;
    }

    @Override
    public Section loadInBackground() {
        return DatabaseManager.getInstance().getParentSection(mCategoryId, true);
    }
}
