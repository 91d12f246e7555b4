/*
 * Gives app code one shared entry point that forwards events, forced sends and clears to a single
 * Dispatcher built over the given storage and network provider. init must run before getInstance,
 * which otherwise throws; calling init again replaces the instance and its dispatcher.
 */
package kz.torvilio.metric;

import android.support.annotation.NonNull;

public class KpiAnalytics {

    private static KpiAnalytics sKpiAnalytics;

    private Dispatcher mDispatcher;

    public static void init(@NonNull Storage storage, @NonNull NetworkProvider provider) {
        sKpiAnalytics = new KpiAnalytics(storage, provider);
    }

    public static KpiAnalytics getInstance() {
        if (sKpiAnalytics == null) {
            throw new IllegalStateException("You should initialize singleton instance");
        }
        return sKpiAnalytics;
    }

    private KpiAnalytics(@NonNull Storage storage, @NonNull NetworkProvider provider) {
        PacketFactory packetFactory = new PacketFactory();
        mDispatcher = new Dispatcher(storage, provider, packetFactory);
    }

    public void sendEvent(@NonNull Event event) {
        mDispatcher.submit(event);
    }

    public void dispatch() {
        mDispatcher.forceDispatch();
    }

    public void clear() {
        mDispatcher.clear();
    }
}
