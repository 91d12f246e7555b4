/*
 * Parses a string as a signed double and accepts it only when it does not exceed a stored upper
 * bound. The bound lives in the parent class, is written into the name, and travels through
 * parcels with it.
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;
import android.os.Parcelable;

public class NumberMaxValidator extends ValueValidator {
    public static final String NUMBER_MAX_VALIDATOR = "numbermax";

    public NumberMaxValidator(double value) {
        super(value);
        mName = NUMBER_MAX_VALIDATOR + "(" + value + ")";
    }

    @Override
    double defaultInvalidValue() {
        return Double.MAX_VALUE;
    }

    @Override
    public boolean isValid(String value) {
        boolean valid = false;
        if (value != null && value.length() != 0) {
            // Parsing goes through Double.parseDouble rather than the character scanner, so forms
            // like "1e3" (1000.0) and surrounding whitespace are accepted.
            double tempValue = ValidatorHelper.signedNumeric(value);
            // A failed parse returns Double.MIN_VALUE, which is rejected here. With a bound of 10,
            // "9.5" and "10" pass while "10.1" and "abc" fail.
            valid = tempValue != Double.MIN_VALUE && tempValue <= mValue;
        }
        return valid;
    }

    // Parcelable related fields

    public NumberMaxValidator(Parcel source) {
        super(source);
    }

    public static final Parcelable.Creator<NumberMaxValidator> CREATOR = new Parcelable.Creator<NumberMaxValidator>() {
        @Override
        public NumberMaxValidator createFromParcel(Parcel source) {
            return new NumberMaxValidator(source);
        }

        @Override
        public NumberMaxValidator[] newArray(int size) {
            return new NumberMaxValidator[size];
        }
    };
}
