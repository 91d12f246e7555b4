/*
 * Drives the offer-creation panel. On construction it finds the price field, focuses it, shows the
 * keyboard, sets a hint from the data source's price and attaches a digit-grouping text watcher.
 * createMessage reads the typed price, sends an analytics event and builds an OutgoingOffer.
 * recycle detaches the watcher and drops the field, after which isOfferInputEmpty, createMessage
 * and canOpenKeyboard fall into their null branches; cleanText and removeListener have no such
 * check and need the field to be set.
 */
package kz.dalteto.ui.widget.messages;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.model.messages.Offer;
import kz.dalteto.model.messages.OutgoingMessage;
import kz.dalteto.model.messages.OutgoingOffer;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.DecimalSpacesTextWatcher;

/*package-local*/ class OfferStateCreate extends OfferStateAbs {
    /**
     * Whole-string match: an optional leading minus, digits, then optionally a dot followed by at
     * least one digit, so "12.5" and "-3" match while "12." and "1,000" do not.
     */
    private static final String NUMERIC_PATTERN = "-?\\d+(\\.\\d+)?";
    private EditText mOfferEditText;

    /**
     * Kept in a field so that removeListener can detach the same instance that was added.
     */
    private DecimalSpacesTextWatcher mPriceTextWatcher;

    public OfferStateCreate(@NonNull final View containerView, @Nullable final Offer offer, @NonNull final DataSource dataSource) {
        super(containerView, R.id.layout_offer_state_create, offer, dataSource);

        mOfferEditText = (EditText) mItemView.findViewById(R.id.layout_offer_state_create_price_edit_text);

        mOfferEditText.requestFocusFromTouch();

        // A numeric price is shown as a digit-formatted hint, any other non-null price is shown
        // verbatim, and a null price falls back to the generic hint resource.
        final String price = mDataSource.getPrice();
        if (price != null) {
            String formattedPrice = price;
            if (isNumeric(price)) {
                formattedPrice = AppUtils.formatDigits(price);
            }
            mOfferEditText.setHint(formattedPrice);
        } else {
            mOfferEditText.setHint(R.string.layout_message_send_field_offer_hint);
        }

        AppUtils.showKeyboard(mOfferEditText);

        mPriceTextWatcher = new DecimalSpacesTextWatcher(0);
        mOfferEditText.addTextChangedListener(mPriceTextWatcher);
    }

    /**
     * Also true after recycle has cleared the field, so a recycled state counts as having no
     * input.
     */
    public boolean isOfferInputEmpty() {
        return mOfferEditText == null
                || AppUtils.isEmpty(mOfferEditText.getText().toString());
    }

    public void cleanText() {
        mOfferEditText.setText("");
    }

    @Override
    public OutgoingMessage createMessage(@NonNull final String destination,
                                         @NonNull final String destinationId,
                                         @NonNull final String text,
                                         @IdRes int sendButtonId) {
        if (mOfferEditText == null) {
            throw new IllegalStateException(
                    "You are trying to create Outgoing Offer without offer text field");
        }
        // The price sent is the field text exactly as displayed, including whatever the watcher
        // inserted while typing.
        final String offerPrice = mOfferEditText.getText().toString();
        if (AppUtils.isEmpty(offerPrice)) {
            throw new IllegalStateException(
                    "You are trying to create Outgoing Offer with empty message");
        }

        // Only an "advert_id" destination changes the entity; "thread_id" and any other value
        // leave it as "chat".
        String entity = "chat";
        if ("advert_id".equals(destination)) {
            entity = "advert";
        } else if ("thread_id".equals(destination)) {
            entity = "chat";
        }
        Bundle bundle = new Bundle();
        bundle.putString("price", offerPrice);
        Analytics.getInstance().sendEvent("new_offer", entity, bundle);

        return new OutgoingOffer(destination, destinationId,
                "offer_create",
                text, offerPrice);
    }

    @Override
    public void recycle() {
        // Order matters: removeListener still needs mOfferEditText, so the field is nulled only
        // after the watcher has been detached.
        super.recycle();
        removeListener();
        mPriceTextWatcher = null;
        mOfferEditText = null;
    }

    @Override
    public boolean canOpenKeyboard() {
        // True only while the field exists and either holds focus or already contains text.
        return mOfferEditText != null
                && (mOfferEditText.hasFocus()
                || !AppUtils.isEmpty(mOfferEditText.getText().toString()));
    }

    public void removeListener() {
        mOfferEditText.removeTextChangedListener(mPriceTextWatcher);
    }

    private static boolean isNumeric(final String str) {
        return str.matches(NUMERIC_PATTERN);
    }
}
