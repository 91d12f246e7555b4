/*
 * A Photo to be uploaded, tied to an advert id and tracking whether it has been sent. New
 * instances are typed "image/jpeg" with 0 as the fourth parent argument and null as the last, and
 * start unsent.
 */
package kz.dalteto.model;

import android.os.Parcel;
import android.os.Parcelable;

import kz.albevo.sdk.api.models.files.Photo;

public class PhotoUpload extends Photo {

    private long mAdvertId;
    private boolean mIsSent;

    public PhotoUpload(long advertId, long id, String path, long width, long height) {
        super(id, "image/jpeg", path, 0L, width, height, null);
        mAdvertId = advertId;
        mIsSent = false;
    }

    /**
     * Reads the parent's data before the advert id, mirroring writeToParcel, which writes them in
     * that order.
     */
    public PhotoUpload(Parcel parcel) {
        super(parcel);
        mAdvertId = parcel.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mAdvertId);
    }

    public static final Parcelable.Creator<PhotoUpload> CREATOR = new Parcelable.Creator<PhotoUpload>() {
        @Override
        public PhotoUpload createFromParcel(Parcel pc) {
            return new PhotoUpload(pc);
        }

        @Override
        public PhotoUpload[] newArray(int size) {
            return new PhotoUpload[size];
        }
    };

    public boolean isSent() {
        return mIsSent;
    }

    public void setIsSent(boolean isSent) {
        mIsSent = isSent;
    }

}
