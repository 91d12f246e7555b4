package kz.albevo.sdk.auth;

/**
 * Server addresses and application credentials of the SDK. The addresses are full origins without
 * a trailing slash, e.g. "https://api.example".
 */
public interface NetworkCredentials {
    String getWebsite();

    /**
     * Host of the API requests.
     */
    String getEndPoint();

    /**
     * Host of the login request.
     */
    String getAuthEndpoint();

    String getProject();

    String getAppId();

    String getAppKey();
}
