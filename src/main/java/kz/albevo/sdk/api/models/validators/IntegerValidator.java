/*
 * Accepts an optionally negative whole number made only of ASCII digits, using the shared scanner
 * with both flags off. Unparcelling restores a fresh instance.
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;
import android.os.Parcelable;

public class IntegerValidator extends NameValidator {
    public static final String INTEGER_VALIDATOR = "integer";

    public IntegerValidator() {
        mName = INTEGER_VALIDATOR;
    }

    @Override
    public boolean isValid(String value) {
        // No decimal point is allowed, so "12" and "-7" pass while "1.0" and "+5" fail. There is
        // no range limit, so a very long digit string still passes.
        return ValidatorHelper.isNumber(value, false, false);
    }

    // Parcelable related fields

    public static final Parcelable.Creator<IntegerValidator> CREATOR = new Parcelable.Creator<IntegerValidator>() {
        @Override
        public IntegerValidator createFromParcel(Parcel source) {
            return new IntegerValidator();
        }

        @Override
        public IntegerValidator[] newArray(int size) {
            return new IntegerValidator[size];
        }
    };
}
