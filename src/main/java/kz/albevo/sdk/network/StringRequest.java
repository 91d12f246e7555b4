/*
 * Returns the reply body as text: parseNetworkResponse wraps the result of the inherited
 * parseString in a successful Response, and any exception parseString throws passes up to the
 * queue.
 */
package kz.albevo.sdk.network;

import android.support.annotation.NonNull;

import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.network.internal.NetworkResponse;

/**
 * Request whose result is the reply body as text.
 */
public class StringRequest extends AbsStringRequest<String> {

    public StringRequest(final Method method, final String methodEndpoint) {
        super(method, methodEndpoint);
    }

    @NonNull
    @Override
    public Response<String> parseNetworkResponse(final NetworkResponse response) throws ServerResponseException, AuthenticationException {
        return new Response<>(parseString(response));
    }
}
