/*
 * Scroll listener that asks for the next page, passing the stored key, which may be null, once the
 * list nears its end.
 */
package kz.dalteto.ui.widget;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

public class EndlessScrollListenerByKey  extends EndlessScrollListener<EndlessScrollListenerByKey.Listener> {

    protected String mKey;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        if (mListener != null) {
            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = RecyclerViewPositionHelper.getItemCount(recyclerView.getLayoutManager());
            int firstVisibleItem = RecyclerViewPositionHelper.findFirstVisibleItemPosition(recyclerView);

            // Fires when the items after the visible window number no more than the threshold. For
            // example, 50 items, 10 visible and a first visible position of 37 with a threshold of
            // 5 gives 40 <= 42. It fires on every scroll callback while this holds.
            if (totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
                mListener.onNeedToLoadMore(mKey);
            }
        }
    }

    public void setKey(String key) {
        mKey = key;
    }

    public interface Listener extends EndlessScrollListener.Listener {
        public void onNeedToLoadMore(@Nullable String key);
    }
}
