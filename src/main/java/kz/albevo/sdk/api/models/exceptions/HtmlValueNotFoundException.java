package kz.albevo.sdk.api.models.exceptions;

/**
 * No HTML value of a parameter matches the requested key.
 */
public class HtmlValueNotFoundException extends Exception {

    public HtmlValueNotFoundException(String message) {
        super(message);
    }
}
