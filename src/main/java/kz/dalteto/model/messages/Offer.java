/*
 * Holds one price offer as a price string, a status code and an is-other flag, and carries them
 * across processes as a Parcelable and through Java serialization. The Parcel constructor and
 * writeToParcel must stay mirrored: a string, then an int, then a byte. equals and hashCode both
 * cover all three fields, so two offers match only when price, status and flag all agree.
 */
package kz.dalteto.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Offer implements Parcelable, Serializable {
    public static final String IS_OTHER = "is_other";
    public static final String PRICE = "price";
    public static final String STATUS = "status";
    public static final String OFFER = "offer";

    /**
     * Status codes accepted by the Status annotation; getStatus returns one of these by contract.
     */
    public static final int NOT_OFFERED = 0;
    public static final int CREATED = 1;
    public static final int ACCEPTED = 2;
    public static final int DECLINED = 3;
    public static final int DONE = 4;

    /**
     * With SOURCE retention the check is only made by lint at build time, so at run time a value
     * such as 7 passed in or read from a parcel is stored unchanged.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NOT_OFFERED, CREATED, ACCEPTED, DECLINED, DONE})
    public @interface Status {
    }

    public static final Parcelable.Creator<Offer> CREATOR = new Creator<Offer>() {
        @Override
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };

    @NonNull
    private String mPrice;
    private int mStatus;
    private boolean mIsOther;

    /**
     * Delegates with isOther set to false.
     */
    public Offer(@NonNull String price, @Status int status) {
        this(price, status, false);
    }

    public Offer(@NonNull String price, @Status int status, boolean isOther) {
        this.mPrice = price;
        this.mStatus = status;
        this.mIsOther = isOther;
    }

    /**
     * Reads in the exact order writeToParcel writes: string, int, byte; reordering either side
     * makes every field come back wrong.
     */
    protected Offer(Parcel in) {
        mPrice = in.readString();
        mStatus = in.readInt();
        // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
        mIsOther = in.readByte() != 0;
    }

    @NonNull
    public String getPrice() {
        return mPrice;
    }

    @Status
    public int getStatus() {
        return mStatus;
    }

    public boolean isOther() {
        return mIsOther;
    }

    /**
     * Mutates in place and returns this for chaining; since mIsOther feeds hashCode, changing it
     * while the offer sits in a hash-based collection leaves it under the old hash.
     */
    public Offer setOther(boolean other) {
        mIsOther = other;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPrice);
        dest.writeInt(mStatus);
        dest.writeByte((byte) (mIsOther ? 1 : 0));
    }

    @Override
    public String toString() {
        return "Offer{" +
                "mPrice='" + mPrice + '\'' +
                ", mStatus='" + mStatus + '\'' +
                ", mIsOther=" + mIsOther +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Offer)) return false;

        Offer offer = (Offer) o;

        if (mStatus != offer.mStatus) return false;
        if (mIsOther != offer.mIsOther) return false;
        // Relies on mPrice being non-null; a null price would throw here.
        return mPrice.equals(offer.mPrice);

    }

    @Override
    public int hashCode() {
        // Example: price "5" has hash 53, status CREATED gives 31*53+1 = 1644, and isOther true
        // gives 31*1644+1 = 50965.
        int result = mPrice.hashCode();
        result = 31 * result + mStatus;
        result = 31 * result + (mIsOther ? 1 : 0);
        return result;
    }
}
