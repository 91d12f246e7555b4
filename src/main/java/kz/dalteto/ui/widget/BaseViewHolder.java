package kz.dalteto.ui.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Implements base view holder class for all
 * redefine  onBind() to bind UI with all its elements in it
 *
 */

public abstract class BaseViewHolder<L extends BaseViewHolder.OnHolderClickListener> extends RecyclerView.ViewHolder implements View.OnClickListener {

    @Nullable
    protected L mListener;

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }


    /**
     * populate view with data
     * redefine this method in child to add new fields you want to init
     */
    public abstract void onBind();

    /**
     * Binds listener to the card view holder
     * @param listener
     */
    public void onBindListener(@Nullable L listener) {
        // With a null listener, clicks are silently dropped.
        mListener = listener;
    }

    /**
     * Releases the listener bound to the view holder. Remember to
     * call super if you override it
     */
    public void onRecycle() {
        mListener = null;
    }

    /**
     * Forwards clicks only while the holder has a valid adapter position. NO_POSITION is reported
     * when the item was removed or an adapter update is pending.
     */
    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        if (null != mListener && position != RecyclerView.NO_POSITION) {
            mListener.onHolderClicked(getAdapterPosition(), v);
        }
    }

    /**
     * listener for the cards
     */
    public interface OnHolderClickListener {
        void onHolderClicked(int position, @NonNull View view);
    }
}
