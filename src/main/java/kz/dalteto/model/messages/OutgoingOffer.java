/*
 * Outgoing message that may carry a price, used for offer-related sends. The price is written
 * after the parent's fields in the parcel and added to the request body only when it is set.
 */
package kz.dalteto.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public class OutgoingOffer extends OutgoingMessage {
    private static final String PRICE = "price";

    public static final Parcelable.Creator<OutgoingOffer> CREATOR = new Parcelable.Creator<OutgoingOffer>() {
        @Override
        public OutgoingOffer createFromParcel(Parcel pc) {
            return new OutgoingOffer(pc);
        }

        @Override
        public OutgoingOffer[] newArray(int size) {
            return new OutgoingOffer[size];
        }
    };

    @Nullable
    private String mPrice;

    /**
     * The only constructor that sets a price, and so the one needed for an "offer_create" message.
     */
    public OutgoingOffer(@NonNull String to, @NonNull String toId, @OutgoingMessage.Type @NonNull String type, @NonNull String text, @NonNull String price) {
        super(to, toId, type, text);
        mPrice = price;
    }

    /**
     * Leaves mPrice null. The check runs after super, and case is ignored: "OFFER_CREATE" throws
     * IllegalArgumentException, while "offer_accept" is accepted.
     */
    public OutgoingOffer(@NonNull String to, @NonNull String toId, @OutgoingMessage.Type @NonNull String type, @NonNull String text) {
        super(to, toId, type, text);
        if ("offer_create".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException("To create offer you have to use constructor with price");
        }
    }

    protected OutgoingOffer(Parcel in) {
        super(in);
        // A null price written with writeString comes back as null, so the price-less case
        // survives parcelling.
        mPrice = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPrice);
    }

    @Override
    public Map<String, Object> toRequestBody() {
        Map<String, Object> body = super.toRequestBody();
        // Without a price the body keeps just the three keys from OutgoingMessage.
        if (mPrice != null) {
            body.put(PRICE, mPrice);
        }
        return body;
    }
}
