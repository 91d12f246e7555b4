/*
 * Parses a string as a signed double and accepts it only when it is at least a stored lower bound.
 * The parent class keeps the bound, which also appears in the name and is carried through parcels.
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;
import android.os.Parcelable;

public class NumberMinValidator extends ValueValidator {
    public static final String NUMBER_MIN_VALIDATOR = "numbermin";

    public NumberMinValidator(double value) {
        super(value);
        mName = NUMBER_MIN_VALIDATOR + "(" + value + ")";
    }

    @Override
    double defaultInvalidValue() {
        return Double.MIN_VALUE;
    }

    @Override
    public boolean isValid(String value) {
        boolean valid = false;
        if (value != null && value.length() != 0) {
            // Double.parseDouble accepts more than the digit scanner does, such as exponent forms
            // like "2e1" (20.0) and leading or trailing whitespace.
            double tempValue = ValidatorHelper.signedNumeric(value);
            // The parse-failure marker Double.MIN_VALUE is rejected. With a bound of 0, "0" and
            // "3" pass while "-1" and "x" fail.
            valid = tempValue != Double.MIN_VALUE && tempValue >= mValue;
        }
        return valid;
    }

    // Parcelable related fields

    public NumberMinValidator(Parcel source) {
        super(source);
    }

    public static final Parcelable.Creator<NumberMinValidator> CREATOR = new Parcelable.Creator<NumberMinValidator>() {
        @Override
        public NumberMinValidator createFromParcel(Parcel source) {
            return new NumberMinValidator(source);
        }

        @Override
        public NumberMinValidator[] newArray(int size) {
            return new NumberMinValidator[size];
        }
    };
}
