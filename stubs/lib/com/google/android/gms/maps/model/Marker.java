/*
 * Stand-in for com.google.android.gms.maps.model.Marker, not the real library (see LatLng). A
 * marker placed on a stand-in GoogleMap; remove() takes it off that map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMapMarkers;
    private final LatLng mPosition;

    /**
     * @param mapMarkers the marker list of the map this marker is added to
     */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mPosition = options.getPosition();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
