/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment, not the real library: the served
 * play-services-maps 17+ extends the androidx Fragment, while the app finds it with the support
 * library's FragmentManager, and the map renderer cannot run here. It is a support-library
 * Fragment whose view is a stand-in MapView.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private MapView mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getMapView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView = null;
    }

    /**
     * Hands the fragment's GoogleMap to the callback on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        getMapView().getMapAsync(callback);
    }

    private MapView getMapView() {
        if (mMapView == null) {
            mMapView = new MapView(getContext(), (GoogleMapOptions) null);
        }
        return mMapView;
    }
}
