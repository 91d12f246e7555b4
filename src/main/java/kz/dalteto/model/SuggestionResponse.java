/*
 * Wraps one page of suggestions with its limit, offset, total and status, and sorts the
 * suggestions by descending query count when built.
 */
package kz.dalteto.model;

import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public class SuggestionResponse {

    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";
    public static final String NB_TOTAL = "nbTotal";
    public static final String QUERIES = "queries";
    public static final String STATUS = "status";

    private long mLimit;
    private long mOffset;
    private long mNumberTotal;
    private List<Suggestion> mSuggestions;
    private String mStatus;

    public SuggestionResponse(long limit, long offset, long numberTotal, List<Suggestion> suggestions, String status) {
        this.mLimit = limit;
        this.mOffset = offset;
        this.mNumberTotal = numberTotal;
        this.mSuggestions = suggestions;
        // Sorts the caller's list in place, so a null list throws; counts 3, 10, 7 become 10, 7,
        // 3, and equal counts keep their order because the sort is stable.
        Collections.sort(mSuggestions);
        this.mStatus = status;
    }

    public long getLimit() {
        return mLimit;
    }

    public long getOffset() {
        return mOffset;
    }

    public long getNumberTotal() {
        return mNumberTotal;
    }

    @Nullable
    public List<Suggestion> getSuggestions() {
        return mSuggestions;
    }

    @Nullable
    public String getStatus() {
        return mStatus;
    }
}
