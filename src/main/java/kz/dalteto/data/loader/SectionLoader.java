/*
 * Loads one section by id from the market API client and keeps the delivered section so later
 * starts reuse it without a request. The id comes from a bundle made by createBundle, and onReset
 * drops the cached section so the next start fetches it again.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import kz.albevo.sdk.api.models.Section;
import kz.dalteto.data.MarketApiClient;

public class SectionLoader extends AsyncTaskLoader<Section> {

    private static final String SECTION_ID = "section_id";
    private long mSectionId;
    private Section mSection;

    public SectionLoader(Context context, @NonNull Bundle bundle) {
        super(context);
        // Bundle.getLong returns 0 when the key is absent, so a bundle not made by createBundle
        // asks for section 0.
        mSectionId = bundle.getLong(SECTION_ID);
    }

    public static Bundle createBundle(long sectionId) {
        Bundle args = new Bundle();
        args.putLong(SECTION_ID, sectionId);
        return args;
    }

    @Override
    protected void onStartLoading() {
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
        MarketApiClient apiClient = MarketApiClient.getMarketInstance();
        return apiClient.getSectionById(mSectionId);
    }
}
