/*
 * One page of balance operations together with its limit, offset and total count, parcelable so it
 * can move between Android components. The operations list goes into the parcel as a generic list,
 * and each BalanceOperation is written through its own Parcelable code.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class BalanceResponse implements Parcelable {
    //Strings
    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";
    public static final String NB_TOTAL = "nbTotal";
    public static final String ITEMS = "items";
    //Fields
    private List<BalanceOperation> mBalanceOperations;
    private int mLimit;
    private int mOffset;
    private int mTotal;

    public BalanceResponse(int limit, int offset, int total,
                           @NonNull List<BalanceOperation> balanceOperations) {
        this.mLimit = limit;
        this.mOffset = offset;
        this.mTotal = total;
        // The list is stored by reference, so later changes to the caller's list show through
        // getBalanceOperations.
        this.mBalanceOperations = balanceOperations;
    }

    public BalanceResponse(Parcel pc) {
        this.mLimit = pc.readInt();
        this.mOffset = pc.readInt();
        this.mTotal = pc.readInt();
        this.mBalanceOperations = new ArrayList<>();
        // The class loader of BalanceResponse is passed so readList can rebuild BalanceOperation
        // items from the same package. The three ints must be read before the list, mirroring
        // writeToParcel.
        pc.readList(mBalanceOperations, getClass().getClassLoader());
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        this.mLimit = limit;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        this.mTotal = total;
    }

    public List<BalanceOperation> getBalanceOperations() {
        // Returns the stored list itself, not a copy.
        return mBalanceOperations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mLimit);
        dest.writeInt(mOffset);
        dest.writeInt(mTotal);
        dest.writeList(mBalanceOperations);
    }

    public static final Parcelable.Creator<BalanceResponse> CREATOR = new Parcelable.Creator<BalanceResponse>() {
        @Override
        public BalanceResponse createFromParcel(Parcel pc) {
            return new BalanceResponse(pc);
        }

        @Override
        public BalanceResponse[] newArray(int size) {
            return new BalanceResponse[size];
        }
    };
}
