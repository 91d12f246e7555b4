/*
 * Loads the parameter list for a sort type and an optional category from the market API. It then
 * drops parameters whose names are in an exclusion set chosen by the sort type. Requests are
 * described by a Bundle from createBundle, and the filtered list is cached in deliverResult and
 * redelivered on restart until onReset clears it.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.util.ParameterUtils;

public class ParameterListLoader extends AsyncTaskLoader<List<Parameter>> {

    private static final String SORT_TYPE_KEY = "sort_type";
    private static final String CATEGORY_ID_KEY = "category_id";

    /**
     * Sentinel category id meaning no category was chosen. It is also the default when the key is
     * absent.
     */
    private static final int CATEGORY_UNSELECTED = -1;

    private List<Parameter> mResponse;

    private int mSortType;
    private long mCategoryId;

    public static Bundle createBundle(int sortType) {
        return createBundle(sortType, CATEGORY_UNSELECTED);
    }

    public static Bundle createBundle(int sortType, long categoryId) {
        Bundle args = new Bundle();
        args.putInt(SORT_TYPE_KEY, sortType);
        args.putLong(CATEGORY_ID_KEY, categoryId);
        return args;
    }

    public ParameterListLoader(Context context, Bundle args) {
        super(context);
        mSortType = args.getInt(SORT_TYPE_KEY);
        // Reading with the sentinel default makes a bundle lacking the key behave like the one
        // from createBundle(sortType).
        mCategoryId = args.getLong(CATEGORY_ID_KEY, CATEGORY_UNSELECTED);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mResponse == null) {
            forceLoad();
        } else {
            deliverResult(mResponse);
        }
    }

    @Override
    public List<Parameter> loadInBackground() {
        final MarketApiClient api = MarketApiClient.getMarketInstance();
        List<Parameter> params = ( mCategoryId == CATEGORY_UNSELECTED )
                ? api.getParameterList(CATEGORY_UNSELECTED, mSortType)
                : api.getParameterList(mCategoryId, mSortType);
        // The result is copied into a new ArrayList, so removing entries from the copy leaves the
        // list the client returned unchanged.
        List<Parameter> validParams = new ArrayList<>(params);
        // A sort type other than the three listed skips filtering and returns the list as fetched.
        switch (mSortType) {
            case MarketApiClient.FOR_SEARCH:
                params = excludeParams(ParameterUtils.sExcludedFromSearchParams, validParams);
                break;
            case MarketApiClient.FOR_CREATE:
                params = excludeParams(ParameterUtils.sExcludedFromCreateParams, validParams);
                break;
            case MarketApiClient.FOR_SHOW:
                params = excludeParams(ParameterUtils.sExcludedFromShowParams, validParams);
                break;
        }
        return params;
    }

    @Override
    public void deliverResult(List<Parameter> data) {
        super.deliverResult(data);
        mResponse = data;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mResponse = null;
    }

    /**
     * Removes entries in place through the iterator, which avoids the
     * ConcurrentModificationException that removing inside a for-each would raise. The same list
     * object is returned.
     */
    private List<Parameter> excludeParams(Set<String> excludedParamNames, List<Parameter> parameters) {
        for (Iterator<Parameter> iterator = parameters.iterator(); iterator.hasNext(); ) {
            Parameter parameter = iterator.next();
            if (excludedParamNames.contains(parameter.getName())) {
                iterator.remove();
            }
        }
        return parameters;
    }
}
