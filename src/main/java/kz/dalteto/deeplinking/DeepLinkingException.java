/*
 * An IllegalArgumentException subtype passed to log calls when a deep link cannot be parsed or
 * routed.
 */
package kz.dalteto.deeplinking;

public class DeepLinkingException extends IllegalArgumentException {

    public DeepLinkingException() {
    }

    public DeepLinkingException(String s) {
        super(s);
    }
}
