package kz.torvilio.metric;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializer builder factory
 */
class PacketFactory {
    private static final String TAG = Logger.makeLogTag(PacketFactory.class.getSimpleName(), "metrics");

    private static final String CLIENT_CURRENT_TIME_KEY = "client_current_time";

    private static final String EVENTS_KEY = "events";

    /**
     * Create serializer object from event list
     *
     * @param events Event which stored in the storage serializer
     * @return collected serializer object
     */
    @Nullable
    Packet build(List<Event> events) {
        // An empty list or a JSON error gives null, which the dispatcher treats as a failed send.
        Packet packet = null;
        if (!events.isEmpty()) {
            try {
                JSONObject params = new JSONObject();
                JSONArray jsons = new JSONArray();
                for (Event event : events) {
                    jsons.put(createJsonObject(event));
                }
                params.put(EVENTS_KEY, jsons);
                // The packet creation time uses the same format as the event timestamps.
                String clientCurrentTime = getTimestamp(System.currentTimeMillis());
                params.put(CLIENT_CURRENT_TIME_KEY, clientCurrentTime);
                packet = new Packet(params);
            } catch (JSONException e) {
                Logger.e(TAG, "Cannot create json object: " + events.toString(), e);
            }
        }

        return packet;
    }

    /**
     * Create json object from event object
     *
     * @param event Serializer object which hold metric data
     * @return Androids json object from event object
     * @throws JSONException if event can't put in to the json object
     */
    @NonNull
    private JSONObject createJsonObject(@NonNull Event event) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(Event.EVENT_NAME_KEY, event.getName());
        String timestamp = getTimestamp(event.getTimeStamp());
        jsonObject.put(Event.TIMESTAMP_KEY, timestamp);
        Map<String, String> attributes = event.getAttributes();
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            // Attributes sit beside the name and time fields, so an attribute named eventName or
            // event_time overwrites that field.
            jsonObject.put(attribute.getKey(), attribute.getValue());
        }
        return jsonObject;
    }

    /**
     * Form human readable string from event timestamp
     *
     * @param timeInMills -- time in milliseconds
     * @return human readable timestamp
     */
    private String getTimestamp(long timeInMills) {
        return Utils.formatDate(new Date(timeInMills), "iso_8601");
    }

}
