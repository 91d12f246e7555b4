/*
 * Holds one suggested search query with its usage count, category id lists and display flags, as
 * plain data. The copy constructor rebuilds a suggestion with a chosen Category attached.
 * compareTo orders suggestions by descending query count, so a sort puts the most-queried first.
 * The constraint and shown-in-app values are not constructor inputs and change later through
 * setters.
 */
package kz.dalteto.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import kz.albevo.sdk.api.models.Category;

public class Suggestion implements Comparable<Suggestion> {
    /**
     * String keys named for each constructor input; this class itself never reads them.
     */
    public static final String QUERY = "query";
    public static final String CATEGORIES = "categories";
    public static final String IS_SHOWN = "is_shown";
    public static final String TARGET_CATEGORY = "target_category";
    public static final String IS_TARGET_PAGE_SHOWN = "is_target_page_shown";
    public static final String NUMBER_QUERIES = "nb_queries";

    private String mQuery;
    private List<Integer> mCategories;
    private boolean mIsShown;
    private List<Integer> mTargetCategory;
    private boolean mIsTargetPageShown;
    private long mNumberQueries;
    /**
     * Starts false and, like mConstraint, is not carried over by the copy constructor.
     */
    private boolean mIsShownInApp;

    /**
     * Only set by the copy constructor; null for suggestions built from raw values.
     */
    private Category mSelectedCategory;

    private String mConstraint;

    public Suggestion(String query, List<Integer> categories, boolean isShown, List<Integer> targetCategory, boolean isTargetPageShown, long numberQueries) {
        this.mQuery = query;
        this.mCategories = categories;
        this.mIsShown = isShown;
        this.mTargetCategory = targetCategory;
        this.mIsTargetPageShown = isTargetPageShown;
        this.mNumberQueries = numberQueries;
    }

    public Suggestion(Suggestion suggestion, Category selectedCategory) {
        // Takes values through the getters, which return the field references, so both suggestions
        // share the same category lists.
        this(suggestion.getQuery(), suggestion.getCategories(), suggestion.isShown(),
            suggestion.getTargetCategory(), suggestion.isTargetPageShown(), suggestion.getNumberQueries());
        this.mSelectedCategory = selectedCategory;
    }

    @Nullable
    public String getQuery() {
        return mQuery;
    }

    @Nullable
    public List<Integer> getCategories() {
        return mCategories;
    }

    public boolean isShown() {
        return mIsShown;
    }

    @Nullable
    public List<Integer> getTargetCategory() {
        return mTargetCategory;
    }

    public boolean isTargetPageShown() {
        return mIsTargetPageShown;
    }

    public long getNumberQueries() {
        return mNumberQueries;
    }

    @Nullable
    public Category getSelectedCategory() {
        return mSelectedCategory;
    }

    public String getConstraint() {
        return mConstraint;
    }

    public void setConstraint(String constraint) {
        this.mConstraint = constraint;
    }

    public void setShownInApp(boolean shownInApp) {
        this.mIsShownInApp = shownInApp;
    }

    public boolean isShownInApp() {
        return mIsShownInApp;
    }

    @Override
    public int compareTo(@NonNull Suggestion another) {
        long lhsLong = getNumberQueries();
        long rhsLong = another.getNumberQueries();
        // Compares rather than subtracts, so large counts cannot overflow; counts 10 and 3 give
        // -1, placing 10 first.
        return lhsLong > rhsLong ? -1 : (lhsLong == rhsLong ? 0 : 1);
    }
}
