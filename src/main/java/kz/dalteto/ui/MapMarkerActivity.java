/*
 * Lets the user place one draggable marker on a Google map and returns its position to the caller.
 * The start position comes from the intent extra and is kept across recreation. Once the map is
 * ready, that position is shown through the same path as a user tap. Tapping the map replaces the
 * marker, dragging updates the stored position, and Remove clears it. Save finishes with
 * RESULT_OK, putting the stored position (which may be null) under LOCATION_KEY and the camera
 * zoom under ZOOM_KEY. Without Google Play services, the map is hidden and an update dialog
 * appears.
 */
package kz.dalteto.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import kz.dalteto.R;
import kz.dalteto.util.AppUtils;

public class MapMarkerActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
        View.OnClickListener, GoogleMap.OnMarkerDragListener {

    /**
     * Result extra keys the caller reads from the returned Intent.
     */
    public static final String LOCATION_KEY = "location";
    public static final String ZOOM_KEY = "zoom";

    private static final String CLICKED_POSITION_KEY = "clicked_position";
    private static final String INITIAL_POSITION_KEY = "initial_position";

    private GoogleMap mGoogleMap;
    private Button mRemoveButton;
    @Nullable
    private Marker mPreviousMarker;

    /**
     * The chosen position, or null. It is seeded from the intent extra and replaced by the saved
     * value when state is restored.
     */
    private LatLng mClickedPosition;
    private View mEmptyView;

    public static Intent createIntent(Context context, @Nullable LatLng initialPosition) {
        Intent intent = new Intent(context, MapMarkerActivity.class);
        intent.putExtra(INITIAL_POSITION_KEY, initialPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClickedPosition = getIntent().getParcelableExtra(INITIAL_POSITION_KEY);

        initToolbar(R.id.layout_toolbar).setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.activity_map_marker_button_save).setOnClickListener(this);

        mRemoveButton = (Button) findViewById(R.id.activity_map_marker_button_remove);
        mRemoveButton.setOnClickListener(this);

        mEmptyView = findViewById(R.id.activity_map_empty_view);

        // The map is requested only when Play services are available. Otherwise onMapReady never
        // runs and mGoogleMap stays null.
        if (AppUtils.isGooglePlayServiceAvailable(getApplicationContext())) {
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_map_marker_map_fragment);
            mapFragment.getMapAsync(this);
        } else {
            findViewById(R.id.activity_map_marker_map_fragment).setVisibility(View.INVISIBLE);
            AppUtils.showGooglePlayUpdateDialog(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CLICKED_POSITION_KEY, mClickedPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mClickedPosition = savedInstanceState.getParcelable(CLICKED_POSITION_KEY);
        }
    }

    @LayoutRes
    @Override
    protected int getContentView() {
        return R.layout.activity_location_chooser;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setOnMapClickListener(this);
        // A known position is replayed through onMapClick so the marker, camera, empty view and
        // Remove button match what a tap would produce.
        if (mClickedPosition != null) {
            onMapClick(mClickedPosition);
            mRemoveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mClickedPosition = latLng;

        // The old marker is removed before a new one is added, so at most one marker is on the
        // map.
        if (mPreviousMarker != null) {
            mPreviousMarker.remove();
        }
        MarkerOptions markerOptions = new MarkerOptions().position(mClickedPosition)
                .draggable(true);
        mPreviousMarker = mGoogleMap.addMarker(markerOptions);
        mGoogleMap.setOnMarkerDragListener(this);
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(mClickedPosition));
        mEmptyView.setVisibility(View.INVISIBLE);
        mRemoveButton.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_map_marker_button_remove:
                mPreviousMarker.remove();
                mClickedPosition = null;
                mRemoveButton.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                break;
            case R.id.activity_map_marker_button_save:
                Intent result = new Intent();
                result.putExtra(LOCATION_KEY, mClickedPosition);
                // The zoom is the camera's zoom at the moment Save is pressed.
                result.putExtra(ZOOM_KEY, mGoogleMap.getCameraPosition().zoom);
                setResult(Activity.RESULT_OK, result);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // After a drag, the stored position follows the marker's final spot, so Save returns the
        // dragged location.
        mPreviousMarker = marker;
        mClickedPosition = marker.getPosition();
    }
}
