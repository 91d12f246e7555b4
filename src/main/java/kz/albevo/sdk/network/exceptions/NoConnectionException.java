package kz.albevo.sdk.network.exceptions;

import java.io.IOException;

/**
 * The server could not be reached. The code is one of the connection codes of
 * {@link SdkErrorCodes}. It is an IOException, as the callers that declare only IOException expect.
 */
public class NoConnectionException extends IOException {

    private final int mCode;

    public NoConnectionException(String message, int code, Throwable cause) {
        super(message, cause);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
