/*
 * Immutable record of one balance operation (id, sign, amount and date as strings, comment, advert
 * id, type) that Android can pass through parcels. Besides plain getters it offers two derived
 * views: getFormattedDate turns the stored ISO 8601 date into a display string once and caches it,
 * and isFree checks the type against a fixed list of type codes.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

public class BalanceOperation implements Parcelable {
    //Strings
    private static final List<String> FREE_OPERATIONS =
            Arrays.asList("re", "auto-re", "unset-auto-re", "unset-s");
    public static final String ADVERT_ID = "advert_id";
    public static final String AMOUNT = "amount";
    public static final String COMMENT = "comment";
    public static final String CREATED_AT = "created_at";
    public static final String ID = "id";
    public static final String SIGN = "sign";
    public static final String TYPE = "type";
    public static final String DEBIT_OPERATION = "debit";
    public static final String CREDIT_OPERATION = "credit";
    public static final String ALL_OPERATION = "all";
    public static final int POSITIVE_SIGN = 1;
    //Constants
    public static final String QUERY_KEY = "query";
    @Retention(RetentionPolicy.SOURCE)
    public @interface OperationType {
    }
    public final long mId;
    /**
     * Parcels carry this as a byte: 1 for true, 0 for false.
     */
    public final boolean mPositive;
    public final String mSum;
    public final String mDate;
    public final String mComment;
    public final long mAdvertId;
    public final String mType;
    /**
     * Cache for getFormattedDate. It is not parcelled, so a copy read from a parcel formats its
     * date again on first use.
     */
    public String mFormattedDate;

    public BalanceOperation(long id, boolean positive, String sum, String date, String comment,
                            long advertId, String type) {
        this.mId = id;
        this.mPositive = positive;
        this.mSum = sum;
        this.mDate = date;
        this.mComment = comment;
        this.mAdvertId = advertId;
        this.mType = type;
    }

    public BalanceOperation(Parcel pc) {
        mId = pc.readLong();
        // Any byte other than 1 reads back as false. Reads follow the exact order of
        // writeToParcel; changing one side alone shifts every later field.
        mPositive = pc.readByte() == 1;
        mSum = pc.readString();
        mDate = pc.readString();
        mComment = pc.readString();
        mAdvertId = pc.readLong();
        mType = pc.readString();
    }

    public boolean isPositive() {
        return mPositive;
    }

    public String getSum() {
        return mSum;
    }

    public long getAdvertId() {
        return mAdvertId;
    }

    @NonNull
    public String getFormattedDate() {
        if (mFormattedDate == null) {
            String dateFormat = "d MMMM yyyy HH:mm";
            // Set to empty before parsing, so on a ParseException the empty string is cached and
            // returned. This keeps the result non-null and skips the parse on later calls.
            mFormattedDate = "";
            try {
                // Parses mDate as ISO 8601, then renders it with the pattern "d MMMM yyyy HH:mm"
                // in the device's default locale: day, month name, year and 24-hour time.
                Date dateFull = Utils.formatDate(mDate, "iso_8601");
                mFormattedDate = Utils
                        .formatDate(dateFull, dateFormat, Locale.getDefault());
            } catch (ParseException e) {
                Logger.e("TAG", "Parsing date error " + mDate, e);
            }
        }
        return mFormattedDate;
    }

    public String getComment() {
        return mComment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeByte((byte) (mPositive ? 1 : 0));
        dest.writeString(mSum);
        dest.writeString(mDate);
        dest.writeString(mComment);
        dest.writeLong(mAdvertId);
        dest.writeString(mType);
    }

    public static final Creator<BalanceOperation> CREATOR = new Creator<BalanceOperation>() {
        @Override
        public BalanceOperation createFromParcel(Parcel pc) {
            return new BalanceOperation(pc);
        }

        @Override
        public BalanceOperation[] newArray(int size) {
            return new BalanceOperation[size];
        }
    };

    @Override
    public String toString() {
        return "BalanceOperation{" +
                "id=" + mId +
                ", positive='" + mPositive + '\'' +
                ", sum='" + mSum + '\'' +
                ", date='" + mDate + '\'' +
                ", comment='" + mComment + '\'' +
                ", advertId='" + mAdvertId + '\'' +
                ", type='" + mType + '\'' +
                '}';
    }

    /**
     * Бесплатная операция
     * @return true, если тип операции входит в список бесплатных
     */
    public boolean isFree(){
        // A null mType is not in the list, so it yields false.
        return FREE_OPERATIONS.contains(mType);
    }
}
