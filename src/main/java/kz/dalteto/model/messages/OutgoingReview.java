/*
 * Sends a star rating to a destination, with the message type fixed to "review" and the text
 * empty. The rating is appended after the parent's fields in the parcel and added under "rate" in
 * the request body.
 */
package kz.dalteto.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.util.Map;

public class OutgoingReview extends OutgoingMessage {
    public static final Parcelable.Creator<OutgoingReview> CREATOR = new Parcelable.Creator<OutgoingReview>() {
        @Override
        public OutgoingReview createFromParcel(Parcel in) {
            return new OutgoingReview(in);
        }

        @Override
        public OutgoingReview[] newArray(int size) {
            return new OutgoingReview[size];
        }
    };

    private static final String RATE = "rate";

    /**
     * The range is enforced only by lint; a value such as 9 is stored and sent unchanged.
     */
    @IntRange(from = 0, to = 5)
    private int mRate;

    public OutgoingReview(@NonNull String to, @NonNull String toId, @IntRange(from = 0, to = 5) int rate) {
        super(to, toId, "review", "");
        mRate = rate;
    }

    /**
     * Reads the rate last, matching writeToParcel after super.
     */
    protected OutgoingReview(Parcel in) {
        super(in);
        mRate = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mRate);
    }

    @Override
    public Map<String, Object> toRequestBody() {
        // Example: rate 4 adds "rate" → 4, an Integer, next to type "review" and message "".
        Map<String, Object> map = super.toRequestBody();
        map.put(RATE, mRate);
        return map;
    }
}
