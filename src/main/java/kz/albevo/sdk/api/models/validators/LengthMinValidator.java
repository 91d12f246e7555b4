/*
 * Requires a string to have at least a given number of characters. The parent stores the threshold
 * as a double, and it appears in the name, for example "lengthmin(3.0)".
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;
import android.os.Parcelable;

public class LengthMinValidator extends ValueValidator {
    public static final String LENGTH_MIN_VALIDATOR = "lengthmin";

    public LengthMinValidator(double value) {
        super(value);
        mName = LENGTH_MIN_VALIDATOR + "(" + value + ")";
    }

    @Override
    public boolean isValid(String value) {
        // Length is counted on the raw string, so spaces count toward the minimum; null always
        // fails.
        return value != null && value.length() >= mValue;
    }

    @Override
    double defaultInvalidValue() {
        // Fallback for an unparseable threshold. Double.MIN_VALUE is the smallest positive double,
        // so any non-empty string meets it and an empty string does not.
        return Double.MIN_VALUE;
    }

    // Parcelable related fields

    public LengthMinValidator(Parcel source) {
        // The parent reads the threshold back in the same order it was written.
        super(source);
    }

    public static final Parcelable.Creator<LengthMinValidator> CREATOR = new Parcelable.Creator<LengthMinValidator>() {
        @Override
        public LengthMinValidator createFromParcel(Parcel source) {
            return new LengthMinValidator(source);
        }

        @Override
        public LengthMinValidator[] newArray(int size) {
            return new LengthMinValidator[size];
        }
    };
}
