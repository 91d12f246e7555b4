/*
 * Accepts only strings that form a real calendar date written as a four-digit year, two-digit
 * month and two-digit day joined by hyphens. The validator holds no data beyond its fixed name, so
 * unparcelling simply builds a new instance.
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateValidator extends NameValidator {
    public static final String DATE_VALIDATOR = "date";

    public DateValidator() {
        mName = DATE_VALIDATOR;
    }

    @Override
    public boolean isValid(String value) {
        boolean valid = false;
        if (value != null && value.length() >= 0)
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Strict parsing rejects out-of-range fields such as month 13 or day 32 rather
                // than rolling them over into the next month or year.
                sdf.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                // parse stops at the first character it cannot use rather than failing, so the
                // index check is what rejects trailing text after an otherwise valid date.
                valid = sdf.parse(value, pos) != null && pos.getIndex() == value.length();
            } catch (Exception e) {
                // silently fail
            }
        return valid;
    }

    // Parcelable related fields

    public static final Parcelable.Creator<DateValidator> CREATOR = new Parcelable.Creator<DateValidator>() {
        @Override
        public DateValidator createFromParcel(Parcel source) {
            return new DateValidator();
        }

        @Override
        public DateValidator[] newArray(int size) {
            return new DateValidator[size];
        }
    };
}
