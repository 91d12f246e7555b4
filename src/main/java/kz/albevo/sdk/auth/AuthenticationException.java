package kz.albevo.sdk.auth;

import android.support.annotation.Nullable;

import java.util.Map;

/**
 * The user could not be authenticated or authorised. The codes are -1 when unknown; an exception
 * made from a message alone (no user signed in) has the "unauthorized" code 401.
 */
public class AuthenticationException extends Exception {

    private final int mApiErrorCode;
    private final int mServerStatusCode;

    public AuthenticationException(String message) {
        this(message, 401, -1, null, null);
    }

    /**
     * The server's error text and the whole reply body are taken as the callers have them, but
     * only the message and the codes are read back, so they are not kept.
     */
    public AuthenticationException(String message, int apiErrorCode, int serverStatusCode, @Nullable String error,
                                   @Nullable Map<String, Object> raw) {
        super(message);
        mApiErrorCode = apiErrorCode;
        mServerStatusCode = serverStatusCode;
    }

    public int getApiErrorCode() {
        return mApiErrorCode;
    }

    public int getServerStatusCode() {
        return mServerStatusCode;
    }
}
