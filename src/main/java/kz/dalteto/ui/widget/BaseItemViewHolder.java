package kz.dalteto.ui.widget;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Implements class that adds typing to onBind() and helps to prefill UI with items
 * Use this view holder instead of BaseViewHolder that uses Generic view holder class parameters
 * like <T> - item, <L> - listener
 *
 */

public abstract class BaseItemViewHolder<T, L extends BaseViewHolder.OnHolderClickListener> extends BaseViewHolder<L> {
    public BaseItemViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Dummy implementation. Use onBind(T data) instead
     */
    @Override
    public void onBind() {
        // Always throws, so adapters must bind through the typed onBind(T) overload.
        throw new UnsupportedOperationException("You have to call onBind(item) instead");
    }

    /**
     * populate view with data
     * @param item - entity to pre fill UI
     */
    public abstract void onBind(@NonNull T item);
}
