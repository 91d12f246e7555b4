/*
 * Tests whether an entire string matches a regular expression held as text. The pattern is
 * compiled on the first check and reused after that. Only the text is written to a parcel, after
 * the parent's data, so a restored validator compiles its pattern again on first use.
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexValidator extends NameValidator {
    public static final String REGEX_VALIDATOR = "regex";

    protected final String mValue;
    @Nullable
    private Pattern mPattern;

    public RegexValidator(String regexPattern) {
        // Because null is rejected here, a factory name "regex" with no brackets fails with this
        // exception instead of the factory's recognition error.
        if (regexPattern == null) throw new IllegalArgumentException("Regex pattern cannot be null");
        mValue = regexPattern;
        mName = REGEX_VALIDATOR + "(" + regexPattern + ")";
    }

    @Override
    public boolean isValid(String value) {
        boolean valid;
        if (value == null) {
            valid = false;
        } else {
            if (mPattern == null) {
                // An invalid expression surfaces as a PatternSyntaxException on the first check,
                // not at construction.
                mPattern = Pattern.compile(mValue);
            }
            Matcher matcher = mPattern.matcher(value);
            // matches() needs the whole input to match, so the pattern "[0-9]+" rejects "12a".
            valid = matcher.matches();
        }
        return valid;
    }

    public String getValue() {
        return mValue;
    }

    // Parcelable related fields

    public RegexValidator(Parcel source) {
        super(source);
        // Must read in the same order writeToParcel wrote: the parent's data first, then the
        // pattern text.
        mValue = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mValue);
    }

    public static final Parcelable.Creator<RegexValidator> CREATOR = new Parcelable.Creator<RegexValidator>() {
        @Override
        public RegexValidator createFromParcel(Parcel source) {
            return new RegexValidator(source);
        }

        @Override
        public RegexValidator[] newArray(int size) {
            return new RegexValidator[size];
        }
    };
}
