/*
 * Unchecked exception whose int code, one of the constants below, tells callers which dimension or
 * file-size bound was crossed.
 */
package kz.dalteto.model.exceptions;

/**
 * exception indicates that picked photo dimension or resolution is not suited
 * */
public class PhotoSizeException extends IllegalArgumentException {

    public static final int SMALL_WIDTH = 0;
    public static final int LARGE_WIDTH = 1;
    public static final int SMALL_HEIGHT = 2;
    public static final int LARGE_HEIGHT = 3;
    public static final int LARGE_FILE_SIZE = 4;
    public static final int UNKNOWN = -1;

    private int mErrorCode;

    public PhotoSizeException(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * Leaves mErrorCode at the int default of 0.
     */
    public PhotoSizeException() {
    }

    public int getErrorCode() {
        return mErrorCode;
    }

}
