/*
 * Stand-in for com.google.android.gms.maps.GoogleMapOptions, not the real library (see
 * GoogleMap).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {

    private boolean mLiteMode;
    private CameraPosition mCamera;

    public GoogleMapOptions liteMode(boolean enabled) {
        mLiteMode = enabled;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        mCamera = camera;
        return this;
    }

    /**
     * Unset gives false here; the library's Boolean getter gives null.
     */
    public boolean getLiteMode() {
        return mLiteMode;
    }

    public CameraPosition getCamera() {
        return mCamera;
    }
}
