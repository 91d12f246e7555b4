/*
 * Pairs a counter with the search response holding its ads, plus a loading flag, and answers
 * offset, label and ad queries by delegating to those two objects. The flag starts false after the
 * main constructor, can be changed through setIsLoading, and is carried through parcelling as one
 * byte after the two nested objects.
 */
package kz.dalteto.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.Counter;
import kz.albevo.sdk.api.models.search.SearchResponse;

public class CounterMyAdvertsResponse implements Parcelable {

    /**
     * Byte written for a true loading flag; any other byte reads back as false.
     */
    private static final byte IS_LOADING = 1;
    private Counter mCounter;
    private SearchResponse mSearchResponse;
    private boolean mIsLoading;

    /**
     * The getters delegate without null checks, so both arguments must be non-null.
     */
    public CounterMyAdvertsResponse(@NonNull Counter counter, @NonNull SearchResponse searchResponse) {
        mCounter = counter;
        mSearchResponse = searchResponse;
    }

    public long getOffset() {
        return mSearchResponse.getOffset();
    }

    public String getLabel() {
        return mCounter.getLabel();
    }

    public List<Advertisement> getAdvertisements() {
        return mSearchResponse.getAdvertisements();
    }

    public Counter getCounter() {
        return mCounter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mCounter, flags);
        dest.writeParcelable(mSearchResponse, flags);
        // Write order is counter, search response, then flag; the Parcel constructor reads in the
        // same order.
        dest.writeByte(mIsLoading ? IS_LOADING : (byte) 0);
    }

    public CounterMyAdvertsResponse(Parcel in) {
        // Both nested objects are read with this class's loader, which must be able to load the
        // Counter and SearchResponse classes.
        this.mCounter = in.readParcelable(getClass().getClassLoader());
        this.mSearchResponse = in.readParcelable(getClass().getClassLoader());
        this.mIsLoading = in.readByte() == IS_LOADING;
    }

    public static final Parcelable.Creator<CounterMyAdvertsResponse> CREATOR
            = new Parcelable.Creator<CounterMyAdvertsResponse>() {
        public CounterMyAdvertsResponse createFromParcel(Parcel in) {
            return new CounterMyAdvertsResponse(in);
        }

        public CounterMyAdvertsResponse[] newArray(int size) {
            return new CounterMyAdvertsResponse[size];
        }
    };

    /**
     * Besides a parcel, this is the only way the flag changes after construction.
     */
    public void setIsLoading(boolean isLoading) {
        this.mIsLoading = isLoading;
    }

    public boolean isLoading() {
        return mIsLoading;
    }
}
