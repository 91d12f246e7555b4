package kz.dalteto.data;

import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.location.LocationListener;

import java.lang.ref.WeakReference;

/**
 * Location listener for the fused location API that holds its target weakly, so a registration
 * that outlives the screen does not keep the screen in memory. Updates that come after the target
 * is collected are dropped.
 */
public class WeakLocationListener implements LocationListener {

    @NonNull
    private final WeakReference<LocationListener> mTarget;

    public WeakLocationListener(@NonNull LocationListener target) {
        mTarget = new WeakReference<>(target);
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationListener target = mTarget.get();
        if (target != null) {
            target.onLocationChanged(location);
        }
    }
}
