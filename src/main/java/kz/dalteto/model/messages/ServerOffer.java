/*
 * A received message that carries an Offer. The offer is written after all ServerMessage fields
 * and read back in the same position.
 */
package kz.dalteto.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ServerOffer extends ServerMessage {
    public static final Parcelable.Creator<ServerOffer> CREATOR = new Parcelable.Creator<ServerOffer>() {
        @Override
        public ServerOffer createFromParcel(Parcel pc) {
            return new ServerOffer(pc);
        }

        @Override
        public ServerOffer[] newArray(int size) {
            return new ServerOffer[size];
        }
    };

    @NonNull
    private Offer mOffer;

    /**
     * The offer is held apart from the type string, and nothing here checks that type passes
     * isOfferType.
     */
    public ServerOffer(@NonNull @ServerMessage.Type String type, @NonNull String text, long id, @Nullable String createdAt, @Nullable String readAt, boolean isOther, @Nullable Conversation.ChatMember other, @NonNull Offer offer) {
        super(type, text, id, createdAt, readAt, isOther, other);
        mOffer = offer;
    }

    public ServerOffer(Parcel parcel) {
        super(parcel);
        // Must follow super(parcel), since the offer is the last value in the parcel; Offer's
        // CREATOR rebuilds it.
        mOffer = parcel.readParcelable(getClass().getClassLoader());
    }

    @NonNull
    public Offer getOffer() {
        return mOffer;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mOffer, flags);
    }
}
