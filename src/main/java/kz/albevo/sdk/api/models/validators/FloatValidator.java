/*
 * Accepts a plain decimal number, optionally negative and with at most one decimal point, by
 * calling the shared character scanner with the floating flag on. Nothing is parcelled.
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;
import android.os.Parcelable;

public class FloatValidator extends NameValidator {
    public static final String FLOAT_VALIDATOR = "float";

    public FloatValidator() {
        mName = FLOAT_VALIDATOR;
    }

    @Override
    public boolean isValid(String value) {
        // Only digits, a leading minus and one point are allowed, so "-3.5" passes while "1e3"
        // fails.
        return ValidatorHelper.isNumber(value, false, true);
    }

    // Parcelable related fields

    public static final Parcelable.Creator<FloatValidator> CREATOR = new Parcelable.Creator<FloatValidator>() {
        @Override
        public FloatValidator createFromParcel(Parcel source) {
            return new FloatValidator();
        }

        @Override
        public FloatValidator[] newArray(int size) {
            return new FloatValidator[size];
        }
    };
}
