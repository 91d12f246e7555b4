package kz.torvilio.metric;

/**
 * Holds total, valid and written event counts for one batch.
 */
public class EventResponse {
    /**
     * Event total count key
     */
    public static final String TOTAL_KEY = "total";

    /**
     * Event valid count key
     */
    public static final String VALID_KEY = "valid";

    /**
     * Event written count key
     */
    public static final String WRITTEN_KEY = "written";

    /**
     * Metric event key
     */
    public static final String EVENTS_KEY = "events";

    /**
     * Total events count
     */
    private final int mTotal;

    /**
     * Valid events count
     */
    private final int mValid;

    /**
     * Written events count
     */
    private final int mWritten;

    public EventResponse(int total, int valid, int written) {
        this.mTotal = total;
        this.mValid = valid;
        this.mWritten = written;
    }

    public boolean isSuccess() {
        // Success requires every event to be valid and written, for example total 10, valid 10,
        // written 9 gives false.
        return mTotal == mValid && mTotal == mWritten;
    }
}
