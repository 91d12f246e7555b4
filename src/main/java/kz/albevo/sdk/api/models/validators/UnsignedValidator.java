/*
 * Accepts any non-null string that has no minus sign anywhere, without checking whether the rest
 * is a number. Nothing is parcelled beyond the fixed name.
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;
import android.os.Parcelable;

public class UnsignedValidator extends NameValidator {

    public static final String UNSIGNED_VALIDATOR = "unsigned";
    private static final CharSequence UNSIGNED_CHAR = "-";

    public UnsignedValidator() {
        mName = UNSIGNED_VALIDATOR;
    }

    @Override
    public boolean isValid(String value) {
        // The search covers the whole string, so "5-3" and "abc-" both fail while "" and "abc"
        // pass.
        return value != null && !value.contains(UNSIGNED_CHAR);
    }

    // Parcelable related fields

    public static final Parcelable.Creator<UnsignedValidator> CREATOR = new Parcelable.Creator<UnsignedValidator>() {
        @Override
        public UnsignedValidator createFromParcel(Parcel source) {
            return new UnsignedValidator();
        }

        @Override
        public UnsignedValidator[] newArray(int size) {
            return new UnsignedValidator[size];
        }
    };
}
