/*
 * Represents a message as received, adding an id, creation and read timestamps as strings, a flag
 * for whether the other side sent it, and the other chat member. The Date getters parse the
 * strings on first use and cache the result. The cache is not parcelled, so an unparcelled copy
 * parses again. Parcel order is the Message fields, id, createdAt, readAt, the flag byte, then
 * mOther. ReviewMessage and ServerOffer append their own fields after this.
 */
package kz.dalteto.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.util.Date;

import kz.albevo.sdk.util.Utils;

public class ServerMessage extends Message implements Parcelable {
    public static final Creator<ServerMessage> CREATOR = new Creator<ServerMessage>() {
        @Override
        public ServerMessage createFromParcel(Parcel pc) {
            return new ServerMessage(pc);
        }

        @Override
        public ServerMessage[] newArray(int size) {
            return new ServerMessage[size];
        }
    };

    public static final String ID = "id";
    public static final String CREATED_AT = "created_at";
    public static final String READ_AT = "read_at";
    public static final String IS_OTHER = "is_other";

    /**
     * Only a byte equal to 1 reads as true; any other value, including 2, reads false.
     */
    private static final int IS_OTHER_TRUE = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

    }

    /**
     * Returns true for five offer type names in any letter case, such as "Offer_Accept". "offer"
     * and null return false, since equalsIgnoreCase(null) is false.
     */
    public static boolean isOfferType(@Type String type) {
        return "offer_create".equalsIgnoreCase(type) ||
                "offer_remind".equalsIgnoreCase(type) ||
                "offer_accept".equalsIgnoreCase(type) ||
                "offer_decline".equalsIgnoreCase(type) ||
                "offer_done".equalsIgnoreCase(type);
    }

    private long mId;
    @Nullable
    private String mCreatedAt;
    @Nullable
    private String mReadAt;
    private boolean mIsOther;

    @Nullable
    protected Conversation.ChatMember mOther;

    /**
     * Parsed from the string fields on first request; null until then and after unparcelling.
     */
    private Date mCreatedAtDate;
    private Date mReadAtDate;

    public ServerMessage(@NonNull @Type String type, @NonNull String text, long id, @Nullable String createdAt,
                         @Nullable String readAt, boolean isOther, @Nullable Conversation.ChatMember other) {
        super(type, text);
        mId = id;
        mCreatedAt = createdAt;
        mReadAt = readAt;
        mIsOther = isOther;
        mOther = other;
    }

    public ServerMessage(Parcel parcel) {
        super(parcel);
        mId = parcel.readLong();
        mCreatedAt = parcel.readString();
        mReadAt = parcel.readString();
        mIsOther = (parcel.readByte() == IS_OTHER_TRUE);
        // This class's loader is used to rebuild the ChatMember, and a null written by
        // writeParcelable reads back as null.
        mOther = parcel.readParcelable(getClass().getClassLoader());
    }

    public long getId() {
        return mId;
    }

    @NonNull
    @Type
    @Override
    public String getType() {
        return mType;
    }

    @Nullable
    public String getCreatedAt() {
        return mCreatedAt;
    }

    @Nullable
    public Date getCreatedAtDate() throws ParseException {
        // A null string returns null without touching the cache. If parsing throws ParseException
        // the cache stays null, so the next call tries again.
        if (mCreatedAt == null) {
            return null;
        } else if (mCreatedAtDate == null) {
            mCreatedAtDate = Utils.formatDate(mCreatedAt, "iso_8601");
        }

        return mCreatedAtDate;
    }

    @Nullable
    public Date getReadAtDate() throws ParseException {
        if (mReadAt == null) {
            return null;
        } else if (mReadAtDate == null) {
            mReadAtDate = Utils.formatDate(mReadAt, "iso_8601");
        }

        return mReadAtDate;
    }

    @Nullable
    public String getReadAt() {
        return mReadAt;
    }

    public boolean isOther() {
        return mIsOther;
    }

    /**
     * Decided from the raw string alone; no date parsing happens.
     */
    public boolean isRead() {
        return mReadAt != null;
    }

    @Nullable
    public Conversation.ChatMember getOther() {
        return mOther;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
        dest.writeString(mCreatedAt);
        dest.writeString(mReadAt);
        dest.writeByte((byte) (mIsOther ? 1 : 0));
        dest.writeParcelable(mOther, flags);
    }
}
