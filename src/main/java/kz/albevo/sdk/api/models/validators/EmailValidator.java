/*
 * Checks a string against the platform's built-in email address pattern; with no data of its own,
 * unparcelling just builds a fresh instance that has the fixed name.
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Patterns;

public class EmailValidator extends NameValidator {
    public static final String EMAIL_VALIDATOR = "email";

    public EmailValidator() {
        mName = EMAIL_VALIDATOR;
    }

    @Override
    public boolean isValid(String value) {
        // matches() requires the whole string to fit the pattern, and null or empty input fails
        // before the pattern is consulted.
        return value != null && value.length() > 0
                && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    // Parcelable related fields

    public static final Parcelable.Creator<EmailValidator> CREATOR = new Parcelable.Creator<EmailValidator>() {
        @Override
        public EmailValidator createFromParcel(Parcel source) {
            return new EmailValidator();
        }

        @Override
        public EmailValidator[] newArray(int size) {
            return new EmailValidator[size];
        }
    };
}
