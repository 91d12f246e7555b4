package kz.albevo.sdk.network.exceptions;

import android.support.annotation.Nullable;

import java.util.Map;

/**
 * The server answered, but with an error: an HTTP error status or an error body. The codes are -1
 * when unknown.
 */
public class ServerResponseException extends Exception {

    private final int mApiErrorCode;
    private final int mServerStatusCode;
    @Nullable
    private final Map<String, Object> mRaw;

    public ServerResponseException(String message) {
        this(message, -1, -1, null);
    }

    public ServerResponseException(String message, Throwable cause) {
        super(message, cause);
        mApiErrorCode = -1;
        mServerStatusCode = -1;
        mRaw = null;
    }

    public ServerResponseException(String message, int apiErrorCode, int serverStatusCode) {
        this(message, apiErrorCode, serverStatusCode, null);
    }

    /**
     * @param raw the whole error body, for fields beyond the code and message
     */
    public ServerResponseException(String message, int apiErrorCode, int serverStatusCode, @Nullable Map<String, Object> raw) {
        super(message);
        mApiErrorCode = apiErrorCode;
        mServerStatusCode = serverStatusCode;
        mRaw = raw;
    }

    public int getApiErrorCode() {
        return mApiErrorCode;
    }

    public int getServerStatusCode() {
        return mServerStatusCode;
    }

    @Nullable
    public Map<String, Object> getRaw() {
        return mRaw;
    }
}
