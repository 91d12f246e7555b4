/*
 * Controls a message input bar. bind looks up the send button, text field and bottom loader in a
 * given view, wires the listeners, and creates an OfferDelegate for which this object acts as
 * sender, price provider and UI listener. A send click chooses between a plain text message and an
 * offer. sendMessage subscribes the given subscriber to the send event, logs analytics, starts the
 * loader and hands the message to MessagesManager. The caller then passes the result to
 * onMessageSent, which stops the loader and either reports the failure or clears the input and
 * shows a snackbar. recycle undoes bind.
 */
package kz.dalteto.ui.widget.messages;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rengwuxian.materialedittext.MaterialEditText;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.handler.ExceptionHandleable;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.data.messages.MessagesManager;
import kz.dalteto.model.messages.Conversation;
import kz.dalteto.model.messages.Offer;
import kz.dalteto.model.messages.OutgoingMessage;
import kz.dalteto.model.messages.OutgoingReview;
import kz.dalteto.ui.callback.SnackbarHelper;
import kz.dalteto.ui.widget.LoadableView;
import kz.dalteto.util.AppUtils;

public class SendMessageDelegate implements View.OnClickListener, LoadableView,
        View.OnFocusChangeListener, OfferDelegate.MessageSender, OfferDelegate.PriceProvider,
        OfferDelegate.OnOfferUiChangeListener, View.OnTouchListener {
    /**
     * In milliseconds: 5 * 1000 = 5000, so the "sent" snackbar stays for five seconds.
     */
    private static final int SNACKBAR_DURATION = 5 * 1000;

    @Nullable
    private View mSendButton;

    @Nullable
    private MaterialEditText mMessageEditText;

    @Nullable
    private LoadableView mBottomLoader;

    /**
     * Handed to the offer delegate through getPrice; it stays null until setPrice is called.
     */
    private String mPrice;

    @Nullable
    private OfferDelegate mOfferDelegate;

    @Nullable
    private View mItemView;

    /**
     * Key naming what mDestinationId identifies; onClick compares it with "user_id", "advert_id"
     * and "thread_id" to pick the analytics entity.
     */
    private String mDestination;

    @Nullable
    private OnSendMessageUiChangeListener mUiChangeListener;

    /**
     * Subscribed to MessagesManager before each send and unsubscribed in recycle; when null, no
     * subscription is made.
     */
    @Nullable
    private Object mMessageManagerSubscriber;

    @NonNull
    private String mDestinationId;

    /**
     * Chooses the event class used for subscription and is passed on to
     * MessagesManager.sendMessage.
     */
    private boolean mUpdateOnSend;

    public SendMessageDelegate(String destination, @NonNull String destinationId) {
        this(destination, destinationId, false);
    }

    public SendMessageDelegate(String destination, @NonNull String destinationId, boolean updateOnSend) {
        mDestination = destination;
        mDestinationId = destinationId;
        mUpdateOnSend = updateOnSend;
    }

    @IdRes
    private static final int messageEditTextId = R.id.layout_message_input_edit_text;
    @IdRes
    private static final int sendButtonId = R.id.layout_message_send_button;

    /**
     * Must run before anything is sent. The asserts only fire when assertions are enabled;
     * otherwise a layout without these views fails with a NullPointerException at the listener
     * calls. Each call creates a new OfferDelegate.
     */
    public void bind(View itemView, @Nullable Object messageManagerSubscriber) {
        mMessageManagerSubscriber = messageManagerSubscriber;

        mItemView = itemView;
        mSendButton = mItemView.findViewById(sendButtonId);
        mMessageEditText = (MaterialEditText) itemView.findViewById(messageEditTextId);
        mBottomLoader = (LoadableView) itemView.findViewById(R.id.layout_progress_bar_bottom);

        assert mSendButton != null;
        mSendButton.setOnClickListener(this);
        assert mMessageEditText != null;
        mMessageEditText.setOnFocusChangeListener(this);
        mMessageEditText.setOnTouchListener(this);

        final ViewGroup offerContainer = (ViewGroup) mItemView.findViewById(R.id.layout_message_offer_view);
        final View offerButton = mItemView.findViewById(R.id.layout_message_offer_button);
        mOfferDelegate = new OfferDelegate(offerContainer, offerButton, this);
        mOfferDelegate.setPriceProvider(this);
        mOfferDelegate.setUIChangeListener(this);
    }

    /**
     * The unsubscribe runs before the subscriber is nulled because getMessageEvent must give the
     * same class that sendMessage subscribed with. The offer delegate is recycled but its
     * reference is kept, so later calls still reach it.
     */
    public void recycle() {
        if (mMessageManagerSubscriber != null) {
            MessagesManager.getInstance().unsubscribe(mMessageManagerSubscriber, getMessageEvent());
        }
        mMessageManagerSubscriber = null;

        if (mSendButton != null) {
            mSendButton.setOnClickListener(null);
        }
        if (mMessageEditText != null) {
            mMessageEditText.setOnFocusChangeListener(null);
            mMessageEditText.setOnTouchListener(null);
        }

        mItemView = null;
        mSendButton = null;
        mMessageEditText = null;
        mBottomLoader = null;

        if (mOfferDelegate != null) {
            mOfferDelegate.recycle();
        }

        mUiChangeListener = null;
    }

    public void clearInput() {
        if (mMessageEditText != null) {
            mMessageEditText.setText("");
        }

        if (mOfferDelegate != null) {
            mOfferDelegate.cleanOfferText();
        }
    }

    /**
     * The profile is passed to the offer delegate; without a bound delegate this does nothing.
     */
    public void setOther(@Nullable Profile other) {
        if (mOfferDelegate != null) {
            mOfferDelegate.setOther(other);
        }
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public void setUiChangeListener(@Nullable OnSendMessageUiChangeListener uiChangeListener) {
        mUiChangeListener = uiChangeListener;
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // canOpenKeyboard is true when the offer field is focused or holds text; in that case the
        // offer view is left open.
        boolean canOfferOpen = false;
        if (mOfferDelegate != null) {
            canOfferOpen = mOfferDelegate.canOpenKeyboard();
        }
        if (hasFocus || canOfferOpen) {
            // Only when the offer has no input is the offer view closed and the keyboard shown for
            // the message field. Losing focus while the offer has no input notifies nobody.
            if (!canOfferOpen && mOfferDelegate != null) {
                mOfferDelegate.closeOfferView(true);
                AppUtils.showKeyboard(v);
            }
            if (mUiChangeListener != null) {
                mUiChangeListener.onKeyboardOrOfferChanged(true);
            }
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mUiChangeListener != null) {
                mUiChangeListener.onKeyboardOrOfferChanged(true);
            }
        }
        // Returning false leaves the event unconsumed, so the EditText still handles the touch
        // (focus, cursor) after the listener is told.
        return false;
    }

    @Override
    public void setMessageTextVisible(boolean isVisible, boolean isInFocus) {
        if (mMessageEditText != null) {
            // INVISIBLE rather than GONE keeps the field's space in the layout.
            mMessageEditText.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            if (isInFocus) {
                mMessageEditText.requestFocus();
            } else {
                mMessageEditText.clearFocus();
            }
        }
    }

    @Override
    public void onSendButtonClicked(final View v) {
        // Ignores clicks while a send is in progress, which stops a repeated click from sending
        // twice.
        if (isLoading()) {
            return;
        }
        String messageText = "";
        if (mMessageEditText != null) {
            messageText = mMessageEditText.getText().toString();
        }

        if (v.getId() == sendButtonId) {
            final boolean isMessage = !AppUtils.isEmpty(messageText);
            boolean isPrice = false;
            if (mOfferDelegate != null) {
                isPrice = mOfferDelegate.isOfferOpened() && !mOfferDelegate.isOfferInputEmpty();
            }

            final OutgoingMessage message;
            // Open offer with input beats typed text: the offer is sent with empty text and any
            // typed message is not sent. Text only gives a plain "message"; neither just focuses
            // the text field.
            if (isMessage && !isPrice) {
                message = new OutgoingMessage(mDestination, mDestinationId,
                        "message", messageText);
                sendMessage(message);
            } else if (isPrice) {
                mOfferDelegate.setNeedsToUpdate();

                message = mOfferDelegate.createMessage(mDestination, mDestinationId, "",
                        sendButtonId);
                sendMessage(message);

            } else {
                mMessageEditText.requestFocus();
            }

        } else if (mOfferDelegate != null && mOfferDelegate.isSendButtonId(v.getId())) {
            final OutgoingMessage message = mOfferDelegate.createMessage(
                    mDestination, mDestinationId, "", v.getId());
            sendMessage(message);
        }
    }

    @Override
    public void onCancelButtonClicked(final View v, @Nullable String status) {
        // A null status becomes "" before it is used as the message text.
        if (status == null) {
            status = "";
        }
        if (mOfferDelegate == null) {
            throw new IllegalStateException("Cancel button clicked, but offer delegate is null");
        }
        final OutgoingMessage message = mOfferDelegate.createMessage(mDestination, mDestinationId,
                status, v.getId());
        sendMessage(message);
    }

    @Override
    public void onBargainButtonClicked(final View view) {
        if (mOfferDelegate == null) {
            return;
        }
        // Opens the offer view with no preset offer.
        mOfferDelegate.openOfferView(null);
    }

    @Override
    @Nullable
    public String getPrice() {
        return mPrice;
    }

    @Override
    public void onClick(View v) {
        // The analytics event below is sent after every click, even when onSendButtonClicked sent
        // nothing because it was loading or the input was empty.
        onSendButtonClicked(v);

        String entity = "chat";
        // "user_id" maps to "cabinet", "advert_id" to "advert", and any other destination to
        // "chat".
        if ("user_id".equals(mDestination)) {
            entity = "cabinet";
        } else if ("advert_id".equals(mDestination)) {
            entity = "advert";
        } else if ("thread_id".equals(mDestination)) {
            entity = "chat";
        }
        Analytics.getInstance().sendEvent("send_message", entity);
    }

    @Override
    public void onOfferUiChanged(boolean isOpened) {
        if (mUiChangeListener != null) {
            mUiChangeListener.onKeyboardOrOfferChanged(isOpened);
        }
    }

    public boolean isOfferOpened() {
        return mOfferDelegate != null && mOfferDelegate.isOfferOpened();
    }

    /**
     * A non-null offer is stored and the offer view opened; null is only passed to the delegate,
     * and the view is not closed.
     */
    public void setOffer(@Nullable Offer offer) {
        if (mOfferDelegate != null) {
            mOfferDelegate.setOffer(offer);
            if (offer != null) {
                mOfferDelegate.openOfferView();
            }
        }
    }

    /**
     * Uses the same subscription, analytics and loader path as the other sends.
     */
    public void sendReview(final int rate) {
        final OutgoingMessage message = new OutgoingReview(
                mDestination, mDestinationId, rate);
        sendMessage(message);
    }

    public void updateOffer(Offer offer) {
        if (mOfferDelegate != null) {
            mOfferDelegate.updateOffer(offer);
        }
    }

    public void openOfferView() {
        if (mOfferDelegate != null) {
            mOfferDelegate.openOfferView();
        }
    }

    public void closeOfferView() {
        if (mOfferDelegate != null) {
            mOfferDelegate.closeOfferView();
        }
    }

    public void onMessageSent(@NonNull final MessageEvent.MessageSendEvent event,
                              @Nullable final View parentView,
                              @NonNull final ExceptionHandleable handleable,
                              @NonNull final SnackbarHelper snackbarHelper,
                              @NonNull final View.OnClickListener listener) {
        // Runs first whatever the outcome, so the loader never keeps spinning after a failure.
        stopLoading();

        if (!event.isSuccess()) {
            handleable.handleException(event.getException());
        } else {
            clearInput();

            // Without a parent view, only the loader and the input are reset; no view changes,
            // keyboard hiding or snackbar happen.
            if (parentView != null) {
                if (isOfferOpened()) {
                    closeOfferView();
                } else {
                    setMessageTextVisible(true, false);
                }
                AppUtils.hideKeyboard(parentView);

                Context context = parentView.getContext();
                snackbarHelper.showSnackbar(
                        parentView,
                        context.getString(R.string.send_message_delegate_message_sent),
                        SNACKBAR_DURATION,
                        context.getString(R.string.send_message_delegate_message_open),
                        listener);
            }
        }
    }

    public void hideOfferButton() {
        if (mOfferDelegate != null) {
            mOfferDelegate.hideOfferButton();
        }
    }

    /**
     * Unlike the archived state, the text field and send button are removed entirely (GONE) along
     * with the offer controls.
     */
    public void setDeletedState() {
        hideOfferDelegate();
        if (mMessageEditText != null) {
            mMessageEditText.setVisibility(View.GONE);
        }
        if (mSendButton != null) {
            mSendButton.setVisibility(View.GONE);
        }
        showNotice(R.id.layout_message_advert_deleted);
    }

    /**
     * The message field and send button stay usable; only offer controls are hidden and the notice
     * shown.
     */
    public void setArchivedState() {
        hideOfferDelegate();
        showNotice(R.id.layout_message_advert_archived);
    }

    @Override
    public void startLoading() {
        if (mBottomLoader != null) {
            mBottomLoader.startLoading();
        }
    }

    @Override
    public void stopLoading() {
        if (mBottomLoader != null) {
            mBottomLoader.stopLoading();
        }
    }

    @Override
    public boolean isLoading() {
        return mBottomLoader != null && mBottomLoader.isLoading();
    }

    /**
     * After showing the notice, the UI listener is told true, the same signal as an opened
     * keyboard or offer view.
     */
    protected void showNotice(@IdRes final int noticeViewId) {
        if (mItemView != null) {
            mItemView
                    .findViewById(noticeViewId)
                    .setVisibility(View.VISIBLE);
        }
        if (mUiChangeListener != null) {
            mUiChangeListener.onKeyboardOrOfferChanged(true);
        }
    }

    protected void hideOfferDelegate() {
        if (mOfferDelegate != null) {
            mOfferDelegate.hideOfferButton();
            if (mOfferDelegate.isOfferOpened()) {
                // Both flags are passed as false; the one-argument form used in onFocusChange
                // passes only true.
                mOfferDelegate.closeOfferView(false, false);
            }
        }
    }

    /**
     * mUpdateOnSend is set only in the constructor, so subscribe and unsubscribe always use the
     * same class.
     */
    @NonNull
    protected Class<? extends MessageEvent> getMessageEvent() {
        return mUpdateOnSend ? MessageEvent.MessageSendEventUpdate.class :
                MessageEvent.MessageSendEvent.class;
    }

    private void sendMessage(@NonNull final OutgoingMessage message) {
        // Subscribes before sending so the result event can reach the subscriber.
        if (mMessageManagerSubscriber != null) {
            MessagesManager.getInstance().subscribe(mMessageManagerSubscriber, getMessageEvent());
        }

        // Only "message" and "offer_create" types are logged here; reviews and other offer actions
        // send no event from this method.
        if (message.getType().equals("message")) {
            Analytics.getInstance().sendEvent("new_message", "chat");
        } else if (message.getType().equals("offer_create")) {
            Analytics.getInstance().sendEvent("new_offer", "chat");
        }

        startLoading();
        MessagesManager.getInstance().sendMessage(message, mUpdateOnSend);
    }

    /**
     * Photo and name of the other chat party, passed to the offer delegate through setOther; both
     * may be null.
     */
    public static class Profile {
        @Nullable
        public final String photo;
        @Nullable
        public final String name;

        public Profile(@Nullable String photo, @Nullable String name) {
            this.photo = photo;
            this.name = name;
        }

        public Profile(@NonNull final User user) {
            this(user.getAdditionalInfo().getProfileLogo(), user.getAdditionalInfo().getName());
        }

        public Profile(@NonNull final Conversation.ChatMember member) {
            this(member.getProfileLogo(), member.getName());
        }
    }

    public interface OnSendMessageUiChangeListener {
        /**
         * isOpened is true when the keyboard, the offer view or a notice is shown, and false when
         * the offer view closes.
         */
        void onKeyboardOrOfferChanged(boolean isOpened);
    }
}
