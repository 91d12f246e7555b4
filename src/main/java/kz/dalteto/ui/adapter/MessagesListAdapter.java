/*
 * Shows a chat's ServerMessage list with a header slot for a MarketAdvertisement. Each message
 * maps, by type and by whether it came from the other side, to a layout resource id. That id is
 * also used as the view type, so onCreateItemViewHolder inflates the view type directly and only
 * picks the holder class. The plain mutators throw; the replacements also take a Conversation,
 * which is kept so the other participant's photo can be resolved. Lists handed in are reversed
 * into display order. Holder clicks come back through onHolderClicked and are routed to
 * OnMessageClickedListener as header, photo or message clicks.
 */
package kz.dalteto.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.R;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.model.messages.Conversation;
import kz.dalteto.model.messages.ServerMessage;
import kz.dalteto.ui.widget.messages.AskReviewViewHolder;
import kz.dalteto.ui.widget.messages.DeclinedOfferViewHolder;
import kz.dalteto.ui.widget.messages.DoneOfferViewHolder;
import kz.dalteto.ui.widget.messages.MessageHeaderViewHolder;
import kz.dalteto.ui.widget.messages.MessageViewHolder;
import kz.dalteto.ui.widget.messages.MessagesBaseViewHolder;
import kz.dalteto.ui.widget.messages.OfferViewHolder;
import kz.dalteto.ui.widget.messages.ReviewViewHolder;

