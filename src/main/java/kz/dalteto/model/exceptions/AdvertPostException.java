/*
 * Unchecked exception type, a subclass of Resources.NotFoundException, carrying an optional detail
 * message.
 */
package kz.dalteto.model.exceptions;

import android.content.res.Resources;

public class AdvertPostException extends Resources.NotFoundException {

    public AdvertPostException() {
    }

    public AdvertPostException(String detailMessage) {
        super(detailMessage);
    }
}
