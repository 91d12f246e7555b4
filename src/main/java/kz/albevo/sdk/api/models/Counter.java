/*
 * Pairs an advert status with a count and an optional display label, parcelable for passing
 * between Android components. The nested Status enum ties each status to a Storage value. For the
 * statuses that share Storage.TEMP, it also adds an Advertisement.StatusName that tells them
 * apart.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Locale;

import kz.albevo.sdk.api.Storage;

public class Counter implements Parcelable {
    private final Status mStatus;
    private long mCount;
    /**
     * Optional; while it is null, getLabel falls back to the lower-cased status name.
     */
    private String label;

    public Counter(Status status, long count) {
        this.mStatus = status;
        this.mCount = count;
    }

    protected Counter(Parcel in) {
        // Reads the lower-cased name written by writeToParcel and maps it back through getStatus,
        // so the status round-trips by name.
        mStatus = Status.getStatus(in.readString());
        mCount = in.readLong();
        label = in.readString();
    }

    public Status getStatus() {
        return mStatus;
    }

    public long getCount() {
        return mCount;
    }

    @NonNull
    public String getLabel() {
        return label != null ? label : mStatus.nameLowerCased();
    }

    public void setLabel(@NonNull String label) {
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mStatus.nameLowerCased());
        dest.writeLong(mCount);
        dest.writeString(label);
    }

    public static final Creator<Counter> CREATOR = new Creator<Counter>() {
        @Override
        public Counter createFromParcel(Parcel in) {
            return new Counter(in);
        }

        @Override
        public Counter[] newArray(int size) {
            return new Counter[size];
        }
    };

    /**
     * LIVE, ARCHIVE and DELETE have no StatusName; MODER, LIMIT_PAY, DRAFT and REJECTED share
     * Storage.TEMP and differ only by StatusName.
     */
    public enum Status {
        LIVE(Storage.LIVE, null),
        MODER(Storage.TEMP, Advertisement.StatusName.MODER),
        ARCHIVE(Storage.ARCHIVE, null),
        LIMIT_PAY(Storage.TEMP, Advertisement.StatusName.LIMIT_PAY),
        DRAFT(Storage.TEMP, Advertisement.StatusName.DRAFT),
        REJECTED(Storage.TEMP, Advertisement.StatusName.REJECTED),
        DELETE(Storage.DELETE, null);

        public final Storage storageId;

        public final Advertisement.StatusName statusName;

        Status(Storage storage, Advertisement.StatusName status) {
            storageId = storage;
            statusName = status;
        }

        public String nameLowerCased() {
            // Locale.ROOT keeps case conversion independent of the device language, so names parse
            // back the same everywhere.
            return name().toLowerCase(Locale.ROOT);
        }

        public static Status getStatus(String name) {
            // valueOf throws IllegalArgumentException for a name that matches no constant; for
            // example, "live" gives LIVE, but "lived" fails.
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }
}
