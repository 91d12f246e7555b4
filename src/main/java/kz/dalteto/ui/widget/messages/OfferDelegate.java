package kz.dalteto.ui.widget.messages;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import kz.dalteto.R;
import kz.dalteto.model.messages.Offer;
import kz.dalteto.model.messages.OutgoingMessage;

/**
 * Runs the offer panel of the chat input. The panel is either closed or shows one state over the
 * offer container: OfferStateCreate, where a price is typed and sent through the input's send
 * button, or OfferStateAnswer for an open offer the other side made. While the panel is open the
 * message field is hidden.
 */
/*package-local*/ class OfferDelegate implements OfferStateAbs.DataSource, View.OnClickListener {

    /**
     * Receives the panel's requests to the chat input.
     */
    interface MessageSender {
        void setMessageTextVisible(boolean isVisible, boolean isInFocus);

        void onSendButtonClicked(View view);

        void onCancelButtonClicked(View view, @Nullable String status);

        void onBargainButtonClicked(View view);
    }

    interface PriceProvider {
        @Nullable
        String getPrice();
    }

    interface OnOfferUiChangeListener {
        void onOfferUiChanged(boolean isOpened);
    }

    @NonNull
    private final ViewGroup mOfferContainer;

    @NonNull
    private final View mOfferButton;

    @Nullable
    private MessageSender mSender;

    @Nullable
    private PriceProvider mPriceProvider;

    @Nullable
    private OnOfferUiChangeListener mUiChangeListener;

    /**
     * Null while the panel is closed.
     */
    @Nullable
    private OfferStateAbs mState;

    @Nullable
    private Offer mOffer;

    @Nullable
    private SendMessageDelegate.Profile mOther;

    /**
     * Set when an own offer is sent, so the next offer that arrives closes the panel it was
     * typed in.
     */
    private boolean mNeedsToUpdate;

    public OfferDelegate(@NonNull ViewGroup offerContainer, @NonNull View offerButton,
                         @NonNull MessageSender sender) {
        mOfferContainer = offerContainer;
        mOfferButton = offerButton;
        mSender = sender;

        mOfferButton.setOnClickListener(this);
    }

    public void setPriceProvider(@Nullable PriceProvider priceProvider) {
        mPriceProvider = priceProvider;
    }

    public void setUIChangeListener(@Nullable OnOfferUiChangeListener uiChangeListener) {
        mUiChangeListener = uiChangeListener;
    }

    /**
     * The other side of the chat.
     */
    public void setOther(@Nullable SendMessageDelegate.Profile other) {
        mOther = other;
    }

    /**
     * Stores the offer without opening the panel.
     */
    public void setOffer(@Nullable Offer offer) {
        mOffer = offer;
    }

    /**
     * Takes the offer of a reloaded conversation.
     */
    public void updateOffer(@Nullable Offer offer) {
        boolean isChanged = offer != null ? !offer.equals(mOffer) : mOffer != null;
        mOffer = offer;

        if (mNeedsToUpdate && isChanged) {
            mNeedsToUpdate = false;
            if (isOfferOpened()) {
                closeOfferView(false);
            }
        }
    }

    public void setNeedsToUpdate() {
        mNeedsToUpdate = true;
    }

    @Override
    public void onClick(View v) {
        if (mSender == null) {
            return;
        }
        // The answer buttons close the panel once the answered offer comes back changed.
        if (v.getId() == R.id.layout_offer_state_answer_accept) {
            mNeedsToUpdate = true;
            mSender.onSendButtonClicked(v);
        } else if (v.getId() == R.id.layout_offer_state_answer_decline) {
            mNeedsToUpdate = true;
            mSender.onCancelButtonClicked(v, null);
        } else {
            mSender.onBargainButtonClicked(v);
        }
    }

    @Override
    @Nullable
    public String getPrice() {
        return mPriceProvider != null ? mPriceProvider.getPrice() : null;
    }

    public void openOfferView() {
        openOfferView(mOffer);
    }

    /**
     * Opens the panel: the answer state for an open offer of the other side, else the create state
     * for the offer, or for a new one when it is null. An open panel stays as it is.
     */
    public void openOfferView(@Nullable Offer offer) {
        if (mState != null) {
            return;
        }

        if (offer != null && offer.isOther() && offer.getStatus() == Offer.CREATED) {
            mState = new OfferStateAnswer(mOfferContainer, offer, this, this);
        } else {
            mState = new OfferStateCreate(mOfferContainer, offer, this);
        }
        mOfferContainer.setVisibility(View.VISIBLE);
        if (mSender != null) {
            mSender.setMessageTextVisible(false, false);
        }
        if (mUiChangeListener != null) {
            mUiChangeListener.onOfferUiChanged(true);
        }
    }

    public void closeOfferView() {
        closeOfferView(false);
    }

    /**
     * @param isInFocus whether the message field, shown again, takes the focus
     */
    public void closeOfferView(boolean isInFocus) {
        closeOfferView(isInFocus, true);
    }

    /**
     * @param isInFocus whether the message field, shown again, takes the focus
     * @param notify    whether the UI change listener hears about it
     */
    public void closeOfferView(boolean isInFocus, boolean notify) {
        if (mState != null) {
            mState.recycle();
            mState = null;
        }
        mOfferContainer.setVisibility(View.GONE);

        if (mSender != null) {
            mSender.setMessageTextVisible(true, isInFocus);
        }
        if (notify && mUiChangeListener != null) {
            mUiChangeListener.onOfferUiChanged(false);
        }
    }

    public boolean isOfferOpened() {
        return mState != null;
    }

    public boolean isOfferInputEmpty() {
        return !(mState instanceof OfferStateCreate) || ((OfferStateCreate) mState).isOfferInputEmpty();
    }

    public boolean canOpenKeyboard() {
        return mState != null && mState.canOpenKeyboard();
    }

    public void cleanOfferText() {
        if (mState instanceof OfferStateCreate) {
            ((OfferStateCreate) mState).cleanText();
        }
    }

    /**
     * Whether the view is a send button of the panel itself: the answer state's accept button. The
     * create state sends through the input's send button.
     */
    public boolean isSendButtonId(@IdRes int viewId) {
        return viewId == R.id.layout_offer_state_answer_accept;
    }

    /**
     * Needs an open panel.
     */
    public OutgoingMessage createMessage(@NonNull String destination, @NonNull String destinationId,
                                         @NonNull String text, @IdRes int sendButtonId) {
        if (mState == null) {
            throw new IllegalStateException("You are trying to create offer message while offer view is closed");
        }
        return mState.createMessage(destination, destinationId, text, sendButtonId);
    }

    public void hideOfferButton() {
        mOfferButton.setVisibility(View.GONE);
    }

    /**
     * Drops the open state and all listeners; the delegate is not used afterwards.
     */
    public void recycle() {
        if (mState != null) {
            mState.recycle();
            mState = null;
        }
        mOfferButton.setOnClickListener(null);
        mSender = null;
        mPriceProvider = null;
        mUiChangeListener = null;
    }
}
