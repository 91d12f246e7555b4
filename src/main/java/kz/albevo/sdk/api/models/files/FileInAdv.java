/*
 * Holds a file attached to an advert and carries it between Android components as a Parcelable.
 * The id, MIME type, URL and size are fixed at construction; only the moderation flag changes
 * afterwards. writeToParcel and the Parcel constructor must keep the same field order, because
 * Photo appends its own fields after these.
 */
package kz.albevo.sdk.api.models.files;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file attached to an advert. Files that are not images stay of this type; images are
 * {@link Photo}s.
 */
public class FileInAdv implements Parcelable {

    private final long mId;
    private final String mMimeType;
    private final String mPath;
    private final long mSize;
    /**
     * Not a constructor argument, so it starts false until setModerated is called.
     */
    private boolean mIsModerated;

    public FileInAdv(long id, String mimeType, String path, long size) {
        mId = id;
        mMimeType = mimeType;
        mPath = path;
        mSize = size;
    }

    protected FileInAdv(Parcel in) {
        mId = in.readLong();
        mMimeType = in.readString();
        mPath = in.readString();
        mSize = in.readLong();
        // The flag travels as one byte, and only 1 reads back as true, matching the 1 or 0 written
        // below.
        mIsModerated = in.readByte() == 1;
    }

    public long getId() {
        return mId;
    }

    /**
     * The file's URL.
     */
    public String getPath() {
        return mPath;
    }

    public boolean isModerated() {
        return mIsModerated;
    }

    public void setModerated(boolean moderated) {
        mIsModerated = moderated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mMimeType);
        dest.writeString(mPath);
        dest.writeLong(mSize);
        dest.writeByte((byte) (mIsModerated ? 1 : 0));
    }

    /**
     * Reads only the base fields, so a parcel holding a Photo must be read with Photo.CREATOR or
     * the extra fields are left unread.
     */
    public static final Parcelable.Creator<FileInAdv> CREATOR = new Parcelable.Creator<FileInAdv>() {
        @Override
        public FileInAdv createFromParcel(Parcel in) {
            return new FileInAdv(in);
        }

        @Override
        public FileInAdv[] newArray(int size) {
            return new FileInAdv[size];
        }
    };
}
