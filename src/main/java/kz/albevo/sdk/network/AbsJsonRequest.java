/*
 * Turns a response body into a Jackson JSON tree for subclasses: parseJsonNode reads the text
 * through parseString and parses it with one ObjectMapper. That mapper is built on first use and
 * shared by every instance.
 */
package kz.albevo.sdk.network;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.network.internal.NetworkResponse;

public abstract class AbsJsonRequest<T> extends AbsStringRequest<T> {

    private static ObjectMapper sObjectMapper = null;

    public AbsJsonRequest(final Method method, final String methodEndpoint) {
        super(method, methodEndpoint);
    }

    @NonNull
    protected final JsonNode parseJsonNode(final NetworkResponse response) throws ServerResponseException, AuthenticationException {
        final String jsonString = parseString(response);
        if (sObjectMapper == null) {
            sObjectMapper = new ObjectMapper();
        }
        JsonNode node;
        try {
            node = sObjectMapper.readTree(jsonString);
        } catch (final IOException error) {
            // Any read failure becomes a ServerResponseException whose message carries the whole
            // raw body, so malformed JSON reaches callers as a server fault and not as an
            // IOException.
            throw new ServerResponseException("Json source parse error: " + jsonString, error);
        }

        return node;
    }
}
