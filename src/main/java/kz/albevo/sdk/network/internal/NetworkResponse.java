package kz.albevo.sdk.network.internal;

import java.util.Map;

/**
 * Raw HTTP reply handed to Request.parseNetworkResponse.
 */
public class NetworkResponse {

    private static final int HTTP_NOT_MODIFIED = 304;

    public final int statusCode;
    /**
     * The body; empty, never null, when the reply has none.
     */
    public final byte[] data;
    /**
     * Header names are matched case-insensitively.
     */
    public final Map<String, String> headers;
    /**
     * True for HTTP 304.
     */
    public final boolean notModified;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.notModified = statusCode == HTTP_NOT_MODIFIED;
    }
}
