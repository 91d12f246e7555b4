/*
 * Lets the user pick a region by walking RegionManager's region tree in a RecyclerView, by typing
 * a search, or by taking a region found near the device's location. Picking a leaf, a header or
 * the auto-detected region returns it under REGION_KEY with RESULT_OK and finishes. Location comes
 * from a GoogleApiClient connected in onStart and disconnected in onStop. onConnected searches
 * from the last known location and then requests periodic updates; each coordinate pair feeds
 * RegionGeoSearchLoader, whose first result fills the auto text view. The event bus registration,
 * held from onCreate to onDestroy, refreshes the list once regions finish loading.
 */
package kz.dalteto.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.RegionManager;
import kz.dalteto.data.WeakLocationListener;
import kz.dalteto.data.loader.RegionGeoSearchLoader;
import kz.dalteto.model.Region;
import kz.dalteto.ui.adapter.BaseHeaderRecyclerViewAdapter;
import kz.dalteto.ui.adapter.RegionAdapter;
import kz.dalteto.ui.widget.BaseItemDecoration;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.util.AppUtils;

/**
 * Activity for choosing regions.
 */
public class RegionChooserActivity extends BaseActivity implements View.OnClickListener,
        BaseHeaderRecyclerViewAdapter.OnHeaderClickListener<Region, Region>, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        LoaderManager.LoaderCallbacks<Response<List<Region>>>, TextWatcher {

    /**
     * Instance-state key recording whether the GPS settings dialog was showing.
     */
    public static final String GPS_DIALOG_SHOW = "gps_dialog_show";
    /**
     * Result-intent extra that holds the chosen Region.
     */
    public static final String REGION_KEY = "region";

    @NonNull
    private static final String TAG = Logger.makeLogTag(RegionChooserActivity.class.getSimpleName());

    /**
     * Both intervals are in milliseconds; the fastest one bounds how often updates reach the
     * listener.
     */
    private static final int DEFAULT_INTERVAL = 20000; // 20 seconds
    private static final int FASTEST_INTERVAL = 5000; // 5 seconds
    private static final String IS_ALL_REGION_ENABLED_KEY = "is_all_region_enabled";
    private static final String SELECTED_REGIONS_KEY = "selected_regions";
    private static final String FOUND_REGIONS_KEY = "found_regions";
    /**
     * Distance in kilometres sent with every coordinate pair to RegionGeoSearchLoader.
     */
    private static final int DEFAULT_DISTANCE_KM = 10;

    private EditText mSearchEditText;
    private RecyclerView mRecyclerView;
    private RegionAdapter mRegionAdapter;
    private TextView mUpTextView;
    private TextView mAutoTextView;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Created in onConnected; while it is null, onResume and onPause skip requesting or removing
     * updates.
     */
    private WeakLocationListener mLocationListener;
    @Nullable
    private Region mGeoSearchRegion;
    /**
     * Set while the GPS prompt is open; both dialog buttons clear it.
     */
    private DialogInterface mGPSSettingsDialog;

    public static Intent createIntent(Context context, boolean isAllRegionEnabled) {
        Intent intent = new Intent(context, RegionChooserActivity.class);
        intent.putExtra(IS_ALL_REGION_ENABLED_KEY, isAllRegionEnabled);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra, the adapter is built with the all-region option enabled.
        boolean isAllRegionEnabled = getIntent().getBooleanExtra(IS_ALL_REGION_ENABLED_KEY, true);

        findViews();

        mRegionAdapter = new RegionAdapter(isAllRegionEnabled);
        // The map may still be null if regions have not loaded yet; setRegions then leaves the
        // list empty until onRegionLoadedEvent fills it.
        Map<String, Region> regions = RegionManager.getInstance().getRegions();
        setRegions(regions);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.addItemDecoration(new BaseItemDecoration(getApplicationContext()));
        mRecyclerView.setAdapter(mRegionAdapter);

        mSearchEditText.addTextChangedListener(this);

        findViewById(R.id.activity_region_chooser_back_image_button).setOnClickListener(this);
        findViewById(R.id.activity_region_chooser_search_image_button).setOnClickListener(this);
        mUpTextView.setOnClickListener(this);

        mRegionAdapter.setItemClickListener(this);

        mAutoTextView.setOnClickListener(this);

        // Connection and failure callbacks both come back to this activity; connect() itself waits
        // until onStart.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }
        // Needed for onRegionLoadedEvent to be delivered; onDestroy unregisters.
        TorvilioBus.getBus().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        List<Region> selectedRegions = mRegionAdapter.getSelectedRegions();
        List<Region> foundRegions = mRegionAdapter.getList();

        // Saves the selected regions, whose last entry decides the header buttons on restore, and
        // the current list when there is one.
        outState.putParcelableArrayList(SELECTED_REGIONS_KEY, new ArrayList<>(selectedRegions));
        if (foundRegions != null) {
            outState.putParcelableArrayList(FOUND_REGIONS_KEY, new ArrayList<>(foundRegions));
        }

        if (mGPSSettingsDialog != null) {
            // Whether the dialog is showing is saved, and onRestoreInstanceState opens it again;
            // onDestroy dismisses it.
            outState.putBoolean(GPS_DIALOG_SHOW, ((Dialog) mGPSSettingsDialog).isShowing());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Either list can be null, for example when the found list was not saved.
        List<Region> selectedRegions = savedInstanceState.getParcelableArrayList(SELECTED_REGIONS_KEY);
        List<Region> foundRegions = savedInstanceState.getParcelableArrayList(FOUND_REGIONS_KEY);

        mRegionAdapter.setSelectedRegions(selectedRegions);
        if (selectedRegions != null && selectedRegions.size() > 0) {
            // The last selected region decides the header; with none saved, the top-level layout
            // is used, with the auto view shown and up hidden.
            Region region = selectedRegions.get(selectedRegions.size() - 1);
            setHeaderButtons(region);
        } else {
            setHeaderButtons(null);
        }

        // An empty saved list is skipped, leaving the list built in onCreate.
        if (foundRegions != null && foundRegions.size() > 0) {
            mRegionAdapter.filter(foundRegions);
        }

        // Reopens the GPS prompt that was visible before recreation.
        if (savedInstanceState.getBoolean(GPS_DIALOG_SHOW)) {
            askForEnablingGPS();
        }
    }

    @Override
    protected void onStart() {
        // Connecting is asynchronous; its outcome arrives in onConnected, onConnectionSuspended or
        // onConnectionFailed.
        mGoogleApiClient.connect();
        super.onStart();
        // Matched by stopLoader(Loadable.TOP) in onLoadFinished or in onConnectionFailed(),
        // whichever comes first.
        startLoader(Loadable.TOP);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first onConnected the listener is null and requesting is left to onConnected;
        // on later resumes this re-adds the updates removed in onPause.
        if (mGoogleApiClient.isConnected() && mLocationListener != null) {
            LocationRequest locationRequest = new LocationRequest().setInterval(DEFAULT_INTERVAL).setFastestInterval(FASTEST_INTERVAL).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGoogleApiClient.isConnected() && mLocationListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
        }
    }

    @Override
    protected void onStop() {
        // Pairs with connect() in onStart.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity; the client
        // callbacks are then dropped and the bus registration from onCreate is undone.
        if (mGPSSettingsDialog != null) {
            mGPSSettingsDialog.dismiss();
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient = null;
        }
        TorvilioBus.getBus().unregister(this);
    }

    @Override
    public int getTopId() {
        return R.id.layout_progress_bar;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_region_chooser;
    }

    @Subscribe
    public void onRegionLoadedEvent(RegionManager.OnRegionLoaded event) {
        RegionManager regionManager = RegionManager.getInstance();
        setRegions(regionManager.getRegions());
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter adapter, int position, Region item, View clickedView) {
        handleItemClick(item);
    }

    @Override
    public void onHeaderClicked(RecyclerView.Adapter adapter, int position, Region item, View clickedView) {
        sendResultIntent(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_region_chooser_back_image_button:
                onBackPressed();
                break;
            case R.id.activity_region_chooser_search_image_button:
                mSearchEditText.requestFocus();
                break;
            case R.id.activity_region_chooser_auto_text_view:
                // The auto view returns the detected region if there is one. Otherwise it offers
                // the GPS settings prompt, but only when AppUtils.isGPSAvailable reports true; if
                // not, the tap does nothing.
                if (mGeoSearchRegion != null) {
                    sendResultIntent(mGeoSearchRegion);
                } else {
                    boolean isGPSAvailable = AppUtils.isGPSAvailable(getApplicationContext());
                    if (isGPSAvailable) {
                        askForEnablingGPS();
                    }
                }
                break;
            case R.id.activity_region_chooser_up_button:
                onUpButtonClick();
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Bundle bundle = RegionGeoSearchLoader.createBundle(location.getLatitude(), location.getLongitude(),
                DEFAULT_DISTANCE_KM);
        getSupportLoaderManager().initLoader(0, bundle, RegionChooserActivity.this);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (loc != null) {
            Bundle bundle2 = RegionGeoSearchLoader.createBundle(loc.getLatitude(), loc.getLongitude(),
                    DEFAULT_DISTANCE_KM);
            getSupportLoaderManager().initLoader(0, bundle2, RegionChooserActivity.this);
        } else {
            onConnectionFailed();
            Logger.e(TAG, "Error connecting to GPS");
        }
        LocationRequest locationRequest = new LocationRequest().setInterval(DEFAULT_INTERVAL).setFastestInterval(FASTEST_INTERVAL).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationListener = new WeakLocationListener(this);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationListener);
    }

    @Override
    public void onConnectionSuspended(int i) {
        onConnectionFailed();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        onConnectionFailed();
        if (connectionResult.getErrorMessage() != null) {
            Logger.e(TAG, connectionResult.getErrorMessage());
        }
    }

    @Override
    public Loader<Response<List<Region>>> onCreateLoader(int id, Bundle args) {
        return MarketApiClient.getMarketInstance().getRegionGeoSearchLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<Response<List<Region>>> loader, Response<List<Region>> data) {
        // Ends the progress started in onStart. Example: results [A, B] pick A and show its value.
        // A failure or an empty list shows the geo-search error text and leaves mGeoSearchRegion
        // unchanged.
        stopLoader(Loadable.TOP);
        if (data.isSuccess() && data.result.size() > 0) {
            mGeoSearchRegion = data.result.get(0);
            if (mGeoSearchRegion != null) {
                mAutoTextView.setText(mGeoSearchRegion.getValue());
            }
        } else {
            mAutoTextView.setText(R.string.activity_advert_contact_error_geo_search);
        }
    }

    @Override
    public void onLoaderReset(Loader<Response<List<Region>>> loader) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        RegionManager regionManager = RegionManager.getInstance();
        List<Region> foundRegions = regionManager.filter(s.toString().trim());
        mRegionAdapter.setList(null);

        if (foundRegions != null) {
            mRegionAdapter.filter(foundRegions);
        } else {
            setRegions(regionManager.getRegions());
        }
    }

    private void handleItemClick(@NonNull Region clickedRegion) {
        // A region with children opens a deeper level: the list scrolls to the top and the header
        // shows that region. A region without children is returned as the result.
        if (clickedRegion.hasChildren()) {
            mRecyclerView.scrollToPosition(0);
            setHeaderButtons(clickedRegion);
        } else {
            sendResultIntent(clickedRegion);
        }
    }

    private void sendResultIntent(@NonNull Region clickedRegion) {
        // The caller reads the region from REGION_KEY; finish() closes the chooser right after.
        Intent intent = new Intent();
        intent.putExtra(REGION_KEY, clickedRegion);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onUpButtonClick() {
        // onClickUp returns the parent level's region, or null at the top, in which case nothing
        // changes.
        Region parent = mRegionAdapter.onClickUp();

        if (parent != null) {
            mRecyclerView.scrollToPosition(0);
            mUpTextView.setText(parent.getValue());
            setHeaderButtons(parent);
        }
    }

    private void setHeaderButtons(@Nullable Region region) {
        // A null region or one of type "country" counts as top level: the up view hides and the
        // auto view shows. Any other type swaps them and puts the region's name on the up view.
        boolean isTopLevelItem = (region == null || region.getType().equals("country"));
        mUpTextView.setVisibility(isTopLevelItem ? View.INVISIBLE : View.VISIBLE);
        mAutoTextView.setVisibility(isTopLevelItem ? View.VISIBLE : View.INVISIBLE);
        if (region != null) {
            mUpTextView.setText(region.getValue());
        }
    }

    private void setRegions(@Nullable Map<String, Region> regions) {
        // A null map is ignored, keeping the current list.
        if (regions != null) {
            mRegionAdapter.setList(new ArrayList<>(regions.values()));
        }
    }

    private void onConnectionFailed() {
        // Ends the TOP progress from onStart and replaces the auto view's text with the GPS error.
        stopLoader(Loadable.TOP);
        mAutoTextView.setText(R.string.activity_advert_contact_error_gps);
    }

    private void findViews() {
        mSearchEditText = (EditText) findViewById(R.id.activity_region_chooser_search_edit_text);
        mAutoTextView = (TextView) findViewById(R.id.activity_region_chooser_auto_text_view);
        mUpTextView = (TextView) findViewById(R.id.activity_region_chooser_up_button);
        mRecyclerView = (RecyclerView) findViewById(R.id.activity_region_chooser_recycler_view);

        ImageButton backImageView = (ImageButton) findViewById(R.id.activity_region_chooser_back_image_button);
        ImageButton searchIamgeButton = (ImageButton) findViewById(R.id.activity_region_chooser_search_image_button);

        // mutate() gives each button its own drawable state, so the grey tint does not spread to
        // other users of the same drawable.
        int grey400 = ContextCompat.getColor(getApplicationContext(), R.color.app_grey_400);

        DrawableCompat.setTint(backImageView.getDrawable().mutate(), grey400);
        DrawableCompat.setTint(searchIamgeButton.getDrawable().mutate(), grey400);

    }

    private void askForEnablingGPS() {
        // The positive button opens the system location settings, falling back to a snackbar when
        // no activity handles that intent. Both buttons dismiss the dialog and clear the field, so
        // onSaveInstanceState no longer records it.
        mGPSSettingsDialog = showDialog(R.string.activity_region_chooser_promt_turn_on,
                R.string.activity_region_chooser_gps_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException exception) {
                            Logger.e(TAG, "Error: gps settings not found", exception);
                            showSnackbar(R.string.activity_region_chooser_gps_not_found);
                        }
                        dialog.dismiss();
                        mGPSSettingsDialog = null;
                    }
                }, R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mGPSSettingsDialog = null;
                    }
                }, true, R.style.AlertDialogCustom);

    }

}
