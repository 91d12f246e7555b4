/*
 * Base for validators that compare against a single numeric threshold held as a double. It writes
 * the threshold to a parcel after the parent's data and reads it back in that order.
 */
package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;

public abstract class ValueValidator extends NameValidator {
    protected final double mValue;

    public ValueValidator(double value) {
        mValue = value;
    }

    ValueValidator(String rawValue) {
        // Unparseable text falls back to the subclass's defaultInvalidValue, for example
        // Double.MAX_VALUE for a maximum, and the name is left empty.
        double value = ValidatorHelper.signedNumeric(rawValue);
        if (value == ValidatorHelper.INVALID_RESULT) {
            value = defaultInvalidValue();
        }
        mValue = value;
        mName = "";
    }

    abstract double defaultInvalidValue();

    public double getValue() {
        return mValue;
    }

    // Parcelable related fields

    public ValueValidator(Parcel source) {
        super(source);
        mValue = source.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(mValue);
    }
}
