package kz.albevo.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.auth.Auth;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.auth.NetworkCredentials;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.network.internal.NetworkResponse;

/**
 * Description of one HTTP call that {@link RequestQueue} executes: method, endpoint path, query
 * parameters, body, headers and retry policy, plus the parsing of the reply.
 * <p>
 * Query parameters and form bodies are written in bracket notation: a nested map value gives
 * {@code a[b]=v} and a list gives {@code a[0]=v}. A GET request has no body, so a body set on it is
 * sent in the query as well.
 */
public abstract class Request<T> {

    public enum Method {
        GET, POST
    }

    /**
     * Queue order of asynchronous requests; a request of higher priority is started first.
     */
    public enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    private static final String DEFAULT_BODY_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String UTF8_ENCODING = "UTF-8";
    private static final String APP_ID_KEY = "appId";
    private static final String APP_KEY_KEY = "appKey";
    private static final String PROJECT_KEY = "project";

    private static final ObjectMapper sObjectMapper = new ObjectMapper();

    private final Method mMethod;
    /**
     * The endpoint path as given, e.g. "/v1/adverts/search.json".
     */
    protected String path;
    @Nullable
    private Map<String, Object> mParams;
    @Nullable
    private Map<String, Object> mBody;
    private final Map<String, String> mHeaders = new HashMap<>();
    private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    public Request(Method method, String methodEndpoint) {
        mMethod = method;
        path = methodEndpoint;
    }

    public Method getMethod() {
        return mMethod;
    }

    /**
     * Host, path and query, the query holding the parameters, for GET the body, and the
     * credentials string.
     */
    public String getUrl() {
        final StringBuilder query = new StringBuilder();
        appendQuery(query, mParams);
        if (mMethod == Method.GET) {
            appendQuery(query, mBody);
        }
        final String credentials = getCredentialsString();
        if (credentials != null && credentials.length() > 0) {
            query.append(query.length() > 0 ? "&" : "").append(credentials);
        }

        final String host = getHostString();
        final StringBuilder url = new StringBuilder(host != null ? host : "").append(path);
        if (query.length() > 0) {
            // A path that already holds a query, e.g. "/a.json?", gets the rest joined with '&'.
            url.append(path.indexOf('?') < 0 ? '?' : '&').append(query);
        }
        return url.toString();
    }

    /**
     * Scheme and host the path is appended to; the end point of the network credentials.
     */
    @Nullable
    protected String getHostString() {
        return NetworkManager.getCredentials().getEndPoint();
    }

    /**
     * The application credentials in query form; null sends none.
     */
    @Nullable
    protected String getCredentialsString() {
        final NetworkCredentials credentials = NetworkManager.getCredentials();
        final Map<String, Object> map = new LinkedHashMap<>(3);
        map.put(APP_ID_KEY, credentials.getAppId());
        map.put(APP_KEY_KEY, credentials.getAppKey());
        map.put(PROJECT_KEY, credentials.getProject());
        final StringBuilder builder = new StringBuilder();
        appendQuery(builder, map);
        return builder.toString();
    }

    @NonNull
    public abstract Response<T> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
            AuthenticationException;

    public void setParams(Map<String, Object> params) {
        mParams = params;
    }

    public void setBody(Map<String, Object> body) {
        mBody = body;
    }

    @Nullable
    protected Map<String, Object> getBody() {
        return mBody;
    }

    /**
     * Adds the headers to those already set, e.g. by {@link #setAuthorisation(Auth)}.
     */
    public void setHeaders(Map<String, String> headers) {
        mHeaders.putAll(headers);
    }

    /**
     * Adds the user's credential headers; a null auth adds nothing.
     */
    public void setAuthorisation(@Nullable Auth auth) {
        if (auth != null) {
            mHeaders.putAll(auth.getCredentials());
        }
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    public DefaultRetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public String getBodyContentType() {
        return DEFAULT_BODY_CONTENT_TYPE;
    }

    /**
     * The body bytes of a POST: the body map as JSON when the content type is JSON, otherwise as
     * a form. Null when no body is set.
     */
    @Nullable
    public byte[] getBodyInternal() throws IOException {
        if (mBody == null) {
            return null;
        }
        if (getBodyContentType().startsWith(JSON_CONTENT_TYPE)) {
            return sObjectMapper.writeValueAsBytes(mBody);
        }
        final StringBuilder builder = new StringBuilder();
        appendQuery(builder, mBody);
        return builder.toString().getBytes(UTF8_ENCODING);
    }

    /**
     * Appends the map in URL-encoded bracket notation, e.g. {@code {p=[{name=a}]}} gives
     * {@code p%5B0%5D%5Bname%5D=a}. A null value is sent empty.
     */
    static void appendQuery(StringBuilder builder, @Nullable Map<String, ?> map) {
        try {
            for (Map.Entry<String, Object> entry : flatten(map)) {
                final Object value = entry.getValue();
                builder.append(builder.length() > 0 ? "&" : "")
                        .append(URLEncoder.encode(entry.getKey(), UTF8_ENCODING)).append('=')
                        .append(value != null ? URLEncoder.encode(String.valueOf(value), UTF8_ENCODING) : "");
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Leaf entries of the map with bracket-notation keys; the leaf values are kept as they are.
     */
    static List<Map.Entry<String, Object>> flatten(@Nullable Map<String, ?> map) {
        final List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                flatten(entries, entry.getKey(), entry.getValue());
            }
        }
        return entries;
    }

    private static void flatten(List<Map.Entry<String, Object>> entries, String key, Object value) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                flatten(entries, key + "[" + entry.getKey() + "]", entry.getValue());
            }
        } else if (value instanceof List || value instanceof Object[]) {
            final List<?> list = value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value);
            for (int i = 0; i < list.size(); i++) {
                flatten(entries, key + "[" + i + "]", list.get(i));
            }
        } else {
            entries.add(new AbstractMap.SimpleEntry<>(key, value));
        }
    }
}
