/*
 * Adds callbacks for IO failures and out-of-memory errors, each tagged with a request code.
 */
package kz.dalteto.data.handler;

import java.io.IOException;

public interface FileStorageHandleable extends ExceptionHandleable{

    void handleIOException(IOException e, int requestCode);

    void handleOutOfMemory(OutOfMemoryError e, int requestCode);
}
