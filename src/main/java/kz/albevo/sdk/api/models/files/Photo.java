/*
 * Adds an image's pixel size and an optional list of thumbnails to an attached file. Its parcel
 * layout is FileInAdv's fields followed by width, height and the thumbnail list, and the
 * constructor reads them back in that same order. The full-size image URL is simply the inherited
 * path. hasThumbnails treats a null list and an empty one alike.
 */
package kz.albevo.sdk.api.models.files;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * An image attached to an advert, with its size in pixels and its smaller copies.
 */
public class Photo extends FileInAdv implements Parcelable {

    private final long mWidth;
    private final long mHeight;
    @Nullable
    private final ArrayList<Thumbnail> mThumbnails;

    public Photo(long id, String mimeType, String path, long size, long width, long height,
                 @Nullable ArrayList<Thumbnail> thumbnails) {
        super(id, mimeType, path, size);
        mWidth = width;
        mHeight = height;
        mThumbnails = thumbnails;
    }

    /**
     * Reads after FileInAdv's fields, in the order writeToParcel writes.
     */
    public Photo(Parcel in) {
        super(in);
        mWidth = in.readLong();
        mHeight = in.readLong();
        // Parcel gives null here when writeTypedList wrote a null list, so a missing list stays
        // null after the round trip.
        mThumbnails = in.createTypedArrayList(Thumbnail.CREATOR);
    }

    public long getWidth() {
        return mWidth;
    }

    public long getHeight() {
        return mHeight;
    }

    /**
     * URL of the full-size image.
     */
    public String getImagePath() {
        return getPath();
    }

    public boolean hasThumbnails() {
        return mThumbnails != null && !mThumbnails.isEmpty();
    }

    @Nullable
    public List<Thumbnail> getThumbnails() {
        // Returns the stored list itself, so changes to it show in this photo.
        return mThumbnails;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must come first, because the Parcel constructor reads them through
        // super(in) before its own.
        super.writeToParcel(dest, flags);
        dest.writeLong(mWidth);
        dest.writeLong(mHeight);
        dest.writeTypedList(mThumbnails);
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
