package kz.albevo.sdk.network;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;

import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.network.internal.NetworkResponse;

/**
 * Specification of {@link AbsMultipartRequest} with JSON response support
 * <p>
 * To parse the response into another type, use {@link AbsMultipartRequest} as a baseClass instead
 */

public class MultipartRequest extends AbsMultipartRequest<JsonNode> {

    public MultipartRequest(final String methodEndpoint) {
        super(methodEndpoint);
    }

    @NonNull
    @Override
    public Response<JsonNode> parseNetworkResponse(final NetworkResponse response) throws ServerResponseException, AuthenticationException {
        // The body is parsed into a JsonNode, and malformed JSON raises ServerResponseException.
        // No status or auth-error check is applied to the parsed node.
        return new Response<>(parseJsonNode(response));
    }
}
