/*
 * Holds one payment option: a label, a name, a form URL, optional success and error URLs and a
 * price, and lets it pass through Android Parcels. The class exposes no setters, so its values are
 * fixed once the object is built. The Parcel constructor must read the fields in the same order
 * that writeToParcel writes them.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class PaymentMethod implements Parcelable {
    /**
     * Key strings for each field; none of them is referenced inside this class.
     */
    public static final String LABEL = "label";
    public static final String NAME = "name";
    public static final String FORM_URL = "formUrl";
    public static final String SUCCESS_URL = "successUrl";
    public static final String ERROR_URL = "errorUrl";
    public static final String PRICE = "price";

    /**
     * Sentinel price constant, -1; the class stores and returns it like any other price without
     * checking for it.
     */
    public static final int PRICE_INDEFINITE = -1;

    private String mLabel;
    private String mName;
    private String mFormUrl;

    private String mSuccessUrl;
    private String mErrorUrl;

    private int mPrice;

    public PaymentMethod(@NonNull String label,
                         @NonNull String name,
                         @NonNull String formUrl,
                         @Nullable String successUrl,
                         @Nullable String errorUrl,
                         int price) {
        this.mLabel = label;
        this.mName = name;
        this.mFormUrl = formUrl;
        this.mSuccessUrl = successUrl;
        this.mErrorUrl = errorUrl;
        this.mPrice = price;
    }

    /**
     * Reads the six fields in writeToParcel's order; the success and error URLs can come back null
     * because the constructor allows them to be null.
     */
    protected PaymentMethod(Parcel in) {
        mLabel = in.readString();
        mName = in.readString();
        mFormUrl = in.readString();
        mSuccessUrl = in.readString();
        mErrorUrl = in.readString();
        mPrice = in.readInt();
    }

    @NonNull
    public String getLabel() {
        return mLabel;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getFormUrl() {
        return mFormUrl;
    }

    @Nullable
    public String getSuccessUrl() {
        return mSuccessUrl;
    }

    @Nullable
    public String getErrorUrl() {
        return mErrorUrl;
    }

    public int getPrice() {
        return mPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild PaymentMethod objects and arrays from a Parcel through the protected
     * Parcel constructor.
     */
    public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(Parcel in) {
            return new PaymentMethod(in);
        }

        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeString(mName);
        dest.writeString(mFormUrl);
        dest.writeString(mSuccessUrl);
        dest.writeString(mErrorUrl);
        dest.writeInt(mPrice);
    }
}
