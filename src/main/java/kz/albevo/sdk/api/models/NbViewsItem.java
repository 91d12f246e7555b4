/*
 * Holds two counts for one item, total views and phone views, and carries them as a `Parcelable`.
 * The parcel constructor reads the two longs in the same order `writeToParcel` writes them.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class NbViewsItem implements Parcelable {

    private long mNbViews;
    private long mNbPhoneViews;

    /**
     * Reads views first, then phone views, to match `writeToParcel`.
     */
    protected NbViewsItem(Parcel in) {
        this.mNbViews = in.readLong();
        this.mNbPhoneViews = in.readLong();
    }

    public NbViewsItem(long nbViews, long nbPhoneViews) {
        this.mNbViews = nbViews;
        this.mNbPhoneViews = nbPhoneViews;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mNbViews);
        dest.writeLong(this.mNbPhoneViews);
    }

    public static final Parcelable.Creator<NbViewsItem> CREATOR = new Parcelable.Creator<NbViewsItem>() {
        @Override
        public NbViewsItem createFromParcel(Parcel in) {
            return new NbViewsItem(in);
        }

        @Override
        public NbViewsItem[] newArray(int size) {
            return new NbViewsItem[size];
        }
    };

    public long getNbViews() {
        return mNbViews;
    }

    public long getNbPhoneViews() {
        return mNbPhoneViews;
    }
}
