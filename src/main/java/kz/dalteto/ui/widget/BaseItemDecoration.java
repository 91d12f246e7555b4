/*
 * Adds spacing around the items of a grid-style RecyclerView. Sides on the grid's border get the
 * full spacing and inner sides get half, so two neighbouring halves add up to about one full gap.
 * getItemOffsets finds each item's layout position and column, then asks the edge tests which
 * sides touch the border; subclasses can override those tests.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import kz.dalteto.R;

public class BaseItemDecoration extends RecyclerView.ItemDecoration {

    private int mSpacing;
    private int mHalfSpacing;

    public BaseItemDecoration(Context context) {
        mSpacing = (int)context.getResources().getDimension(R.dimen.layout_item_advert_spacing);
        // Integer division: a spacing of 15 px gives 7 px halves, so an inner gap between two
        // items comes to 14 px.
        mHalfSpacing = mSpacing / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int totalItemCount = state.getItemCount();
        int itemIndex = parent.getChildLayoutPosition(view);
        int spanCount = getSpanCount(parent);
        // Column of the item. For example, item 7 in a 3-span grid sits in column 1.
        int spanIndex = itemIndex % spanCount;

        // Layout managers other than the two grid types report -1, so their items get no offsets.
        if (spanCount >= 1) {
            boolean isTopEdge = isTopEdge(itemIndex, spanCount);
            boolean isBottomEdge = isBottomEdge(itemIndex, totalItemCount, spanCount);
            boolean isLeftEdge = isLeftEdge(spanIndex);
            boolean isRightEdge = isRightEdge(spanIndex, spanCount);
            outRect.top = isTopEdge ? mSpacing : mHalfSpacing;
            outRect.bottom = isBottomEdge ? mSpacing : mHalfSpacing;
            outRect.left = isLeftEdge ? mSpacing : mHalfSpacing;
            outRect.right = isRightEdge ? mSpacing : mHalfSpacing;
        }
    }

    private int getSpanCount(RecyclerView parent) {
        // span count of the grid layout manager, -1 for other layout managers
        int spanCount = -1;

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    protected boolean isLeftEdge(int spanIndex) {
        return (spanIndex == 0);
    }

    protected boolean isRightEdge(int spanIndex, int spanCount) {
        return (spanIndex == spanCount - 1);
    }

    protected boolean isTopEdge(int itemIndex, int spanCount) {
        // With a single span the first item gets only half spacing on top, since this test needs
        // more than one span.
        return itemIndex < spanCount && spanCount > 1;
    }

    protected boolean isBottomEdge(int itemIndex, int totalItemCount, int spanCount) {
        // True for the last spanCount positions. For example, with 10 items and two spans,
        // positions 8 and 9 are bottom edges.
        return (itemIndex >= totalItemCount - spanCount);
    }
}
