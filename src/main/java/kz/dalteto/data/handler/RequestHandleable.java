/*
 * Extends the exception handler contract with one callback per request failure kind: malformed
 * URL, server error response, authentication failure, no connection and missing resource, each
 * receiving the request code.
 */
package kz.dalteto.data.handler;

import android.content.res.Resources;

import java.net.MalformedURLException;

import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;

public interface RequestHandleable extends ExceptionHandleable {

    void onMalformedUrl(MalformedURLException e, int requestCode);

    void onServerResponse(ServerResponseException e, int requestCode);

    void onAuthentication(AuthenticationException e, int requestCode);

    void onNoConnection(NoConnectionException e, int requestCode);

    void onNotFound(Resources.NotFoundException e, int requestCode);
}
