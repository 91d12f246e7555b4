/*
 * Unchecked exception subclassing Resources.NotFoundException, built with or without a detail
 * message.
 */
package kz.dalteto.model.exceptions;

import android.content.res.Resources;

public class ImageNotFoundException extends Resources.NotFoundException {

    public ImageNotFoundException() {
    }

    public ImageNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
