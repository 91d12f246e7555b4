/*
 * Contract for a store of Event objects that can be appended to, read back whole, checked for
 * emptiness or cleared.
 */
package kz.torvilio.metric;

import android.support.annotation.NonNull;

import java.util.List;

public interface Storage {
    void put(@NonNull final Event event);
    void clear();
    @NonNull List<Event> getAll();
    boolean isEmpty();
}
