package kz.albevo.sdk.network;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;

import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.network.internal.NetworkResponse;

/**
 * Request whose reply is read as text.
 */
public abstract class AbsStringRequest<T> extends Request<T> {

    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String CHARSET_KEY = "charset=";
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String FAILED_MESSAGE = "Request failed with code: ";

    public AbsStringRequest(final Method method, final String methodEndpoint) {
        super(method, methodEndpoint);
    }

    /**
     * Decodes the body with the charset of its Content-Type, UTF-8 by default.
     * <p>
     * HTTP 401 and 403 throw AuthenticationException, 404 throws Resources.NotFoundException and
     * 5xx throw ServerResponseException. Other codes give the body, so that error bodies such as
     * {"error_code": ..} reach the parser.
     */
    @NonNull
    protected final String parseString(final NetworkResponse response) throws ServerResponseException, AuthenticationException {
        final int status = response.statusCode;
        if (status == 401 || status == 403) {
            throw new AuthenticationException(FAILED_MESSAGE + status, -1, status, null, null);
        }
        if (status == 404) {
            throw new Resources.NotFoundException(FAILED_MESSAGE + status);
        }
        if (status >= 500) {
            throw new ServerResponseException(FAILED_MESSAGE + status, -1, status);
        }

        String charset = DEFAULT_CHARSET;
        final String contentType = response.headers.get(CONTENT_TYPE_HEADER);
        if (contentType != null && contentType.contains(CHARSET_KEY)) {
            charset = contentType.substring(contentType.indexOf(CHARSET_KEY) + CHARSET_KEY.length()).split(";")[0].trim();
        }
        try {
            return new String(response.data, charset);
        } catch (UnsupportedEncodingException e) {
            throw new ServerResponseException("Unsupported response charset: " + charset, e);
        }
    }
}
