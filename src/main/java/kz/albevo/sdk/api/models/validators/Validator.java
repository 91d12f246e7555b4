package kz.albevo.sdk.api.models.validators;

import android.os.Parcelable;

/**
 * A check of a parameter value, named as the server names it, e.g. "lengthmax(10.0)".
 */
public interface Validator extends Parcelable {
    boolean isValid(String value);

    String getName();
}
