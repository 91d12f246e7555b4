package kz.torvilio.metric;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

/**
 * It is called on the dispatcher thread; returning false keeps events stored for the next pass.
 */
public interface NetworkProvider {

    /**
     * Send serializer in JSON to the server
     *
     * @param packet Serializer object aggregate metric data
     * @return <code>true</code> if packet successfully sent <code>false</code> otherwise
     */
    @WorkerThread
    boolean sendPacket(@NonNull Packet packet);
}
