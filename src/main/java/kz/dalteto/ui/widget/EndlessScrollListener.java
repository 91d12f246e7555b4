package kz.dalteto.ui.widget;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener that asks its listener for the next page when the list is scrolled near its end.
 */
public class EndlessScrollListener<L extends EndlessScrollListener.Listener> extends RecyclerView.OnScrollListener {

    private static final int DEFAULT_VISIBLE_THRESHOLD = 5;

    @Nullable
    protected L mListener;

    /**
     * How many items may be left below the visible ones before more are requested.
     */
    protected int visibleThreshold;

    public EndlessScrollListener() {
        this(DEFAULT_VISIBLE_THRESHOLD);
    }

    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    /**
     * Pass null on teardown so the listener is not kept.
     */
    public void setListener(@Nullable L listener) {
        mListener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (mListener != null) {
            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = RecyclerViewPositionHelper.getItemCount(recyclerView.getLayoutManager());
            int firstVisibleItem = RecyclerViewPositionHelper.findFirstVisibleItemPosition(recyclerView);

            // Fires on every scroll event while near the end, so the listener must tolerate
            // repeated calls.
            if (totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
                mListener.onNeedToLoadMore();
            }
        }
    }

    public interface Listener {
        void onNeedToLoadMore();
    }
}
