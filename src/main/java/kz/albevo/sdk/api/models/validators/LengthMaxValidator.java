/*
 * Caps a string's character count at a numeric limit held by the parent class. The limit is
 * written into the name, so each distinct cap gets its own name.
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;
import android.os.Parcelable;

public class LengthMaxValidator extends ValueValidator {
    public static final String LENGTH_MAX_VALIDATOR = "lengthmax";


    public LengthMaxValidator(double value) {
        super(value);
        // A limit of 10 gives the name "lengthmax(10.0)", because the double is printed with its
        // fractional part.
        mName = LENGTH_MAX_VALIDATOR + "(" + value + ")";
    }

    @Override
    public boolean isValid(String value) {
        // The int length widens to a double for the comparison; null always fails.
        return value != null && value.length() <= mValue;
    }

    @Override
    public double defaultInvalidValue() {
        // Fallback used when a raw limit cannot be parsed; it leaves no effective cap.
        return Double.MAX_VALUE;
    }

    // Parcelable related fields

    public LengthMaxValidator(Parcel source) {
        super(source);
    }

    public static final Parcelable.Creator<LengthMaxValidator> CREATOR = new Parcelable.Creator<LengthMaxValidator>() {
        @Override
        public LengthMaxValidator createFromParcel(Parcel source) {
            return new LengthMaxValidator(source);
        }

        @Override
        public LengthMaxValidator[] newArray(int size) {
            return new LengthMaxValidator[size];
        }
    };
}
