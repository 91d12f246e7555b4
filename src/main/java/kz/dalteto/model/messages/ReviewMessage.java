/*
 * A received review message that adds a rating to the ServerMessage fields. The rate is read after
 * everything ServerMessage reads and written after everything it writes, so the two methods stay
 * aligned.
 */
package kz.dalteto.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ReviewMessage extends ServerMessage {
    public static final String RATE_KEY = "rate";
    public static final String REVIEW_KEY = "review";

    public static final Parcelable.Creator<ReviewMessage> CREATOR = new Parcelable.Creator<ReviewMessage>() {
        @Override
        public ReviewMessage createFromParcel(Parcel parcel) {
            return new ReviewMessage(parcel);
        }

        @Override
        public ReviewMessage[] newArray(int size) {
            return new ReviewMessage[size];
        }
    };

    /**
     * Unlike the constructor parameter, the field carries no range annotation, and a parcel can
     * deliver any int.
     */
    private int mRate;

    /**
     * ServerMessage consumes its fields from the parcel first; the rate must be the next int.
     */
    public ReviewMessage(Parcel parcel) {
        super(parcel);
        mRate = parcel.readInt();
    }

    /**
     * Every argument except rate goes to ServerMessage unchanged.
     */
    public ReviewMessage(@NonNull String type, @NonNull String text, long id, @Nullable String createdAt, @Nullable String readAt, boolean isOther, @Nullable Conversation.ChatMember other, @IntRange(from = 0, to = 5) int rate) {
        super(type, text, id, createdAt, readAt, isOther, other);
        mRate = rate;
    }

    public int getRate() {
        return mRate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mRate);
    }
}
