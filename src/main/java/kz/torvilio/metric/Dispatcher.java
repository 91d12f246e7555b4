package kz.torvilio.metric;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kz.albevo.sdk.util.Logger;

/**
 * Class should dispatch events from their storage to the configurated end point
 */
class Dispatcher {

    private static final String TAG = Logger.makeLogTag(Dispatcher.class.getSimpleName(), "metrics");

    /**
     * Default dispatch interval for events from the storage
     */
    private static final long DEFAULT_DISPATCH_INTERVAL = TimeUnit.MINUTES.toMillis(2);

    /**
     * Lock guarding the running state of the dispatching thread
     */
    private final Object mThreadControl = new Object();

    /**
     * Waiting semaphore which sleeps thread
     */
    private final Semaphore mSleepToken = new Semaphore(0);

    /**
     * Event storage
     */
    private final Storage mEventStorage;

    /**
     * Transport for metric packet dispatching
     */
    private final NetworkProvider mNetworkProvider;

    /**
     * Factory which should create {@link Packet} from storage events
     */
    private final PacketFactory mPacketFactory;

    /**
     * Dispatch interval for events from the storage
     */
    private volatile long mDispatchInterval = DEFAULT_DISPATCH_INTERVAL;

    /**
     * Dispatcher running state
     */
    private volatile boolean mRunning = false;

    /**
     * Dispatcher loop runnable
     */
    private Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            // Each pass waits, sends all stored events in one packet, and the thread ends once
            // storage is empty or the interval is negative.
            while (mRunning) {
                try {
                    // The wait ends after the interval or earlier when forceDispatch releases a
                    // permit; either way a send follows.
                    mSleepToken.tryAcquire(mDispatchInterval, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Logger.w(TAG, e.getLocalizedMessage(), e);
                }

                List<Event> eventList = mEventStorage.getAll();
                boolean result = false;
                if (eventList.isEmpty()) {
                    Logger.d(TAG, "Empty events");
                } else {
                    Logger.d(TAG, "Drained " + eventList.size() + " events");
                    Packet packet = mPacketFactory.build(eventList);
                    // A null packet counts as a failed send, so the events stay stored for the
                    // next pass.
                    result = packet != null && dispatch(packet);
                    if (result) {
                        // Only the sent events go: those submitted during the send stay stored.
                        synchronized (mEventStorage) {
                            List<Event> stored = mEventStorage.getAll();
                            mEventStorage.clear();
                            for (int i = eventList.size(); i < stored.size(); i++) {
                                mEventStorage.put(stored.get(i));
                            }
                        }
                        Logger.d(TAG, "Dispatched " + eventList.size() + " events");
                    } else {
                        Logger.d(TAG, "Unsuccessful assuming OFFLINE, requesting events.");
                    }
                }

                // The stop check and the mRunning reset share launch's lock, so a submit either
                // sees this loop still running or starts a new one.
                synchronized (mThreadControl) {
                    if (mEventStorage.isEmpty() || mDispatchInterval < 0) {
                        mRunning = false;
                        break;
                    }
                }
            }
        }
    };

    Dispatcher(@NonNull Storage eventStorage, @NonNull NetworkProvider networkProvider, @NonNull PacketFactory packetFactory) {
        mEventStorage = eventStorage;
        mNetworkProvider = networkProvider;
        mPacketFactory = packetFactory;
    }

    /**
     * Starts a loop when none runs and returns true; otherwise wakes the running loop and returns
     * false.
     */
    boolean forceDispatch() {
        boolean result = true;
        if (!launch()) {
            mSleepToken.release();
            result = false;
        }
        return result;
    }

    /**
     * A running loop is woken so it finds storage empty and stops.
     */
    void clear() {
        mEventStorage.clear();
        if (mRunning) {
            forceDispatch();
        }
    }

    /**
     * Submit a new event
     *
     * @param event Event serializer
     */
    void submit(@NonNull Event event) {
        synchronized (mEventStorage) {
            mEventStorage.put(event);
        }
        // An interval of -1 only stores events; no thread is started until forceDispatch.
        boolean isOmittedMode = mDispatchInterval == -1;
        if (!isOmittedMode) {
            launch();
        }
    }

    /**
     * Dispatching event serializer to the remote endpoint
     *
     * @param packet Serializer which stores events
     * @return <code>true</code> if dispatching was successful or <code>false</code> otherwise
     */
    private boolean dispatch(@NonNull Packet packet) {
        return mNetworkProvider.sendPacket(packet);
    }

    /**
     * Launching background dispatching loop.
     *
     * @return <code>true</code> if a new dispatching thread was started, <code>false</code> if the dispatcher is already running
     */
    private boolean launch() {
        synchronized (mThreadControl) {
            if (!mRunning) {
                mRunning = true;

                Thread thread = new Thread(mLoop);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            } else {
                return false;
            }
        }
        return true;
    }
}
