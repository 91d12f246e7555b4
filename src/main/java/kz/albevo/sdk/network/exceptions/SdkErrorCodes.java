package kz.albevo.sdk.network.exceptions;

/**
 * Codes of {@link NoConnectionException}.
 */
public class SdkErrorCodes {
    /**
     * The connection broke while the request was under way.
     */
    public static final int CONNECTION_LOST = 0;
    public static final int CONNECTION_TIME_OUT = 1;
    /**
     * The host could not be resolved or refused the connection.
     */
    public static final int NO_CONNECTION = 2;
}
