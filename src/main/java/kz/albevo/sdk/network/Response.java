package kz.albevo.sdk.network;

/**
 * Outcome of a request: either a result or the exception that stopped it.
 */
public class Response<T> {

    public final T result;
    public final Exception exception;

    public Response(T result) {
        this.result = result;
        this.exception = null;
    }

    public Response(Exception exception) {
        this.result = null;
        this.exception = exception;
    }

    public boolean isSuccess() {
        return exception == null;
    }

    /**
     * Receives the outcome of an asynchronous request on the main thread. On failure error is the
     * response's exception; on success it is null.
     */
    public interface Listener<T> {
        void onResponse(Response<T> response, Exception error);
    }
}
