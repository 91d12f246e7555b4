/*
 * Holds one page of conversation threads with total, unread, offset and limit counts plus a status
 * string. It can be passed as a Parcel or Java-serialized. writeToParcel and the Parcel
 * constructor must keep the same field order, since a Parcel is read back strictly in sequence.
 * CREATOR is the hook Android uses to rebuild instances and arrays from a Parcel.
 */
package kz.dalteto.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.List;

public class ConversationResponse implements Parcelable, Serializable {
    public static final String TOTAL = "nbTotal";
    public static final String UNREAD = "nbUnread";
    public static final String OFFSET = "offset";
    public static final String LIMIT = "limit";
    public static final String STATUS = "status";
    public static final String ERROR = "error";
    public static final String THREADS = "threads";

    /**
     * Required static field name for Parcelable; the two methods delegate to the Parcel
     * constructor or allocate a null-filled array of the given size.
     */
    public static final Parcelable.Creator<ConversationResponse> CREATOR = new Parcelable.Creator<ConversationResponse>() {
        @Override
        public ConversationResponse createFromParcel(Parcel in) {
            return new ConversationResponse(in);
        }

        @Override
        public ConversationResponse[] newArray(int size) {
            return new ConversationResponse[size];
        }
    };

    private long total;

    private long unread;

    private long offset;

    private long limit;

    @NonNull
    private String status;

    @Nullable
    private List<Conversation> conversations;

    public ConversationResponse(long total, long unread, long offset, long limit, @NonNull String status, @Nullable List<Conversation> conversations) {
        this.total          = total;
        this.unread         = unread;
        this.offset         = offset;
        this.limit          = limit;
        this.status         = status;
        this.conversations  = conversations;
    }

    /**
     * Reads in the exact order writeToParcel writes; swapping two longs would silently mix up the
     * counts rather than fail.
     */
    public ConversationResponse(Parcel in) {
        total           = in.readLong();
        unread          = in.readLong();
        offset          = in.readLong();
        limit           = in.readLong();
        status          = in.readString();
        // A null list written by writeTypedList comes back as null here, so conversations keeps
        // its nullable contract.
        conversations   = in.createTypedArrayList(Conversation.CREATOR);
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * No setter exists, so the unread count is fixed once built.
     */
    public long getUnread() {
        return unread;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    @NonNull
    public String getStatus() {
        return status;
    }

    public void setStatus(@NonNull String status) {
        this.status = status;
    }

    @Nullable
    public List<Conversation> getConversations() {
        return conversations;
    }

    public void setConversations(@NonNull List<Conversation> conversations) {
        this.conversations = conversations;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(total);
        dest.writeLong(unread);
        dest.writeLong(offset);
        dest.writeLong(limit);
        dest.writeString(status);
        dest.writeTypedList(conversations);
    }
}
