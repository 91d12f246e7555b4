package kz.dalteto.ui.widget.messages;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import kz.dalteto.R;
import kz.dalteto.model.messages.Offer;
import kz.dalteto.model.messages.OutgoingMessage;
import kz.dalteto.model.messages.OutgoingOffer;
import kz.dalteto.util.AppUtils;

/**
 * The state for an offer the other side made: it shows the offered price with an accept button,
 * which is the panel's own send button, and a decline button, which cancels with a status.
 */
/*package-local*/ class OfferStateAnswer extends OfferStateAbs {

    public OfferStateAnswer(@NonNull final View containerView, @NonNull final Offer offer,
                            @NonNull final DataSource dataSource, @NonNull final View.OnClickListener listener) {
        super(containerView, R.id.layout_offer_state_answer, offer, dataSource);

        TextView titleView = (TextView) mItemView.findViewById(R.id.layout_offer_state_answer_title);
        titleView.setText(titleView.getContext().getString(
                R.string.layout_item_conversation_offer_create_title_other_fmt, AppUtils.formatDigits(offer.getPrice())));
        mItemView.findViewById(R.id.layout_offer_state_answer_accept).setOnClickListener(listener);
        mItemView.findViewById(R.id.layout_offer_state_answer_decline).setOnClickListener(listener);
    }

    /**
     * The accept button sends "offer_accept"; any other button, the decline, sends "offer_decline"
     * with the status as its text.
     */
    @Override
    public OutgoingMessage createMessage(@NonNull final String destination,
                                         @NonNull final String destinationId,
                                         @NonNull final String text,
                                         @IdRes int sendButtonId) {
        String type = sendButtonId == R.id.layout_offer_state_answer_accept ? "offer_accept" : "offer_decline";
        return new OutgoingOffer(destination, destinationId, type, text);
    }
}
