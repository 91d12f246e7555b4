package kz.albevo.sdk.api.models.validators;

import android.os.Parcel;

/**
 * Base of the validators; subclasses set mName in their constructors.
 * <p>
 * The name is not written to a Parcel: several subclasses rebuild themselves from a Parcel
 * without reading it, so writing it would shift the fields of the values that follow.
 */
public abstract class NameValidator implements Validator {

    protected String mName;

    public NameValidator() {
    }

    public NameValidator(Parcel source) {
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
