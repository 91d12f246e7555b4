/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate, not the real library (see
 * model/LatLng). Moves a camera to a target, optionally changing the zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    private final CameraPosition mPosition;
    private final boolean mKeepZoom;

    CameraUpdate(CameraPosition position, boolean keepZoom) {
        mPosition = position;
        mKeepZoom = keepZoom;
    }

    CameraPosition apply(CameraPosition current) {
        return mKeepZoom ? new CameraPosition(mPosition.target, current.zoom, current.tilt, current.bearing) : mPosition;
    }
}
