/*
 * Holds a price table that maps service names to integer costs, plus one long value for when
 * restore becomes available, and carries both across Android parcels. Callers fill costs with
 * putServiceCost and read them back one at a time or as a copied map, so edits to a returned map
 * leave the stored table unchanged.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class ApsPrice implements Parcelable {
    public static final String AFTER_KEY = "after";
    public static final String RE_KEY = "re";
    /**
     * Initial value of mRestoreAvailableAfter, kept until setRestoreAvailableAfter or a parcel
     * supplies another.
     */
    public static final long DEFAULT_AFTER = -1;

    private Map<String, Integer> mServiceCosts = new HashMap<>();

    private long mRestoreAvailableAfter = DEFAULT_AFTER;

    public ApsPrice(){}
    
    protected ApsPrice(Parcel in) {
        // Field initializers run before this body, so mServiceCosts is already an empty HashMap
        // for readMap to fill. The map must be read before the long, matching writeToParcel.
        in.readMap(mServiceCosts, getClass().getClassLoader());
        mRestoreAvailableAfter = in.readLong();
    }

    public void putServiceCost(@NonNull String serviceName, int cost) {
        mServiceCosts.put(serviceName, cost);
    }

    public Map<String, Integer> getServiceCosts() {
        return new HashMap<>(mServiceCosts);
    }

    @Nullable
    public Integer getServiceCost(@NonNull String serviceName) {
        // Returns null when no cost was put for serviceName.
        return mServiceCosts.get(serviceName);
    }

    public void setRestoreAvailableAfter(long restoreAvailableAfter) {
        mRestoreAvailableAfter = restoreAvailableAfter;
    }

    public long getRestoreAvailableAfter() {
        return mRestoreAvailableAfter;
    }

    @Override
    public String toString() {
        return "Price{" +
                "mServiceCosts=" + mServiceCosts +
                ", mRestoreAvailableAfter=" + mRestoreAvailableAfter +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mServiceCosts);
        dest.writeLong(mRestoreAvailableAfter);
    }

    public static final Parcelable.Creator<ApsPrice> CREATOR = new Parcelable.Creator<ApsPrice>() {
        @Override
        public ApsPrice createFromParcel(Parcel in) {
            return new ApsPrice(in);
        }

        @Override
        public ApsPrice[] newArray(int size) {
            return new ApsPrice[size];
        }
    };
}
