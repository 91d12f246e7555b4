/*
 * Extends the item-click listener with callbacks for the advertisement header, for sending a
 * review with its rating, and for a tap on a participant's photo, which carries the Conversation.
 */
package kz.dalteto.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.model.messages.Conversation;
import kz.dalteto.model.messages.ServerMessage;

public interface OnMessageClickedListener extends BaseRecycleViewAdapter.OnItemClickListener<ServerMessage> {
    void onAdvertClicked(RecyclerView.Adapter adapter, MarketAdvertisement advert, @NonNull View viewClicked);

    void onReviewSentClicked(RecyclerView.Adapter adapter, int rating, @NonNull View viewClicked);

    void onUserPhotoClicked(RecyclerView.Adapter adapter, Conversation item, @NonNull View clickedView);
}
