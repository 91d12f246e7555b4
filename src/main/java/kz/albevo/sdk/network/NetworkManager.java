/*
 * Static holder of one RequestQueue and the network credentials. init creates and starts the queue
 * and stores the credentials. After that, execute runs a request synchronously through the queue
 * and returns its Response, and enqueue passes a request and listener to the queue.
 */
package kz.albevo.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;

import java.net.MalformedURLException;

import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.auth.NetworkCredentials;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;

/**
 * Class of Network manager
 * Target of class:
 * - Starter of the {@link RequestQueue} instance
 * - Unified access point for network interaction
 * - Handles access to network credentials
 */
public class NetworkManager {

    private static final String TAG = Logger.makeLogTag("NetworkManager", "kt-sdk_");

    private static NetworkCredentials sNetworkCredentials;

    protected static RequestQueue sRequestQueue;

    /**
     * Throwing here stops even reflective instantiation of this static-only class.
     */
    private NetworkManager() {
        throw new IllegalStateException(NetworkManager.class.getSimpleName() + " class should never have an instance.");
    }

    @NonNull
    public static <T> Response<T> execute(final Request<T> request) throws NoConnectionException, MalformedURLException, ServerResponseException, AuthenticationException {
        if (request == null) {
            throw new IllegalArgumentException("the passed request can't be null");
        }
        // sRequestQueue is null until init runs, so calling execute or enqueue before init throws
        // a NullPointerException after the argument checks pass.
        return sRequestQueue.call(request);
    }

    public static void enqueue(final Request<?> request, final Response.Listener listener) {
        if (request == null) {
            throw new IllegalArgumentException("the passed request can't be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("the passed listener can't be null");
        }
        sRequestQueue.add(request, listener);
    }

    public static void init(final Context context, final NetworkCredentials networkCredentials) {
        // Each init call replaces both the queue and the credentials, and the earlier queue is not
        // stopped here.
        sRequestQueue = new RequestQueue(context);
        sNetworkCredentials = networkCredentials;
        sRequestQueue.start();
    }

    public static NetworkCredentials getCredentials() {
        // Returns null before init, and AuthRequest reads its endpoint from this value.
        return sNetworkCredentials;
    }
}
