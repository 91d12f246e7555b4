package kz.dalteto.ui.widget.messages;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import kz.dalteto.model.messages.Offer;
import kz.dalteto.model.messages.OutgoingMessage;

/**
 * One state of the offer panel. Its view is a child of the offer container, found by id, shown
 * while the state lives and hidden again by recycle.
 */
/*package-local*/ abstract class OfferStateAbs {

    /**
     * Supplies the advert price, or null when there is none.
     */
    interface DataSource {
        @Nullable
        String getPrice();
    }

    protected View mItemView;

    /**
     * The conversation's current offer, or null when there is none.
     */
    @Nullable
    protected Offer mOffer;

    protected DataSource mDataSource;

    public OfferStateAbs(@NonNull final View containerView, @IdRes final int layoutId,
                         @Nullable final Offer offer, @NonNull final DataSource dataSource) {
        mItemView = containerView.findViewById(layoutId);
        mItemView.setVisibility(View.VISIBLE);
        mOffer = offer;
        mDataSource = dataSource;
    }

    /**
     * Builds the message that the button with sendButtonId sends from this state.
     */
    public abstract OutgoingMessage createMessage(@NonNull final String destination,
                                                  @NonNull final String destinationId,
                                                  @NonNull final String text,
                                                  @IdRes int sendButtonId);

    /**
     * Hides the state's view. The state is not used afterwards.
     */
    public void recycle() {
        mItemView.setVisibility(View.GONE);
    }

    /**
     * Whether the state takes the keyboard instead of the message field.
     */
    public boolean canOpenKeyboard() {
        return false;
    }
}
