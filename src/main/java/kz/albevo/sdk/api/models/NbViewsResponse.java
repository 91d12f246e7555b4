/*
 * Wraps a map from item id to its view counts and looks up one id, returning null when the id is
 * absent.
 */
package kz.albevo.sdk.api.models;

import android.support.annotation.Nullable;

import java.util.Map;

public class NbViewsResponse {
    private Map<String, NbViewsItem> mData;

    public NbViewsResponse(Map<String, NbViewsItem> data) {
        mData = data;
    }

    @Nullable
    public NbViewsItem getNbViewsFor(String id) {
        // The map must be non-null; an id mapped to null also yields null.
        return mData.containsKey(id) ? mData.get(id) : null;
    }
}
