package kz.dalteto.ui.widget;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Visible positions of a RecyclerView for the linear, grid and staggered grid layout managers.
 * GridLayoutManager extends LinearLayoutManager, so it takes the linear branch.
 */
public final class RecyclerViewPositionHelper {

    private RecyclerViewPositionHelper() {
        throw new IllegalStateException(RecyclerViewPositionHelper.class.getSimpleName() + " class should never have an instance.");
    }

    /**
     * 0 without a layout manager.
     */
    public static int getItemCount(@Nullable RecyclerView.LayoutManager layoutManager) {
        return layoutManager != null ? layoutManager.getItemCount() : 0;
    }

    /**
     * RecyclerView.NO_POSITION when nothing is visible or the layout manager is of another kind.
     */
    public static int findFirstVisibleItemPosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int position = RecyclerView.NO_POSITION;

        if (layoutManager instanceof LinearLayoutManager) {
            position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // The smallest first position over all spans.
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            for (int spanPosition : positions) {
                if (spanPosition != RecyclerView.NO_POSITION
                        && (position == RecyclerView.NO_POSITION || spanPosition < position)) {
                    position = spanPosition;
                }
            }
        }

        return position;
    }

    /**
     * RecyclerView.NO_POSITION when nothing is visible or the layout manager is of another kind.
     */
    public static int findLastVisibleItemPosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int position = RecyclerView.NO_POSITION;

        if (layoutManager instanceof LinearLayoutManager) {
            position = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // The largest last position over all spans.
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            for (int spanPosition : positions) {
                position = Math.max(position, spanPosition);
            }
        }

        return position;
    }
}
