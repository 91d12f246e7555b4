/*
 * Rejects null and strings that consist only of whitespace. The validator carries no data of its
 * own, so unparcelling only rebuilds the fixed name.
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;
import android.os.Parcelable;

public class NotEmptyValidator extends NameValidator {
    public static final String NOT_EMPTY_VALIDATOR = "notempty";

    public NotEmptyValidator() {
        mName = NOT_EMPTY_VALIDATOR;
    }

    @Override
    public boolean isValid(String value) {
        // trim() strips characters up to and including space from both ends, so "   " fails while
        // " a " passes.
        return value != null && value.trim().length() > 0;
    }

    // Parcelable related fields

    public static final Parcelable.Creator<NotEmptyValidator> CREATOR = new Parcelable.Creator<NotEmptyValidator>() {
        @Override
        public NotEmptyValidator createFromParcel(Parcel source) {
            return new NotEmptyValidator();
        }

        @Override
        public NotEmptyValidator[] newArray(int size) {
            return new NotEmptyValidator[size];
        }
    };
}
