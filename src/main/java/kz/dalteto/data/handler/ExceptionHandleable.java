package kz.dalteto.data.handler;

public interface ExceptionHandleable {

    /**
     * The request code to use when the caller supplies none.
     */
    int DEFAULT_REQUEST_CODE = -1;

    void handleException(Throwable e, int requestCode);

    /**
     * Handles an exception
     *
     * @param e a kind of {@link Throwable}
     *
     * @see #handleException(Throwable, int)
     */
    void handleException(Throwable e);

    void onUndefinedException(Throwable e, int requestCode);
}
