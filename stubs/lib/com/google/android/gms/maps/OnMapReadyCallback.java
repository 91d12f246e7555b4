/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback, not the real library (see
 * GoogleMap).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
