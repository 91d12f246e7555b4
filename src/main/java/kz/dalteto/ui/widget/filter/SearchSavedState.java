/*
 * Holds the filter screen's saved state as a map from parameter name to each row's state object,
 * and carries it through a Parcel. createSavedState rebuilds the map from the selected parameter
 * values, converting each value with the convertToState of the row type its parameter maps to. The
 * price and deal-type values are then merged into a single three-slot price entry.
 */
package kz.dalteto.ui.widget.filter;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import kz.albevo.sdk.api.models.Parameter;

public class SearchSavedState implements Parcelable {

    @NonNull
    private Map<String, Object> mMap;

    public SearchSavedState(@NonNull Map<String, Object> savedMap) {
        mMap = savedMap;
    }

    public SearchSavedState() {
        mMap = new HashMap<>();
    }

    protected SearchSavedState(Parcel in) {
        // Reads back the map written by writeToParcel, loading its values with this class's
        // loader.
        mMap = in.readHashMap(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mMap);
    }

    public static final Creator<SearchSavedState> CREATOR = new Creator<SearchSavedState>() {
        @Override
        public SearchSavedState createFromParcel(Parcel in) {
            return new SearchSavedState(in);
        }

        @Override
        public SearchSavedState[] newArray(int size) {
            return new SearchSavedState[size];
        }
    };

    @NonNull
    public Map<String, Object> getState() {
        // Returns the live map, not a copy.
        return mMap;
    }

    @NonNull
    public Map<String, Object> createSavedState(Map<Parameter, Object> map) {
        // Cleared first so parameters that are no longer selected leave no entry.
        mMap.clear();
        Parameter priceParameter = null;
        Parameter dealTypeParameter = null;
        for (Map.Entry<Parameter, Object> set : map.entrySet()) {
            Parameter parameter = set.getKey();
            // Price and deal-type still go through their view type below; their Parameter objects
            // are only remembered for the merge after the loop.
            if ("price".equals(parameter.getName())) {
                priceParameter = parameter;
            } else if ("deal-type".equals(parameter.getName())) {
                dealTypeParameter = parameter;
            }
            int viewType = FiltersParametersAdapter.getViewTypeByParameter(parameter);
            String key = parameter.getName();
            Object value = set.getValue();
            switch (viewType) {
                case FiltersParametersAdapter.INPUT:
                case FiltersParametersAdapter.INPUT_MULTI_LINE:
                    mMap.put(key, TextSearchViewHolder.convertToState(value));
                    break;
                case FiltersParametersAdapter.SELECT:
                    mMap.put(key, SelectViewHolder.convertToState(parameter, value));
                    break;
                case FiltersParametersAdapter.CHECKBOX:
                    mMap.put(key, SwitchBoxViewHolder.convertToState(parameter, value));
                    break;
                case FiltersParametersAdapter.DEPENDENT_TYPE:
                    mMap.put(key, DependentSelectViewHolder.convertToState(parameter, value));
                    break;
                case FiltersParametersAdapter.RANGE:
                    // Only RANGE skips null results; the other cases store whatever convertToState
                    // returns, null included.
                    String[] state = RangeInputViewHolder.convertToState(value);
                    if (state != null) {
                        mMap.put(key, state);
                    }
                    break;
                // View types not listed leave no entry.
                default:
                    break;
            }
        }
        // price and deal type are combined into one state after all parameters are collected
        setPriceSavedState(priceParameter, dealTypeParameter, map);
        return mMap;
    }

    private void setPriceSavedState(@Nullable Parameter priceParameter, @Nullable Parameter dealTypeParameter, Map<Parameter, Object> selectedParams) {
        // A price value that is not a Map, or no price parameter at all, gives null and leaves the
        // map unchanged; otherwise the three-slot array replaces any entry the loop stored under
        // the price name.
        String[] state = PriceInputViewHolder.convertToState(
                priceParameter != null ? selectedParams.get(priceParameter) : null,
                dealTypeParameter != null ? selectedParams.get(dealTypeParameter) : null);
        if (state != null) {
            // A non-null state implies priceParameter was non-null, since only then can the price
            // value be a Map.
            mMap.put(priceParameter.getName(), state);
        }
    }
}
