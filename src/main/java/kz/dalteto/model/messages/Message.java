/*
 * Abstract base for chat messages that stores a type string and text and writes both to a Parcel,
 * text first and then type. Subclasses supply getType and any further Parcel handling.
 */
package kz.dalteto.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public abstract class Message implements Parcelable {
    /**
     * Type names a message can carry, followed by TYPE and TEXT as key strings.
     */
    public static final String MESSAGE      = "message";
    public static final String ASK_REVIEW   = "ask_review";
    public static final String REVIEW       = "review";
    public static final String OFFER_ACCEPT = "offer_accept";
    public static final String OFFER_DECLINE = "offer_decline";
    public static final String OFFER_CREATE = "offer_create";
    public static final String OFFER_DONE = "offer_done";
    public static final String OFFER_REMIND = "offer_remind";
    public static final String TYPE = "type";
    public static final String TEXT = "text";

    @NonNull
    protected String mType;

    @NonNull
    protected String mText;

    public Message(@NonNull String type, @NonNull String text) {
        mType = type;
        mText = text;
    }

    /**
     * Reads text before type, the reverse of the constructor's parameter order but matching
     * writeToParcel.
     */
    protected Message(Parcel in) {
        mText = in.readString();
        mType = in.readString();
    }

    @NonNull
    public abstract String getType();

    @NonNull
    public String getText() {
        return mText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mText);
        dest.writeString(mType);
    }
}
