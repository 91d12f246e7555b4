/*
 * Extends a search response with a status string and a map from category id to count, taking the
 * limit, offset, total, identifiers and ads from an existing response. It moves between Android
 * components as a Parcelable. writeToParcel writes the superclass fields, then the status, then
 * the map, and the Parcel constructor reads them back in that same order, so the two must change
 * together. The string constants are public keys for callers that build or read aggregation
 * queries.
 */
package kz.dalteto.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import kz.albevo.sdk.api.models.search.SearchResponse;

public class AggregationResponse extends SearchResponse {

    public static final String QUERY_STRING = "query_string";
    public static final String QUERY_TYPE = "queryType";
    public static final String GROUPS = "groups";
    public static final String STATUS = "status";
    public static final String SERVICE_DATE_CAT_ID = "service_data.cat_id";

    private String mStatus;
    private Map<Long, Long> mCategoryCount;

    /**
     * The map is stored by reference, so changes the caller makes later show through here; only
     * getCategoryCount copies it.
     */
    public AggregationResponse(SearchResponse response, String status, @NonNull Map<Long, Long> categoryCount) {
        super(response.getLimit(), response.getOffset(), response.getTotal(), response.getIdentifiers(), response.getAdvertisements());
        mStatus = status;
        mCategoryCount = categoryCount;
    }

    @Nullable
    public String getStatus() {
        return mStatus;
    }

    @NonNull
    public Map<Long, Long> getCategoryCount() {
        // Returns a new LinkedHashMap on each call, so callers may change the result without
        // affecting this object; the copy keeps the stored map's iteration order.
        return new LinkedHashMap<>(mCategoryCount);
    }

    /**
     * Android uses this creator to rebuild the object through the Parcel constructor.
     */
    public static final Parcelable.Creator<AggregationResponse> CREATOR = new Parcelable.Creator<AggregationResponse>() {
                                                                              @Override
                                                                              public AggregationResponse createFromParcel(Parcel source) {
                                                                                  return new AggregationResponse(source);
                                                                              }

                                                                              @Override
                                                                              public AggregationResponse[] newArray(int size) {
                                                                                  return new AggregationResponse[size];
                                                                              }
                                                                          };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mStatus);
        // Written after the status so that it matches the read order in the Parcel constructor.
        dest.writeMap(mCategoryCount);
    }

    /**
     * The superclass reads its fields first, then the status and category map are read.
     */
    public AggregationResponse(Parcel parcel) {
        super(parcel);
        mStatus = parcel.readString();
        // Reading into a LinkedHashMap keeps the entries in the order they were written.
        mCategoryCount = new LinkedHashMap<>();
        parcel.readMap(mCategoryCount, Long.class.getClassLoader());
    }
}
