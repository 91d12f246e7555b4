/*
 * Builds a chat message to be sent, addressed by a destination key and an id, on top of the type
 * and text kept by Message. Parcelling writes the parent's fields first and then mTo and mToId,
 * and the Parcel constructor reads them back in that order. toRequestBody turns the message into a
 * key-value map, which subclasses extend with their own keys.
 */
package kz.dalteto.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class OutgoingMessage extends Message {
    public static final String TO_CONVERSATION = "thread_id";
    public static final String TO_ADVERT = "advert_id";
    public static final String TO_USER = "user_id";

    public static final Parcelable.Creator<OutgoingMessage> CREATOR = new Parcelable.Creator<OutgoingMessage>() {
        @Override
        public OutgoingMessage createFromParcel(Parcel pc) {
            return new OutgoingMessage(pc);
        }

        @Override
        public OutgoingMessage[] newArray(int size) {
            return new OutgoingMessage[size];
        }
    };

    /**
     * Only lint checks this set; the constructor's to parameter is not annotated with it, so any
     * string is accepted as the key.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TO_CONVERSATION, TO_ADVERT, TO_USER})
    public @interface Destination {
    }

    /**
     * Declares no allowed values, so lint places no limit on type strings.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    @NonNull
    private String mTo;

    @NonNull
    String mToId;

    public OutgoingMessage(@NonNull String to, @NonNull String toId, @Type @NonNull String type, @NonNull String text) {
        super(type, text);
        mTo = to;
        mToId = toId;
    }

    /**
     * super(in) must run first because Message's fields precede mTo and mToId in the parcel.
     */
    protected OutgoingMessage(Parcel in) {
        super(in);
        mTo = in.readString();
        mToId = in.readString();
    }

    @NonNull
    @Override
    public String getType() {
        return mType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mTo);
        dest.writeString(mToId);
    }

    /**
     * The destination constant becomes the key. For example, TO_ADVERT with id "42" gives
     * {"advert_id": "42", "type": ..., "message": ...}. A to value of "type" or "message" would be
     * overwritten by the later puts.
     */
    public Map<String, Object> toRequestBody() {
        Map<String, Object> body = new HashMap<>(3);
        body.put(mTo, mToId);
        body.put("type", mType);
        body.put("message", mText);
        return body;
    }
}
