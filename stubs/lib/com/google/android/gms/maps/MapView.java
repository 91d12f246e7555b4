/*
 * Stand-in for com.google.android.gms.maps.MapView, not the real library: the map renderer cannot
 * run here (see GoogleMap). The view shows nothing but a plain colour; getMapAsync hands a
 * GoogleMap to the callback on the main thread. The lifecycle calls the host forwards do nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final int MAP_BACKGROUND = 0xFFE8E4DC;

    private final GoogleMap mMap;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        mMap = new GoogleMap(options != null ? options.getCamera() : null);
        setBackgroundColor(MAP_BACKGROUND);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
