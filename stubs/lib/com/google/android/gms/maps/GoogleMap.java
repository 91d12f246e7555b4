/*
 * Stand-in for com.google.android.gms.maps.GoogleMap, not the real library: the served
 * play-services-maps 17+ is androidx-based and the map renderer cannot run here. It draws
 * nothing; it keeps the camera and the markers, and the listeners the app sets.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;

    GoogleMap(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition != null ? cameraPosition
                : new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mCameraPosition);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Removes all markers.
     */
    public void clear() {
        mMarkers.clear();
    }

    /**
     * @return the markers now on the map (not in the real library)
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }
}
