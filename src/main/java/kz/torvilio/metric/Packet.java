/*
 * Wraps the JSON body built by the packet factory; getPostData renders it to text again on each
 * call.
 */
package kz.torvilio.metric;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class Packet {

    /**
     * Serializer what hold POST request data
     */
    @NonNull
    private final JSONObject mPostData;

    Packet(@NonNull JSONObject postData) {
        mPostData = postData;
    }

    @NonNull
    public String getPostData() {
        return mPostData.toString();
    }
}
