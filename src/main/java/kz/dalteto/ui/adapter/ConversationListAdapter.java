/*
 * Shows a list of Conversation items, each bound through a ConversationViewHolder inflated from
 * the conversation row layout. The adapter sets itself as every holder's click listener. It then
 * passes each click, together with the item at that position, to the registered
 * OnItemClickListener.
 */
package kz.dalteto.ui.adapter;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.dalteto.R;
import kz.dalteto.model.messages.Conversation;
import kz.dalteto.ui.widget.BaseItemViewHolder;
import kz.dalteto.ui.widget.BaseViewHolder;
import kz.dalteto.ui.widget.messages.ConversationViewHolder;

public class ConversationListAdapter
        extends BaseRecycleViewAdapter<Conversation, BaseRecycleViewAdapter.OnItemClickListener<Conversation>, Conversation, BaseItemViewHolder<Conversation, BaseViewHolder.OnHolderClickListener>>
        implements BaseViewHolder.OnHolderClickListener {

    @Override
    protected void onBindItemViewHolderPosition(BaseItemViewHolder<Conversation, BaseViewHolder.OnHolderClickListener> holder, int position) {
        // convertTo returns the object unchanged, so the holder gets the stored Conversation
        // itself.
        holder.onBind(convertTo(getItem(position)));
    }

    @Override
    protected Conversation convertTo(Conversation object) {
        return object;
    }

    @Override
    protected BaseItemViewHolder<Conversation, BaseViewHolder.OnHolderClickListener> onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_conversation, parent, false);
        return new ConversationViewHolder(v);
    }

    @Override
    protected void onBindItemViewHolderListener(BaseItemViewHolder<Conversation, BaseViewHolder.OnHolderClickListener> holder, int position) {
        holder.onBindListener(this);
    }

    @Override
    public void onHolderClicked(int position, @NonNull View viewClicked) {
        if (mItemClickListener != null) {
            // The item is looked up at click time, so the listener gets whatever is at that
            // position now. Nothing happens when no listener is set.
            mItemClickListener.onItemClicked(this, position, getItem(position), viewClicked);
        }
    }
}
