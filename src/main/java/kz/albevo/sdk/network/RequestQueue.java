/*
 * Turns a Request into HTTP traffic. call() builds the URL and, for POST, the body once, then
 * hands them to perform(), which opens an HttpURLConnection, writes headers and body, and packs
 * the status, body and first header values into a NetworkResponse for the request to parse. A
 * socket timeout makes call() try again with a longer timeout. add() wraps call() in a RequestTask
 * that the executor's priority queue orders, and posts the outcome, success or caught exception,
 * to the main looper. The executor exists only after start().
 */
package kz.albevo.sdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.SdkErrorCodes;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.network.internal.NetworkResponse;
import kz.albevo.sdk.util.Logger;

/**
 * Executes requests over HttpURLConnection: {@link #call(Request)} on the calling thread,
 * {@link #add(Request, Response.Listener)} on a pool of worker threads, by priority, with the
 * outcome delivered on the main thread.
 */
public class RequestQueue {

    private static final String TAG = Logger.makeLogTag("RequestQueue", "kt-sdk_");
    /**
     * Core and maximum size are equal, and with an unbounded queue the pool never grows past this,
     * so at most four requests run at once.
     */
    private static final int THREAD_POOL_SIZE = 4;
    private static final String CONTENT_TYPE_HEADER = "Content-Type";

    private final Handler mMainHandler;
    /**
     * Numbers tasks in the order add() is called, so requests of equal priority are served first
     * come, first served.
     */
    private final AtomicLong mSequence = new AtomicLong();
    private ThreadPoolExecutor mExecutor;

    /**
     * The context is not needed by the queue itself.
     */
    public RequestQueue(Context context) {
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts the worker threads; {@link #add(Request, Response.Listener)} needs them.
     */
    public void start() {
        // execute() gives each of the first four tasks straight to a new thread; only once all
        // workers are busy do tasks wait in the PriorityBlockingQueue, where RequestTask.compareTo
        // picks the next one.
        mExecutor = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                final Thread thread = new Thread(runnable, "kt-sdk-network");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Sends the request and parses the reply on the calling thread, so never on the main thread.
     */
    @NonNull
    public <T> Response<T> call(Request<T> request) throws NoConnectionException, MalformedURLException,
            ServerResponseException, AuthenticationException {
        final URL url = new URL(request.getUrl());
        final byte[] body;
        try {
            // Only POST sends a body; for GET, getUrl has already put the body into the query.
            body = request.getMethod() == Request.Method.POST ? request.getBodyInternal() : null;
        } catch (IOException e) {
            throw new ServerResponseException("Request body could not be built: " + e.getMessage(), e);
        }

        final DefaultRetryPolicy policy = request.getRetryPolicy();
        int timeoutMs = policy.getInitialTimeoutMs();
        // There are getMaxNumRetries() + 1 attempts in all, each timeout being the previous one
        // plus the previous times the multiplier, truncated: with 2500 ms, multiplier 1 and one
        // retry, the tries wait 2500 and then 5000 ms, then NoConnectionException is thrown. Only
        // socket timeouts are retried; other failures and parse errors leave at once.
        for (int retry = 0; ; retry++) {
            try {
                return request.parseNetworkResponse(perform(request, url, body, timeoutMs));
            } catch (SocketTimeoutException e) {
                if (retry >= policy.getMaxNumRetries()) {
                    throw new NoConnectionException("Request timed out: " + url, SdkErrorCodes.CONNECTION_TIME_OUT, e);
                }
                timeoutMs += (int) (timeoutMs * policy.getBackoffMultiplier());
            }
        }
    }

    /**
     * Runs the request on a worker thread. The listener gets the response on the main thread; on
     * failure the response carries the exception, which is also passed as error.
     */
    public void add(final Request<?> request, final Response.Listener listener) {
        // The sequence number is taken now, at add time, not when a worker picks the task up.
        mExecutor.execute(new RequestTask(request, mSequence.getAndIncrement()) {
            @Override
            public void run() {
                Response<?> response;
                try {
                    response = call(request);
                } catch (Exception e) {
                    Logger.d(TAG, "Request failed: " + e);
                    response = new Response<>(e);
                }
                final Response<?> delivered = response;
                mMainHandler.post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        // The listener is raw, hence the unchecked call; error is null exactly
                        // when the request succeeded.
                        listener.onResponse(delivered, delivered.exception);
                    }
                });
            }
        });
    }

    @NonNull
    private NetworkResponse perform(Request<?> request, URL url, byte[] body, int timeoutMs)
            throws SocketTimeoutException, NoConnectionException {
        Logger.d(TAG, request.getMethod() + " " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Both timeouts use the current attempt's value, so each retry waits longer to connect
            // and to read.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setRequestMethod(request.getMethod().name());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the custom headers, so it replaces any Content-Type given among them.
                connection.setRequestProperty(CONTENT_TYPE_HEADER, request.getBodyContentType());
                // Sends a Content-Length of the exact body size and streams the bytes without
                // buffering them in the connection.
                connection.setFixedLengthStreamingMode(body.length);
                final OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            final int statusCode = connection.getResponseCode();
            // From status 400 up the body is in the error stream, which can be null; readFully
            // then gives an empty array.
            final InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Case-insensitive keys, so a lookup works whatever case the server used; only the
            // first value of a repeated header is kept, and the null key of the status line is
            // skipped.
            final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            return new NetworkResponse(statusCode, readFully(in), headers);
        } catch (SocketTimeoutException e) {
            // Caught before the general IOException branch, which would otherwise map it to
            // CONNECTION_LOST, so that it reaches the retry loop in call().
            throw e;
        } catch (UnknownHostException | ConnectException e) {
            throw new NoConnectionException("No connection to " + url.getHost(), SdkErrorCodes.NO_CONNECTION, e);
        } catch (IOException e) {
            throw new NoConnectionException("Connection lost: " + e.getMessage(), SdkErrorCodes.CONNECTION_LOST, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * An absent stream gives an empty body.
     */
    static byte[] readFully(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // Reads in 8 KiB chunks until end of stream; the stream is closed even if a read
                // fails.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }

    /**
     * Orders queued requests by priority, then by arrival.
     */
    private abstract static class RequestTask implements Runnable, Comparable<RequestTask> {
        private final Request.Priority mPriority;
        private final long mSequence;

        RequestTask(Request<?> request, long sequence) {
            mPriority = request.getPriority();
            mSequence = sequence;
        }

        @Override
        public int compareTo(@NonNull RequestTask other) {
            if (mPriority != other.mPriority) {
                // Reversed ordinals put the higher priority first, because the queue hands out the
                // smallest task: IMMEDIATE (3) against NORMAL (1) gives 1 - 3 = -2, so IMMEDIATE
                // runs first.
                return other.mPriority.ordinal() - mPriority.ordinal();
            }
            // Compared explicitly rather than by casting a long difference to int, which could
            // flip the sign; the lower sequence runs first.
            return mSequence < other.mSequence ? -1 : (mSequence == other.mSequence ? 0 : 1);
        }
    }
}
