/*
 * Lets the user drill down a region tree. The list shows the child regions of the region on top of
 * mSelectedRegions, and an optional single header row offers the whole of that region. Tapping a
 * region with children pushes it, makes it the header and replaces the list with its children;
 * onClickUp goes back one level. Both paths, and setSelectedRegions, end in showChildRegions,
 * which feeds setList, keeping the stack top, the header and the list in step. filter turns the
 * current list into a given subset through separate remove, insert and move steps instead of
 * replacing the list.
 */
package kz.dalteto.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kz.dalteto.R;
import kz.dalteto.model.Region;
import kz.dalteto.ui.widget.BaseItemViewHolder;
import kz.dalteto.ui.widget.BaseViewHolder;

public class RegionAdapter extends BaseHeaderRecyclerViewAdapter<
        Region,
        BaseHeaderRecyclerViewAdapter.OnHeaderClickListener<Region, Region>,
        Region,
        RegionAdapter.RegionViewHolder,
        Region,
        RegionAdapter.AllRegionViewHolder>
        implements BaseViewHolder.OnHolderClickListener {
    /**
     * The header type, 3, differs from both list types, and isHeaderViewType relies on that to
     * tell header rows apart.
     */
    private static final int REGION_TYPE = 1;
    private static final int PARENT_REGION_TYPE = 2;
    private static final int ALL_REGION_TYPE = 3;

    /**
     * When this is false, addHeader adds nothing, so navigation happens without an "all regions"
     * row.
     */
    private final boolean mIsAllRegionEnabled;
    /**
     * Holds the path from the top-level region down to the region whose children are listed. The
     * top of the stack is the current parent and is also the header's region.
     */
    private Stack<Region> mSelectedRegions = new Stack<>();

    public RegionAdapter() {
        this(true);
    }

    public RegionAdapter(boolean enableAllRegion) {
        mIsAllRegionEnabled = enableAllRegion;
    }

    @Override
    public void setList(@Nullable List<Region> list) {
        // A single region with children is opened at once: it is pushed and its children are
        // shown instead. Since showChildRegions calls setList again, a chain of regions with
        // exactly one child each is walked down and every step is pushed. A single region without
        // children (a city) stays in the list to be tapped. Null or larger lists go straight to
        // the base class.
        if (list != null && list.size() == 1 && list.get(0).hasChildren()) {
            Region region = list.get(0);
            mSelectedRegions.push(region);
            addHeader(region);
            showChildRegions(region);
        } else {
            super.setList(list);
        }
    }

    @Override
    protected void onBindItemViewHolderPosition(RegionViewHolder holder, int position) {
        // A null item is treated as an error, because both binding and view-type selection need
        // the region.
        Region region = getItem(position);
        if (region == null) {
            throw new NullPointerException("Item at position=" + position + " is null");
        }
        holder.onBind(region);
    }

    @Override
    public int getListItemViewType(int position) {
        Region region = getItem(position);
        if (region == null) {
            throw new NullPointerException("Item at position=" + position + " is null");
        }
        // Regions with children get their own holder so that they carry a chevron.
        return region.hasChildren() ? PARENT_REGION_TYPE : REGION_TYPE;
    }

    @Override
    protected Region convertTo(Region object) {
        return object;
    }

    @Override
    protected RegionViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Both list types share one layout; only the holder class differs.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_region, parent, false);
        RegionViewHolder holder;
        switch (viewType) {
            case REGION_TYPE:
                holder = new RegionViewHolder(view);
                break;
            case PARENT_REGION_TYPE:
                holder = new ParentRegionViewHolder(view);
                break;
            default:
                throw new IllegalArgumentException("View type " + viewType + " is not defined");
        }
        return holder;
    }

    @Override
    protected void onBindItemViewHolderListener(RegionViewHolder holder, int position) {
        holder.onBindListener(this);
    }

    @Override
    public void onHolderClicked(int position, @NonNull View viewClicked) {
        // A header tap goes to onHeaderClicked and leaves the stack and list unchanged.
        if (isHeaderPosition(position)) {
            Region region = getHeaderItems(position);
            if (mItemClickListener != null) {
                mItemClickListener.onHeaderClicked(this, position, region, viewClicked);
            }
        } else {
            Region region = getItem(position);
            if (region != null) {
                // The listener hears about the tap before the list is replaced, while the position
                // still points at this region.
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClicked(this, position, region, viewClicked);
                }
                // A region without children does not navigate; handling that tap is left to the
                // listener.
                if (region.hasChildren()) {
                    addHeader(region);
                    mSelectedRegions.push(region);
                    showChildRegions(region);
                }
            }
        }
    }

    @Override
    public void addHeader(@NonNull Region header) {
        if (mIsAllRegionEnabled) {
            // Clearing first keeps at most one header, the current parent.
            mHeaders.clear();
            super.addHeader(header);
        }
    }

    @Nullable
    public Region onClickUp() {
        // The current level is popped, and if anything remains, the new top becomes the parent
        // again and its children are reloaded. For example, popping [country, province] leaves
        // [country], whose children are shown, and country is returned. Popping the last entry
        // returns null and leaves the list and header as they were.
        if (!mSelectedRegions.empty()) {
            mSelectedRegions.pop();
            if (!mSelectedRegions.isEmpty()) {
                Region region = mSelectedRegions.peek();
                addHeader(region);
                showChildRegions(region);
                return region;
            }
        }
        return null;
    }

    private void showChildRegions(@NonNull Region region) {
        Map<String, Region> childRegions = region.getChildRegions();
        // The children come from a map, so they appear in the map's value order.
        List<Region> list = new ArrayList<>(childRegions.values());
        setList(list);
    }

    @Override
    public boolean isHeaderViewType(int viewType) {
        return ALL_REGION_TYPE == viewType;
    }

    @Override
    public int getHeaderViewType(int position) {
        return ALL_REGION_TYPE;
    }

    @Override
    public AllRegionViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_region, parent, false);
        return new AllRegionViewHolder(view);
    }

    @Override
    public void onBindHeaders(AllRegionViewHolder holder, int position) {
        // The header shows the top of the stack. With an empty stack, the holder keeps its
        // previous text.
        if (!mSelectedRegions.isEmpty()) {
            Region parentRegion = mSelectedRegions.peek();
            holder.onBind(parentRegion);
        }
    }

    @Override
    public void onBindHeadersListener(AllRegionViewHolder holder, int position) {
        holder.onBindListener(this);
    }

    public List<Region> getSelectedRegions() {
        // Returns the live stack, bottom first, so changes made through this list change the
        // navigation state.
        return mSelectedRegions;
    }

    public void setSelectedRegions(@Nullable List<Region> selectedRegions) {
        mSelectedRegions.clear();
        if (selectedRegions != null) {
            // The last element of the given list ends up on top and becomes the parent whose
            // children are shown.
            mSelectedRegions.addAll(selectedRegions);
        }
        // With no regions given, the stack stays empty and the current list and header are left
        // unchanged.
        if (!mSelectedRegions.empty()) {
            Region region = mSelectedRegions.peek();
            addHeader(region);
            showChildRegions(region);
        }
    }

    public void filter(@NonNull List<Region> regions) {
        // The order matters. Removals come first and leave only wanted regions, inserts then place
        // missing regions at their target index, and moves fix the order of the rest. Each step
        // uses the base class's single-item calls instead of a full setList.
        removeItems(regions);
        addItems(regions);
        moveItems(regions);
    }

    private void removeItems(@NonNull List<Region> filteredRegions) {
        List<Region> originalRegions = getList();
        if (originalRegions != null) {
            // The loop walks backwards so that removing index i does not shift indexes still to be
            // visited. Regions are matched with equals through contains.
            for (int i = originalRegions.size() - 1; i >= 0; i--) {
                Region region = originalRegions.get(i);
                if (!filteredRegions.contains(region)) {
                    remove(i);
                }
            }
        }
    }

    private void addItems(@NonNull List<Region> filteredRegions) {
        List<Region> list = getList();
        if (list != null) {
            for (int i = 0; i < filteredRegions.size(); i++) {
                Region region = filteredRegions.get(i);
                if (!list.contains(region)) {
                    // Each missing region is inserted at its index in the filtered list. For
                    // example, with [A, C] shown and the filter [A, B, C], B goes to index 1.
                    add(i, region);
                }
            }
        }
    }

    private void moveItems(@NonNull List<Region> filteredRegions) {
        List<Region> list = getList();
        if (list != null) {
            // Goes from the last target slot to the first, and moves each region from its current
            // index when that index differs from the target.
            for (int toPosition = filteredRegions.size() - 1; toPosition >= 0; toPosition--) {
                Region region = filteredRegions.get(toPosition);
                int fromPosition = list.indexOf(region);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    move(fromPosition, toPosition);
                }
            }
        }
    }

    public static class RegionViewHolder extends BaseItemViewHolder<Region, BaseViewHolder.OnHolderClickListener> {
        protected TextView mLabelTextView;

        public RegionViewHolder(@NonNull View itemView) {
            super(itemView);
            mLabelTextView = (TextView) itemView.findViewById(R.id.layout_item_region_label);
        }

        @Override
        public void onBind(@NonNull Region item) {
            mLabelTextView.setText(item.getValue());
            itemView.setOnClickListener(this);
        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            itemView.setOnClickListener(null);
        }
    }

    public static class ParentRegionViewHolder extends RegionViewHolder {

        public ParentRegionViewHolder(@NonNull View itemView) {
            super(itemView);
            // Keeps the layout's left, top and bottom compound drawables and puts a chevron on the
            // right to mark a region that can be opened.
            Drawable rightIcon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_chevron_right_24dp);
            Drawable [] drawables = mLabelTextView.getCompoundDrawables();
            mLabelTextView.setCompoundDrawablesWithIntrinsicBounds(
                    drawables[0],
                    drawables[1],
                    rightIcon,
                    drawables[3]
            );
        }
    }

    public static class AllRegionViewHolder extends RegionViewHolder {

        public AllRegionViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void onBind(@NonNull Region item) {
            itemView.setOnClickListener(this);
            Context context = itemView.getContext();
            String allRegion;
            // A region of type "country" gets its own wording; every other type uses the general
            // format with the region's value.
            if ("country".equals(item.getType())) {
                allRegion = context.getString(R.string.activity_region_chooser_all_country_fmt, item.getValue());
            } else {
                allRegion = context.getString(R.string.activity_region_chooser_all_fmt, item.getValue());
            }
            mLabelTextView.setText(allRegion);
        }
    }
}
