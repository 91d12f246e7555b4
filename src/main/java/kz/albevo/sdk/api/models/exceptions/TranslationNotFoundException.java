package kz.albevo.sdk.api.models.exceptions;

/**
 * A label has no text in the requested language.
 */
public class TranslationNotFoundException extends Exception {

    public TranslationNotFoundException(String message) {
        super(message);
    }
}
