package kz.albevo.sdk.network;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;

import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.network.internal.NetworkResponse;

/**
 * Request whose response is parsed into a {@link JsonNode}.
 * <p>
 * To parse the response into another type, use {@link AbsJsonRequest} as a baseClass instead
 */

public class JsonRequest extends AbsJsonRequest<JsonNode> {

    public JsonRequest(final Method method, final String methodEndpoint) {
        super(method, methodEndpoint);
    }

    @NonNull
    @Override
    public Response<JsonNode> parseNetworkResponse(final NetworkResponse response) throws ServerResponseException, AuthenticationException {
        // Malformed JSON raises ServerResponseException from parseJsonNode. No status or
        // auth-error check is applied here, unlike AuthRequest.
        return new Response<>(parseJsonNode(response));
    }
}
