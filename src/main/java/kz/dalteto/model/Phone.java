/*
 * A phone number with an optional input Mask and flags marking WhatsApp and Viber, made parcelable
 * for passing between Android components. isValid accepts any number when there is no mask and
 * otherwise asks the mask. The Parcel constructor and writeToParcel handle the fields in the same
 * order: number, mask, WhatsApp, Viber.
 */
package kz.dalteto.model;

import android.os.Parcel;
import android.os.Parcelable;

import kz.albevo.sdk.api.models.Mask;

public class Phone implements Parcelable {

    private String mNumber;
    private Mask mMask;
    private boolean mWhatsapp;
    private boolean mViber;

    /**
     * Both messenger flags start false.
     */
    public Phone(String phone, Mask mask) {

        mNumber = phone;
        mMask = mask;

    }

    /**
     * Must read in the order writeToParcel writes; each flag comes back true for any nonzero byte.
     */
    protected Phone(Parcel in) {
        mNumber = in.readString();
        mMask = in.readParcelable(Mask.class.getClassLoader());
        mWhatsapp = in.readByte() != 0;
        mViber = in.readByte() != 0;
    }

    public String getNumber() {
        return mNumber;
    }

    public Mask getMask() {
        return mMask;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void setMask(Mask mask) {
        mMask = mask;
    }

    /**
     * With a null mask every number counts as valid, a null number included.
     */
    public boolean isValid() {
        return mMask == null || mMask.isValid(mNumber);
    }

    public boolean isWhatsapp() {
        return mWhatsapp;
    }

    public void setWhatsapp(boolean whatsapp) {
        mWhatsapp = whatsapp;
    }

    public boolean isViber() {
        return mViber;
    }

    public void setViber(boolean viber) {
        mViber = viber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNumber);
        dest.writeParcelable(mMask, flags);
        // Flags travel as bytes 1 or 0, matching the nonzero test on reading.
        dest.writeByte((byte) (mWhatsapp ? 1 : 0));
        dest.writeByte((byte) (mViber ? 1 : 0));
    }

    public static final Creator<Phone> CREATOR = new Creator<Phone>() {
        @Override
        public Phone createFromParcel(Parcel in) {
            return new Phone(in);
        }

        @Override
        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };

    @Override
    public String toString() {
        return "Phone{" +
                "mNumber='" + mNumber + '\'' +
                ", mMask=" + mMask +
                ", mWhatsapp=" + mWhatsapp +
                ", mViber=" + mViber +
                '}';
    }
}
