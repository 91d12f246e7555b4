/*
 * Counts live adverts under each top-level section by combining one aggregation request with the
 * local category tree. loadInBackground asks MarketApiClient for advert counts grouped by category
 * id, walks the sections below the root from DatabaseManager, sums the counts of their leaf
 * categories, saves the map through AppSettings and returns it. The last delivered map is kept in
 * mCounters, so a later start delivers it without a new request until the loader is reset.
 */
package kz.dalteto.data.advert;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.database.DatabaseManager;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.AppSettings;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.AggregationResponse;

/**
 * Loads the amount of adverts for each root section
 */
public class AdvertsCounterLoader extends AsyncTaskLoader<Map<Long, Long>> {
    private static final String TAG = Logger.makeLogTag("AdvertsCounterLoader");

    private Map<Long, Long> mCounters;

    public AdvertsCounterLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (mCounters != null) {
            deliverResult(mCounters);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Map<Long, Long> data) {
        super.deliverResult(data);
        mCounters = data;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mCounters = null;
    }

    @Override
    public Map<Long, Long> loadInBackground() {
        final Map<Long, Long> counters = new HashMap<>();

        final SearchQueryBuilder sqb = new SearchQueryBuilder();
        // The query has withAdverts turned off and targets LIVE storage only; the counts come from
        // the aggregation over service_data.cat_id.
        sqb.setWithAdverts(false);
        sqb.setStorageId(Storage.LIVE);
        try {
            final AggregationResponse searchResponse = MarketApiClient
                    .getMarketInstance()
                    .searchAndAggregateCount(sqb, "service_data.cat_id", 1024);

            final Map<Long, Long> categoryCountMap = searchResponse.getCategoryCount();

            // Every category under id 0 must be a Section, since each one is cast to Section
            // below.
            final List<Category> sections =
                    DatabaseManager.getInstance().getSubcategories(0L);

            for (int i = 0; i < sections.size(); i++) {
                final List<Long> categoriesIds = new ArrayList<>();
                final Section section = (Section) sections.get(i);
                final List<Category> categories =
                        DatabaseManager.getInstance().getSubcategories(section.getId());
                for (int j = 0; j < categories.size(); j++) {
                    final Category subCategory = categories.get(j);
                    // Only two levels are walked: leaf categories directly under the section, and
                    // leaf categories inside its subsections; sections found at the third level
                    // are not counted. Example: leaf 5 with 3 adverts plus a subsection holding
                    // leaf 7 with 4 adverts gives the section a count of 7.
                    if (subCategory instanceof Section) {
                        final List<Category> subSections =
                                DatabaseManager.getInstance().getSubcategories(subCategory.getId());
                        for (int k = 0; k < subSections.size(); k++) {
                            final Category subCategory2 = subSections.get(k);
                            if (!(subCategory2 instanceof Section)) {
                                categoriesIds.add(subCategory2.getId());
                            }
                        }
                    } else {
                        categoriesIds.add(subCategory.getId());
                    }
                }
                long count = 0;
                for (int k = 0; k < categoriesIds.size(); k++) {
                    long id = categoriesIds.get(k);
                    // Categories absent from the aggregation add nothing, so a section with no
                    // adverts still gets an entry of 0.
                    if (categoryCountMap.containsKey(id)) {
                        count += categoryCountMap.get(id);
                    }
                }
                counters.put(section.getId(), count);
            }
        } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
            Logger.e(TAG, "Error getting number of adverts", e);
        } catch (NoConnectionException e) {
            Logger.w(TAG, e.getLocalizedMessage(), e);
        }
        // Runs after either catch as well, so a failed request saves and returns the sections
        // counted so far, or an empty map.
        AppSettings.saveSectionCounters(counters);
        return counters;
    }
}
