/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions, not the real library (see LatLng).
 */
package com.google.android.gms.maps.model;

/**
 * Keeps only position and draggable; the library's MarkerOptions also sets title, icon, anchor and
 * more.
 */
public final class MarkerOptions {

    private LatLng mPosition;
    private boolean mDraggable;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public boolean isDraggable() {
        return mDraggable;
    }
}
