/*
 * Builds a multipart/form-data body from the request's body map. Each flattened entry becomes one
 * part opened by the boundary line, either a file part whose bytes are held in memory or a text
 * field, and the body ends with the closing boundary. The boundary in getBodyContentType must be
 * the same value that getBodyInternal writes between parts.
 */
package kz.albevo.sdk.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;

/**
 * POST request whose body is sent as multipart/form-data. A {@link File} value of the body becomes
 * a file part named by its key; any other value becomes a text field.
 */
public abstract class AbsMultipartRequest<T> extends AbsJsonRequest<T> {

    private static final String CRLF = "\r\n";
    private static final String DEFAULT_FILE_TYPE = "application/octet-stream";
    private static final String UTF8_ENCODING = "UTF-8";

    /**
     * Made once per request, so the header and the body share the same boundary.
     */
    private final String mBoundary = "AlbeVoBoundary" + System.nanoTime();

    public AbsMultipartRequest(final String methodEndpoint) {
        super(Method.POST, methodEndpoint);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBodyInternal() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each entry of the flattened body becomes one part, written in iteration order.
        for (Map.Entry<String, Object> entry : flatten(getBody())) {
            final Object value = entry.getValue();
            String partHeader = "--" + mBoundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"";
            if (value instanceof File) {
                final File file = (File) value;
                // The type is guessed from the file's extension, e.g. "photo.jpg" gives
                // image/jpeg; an unknown extension gives null and falls back to
                // application/octet-stream.
                final String fileType = URLConnection.guessContentTypeFromName(file.getName());
                partHeader += "; filename=\"" + file.getName() + "\"" + CRLF
                        + "Content-Type: " + (fileType != null ? fileType : DEFAULT_FILE_TYPE) + CRLF + CRLF;
                out.write(partHeader.getBytes(UTF8_ENCODING));
                // The whole file is read into memory, so the body grows with every file attached.
                out.write(RequestQueue.readFully(new FileInputStream(file)));
            } else {
                // A null value becomes an empty field, and any other value is written as its
                // toString, e.g. key "title" with "Sofa" gives the header line, an empty line,
                // then "Sofa".
                partHeader += CRLF + CRLF + (value != null ? value : "");
                out.write(partHeader.getBytes(UTF8_ENCODING));
            }
            // The CRLF ends the part's content, so the next boundary line starts on a line of its
            // own.
            out.write(CRLF.getBytes(UTF8_ENCODING));
        }
        // The trailing "--" marks the last boundary, e.g. "--AlbeVoBoundary123--" followed by
        // CRLF.
        out.write(("--" + mBoundary + "--" + CRLF).getBytes(UTF8_ENCODING));
        return out.toByteArray();
    }
}
