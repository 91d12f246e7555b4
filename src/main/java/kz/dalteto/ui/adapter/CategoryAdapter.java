/*
 * Shows a navigable tree of categories in a RecyclerView. Rows in mItems can be plain categories,
 * expandable sections, multi-search entries, or a null entry that draws the "all categories" row.
 * Tapping a section goes through Callback to expandSection. expandSection either shows that
 * section's cached children or asks the CategoryLoadable listener to load them. It also pushes the
 * section id onto mQueue, the open path that collapseSection pops and that category clicks save to
 * AppSettings. Child-to-parent links in mSectionsRelationMap decide whether navigateUp can go back
 * a level. saveInstanceState and restoreInstanceState carry the rows and both maps across
 * recreation.
 */
package kz.dalteto.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Section;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.MultiCategory;
import kz.dalteto.util.AppUtils;

/**
 * Category adapter.
 */
public class CategoryAdapter<T extends CategoryLoadable> extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    /**
     * Bundle keys used by saveInstanceState and restoreInstanceState; the first key stores the
     * whole displayed row list.
     */
    private static final String EXPANDED_SECTIONS_KEY = "expanded_sections";
    private static final String SECTIONS_RELATION_MAP = "sections_relation_map";
    private static final String SECTIONS_MAP = "sections_map";

    /**
     * View types chosen in getItemViewType; ALL_CATEGORY_VIEW_TYPE is used for a null row.
     */
    private static final int CATEGORY_VIEW_TYPE = 0;
    private static final int SECTION_VIEW_TYPE = 1;
    private static final int MULTI_VIEW_TYPE = 2;
    private static final int ALL_CATEGORY_VIEW_TYPE = 3;

    @Nullable
    private T mCategoryListener;

    /**
     * Section rows report only their adapter position, so the item is looked up again here; a
     * position that no longer holds a Section, including an out-of-range one that yields null, is
     * ignored.
     */
    private Callback mCallback = new Callback() {
        @Override
        public void onSectionExpanded(int position) {
            final Category item = getListItem(position);
            if (item instanceof Section) {
                expandSection((Section) item);
            }
        }
    };

    /**
     * mSectionMap caches children by section id so expanding a cached section needs no load;
     * mCounterMap gives per-section counts; mSectionsRelationMap maps a category id to the id it
     * was listed under.
     */
    private Map<Long, List<Category>> mSectionMap = new HashMap<>();
    private Map<Long, Long> mCounterMap = new HashMap<>();
    private Map<Long, Long> mSectionsRelationMap = new HashMap<>();

    /**
     * mItems may hold one null entry for the "all" row; mQueue is the list of opened section ids,
     * appended on expand and removed on collapse.
     */
    private List<Category> mItems = new ArrayList<>();
    private List<Long> mQueue = new ArrayList<>();
    private boolean mIsShowCounter;

    public CategoryAdapter(boolean showCounter) {
        this(new ArrayList<Long>(), showCounter);
    }

    /**
     * For [A, B, C] the loop maps A to B and B to C, then the list is reversed so mQueue becomes
     * [C, B, A].
     */
    public CategoryAdapter(@NonNull List<Long> sectionsList, boolean isShowCounters) {
        if (sectionsList.size() > 1) {
            for (int i = sectionsList.size() - 1; i >= 1; i--) {
                mSectionsRelationMap.put(sectionsList.get(i - 1), sectionsList.get(i));
            }

            // Reverses the caller's list in place before copying it.
            Collections.reverse(sectionsList);
            mQueue.addAll(sectionsList);
        } else {
            // With zero or one id, no relations are recorded and the path starts with 0.
            mQueue.add(0L);
        }

        mIsShowCounter = isShowCounters;
    }

    public void setCategoryListener(@Nullable T categoryListener) {
        mCategoryListener = categoryListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final ViewHolder holder;

        switch (viewType) {
            case CATEGORY_VIEW_TYPE:
                View categoryView = inflater.inflate(R.layout.layout_item_category, parent, false);
                holder = new CategoryViewHolder(categoryView);
                break;

            case SECTION_VIEW_TYPE:
                final View sectionView = inflater.inflate(R.layout.layout_item_category, parent, false);
                final SectionViewHolder sectionHolder = new SectionViewHolder(sectionView);
                sectionHolder.setSectionItemListener(mCallback);
                sectionHolder.setShowCounter(mIsShowCounter);
                holder = sectionHolder;
                break;

            case MULTI_VIEW_TYPE:
                final View multiView = inflater.inflate(R.layout.layout_item_category, parent, false);
                holder = new MultiCategoryHolder(multiView);
                break;

            case ALL_CATEGORY_VIEW_TYPE:
                final View allCatView = inflater.inflate(R.layout.layout_item_category_all, parent, false);
                holder = new AllCategoryHolder(allCatView);
                break;

            default:
                throw new IllegalArgumentException(viewType + " view type is not defined");
        }

        return holder;
    }

    /**
     * getListItem returns null both for the "all" entry and for an out-of-range position, so both
     * map to the "all" view type.
     */
    @Override
    public int getItemViewType(int position) {
        final Category item = getListItem(position);

        if (item instanceof Section) {
            return SECTION_VIEW_TYPE;
        } else if (item instanceof MultiCategory) {
            return MULTI_VIEW_TYPE;
        } else if (item != null) {
            return CATEGORY_VIEW_TYPE;
        } else {
            return ALL_CATEGORY_VIEW_TYPE;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Category item = getListItem(position);

        // MultiCategoryHolder passes here because it extends CategoryViewHolder.
        if (holder instanceof CategoryAdapter.SectionViewHolder
                || holder instanceof CategoryAdapter.CategoryViewHolder
                || holder instanceof CategoryAdapter.AllCategoryHolder) {
            holder.onBind(item);
        } else {
            throw new IllegalStateException("Incorrect ViewHolder found at " + position);
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.onRecycle();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Caches the children of sectionId and records sectionId as each child's parent. A child
     * Section with its own non-empty category list gets that list cached too, so it can later
     * expand without a load.
     */
    public void setSubcategories(long sectionId, @NonNull List<Category> subcategories) {
        mSectionMap.put(sectionId, subcategories);

        for (int i = 0; i < subcategories.size(); i++) {
            Category category = subcategories.get(i);
            final long key = category.getId();

            // The first parent recorded for an id is kept; later listings under another section do
            // not overwrite it.
            if (!mSectionsRelationMap.containsKey(key)) {
                mSectionsRelationMap.put(key, sectionId);
            }

            if (category instanceof Section) {
                if (!mSectionMap.containsKey(key)) {
                    List<Category> subSections = ((Section) category).getCategories();
                    // An empty embedded list is not cached, so expanding that section falls
                    // through to requestCategoryList.
                    if (!subSections.isEmpty()) {
                        mSectionMap.put(key, subSections);
                    }
                }
            }
        }
    }

    /**
     * Copies are stored, so later changes to the adapter's lists and maps do not alter the saved
     * state.
     */
    public void saveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(EXPANDED_SECTIONS_KEY, new ArrayList<>(mItems));
        outState.putSerializable(SECTIONS_RELATION_MAP, new HashMap<>(mSectionsRelationMap));
        outState.putSerializable(SECTIONS_MAP, new HashMap<>(mSectionMap));
    }

    /**
     * Returns true only when a non-empty row list was saved. A trailing multi-search row is not
     * restored directly; it is removed and its section is requested again from the listener.
     */
    public boolean restoreInstanceState(Bundle savedState) {
        boolean isRestored = false;

        if (savedState != null) {
            ArrayList<Category> items = savedState.getParcelableArrayList(EXPANDED_SECTIONS_KEY);

            if (!items.isEmpty()) {
                final int position = items.size() - 1;
                Category category = items.get(position);

                if (category instanceof MultiCategory) {
                    items.remove(position);
                    if (mCategoryListener != null) {
                        mCategoryListener.requestSectionById(category.getId());
                    }
                }

                // setItems fires requestScroll and notifyDataSetChanged before the saved maps
                // replace the current ones.
                setItems(items);
                mSectionsRelationMap = (HashMap<Long, Long>) savedState.getSerializable(SECTIONS_RELATION_MAP);
                mSectionMap = (HashMap<Long, List<Category>>) savedState.getSerializable(SECTIONS_MAP);

                isRestored = true;
            }
        }

        return isRestored;
    }

    @Nullable
    private Category getListItem(int position) {
        if (position >= 0 && position < mItems.size()) {
            return mItems.get(position);
        }

        return null;
    }

    /**
     * Cached section: its children are shown at once, re-registered through setSubcategories, and
     * requestSectionById is still sent. Uncached section: nothing changes locally until the
     * listener loads the list for requestCategoryList.
     */
    private void expandSection(Section section) {
        final long sectionId = section.getId();

        if (mSectionMap.containsKey(sectionId)) {
            List<Category> subSections = mSectionMap.get(sectionId);
            setItems(subSections);
            setSubcategories(sectionId, subSections);

            if (mCategoryListener != null) {
                mCategoryListener.requestSectionById(sectionId);
            }
        } else if (mCategoryListener != null) {
            mCategoryListener.requestCategoryList(sectionId);
        }

        // The id is pushed in both branches, even when no listener is set.
        mQueue.add(sectionId);
    }

    /**
     * Delegates moving to the parent level to the listener, then drops the category's id from the
     * open path.
     */
    @UiThread
    private void collapseSection(@NonNull Category category) {
        if (mCategoryListener != null) {
            mCategoryListener.requestParentSectionById(category.getId());
        }

        // Boxing makes this remove the first matching id by value rather than by index.
        mQueue.remove(Long.valueOf(category.getId()));
    }

    /**
     * The open path and the tapped category are saved before the listener is told. A null
     * category, such as the "all" row, is still saved but not reported.
     */
    private void onCategoryClick(final int position) {
        final Category category = getListItem(position);
        AppSettings.saveSectionsList(mQueue, category);

        if (mCategoryListener != null && category != null) {
            mCategoryListener.onCategorySelected(category);
        }
    }

    /**
     * Returns true only when the category has a recorded parent, after collapsing it; callers get
     * false for null or top-level categories.
     */
    @UiThread
    public boolean navigateUp(Category category) {
        boolean result;

        if (category != null && mSectionsRelationMap.containsKey(category.getId())) {
            collapseSection(category);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public void setUpSelectedCategory(Category category, View sectionBlock, ImageView sectionImage,
            TextView categoryText) {
        if (category != null) {
            sectionBlock.setVisibility(View.VISIBLE);
            sectionBlock.setBackgroundResource(R.color.app_white);
            categoryText.setText(category.getLabel());
            sectionImage.setImageResource(R.drawable.ic_arrow_back);
        } else {
            sectionBlock.setVisibility(View.GONE);
        }
    }

    /**
     * The row is added only for a CategorySearchLoadable listener; any other listener leaves the
     * list unchanged.
     */
    public void setUpMultiCategoryItem(@NonNull MultiCategory category) {
        if (mCategoryListener instanceof CategorySearchLoadable) {
            mItems.add(category);
            notifyDataSetChanged();
        }
    }

    /**
     * The null entry becomes the "all categories" row through getItemViewType.
     */
    public void setUpAllCategoryItem() {
        mItems.add(null);
        notifyDataSetChanged();
    }

    public List<Category> getItems() {
        return new ArrayList<>(mItems);
    }

    /**
     * Copies the list so later changes by the caller do not alter the displayed rows without a
     * notify.
     */
    @UiThread
    public void setItems(@NonNull List<Category> items) {
        mItems = new ArrayList<>(items);
        if (mCategoryListener != null) {
            mCategoryListener.requestScroll();
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the given map itself, so later changes to it appear on the next bind.
     */
    public void setCounterMap(Map<Long, Long> counterMap) {
        mCounterMap = counterMap;
        this.notifyDataSetChanged();
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBind(Category category);

        public abstract void onRecycle();
    }

    private class CategoryViewHolder extends ViewHolder implements View.OnClickListener {

        protected TextView mLabelTextView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            mLabelTextView = (TextView) itemView.findViewById(R.id.layout_item_category_label);
        }

        @Override
        public void onBind(Category category) {
            mLabelTextView.setText(category.getLabel());
            itemView.setOnClickListener(this);
            itemView.setBackgroundResource(R.color.popup_category_item_category);
        }

        @Override
        public void onRecycle() {
            itemView.setOnClickListener(null);
        }

        @Override
        public void onClick(View v) {
            onCategoryClick(getAdapterPosition());
        }
    }

    private class AllCategoryHolder extends ViewHolder implements View.OnClickListener {

        public AllCategoryHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBind(Category category) {
            itemView.setOnClickListener(this);
        }

        @Override
        public void onRecycle() {
        }

        @Override
        public void onClick(View v) {
            ((CategorySearchLoadable) mCategoryListener).onAllSectionsSearch();
            AppSettings.saveSectionsList(null, null);
        }
    }

    private class SectionViewHolder extends ViewHolder implements View.OnClickListener {

        private Callback mCallback;

        private TextView mLabelTextView;
        private TextView mCounter;
        private ImageView mImage;
        private ImageView mArrowBack;
        private long mCount = -1;
        private boolean mIsShowCounter;

        public SectionViewHolder(View itemView) {
            super(itemView);
            mLabelTextView = (TextView) itemView.findViewById(R.id.layout_item_category_label);
            mCounter = (TextView) itemView.findViewById(R.id.layout_item_category_counter);
            mImage = (ImageView) itemView.findViewById(R.id.layout_item_category_img);
            mArrowBack = (ImageView) itemView.findViewById(R.id.layout_item_category_arrow);

        }

        @Override
        public void onBind(Category category) {
            itemView.setOnClickListener(this);
            mLabelTextView.setText(category.getLabel());
            // An icon id of -1 marks a nested section; any other value marks a root section, which
            // gets the icon, caps, a white background and the counter.
            final int resId = MarketApiClient.getMarketInstance().getIconResource(category);
            final boolean isRootSection = resId != -1;
            mArrowBack.setVisibility(isShowSubcategoriesArrow(category, isRootSection) ? View.VISIBLE : View.GONE);
            mImage.setImageResource(isRootSection ? resId : 0);
            mLabelTextView.setAllCaps(isRootSection);
            itemView.setBackgroundResource(isRootSection ? R.color.app_white : R.color.popup_category_item_category);

            // A count from mCounterMap takes precedence over the stored AppSettings value for the
            // same id.
            if (isRootSection && mIsShowCounter) {
                mCounter.setVisibility(View.VISIBLE);
                if (mCounterMap.containsKey(category.getId())) {
                    mCount = mCounterMap.get(category.getId());
                } else {
                    mCount = AppSettings.getCounterByKey(category.getId());
                }
                // A count of zero or below hides the counter.
                if (mCount > 0) {
                    String countLabel = AppUtils.formatDigits(String.valueOf(mCount));
                    mCounter.setText(countLabel);
                } else {
                    mCounter.setVisibility(View.GONE);
                }
            } else {
                mCounter.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRecycle() {
            itemView.setOnClickListener(null);
        }

        @Override
        public void onClick(View v) {
            expandView();
        }

        /**
         * The expand arrow appears only on nested sections, never on root sections or plain
         * categories.
         */
        public boolean isShowSubcategoriesArrow(Category category, boolean isRootSection) {
            return !isRootSection && category instanceof Section;
        }

        public void setSectionItemListener(Callback listener) {
            mCallback = listener;
        }

        protected void expandView() {
            if (mCallback != null) {
                mCallback.onSectionExpanded(getAdapterPosition());
            }
        }

        public void setShowCounter(boolean showCounter) {
            mIsShowCounter = showCounter;
        }
    }

    private class MultiCategoryHolder extends CategoryViewHolder implements View.OnClickListener {

        private MultiCategory mCategory;

        public MultiCategoryHolder(View itemView) {
            super(itemView);
        }

        /**
         * Replaces the parent bind completely. The label comes from a format string built around
         * the category label, and the item is kept for the click.
         */
        @Override
        public void onBind(Category category) {
            itemView.setOnClickListener(this);
            itemView.setBackgroundResource(R.color.popup_category_item_category);
            mCategory = (MultiCategory) category;

            final Context context = mLabelTextView.getContext();
            final String label = context.getString(R.string.layout_categories_multi_search_fmt, category.getLabel());
            mLabelTextView.setText(label);
        }

        @Override
        public void onClick(View v) {
            // The open path is saved with the multi-search category before the listener starts the
            // search.
            AppSettings.saveSectionsList(mQueue, mCategory);
            ((CategorySearchLoadable) mCategoryListener).onMultiSearch(mCategory);
        }
    }

    /**
     * Lets section rows request expansion by adapter position without knowing the adapter's data.
     */
    protected interface Callback {

        void onSectionExpanded(int position);
    }

    public interface CategorySearchLoadable extends CategoryLoadable {

        void onAllSectionsSearch();

        void onMultiSearch(@NonNull MultiCategory category);
    }
}
