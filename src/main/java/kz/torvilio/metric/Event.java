/*
 * Holds one metric event: a name, the time in epoch milliseconds and string attributes. It is
 * Serializable so that a stored list of events can be written to and read back from a file as Java
 * objects.
 */
package kz.torvilio.metric;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Event implements Serializable {

    /**
     * Event name key
     */
    public static final String EVENT_NAME_KEY = "eventName";

    /**
     * Event timestamp key
     */
    public static final String TIMESTAMP_KEY = "event_time";

    /**
     * Event name
     */
    @NonNull
    private final String mName;

    /**
     * Event timestamp
     */
    private long mTimeStamp;

    /**
     * Event attributes
     */
    @NonNull
    private Map<String, String> mAttributes;

    public Event(@NonNull String name) {
        mName = name;
        // The time is taken when the event is built, so it marks when it happened, not when it is
        // sent.
        mTimeStamp = System.currentTimeMillis();
        mAttributes = new HashMap<>();
    }

    Event(@NonNull String name, long timestamp, @NonNull Map<String, String> attributes) {
        mName = name;
        mTimeStamp = timestamp;
        // The map is stored as passed, not copied.
        mAttributes = attributes;
    }

    public void putAttribute(@NonNull String key, @NonNull String value) {
        mAttributes.put(key, value);
    }

    @NonNull
    public String getName() {
        return mName;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    @NonNull
    public Map<String, String> getAttributes() {
        // Returns the live map, so changes through it alter this event.
        return mAttributes;
    }

    @Override
    public String toString() {
        return "Event{" +
                "name='" + mName + '\'' +
                ", timeStamp=" + mTimeStamp +
                ", attributes=" + mAttributes +
                '}';
    }
}