public class MessagesListAdapter
        extends BaseHeaderRecyclerViewAdapter<
        ServerMessage,
        OnMessageClickedListener,
        ServerMessage,
        MessagesBaseViewHolder<?, MessagesListAdapter>,
        MarketAdvertisement,
        MessageHeaderViewHolder<MessagesListAdapter>>
        implements AskReviewViewHolder.OnReviewClickedViewHolder, BaseHeaderRecyclerViewAdapter.OnHeaderClickListener<ServerMessage, MarketAdvertisement>, BaseRecycleViewAdapter.OnUserPhotoClickListener<Conversation> {

    /**
     * Layout ids used as view types. Plain text messages use their in and out text layouts
     * directly and get the default MessageViewHolder.
     */
    private static final int ASK_REVIEW = R.layout.layout_message_type_ask_review;
    private static final int DONE_OUT = R.layout.layout_message_offer_done_out;
    private static final int OFFER_OUT = R.layout.layout_message_offer_out;
    private static final int REVIEW_OUT = R.layout.layout_message_type_review_out;
    private static final int DECLINE_OUT = R.layout.layout_message_offer_declined_out;
    private static final int DONE_IN = R.layout.layout_message_offer_done_in;
    private static final int OFFER_IN = R.layout.layout_message_offer_in;
    private static final int REVIEW_IN = R.layout.layout_message_type_review_in;
    private static final int DECLINE_IN = R.layout.layout_message_offer_declined_in;

    /**
     * Profile image URLs cached on first lookup by getProfileImage. A null result is not cached,
     * so the lookup is retried on the next bind.
     */
    private String mOtherImage;
    private String mUserImage;
    /**
     * Set by every setList, add and addAll overload that takes a Conversation. Needed for the
     * other side's photo and passed on with photo clicks.
     */
    private Conversation mConversation;

    @Override
    protected void onBindItemViewHolderPosition(MessagesBaseViewHolder holder, int position) {
        final ServerMessage message = getItem(position);
        holder.onBind(message);
        final String profileImage = getProfileImage(message);
        holder.onBindProfile(profileImage);
    }

    @Nullable
    private String getProfileImage(ServerMessage message) {
        final String profileImage;
        // Messages from the other side use the conversation's other participant's profile logo;
        // all others use the current user's.
        if (message.isOther()) {
            if (mOtherImage != null) {
                profileImage = mOtherImage;
            } else {
                // Throws if an incoming message is bound before any conversation was given. Once
                // cached, the URL is kept even if a later call stores a different conversation.
                if (mConversation == null) {
                    throw new IllegalStateException("Your messages don't have conversation");
                }
                mOtherImage = mConversation.getOther().getProfileLogo();
                profileImage = mOtherImage;
            }
        } else {
            if (mUserImage != null) {
                profileImage = mUserImage;
            } else {
                final User user = User.getCurrentUser();
                // With no current user the result is null, and the next bind tries again.
                if (user != null) {
                    mUserImage = user.getAdditionalInfo().getProfileLogo();
                }
                profileImage = mUserImage;
            }
        }
        return profileImage;
    }

    @Override
    protected ServerMessage convertTo(ServerMessage object) {
        return object;
    }

    @Override
    protected MessagesBaseViewHolder<?, MessagesListAdapter> onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is a layout id here, so the view is inflated from it before the switch chooses
        // which holder wraps it.
        View view = inflater.inflate(viewType, parent, false);
        MessageViewHolder viewHolder;
        switch (viewType) {
            case REVIEW_IN:
            case REVIEW_OUT:
                viewHolder = new ReviewViewHolder<>(view);
                break;

            case ASK_REVIEW:
                viewHolder = new AskReviewViewHolder<>(view);
                break;

            case DONE_IN:
            case DONE_OUT:
                viewHolder = new DoneOfferViewHolder<>(view);
                break;

            case OFFER_IN:
            case OFFER_OUT:
                viewHolder = new OfferViewHolder<>(view);
                break;

            case DECLINE_IN:
            case DECLINE_OUT:
                viewHolder = new DeclinedOfferViewHolder<>(view);
                break;

            // Any other layout id, including the two text layouts, gets the general
            // MessageViewHolder.
            default:
                viewHolder = new MessageViewHolder<>(view);
                break;
        }
        return viewHolder;
    }

    @Override
    protected void onBindItemViewHolderListener(MessagesBaseViewHolder<?, MessagesListAdapter> holder, int position) {
        holder.onBindListener(this);
    }

    @Override
    public void setHeader(@Nullable MarketAdvertisement header) {
        // Clearing first keeps at most one header. A null header is still added as an entry, and
        // onBindHeaders skips binding it.
        mHeaders.clear();
        mHeaders.add(header);
        notifyDataSetChanged();
    }

    public void clearHeaders() {
        mHeaders.clear();
        notifyDataSetChanged();
    }

    @Deprecated
    @Override
    public void setList(@Nullable List<ServerMessage> list) {
        // Messages need a conversation to resolve profile photos, so this overload is blocked.
        throw new UnsupportedOperationException("You cannot set messages without conversation");
    }

    public void setList(@Nullable List<ServerMessage> list, @NonNull Conversation conversation, boolean isReversed) {
        mConversation = conversation;
        // Copies the list, so the caller's list is never reversed in place; null becomes an empty
        // list. For example, [m1, m2, m3] with isReversed false is shown as [m3, m2, m1].
        ArrayList<ServerMessage> messages = list == null ? new ArrayList<ServerMessage>() : new ArrayList<>(list);
        if (!isReversed) {
            Collections.reverse(messages);
        }
        super.setList(messages);
    }


    @Deprecated
    @Override
    public void add(int location, @NonNull ServerMessage object) {
        throw new UnsupportedOperationException("You cannot add message without conversation");
    }

    public void add(int location, @NonNull ServerMessage object, @NonNull Conversation conversation) {
        mConversation = conversation;
        // The conversation is stored before the insert, so binding triggered by the insert already
        // sees it.
        super.add(location, object);
    }

    @Deprecated
    @Override
    public boolean add(@NonNull ServerMessage object) {
        throw new UnsupportedOperationException("You cannot add message without conversation");
    }

    public boolean add(@NonNull ServerMessage object, @NonNull Conversation conversation) {
        mConversation = conversation;
        return super.add(object);
    }

    @Deprecated
    @Override
    public boolean addAll(@NonNull Collection<? extends ServerMessage> collection) {
        throw new UnsupportedOperationException("You cannot add messages without conversation");
    }

    @UiThread
    public boolean addAll(@NonNull Collection<? extends ServerMessage> collection, @NonNull Conversation conversation) {
        mConversation = conversation;
        // Copies and reverses the batch, then inserts it at the front. For example, an existing
        // [a, b] plus a batch [x, y] becomes [y, x, a, b].
        ArrayList<? extends ServerMessage> messages = new ArrayList<>(collection);
        Collections.reverse(messages);
        return super.addAll(0, messages);
    }

    @Override
    public int getListItemViewType(int position) {
        int viewType;
        final ServerMessage message = getItem(position);
        // Throws instead of guessing a type for a missing message at that position.
        if (message == null) {
            throw new IllegalStateException("Message is null at position: " + position);
        }
        // Among offer types, "offer_decline" and "offer_done" get their own layouts, and every
        // other offer type uses the general offer layout. For example, "offer_done" from the other
        // side gives DONE_IN.
        if (ServerMessage.isOfferType(message.getType())) {
            switch (message.getType()) {
                case "offer_decline":
                    viewType = message.isOther() ? DECLINE_IN : DECLINE_OUT;
                    break;
                case "offer_done":
                    viewType = message.isOther() ? DONE_IN : DONE_OUT;
                    break;
                default:
                    viewType = message.isOther() ? OFFER_IN : OFFER_OUT;
                    break;
            }
        } else if ("ask_review".equals(message.getType())) {
            // Review requests use one layout whichever side sent them.
            viewType = ASK_REVIEW;
        } else if ("review".equals(message.getType())) {
            viewType = message.isOther() ? REVIEW_IN : REVIEW_OUT;
        } else {
            viewType = message.isOther() ? R.layout.layout_message_type_in_text : R.layout.layout_message_type_out_text;
        }
        return viewType;
    }

    @Override
    public boolean isHeaderViewType(int viewType) {
        // Only the messages header layout id counts as a header type, which keeps header ids apart
        // from message layout ids.
        return R.layout.layout_item_messages_header == viewType;
    }

    @Override
    public int getHeaderViewType(int position) {
        // Position is ignored, so every header uses the same layout.
        return R.layout.layout_item_messages_header;
    }

    @Override
    public MessageHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View inflate = inflater.inflate(viewType, parent, false);
        return new MessageHeaderViewHolder<>(inflate);
    }

    @Override
    public void onBindHeaders(MessageHeaderViewHolder holder, int position) {
        final MarketAdvertisement headerItems = getHeaderItems(position);
        // Skips binding when the header entry is null, which setHeader can store.
        if (headerItems != null) {
            holder.onBind(getHeaderItems(position));
        }
    }

    @Override
    public void onBindHeadersListener(MessageHeaderViewHolder holder, int position) {
        holder.onBindListener(this);
    }

    @Override
    public void onHolderClicked(int position, @NonNull View viewClicked) {
        // Header positions go to the header handler. Inside a message row, any ImageView click
        // counts as a photo click and carries the stored conversation instead of the message.
        if (isHeaderPosition(position)) {
            onHeaderClicked(this, position, getHeaderItems(position), viewClicked);
        } else {
            if (viewClicked instanceof ImageView) {
                onUserPhotoClicked(this, position, mConversation, viewClicked);
            } else {
                onItemClicked(this, position, getItem(position), viewClicked);
            }
        }
    }

    @Override
    public void onHeaderClicked(RecyclerView.Adapter adapter, int position, MarketAdvertisement item, View clickedView) {
        if (mItemClickListener != null) {
            // The position is not passed on; the listener gets only the advert and the clicked
            // view.
            mItemClickListener.onAdvertClicked(adapter, item, clickedView);
        }
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter adapter, int position, ServerMessage item, View clickedView) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClicked(adapter, position, item, clickedView);
        }
    }

    @Override
    public void onReviewSentClicked(int rating, @NonNull View viewClicked) {
        if (mItemClickListener != null) {
            // The adapter adds itself as the source, since the review holder reports only the
            // rating and the view.
            mItemClickListener.onReviewSentClicked(this, rating, viewClicked);
        }
    }

    @Override
    public void onUserPhotoClicked(RecyclerView.Adapter adapter, int position, Conversation item, View clickedView) {
        if (mItemClickListener != null) {
            // The listener gets the conversation, not the message that was clicked.
            mItemClickListener.onUserPhotoClicked(adapter, item, clickedView);
        }
    }
}
