/*
 * Checked exception the factory throws when a name does not resolve to a validator; its
 * constructors pass the message and cause straight to Exception.
 */
package kz.albevo.sdk.api.models.validators;

public class ValidatorUnrecognizedException extends Exception {

    public ValidatorUnrecognizedException(String detailMessage) {
        super(detailMessage);
    }

    public ValidatorUnrecognizedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ValidatorUnrecognizedException(Throwable throwable) {
        super(throwable);
    }

}
