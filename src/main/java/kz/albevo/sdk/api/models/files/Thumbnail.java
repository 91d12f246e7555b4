/*
 * Holds one smaller copy of a photo: its URL and its size in pixels. It travels as a Parcelable in
 * the order id, path, width, height, and the Parcel constructor must read in that same order.
 */
package kz.albevo.sdk.api.models.files;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A smaller copy of a photo; the id is the photo's.
 */
public class Thumbnail implements Parcelable {

    private final long mId;
    private final String mPath;
    private final long mWidth;
    private final long mHeight;

    public Thumbnail(long id, String path, long width, long height) {
        mId = id;
        mPath = path;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Must read in the order writeToParcel writes, or each field takes a neighbour's value.
     */
    protected Thumbnail(Parcel in) {
        mId = in.readLong();
        mPath = in.readString();
        mWidth = in.readLong();
        mHeight = in.readLong();
    }

    /**
     * Only the path has a getter; the id, width and height are read only by writeToParcel.
     */
    public String getPath() {
        return mPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mPath);
        dest.writeLong(mWidth);
        dest.writeLong(mHeight);
    }

    public static final Parcelable.Creator<Thumbnail> CREATOR = new Parcelable.Creator<Thumbnail>() {
        @Override
        public Thumbnail createFromParcel(Parcel in) {
            return new Thumbnail(in);
        }

        @Override
        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };
}
