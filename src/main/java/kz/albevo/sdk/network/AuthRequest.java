/*
 * Sends a JSON request to the auth endpoint taken from the credentials held by NetworkManager.
 * After parsing, an error-status body is turned into an AuthenticationException. Any other body,
 * including a JSON null, is returned as the JsonNode.
 */
package kz.albevo.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;

import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.network.internal.NetworkResponse;

/**
 * Descendant of {@link JsonRequest} sent to the authentication endpoint of the network credentials.
 * This type throws {@link AuthenticationException} as a result of authentication errors.
 */
public class AuthRequest extends JsonRequest {

    public AuthRequest(final Method method, final String methodEndpoint) {
        super(method, methodEndpoint);
    }

    @Override
    @Nullable
    protected String getHostString() {
        // Credentials stay null until NetworkManager.init runs, so building the host string before
        // init fails here.
        return NetworkManager.getCredentials().getAuthEndpoint();
    }

    @Nullable
    @Override
    protected String getCredentialsString() {
        return null;
    }

    @NonNull
    @Override
    public Response<JsonNode> parseNetworkResponse(final NetworkResponse response) throws ServerResponseException, AuthenticationException {
        final JsonNode node = parseJsonNode(response);

        checkForAuthenticationError(node);

        return new Response<>(node);
    }

    private void checkForAuthenticationError(final JsonNode node) throws AuthenticationException {
        // Only a body with status "error" that also has both code and message counts as a failure.
        // For example, {"status":"error","code":401,"message":"x"} throws with code 401, while a
        // status "error" body without a message is returned as a normal response.
        if (!node.isNull() && node.has("status")) {
            final String status = node.get("status").asText();
            if ("error".equals(status) && node.has("code") && node.has("message")) {
                final String message = node.get("message").asText();
                final int code = node.get("code").asInt();
                throw new AuthenticationException(message, code, -1, null, null);
            }
        }
    }
}
