/*
 * A POST request that sends an optional JSON string as a UTF-8 body with the application/json
 * content type, at low priority, with a 5-second timeout and no retries.
 */
package kz.dalteto.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;

import kz.albevo.sdk.network.DefaultRetryPolicy;
import kz.albevo.sdk.network.JsonRequest;
import kz.albevo.sdk.network.Request;
import kz.albevo.sdk.util.Logger;

import org.apache.http.entity.ContentType;

class JsonApplicationRequest extends JsonRequest {

    private static final String TAG = Logger.makeLogTag("ApplicationJsonRequest");

    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_RETRY_COUNT = 0;
    private static final String UTF8_ENCODING = "UTF-8";

    @Nullable
    private String mJsonBody;

    JsonApplicationRequest(@NonNull String path) {
        super(Request.Method.POST, path);
        // Zero retries with a zero backoff multiplier give a single attempt that times out after
        // 5000 ms.
        setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_RETRY_COUNT, 0.0F));
    }

    @Override
    public String getBodyContentType() {
        return ContentType.APPLICATION_JSON.getMimeType();
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.LOW;
    }

    /**
     * Returns null when no body was set, or after logging if UTF-8 encoding fails, so setJsonBody
     * must be called before the request runs.
     */
    @Override
    public byte[] getBodyInternal() {
        if (mJsonBody != null) {
            try {
                return mJsonBody.getBytes(UTF8_ENCODING);
            } catch (UnsupportedEncodingException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return null;
    }

    void setJsonBody(@Nullable String body) {
        mJsonBody = body;
    }
}
