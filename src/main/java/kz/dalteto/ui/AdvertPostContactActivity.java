/*
 * Collects the contact part of an advert being created or edited: email, phone rows, region,
 * address, optional messenger handles and a map location. On a fresh start onCreate fills the form
 * from the edited advert or from the signed-in user's profile, using loaders for the profile
 * refresh and the phone list, while the map and the region list arrive later through onMapReady
 * and the bus event onRegionLoaded. Region and location are picked in child activities whose
 * results come back through onActivityResult. Saving validates the form, merges the field values
 * with the phone data into "contact_bundle" inside the intent's "advert_builder" bundle, and runs
 * AdvertCreateLoader; its result opens a success dialog or goes to the error handling in
 * onServerResponse. Form values, open dialogs and an in-flight post are written to the
 * saved-instance Bundle and rebuilt after recreation.
 */
package kz.dalteto.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.AdditionalInfo;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.MarketApiErrorCodes;
import kz.dalteto.data.RegionManager;
import kz.dalteto.data.advertPost.AdvertCreateLoader;
import kz.dalteto.data.loader.CurrentUserLoader;
import kz.dalteto.data.loader.PhoneNumbersLoader;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.model.Phone;
import kz.dalteto.model.Region;
import kz.dalteto.ui.adapter.ContactAdapter;
import kz.dalteto.ui.callback.OnPhoneChangeListener;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.StepView;
import kz.dalteto.util.AppUtils;

/**
 * Activity displays UI for entering contact data of the advert being posted
 *
 */
public class AdvertPostContactActivity extends BaseActivity implements OnMapReadyCallback,
        View.OnClickListener, GoogleMap.OnMapClickListener, DialogInterface.OnClickListener,
        LoaderManager.LoaderCallbacks<Response<Advertisement>>, OnPhoneChangeListener {
    private static final String TAG = Logger.makeLogTag(AdvertPostContactActivity.class.getSimpleName());

    /**
     * onItemSizeChanged hides the add-phone button once the adapter reports this many rows: with 2
     * rows the button shows, with 3 it is gone.
     */
    private static final int MAX_PHONE_LIST_SIZE = 3;

    /**
     * Request codes that let onActivityResult tell a map-location result from a region-chooser
     * result.
     */
    private static final int RC_LOCATION_CHOOSE = 1;

    private static final int RC_REGION_CHOOSER = 2;

    /**
     * Zoom used when the location result has no "zoom" extra or when the profile's stored zoom is
     * -1.
     */
    private static final float DEFAULT_ZOOM_LEVEl = 13;

    /**
     * Loader ids keep separate LoaderManager slots. initLoader hands back an existing loader for
     * an id that is still live, which is why onLoadFinished destroys the advert creator after each
     * result.
     */
    private static final int L_ADVERT_CREATOR = 0;

    private static final int L_PHONE_MASKS = 1;

    private static final int L_USER_DATA_UPDATE = 2;

    /**
     * Key in the raw map of a server exception under which a validation failure carries its
     * per-field errors.
     */
    private static final String ERRORS_LIST_KEY = "errors_list";

    /**
     * The keys below name entries in the saved-instance Bundle; onSaveInstanceState writes them
     * and onRestoreInstanceState reads them, so both sides must use the same key.
     */
    private static final String PHONES_KEY = "phones";

    private static final String MAILRU_KEY = "mailru";

    private static final String ICQ_KEY = "icq";

    private static final String SKYPE_KEY = "skype";

    private static final String ADDRESS_KEY = "address";

    private static final String PHONE_KEY = "phone";

    private static final String SELECTED_REGION_KEY = "selected_region";

    private static final String CAMERA_POSITION_KEY = "camera_position";

    private static final String IS_BACK_DIALOG_VISIBLE_KEY = "is_dialog_visible";

    private static final String IS_POST_SPINNER_VISIBLE_KEY = "is_post_spinner_visible";

    private static final String IS_POST_FINISHED_DIALOG_VISIBLE_KEY = "is_post_finished_dialog_visible";

    private static final String IS_SAVED_ADVERT_NEW_KEY = "is_saved_advert_new";

    private static final String IS_BLACK_LIST_DIALOG_VISIBLE = "is_black_list_dialog_visible";

    private static final String PHOTO_UPLOAD_CURRENT_PROGRESS_KEY = "photo_upload_current_progress";

    private RecyclerView mRecyclerView;

    private ContactAdapter mContactAdapter;

    private Button mAddPhoneButton;

    private Button mSkypeAddButton;

    private Button mIcqAddButton;

    private Button mMailRuAddButton;

    private EditText mMailRuEditText;

    private EditText mSkypeEditText;

    private EditText mIcqEditText;

    private View mSkypeView;

    private View mIcqView;

    private View mMailRuView;

    /**
     * Parcelable "advert" from the "advert_builder" extra. When it is non-null the screen is
     * editing an existing advert, and prefill data and region come from it rather than from the
     * user profile.
     */
    @Nullable
    private Advertisement mEditAdvert;

    /**
     * Show back dialog interface
     */
    @Nullable
    private DialogInterface mBackDialogInterface;
    /**
     * Post contact activity dialog interface
     */
    @Nullable
    private DialogInterface mDialogInterface;

    private EditText mAddressEditText;

    private EditText mEmailEditText;

    private TextView mCityTextView;

    /**
     * Google map object
     */
    private GoogleMap mGoogleMap;

    /**
     * Ad map location
     */
    @Nullable
    private LatLng mLocation;

    /**
     * Show whether user changed region or not. If user changed region it mean we
     * should show region specified by user.
     */
    private boolean mIsUserChangedRegion;

    /**
     * Region selected by user
     */
    @Nullable
    private Region mSelectedRegion;

    /**
     * Show is current advert saved was new created or edit an old one
     */
    private boolean mIsSavedAdvertNew;

    /**
     * Set when the user picks a map location or a region. setUserData(User) then keeps the typed
     * address instead of replacing it with the profile address.
     */
    private boolean mIsUserChangedAddress;

    /**
     * Display text of the region chosen in the region chooser; setUserRegion shows it instead of
     * the profile region once mIsUserChangedRegion is set.
     */
    private String mRegionSelected;

    /**
     * The photo progress views are inflated from mProgressViewStub on the first startPhotoProgress
     * call and stay null until then.
     */
    private View mPhotoProgressView;

    private StepView mPhotoStepView;

    private TextView mPhotoProgressTextView;

    private ViewStub mProgressViewStub;

    /**
     * Number of photos in the builder bundle at the last save. It sets the step view maximum and
     * is the total in the progress text; it keeps its old value when the bundle has no photo list.
     */
    private int mPhotosCount;

    /**
     * Camera position read back from saved state. onMapReady applies it after any profile-based
     * camera move, so the restored view is the one that stays.
     */
    @Nullable
    private CameraPosition mCameraPosition;

    @Nullable
    private DialogInterface mBlackListDialogInterface;

    /**
     * The bundle is stored under "advert_builder". onCreate, getErrorText and onSaveAdvert read it
     * back and dereference it without a null check, so callers must always supply it.
     */
    public static Intent createIntent(Context context, @NonNull Bundle bundle) {
        Intent intent = new Intent(context, AdvertPostContactActivity.class);
        intent.putExtra("advert_builder", bundle);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any prefill, because the phone loaders and onAddPhone all write into this
        // adapter.
        mContactAdapter = new ContactAdapter();
        AppUtils.hideKeyboard(getRootView());
        initToolbar(R.id.layout_toolbar).setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.activity_advert_contact_title);
        findViewById(R.id.fragment_advert_contact_city_label_text_view).setOnClickListener(this);
        findViewById(R.id.fragment_advert_contact_skype_clear).setOnClickListener(this);
        findViewById(R.id.fragment_advert_contact_icq_clear).setOnClickListener(this);
        findViewById(R.id.fragment_advert_contact_mail_ru_clear).setOnClickListener(this);

        Button saveButton = (Button) findViewById(R.id.activity_advert_post_contact_save_button);
        TextView phoneLabelView = (TextView) findViewById(R.id.activity_advert_post_contact_phone_label);
        int primaryColor = ContextCompat.getColor(getApplicationContext(), R.color.app_primary);
        AppUtils.setSpanColorToAsterisk(phoneLabelView, primaryColor);

        mAddPhoneButton = (Button) findViewById(R.id.activity_advert_post_contact_add_phone_button);
        mRecyclerView = (RecyclerView) findViewById(R.id.activity_advert_post_contact_recycler_view);
        mSkypeAddButton = (Button) findViewById(R.id.fragment_advert_contact_skype_add);
        mIcqAddButton = (Button) findViewById(R.id.fragment_advert_contact_icq_add);
        mMailRuAddButton = (Button) findViewById(R.id.fragment_advert_contact_mail_ru_add);
        mAddressEditText = (EditText) findViewById(R.id.activity_advert_post_contact_address);
        mEmailEditText = (EditText) findViewById(R.id.activity_advert_post_contact_email);
        mSkypeEditText = (EditText) findViewById(R.id.fragment_advert_contact_skype);
        mIcqEditText = (EditText) findViewById(R.id.fragment_advert_contact_icq);
        mMailRuEditText = (EditText) findViewById(R.id.fragment_advert_contact_mail_ru);
        mCityTextView = (TextView) findViewById(R.id.fragment_advert_contact_city_value_text_view);
        mSkypeView = findViewById(R.id.fragment_advert_contact_skype_layout);
        mIcqView = findViewById(R.id.fragment_advert_contact_icq_layout);
        mMailRuView = findViewById(R.id.fragment_advert_contact_mail_ru_layout);
        mProgressViewStub = (ViewStub) findViewById(R.id.activity_advert_post_contact_photo_progress_viewstub);


        // The map is set up only when Play services are available. Otherwise the map view is
        // hidden and mGoogleMap stays null, which is why map use elsewhere checks it first.
        if (AppUtils.isGooglePlayServiceAvailable(getApplicationContext())) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_advert_post_contact_map_view);

            // onMapReady runs later, once the map object exists; until then mGoogleMap is null.
            mapFragment.getMapAsync(this);
        } else {
            findViewById(R.id.activity_advert_post_contact_map_view).setVisibility(View.INVISIBLE);
            AppUtils.showGooglePlayUpdateDialog(this);
        }

        saveButton.setOnClickListener(this);
        mAddPhoneButton.setOnClickListener(this);
        mCityTextView.setOnClickListener(this);
        mSkypeAddButton.setOnClickListener(this);
        mIcqAddButton.setOnClickListener(this);
        mMailRuAddButton.setOnClickListener(this);
        // The activity is the adapter's OnPhoneChangeListener, so row-count changes reach
        // onItemSizeChanged.
        mContactAdapter.setItemClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mContactAdapter);

        // In edit mode only the save button's label changes; the save flow is the same for both
        // modes.
        if (AdvertCreateLoader.isEditingAdvert(getIntent())) {
            saveButton.setText(R.string.activity_advert_contact_edit);
        }

        // The advert fields and the profile data are only filled on a fresh start. After recreation,
        // the fields come back from onRestoreInstanceState instead.
        mEditAdvert = getIntent().getBundleExtra("advert_builder").getParcelable("advert");
        if (savedInstanceState == null) {

            // Edit mode: the text fields come from the advert's data map and the phones from a
            // loader. Calling onRegionLoaded(null) here sets the region at once if regions are
            // already loaded; otherwise the later bus event does it.
            if (mEditAdvert != null) {
                setUserData(mEditAdvert);
                setUserPhones(mEditAdvert);
                // We need to set values from loaded regions
                onRegionLoaded(null);
            } else {
                // New advert: a signed-in user's profile is refreshed through a loader and then
                // copied into the form. Without a user the form starts with a single empty phone
                // row.
                User user = User.getCurrentUser();

                if (user != null) {
                    updateUserData(this, user);
                } else {
                    onAddPhone();
                }
            }
        }

        // Registered last so the bus handlers find the views and mEditAdvert already set;
        // onDestroy unregisters.
        TorvilioBus.getBus().register(this);
    }

    /**
     * Uses the L_USER_DATA_UPDATE slot. A successful response fills the form from the fresh server
     * copy, and a failed one falls back to the cached user passed in, so the form is filled either
     * way.
     */
    private void updateUserData(@NonNull final Context context, @NonNull final User user) {
        getSupportLoaderManager().initLoader(L_USER_DATA_UPDATE, null, new LoaderManager.LoaderCallbacks<Response<User>>() {
            @Override
            public Loader<Response<User>> onCreateLoader(int id, Bundle args) {
                CurrentUserLoader loader = new CurrentUserLoader(context, user);
                // Paired with onLoaderFinished in onLoadFinished so the base class can track the
                // running loader.
                onLoaderStarted(loader);

                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Response<User>> loader, Response<User> response) {
                if (response.isSuccess()) {
                    setUserInformation(response.result);
                } else {
                    setUserInformation(user);
                }

                onLoaderFinished(loader);
            }

            @Override
            public void onLoaderReset(Loader<Response<User>> loader) {
                // not used
            }
        });
    }

    /**
     * Copies email and address first, then starts the phone loader, then sets the region from the
     * profile.
     */
    private void setUserInformation(@Nullable User user) {
        setUserData(user);
        setUserPhones(user);
        setUserRegion(user);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before teardown so no bus event reaches views that are being destroyed.
        TorvilioBus.getBus().unregister(this);
        super.onDestroy();

        // Each open dialog is dismissed so it does not outlive the activity window.
        // onSaveInstanceState has already recorded which ones were showing, so
        // onRestoreInstanceState can open them again.
        if (mDialogInterface != null) {
            mDialogInterface.dismiss();
        }

        if (mBackDialogInterface != null) {
            mBackDialogInterface.dismiss();
        }

        if (mBlackListDialogInterface != null) {
            mBlackListDialogInterface.dismiss();
        }

        // Removes the click listener and drops the map reference so the map no longer calls back
        // into this activity.
        if (mGoogleMap != null) {
            mGoogleMap.setOnMapClickListener(null);
            mGoogleMap = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Any entered value triggers a discard-confirmation dialog instead of leaving. The
        // analytics event is sent in both branches, including when the user then cancels the
        // dialog.
        if (hasChangedValues()) {
            showBackDialog();
        } else {
            super.onBackPressed();
        }

        Analytics.getInstance().sendEvent("click_previous_page", "advert");
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_advert_post_contact;
    }

    @Override
    public int getFullId() {
        return R.id.layout_progress_full_screen;
    }

    @Nullable
    @Override
    protected String getLoaderIdlingResourceName() {
        return getClass().getName() + "/";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Location result: store the point, mark the address as user-changed, and move the camera
        // to the returned zoom, or 13 when none came back.
        if (requestCode == RC_LOCATION_CHOOSE && resultCode == RESULT_OK) {
            mLocation = (LatLng) data.getParcelableExtra("location");
            mIsUserChangedAddress = true;

            float zoom = data.getFloatExtra("zoom", DEFAULT_ZOOM_LEVEl);

            if (mGoogleMap != null) {
                // Clearing first removes the previous marker, so the map shows only the newly
                // chosen point.
                mGoogleMap.clear();

                if (mLocation != null) {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocation, zoom));

                    mGoogleMap.addMarker(new MarkerOptions().position(mLocation));
                }
            }
        }

        // Region result. The intent must carry a non-null "region" parcelable, since getValue is
        // called on it directly.
        if (requestCode == RC_REGION_CHOOSER && resultCode == RESULT_OK) {
            mSelectedRegion = data.getParcelableExtra("region");
            mIsUserChangedRegion = true;
            mIsUserChangedAddress = true;
            mRegionSelected = mSelectedRegion.getValue();

            mCityTextView.setText(mRegionSelected);
            // The address is cleared because it belonged to the previously selected region.
            mAddressEditText.setText(null);

            if (mGoogleMap != null) {
                // newLatLng moves to the region's centre and keeps the current zoom level.
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(mSelectedRegion.getLatLng()));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Map clicks open the full location chooser; see onMapClick.
        mGoogleMap = googleMap;

        mGoogleMap.setOnMapClickListener(this);

        User currentUser = User.getCurrentUser();
        // Only a new advert by a signed-in user is centred on the profile's stored map point; in
        // edit mode the map keeps its default view.
        if (currentUser != null && mEditAdvert == null) {
            AdditionalInfo additionalInfo = currentUser.getAdditionalInfo();

            // A stored latitude and longitude of 0 and 0 mean no location was saved, and the
            // method returns here without placing a marker.
            if (additionalInfo.getMapLatitude() == 0 && additionalInfo.getMapLongitude() == 0) {
                return;
            }

            mLocation = new LatLng(additionalInfo.getMapLatitude(), additionalInfo.getMapLongitude());

            // A stored zoom of 15 is used as is; a stored -1 falls back to 13.
            float zoom = additionalInfo.getMapZoom() != -1 ? additionalInfo.getMapZoom() : DEFAULT_ZOOM_LEVEl;
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mLocation, zoom);

            mGoogleMap.moveCamera(cameraUpdate);

            mGoogleMap.addMarker(new MarkerOptions().position(mLocation));
        }

        // We need to restore camera position get from savedInstance
        if (mCameraPosition != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Messenger rows are saved as raw visibility ints, so onRestoreMessenger can reapply them
        // and set each add button to the opposite state.
        super.onSaveInstanceState(outState);

        outState.putInt(SKYPE_KEY, mSkypeView.getVisibility());
        outState.putInt(ICQ_KEY, mIcqView.getVisibility());
        outState.putInt(MAILRU_KEY, mMailRuView.getVisibility());
        outState.putString(ADDRESS_KEY, mAddressEditText.getText().toString());
        outState.putParcelable(SELECTED_REGION_KEY, mSelectedRegion);

        List<Phone> list = mContactAdapter.getList();
        if (list != null) {
            // The list is copied into an ArrayList because putParcelableArrayList only accepts
            // that type.
            outState.putParcelableArrayList(PHONES_KEY, new ArrayList<>(list));
        }

        if (mGoogleMap != null) {
            outState.putParcelable(CAMERA_POSITION_KEY, mGoogleMap.getCameraPosition());
        }

        if (mBackDialogInterface != null) {
            // showDialog returns a DialogInterface; the cast gives access to isShowing, so a
            // dismissed dialog is saved as not visible.
            outState.putBoolean(IS_BACK_DIALOG_VISIBLE_KEY, ((Dialog) mBackDialogInterface).isShowing());
        }

        Loader<Response<Advertisement>> advertResponseLoader = getSupportLoaderManager().getLoader(L_ADVERT_CREATOR);
        // The post counts as in progress only when the create loader is started and the
        // full-screen loading state is on; the current photo step is saved along with it.
        if (advertResponseLoader != null && advertResponseLoader.isStarted() && isLoaderLoading(Loadable.FULL)) {
            outState.putBoolean(IS_POST_SPINNER_VISIBLE_KEY, true);

            if (mPhotoStepView != null) {
                outState.putInt(PHOTO_UPLOAD_CURRENT_PROGRESS_KEY, mPhotoStepView.getProgress());
            }
        }

        // Set whenever mDialogInterface holds a dialog. Restore reopens it as the save-result
        // dialog, using the saved new-or-edit flag.
        if (mDialogInterface != null) {
            outState.putBoolean(IS_POST_FINISHED_DIALOG_VISIBLE_KEY, true);
            outState.putBoolean(IS_SAVED_ADVERT_NEW_KEY, mIsSavedAdvertNew);
        }

        if (mBlackListDialogInterface != null) {
            outState.putBoolean(IS_BLACK_LIST_DIALOG_VISIBLE, ((Dialog) mBlackListDialogInterface).isShowing());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, which skipped all prefill because state existed, so every field is
        // rebuilt here from the Bundle.
        super.onRestoreInstanceState(savedInstanceState);

        mSelectedRegion = savedInstanceState.getParcelable(SELECTED_REGION_KEY);
        mCameraPosition = savedInstanceState.getParcelable(CAMERA_POSITION_KEY);
        // Each messenger row gets its saved visibility, and its add button gets the opposite one.
        onRestoreMessenger(mSkypeView, mSkypeAddButton, savedInstanceState.getInt(SKYPE_KEY));
        onRestoreMessenger(mIcqView, mIcqAddButton, savedInstanceState.getInt(ICQ_KEY));
        onRestoreMessenger(mMailRuView, mMailRuAddButton, savedInstanceState.getInt(MAILRU_KEY));
        List<Phone> phones = savedInstanceState.getParcelableArrayList(PHONES_KEY);
        mAddressEditText.setText(savedInstanceState.getString(ADDRESS_KEY));

        if (phones != null) {
            // The adapter is still empty at this point, because onCreate loads phones only on a
            // fresh start.
            mContactAdapter.addAll(phones);
        }

        if (mSelectedRegion != null) {
            mCityTextView.setText(mSelectedRegion.getValue());
        }

        if (savedInstanceState.getBoolean(IS_BACK_DIALOG_VISIBLE_KEY)) {
            showBackDialog();
        }

        // For a new advert, marking the address as user-changed makes setUserData keep the
        // restored address text, while email is filled and locked again from the profile.
        if (mEditAdvert == null) {
            mIsUserChangedAddress = true;
            setUserData(User.getCurrentUser());
        }

        if (savedInstanceState.getBoolean(IS_BLACK_LIST_DIALOG_VISIBLE)) {
            showBlackListDialog();
        }

        // If advert post loader working we should show progress
        if (savedInstanceState.getBoolean(IS_POST_SPINNER_VISIBLE_KEY)) {
            // Re-running the save starts the full-screen progress again. Because L_ADVERT_CREATOR
            // is still live, initLoader reconnects to the running loader instead of creating a new
            // one, and the new bundle is ignored.
            onSaveAdvert();
            // -1 means no photo step was saved. For a saved step of 3 out of 5 photos,
            // startPhotoProgress first formats the text with 1 and 5, then this call reformats it
            // with 3 and 5.
            int photoUploadCurrentProgress = savedInstanceState.getInt(PHOTO_UPLOAD_CURRENT_PROGRESS_KEY, -1);
            if (photoUploadCurrentProgress != -1) {
                updatePhotoProgress(photoUploadCurrentProgress);
            }
        }

        // If post activity dialog was show after screen orientation changed it
        // should show too
        if (savedInstanceState.getBoolean(IS_POST_FINISHED_DIALOG_VISIBLE_KEY)) {
            mIsSavedAdvertNew = savedInstanceState.getBoolean(IS_SAVED_ADVERT_NEW_KEY);
            showSaveAdvertResultDialog(mIsSavedAdvertNew);
        }
    }

    private void showBackDialog() {
        // Stored so onSaveInstanceState can record whether it is showing and onDestroy can dismiss
        // it; the cancel button has no listener and only closes the dialog.
        mBackDialogInterface = showDialog(R.string.activity_advert_create_discard_title, R.string.activity_advert_create_discard_descr,
                R.string.action_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls the superclass directly; calling this class's onBackPressed would
                        // find the values still changed and open the dialog again.
                        AdvertPostContactActivity.super.onBackPressed();
                    }
                }, R.string.action_cancel, null);
    }

    @Override
    public void onClick(View v) {
        // A single handler for every clickable view registered here, including the "one more"
        // button inside the success dialog.
        switch (v.getId()) {
            case R.id.activity_advert_post_contact_save_button:
                onSaveAdvert();
                break;
            case R.id.activity_advert_post_contact_add_phone_button:
                onAddPhone();
                break;
            case R.id.dialog_advert_contact_success_one_more_button: {
                // Starts a new advert from the photo step with no builder bundle. CLEAR_TOP
                // removes the activities above an existing instance of that screen, and this
                // screen finishes itself.
                Intent intent = AdvertPostPhotoActivity.createIntent(this, null);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                finish();
                break;
            }
            // Clearing a messenger hides its row, shows its add button and empties its text, so
            // prepareValues sends an empty string for it.
            case R.id.fragment_advert_contact_skype_clear:
                toggleView(mSkypeAddButton);
                toggleView(mSkypeView);
                mSkypeEditText.setText(null);
                break;
            case R.id.fragment_advert_contact_icq_clear:
                toggleView(mIcqAddButton);
                toggleView(mIcqView);
                mIcqEditText.setText(null);
                break;
            case R.id.fragment_advert_contact_mail_ru_clear:
                toggleView(mMailRuAddButton);
                toggleView(mMailRuView);
                mMailRuEditText.setText(null);
                break;
            // Opening a messenger row prefills it from the signed-in user's profile, if there is
            // one.
            case R.id.fragment_advert_contact_skype_add:
                toggleView(mSkypeAddButton);
                toggleView(mSkypeView);
                setSkypeView();
                break;
            case R.id.fragment_advert_contact_icq_add:
                toggleView(mIcqAddButton);
                toggleView(mIcqView);
                setIcqView();
                break;
            case R.id.fragment_advert_contact_mail_ru_add:
                toggleView(mMailRuAddButton);
                toggleView(mMailRuView);
                setMailRuView();
                break;
            // Both the city label and the city value open the region chooser.
            case R.id.fragment_advert_contact_city_label_text_view:
            case R.id.fragment_advert_contact_city_value_text_view:
                onChooseCity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Any tap on the preview map opens the full chooser, starting at the current camera
        // target.
        startMapLocationChooser();
    }

    @Override
    public Loader<Response<Advertisement>> onCreateLoader(int i, Bundle bundle) {
        // Used only for L_ADVERT_CREATOR. The args are the "advert_builder" bundle with
        // "contact_bundle" already added by onSaveAdvert.
        AdvertCreateLoader loader = new AdvertCreateLoader(getApplicationContext(), bundle);
        onLoaderStarted(loader);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Response<Advertisement>> loader, Response<Advertisement> response) {
        // Let the user edit the values again
        findViewById(R.id.activity_advert_post_contact_save_button).setEnabled(true);

        // Progress stops and the button is re-enabled for both success and failure, so the user
        // can retry after an error.
        stopLoader(Loadable.FULL);
        stopPhotoProgress();

        if (response.isSuccess()) {
            // Any storage id other than Storage.EDIT counts as a new advert; the flag picks the
            // dialog text and where the positive button navigates.
            mIsSavedAdvertNew = response.result.getStorageId() != Storage.EDIT;

            showSaveAdvertResultDialog(mIsSavedAdvertNew);

            Bundle bundle = new Bundle();
            bundle.putString("category", String.valueOf(response.result.getCategory()));

            Analytics.getInstance().sendEvent("create_ad", "new_ad", bundle);
        } else {
            // Failures go to the base class's exception handling.
            handleException(response.exception);
        }

        // Destroying the loader makes the next save's initLoader build a fresh loader with the new
        // bundle, instead of delivering this finished result again.
        getSupportLoaderManager().destroyLoader(L_ADVERT_CREATOR);
        onLoaderFinished(loader);
    }

    @Override
    public void onLoaderReset(Loader<Response<Advertisement>> loader) {
        // Clears the progress state when the loader is reset without delivering a result.
        stopLoader(Loadable.FULL);
        onLoaderFinished(loader);
    }

    @Override
    public void onItemSizeChanged(int size) {
        // For example, a size of 2 shows the add button and a size of 3 hides it.
        mAddPhoneButton.setVisibility(size < MAX_PHONE_LIST_SIZE ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter adapter, int position, Phone item, View clickedView) {

    }

    /**
     * Get error text from error map
     *
     * @param errors ad error map. Generally it should contains fields which were broken validation
     * @return text all errors
     */
    @NonNull
    private String getErrorText(@NonNull Map<String, Object> errors) {
        // The server's messages in the errors map are never read; for each error key the submitted
        // value is validated again locally against the client's Parameter. Messages are appended
        // with no separator. Keys with no Parameter, or whose value passes local validation, add
        // nothing, and a missing "data_bundle" gives an empty string. For example, errors for
        // "title" and "price" where only price fails locally give just the price message.
        StringBuilder builder = new StringBuilder();
        MarketApiClient client = MarketApiClient.getMarketInstance();

        Bundle advertBundle = getIntent().getBundleExtra("advert_builder");
        Bundle dataBundle = advertBundle.getBundle("data_bundle");

        if (dataBundle != null) {
            Map<String, Object> advertValues = Utils.mapFrom(dataBundle);

            // Iterate through error fields
            for (String key : errors.keySet()) {
                // Parameter contains all information about how key should be validated
                Parameter parameter = client.getParameter(key);
                Object advertObject = advertValues.get(key);

                String advertError = null;

                if (parameter != null) {
                    // A missing value is validated as null, so rules for required fields can still
                    // produce a message.
                    String value = advertObject != null ? String.valueOf(advertObject) : null;
                    advertError = AppUtils.validate(parameter, value, getApplicationContext());
                }

                if (advertError != null) {
                    builder.append(advertError);
                }
            }
        }

        return builder.toString();
    }

    private void setSkypeView() {
        // This and the two methods below fill a newly opened messenger row from the profile.
        // Without a signed-in user the field keeps whatever text it already has.
        User user = User.getCurrentUser();
        if (user != null) {
            mSkypeEditText.setText(user.getAdditionalInfo().getSkype());
        }
    }

    private void setIcqView() {
        User user = User.getCurrentUser();
        if (user != null) {
            mIcqEditText.setText(user.getAdditionalInfo().getIcq());
        }
    }

    private void setMailRuView() {
        User user = User.getCurrentUser();
        if (user != null) {
            mMailRuEditText.setText(user.getAdditionalInfo().getMailruAgent());
        }
    }

    private void setUserPhones(@NonNull Advertisement advertisement) {
        // The advert is wrapped to read its plain, whatsapp and viber number arrays, which the
        // loader turns into Phone rows.
        MarketAdvertisement ad = new MarketAdvertisement(advertisement);

        String[] phoneNumbers = ad.getPhoneNumbers();
        String[] waPhoneNumbers = ad.getWhatsappNumbers();
        String[] viberPhoneNumbers = ad.getViberNumbers();

        Bundle bundle = PhoneNumbersLoader.createBundle(phoneNumbers, waPhoneNumbers, viberPhoneNumbers);

        startPhoneLoaderTask(bundle);
    }

    private void setUserPhones(@Nullable User currentUser) {
        // No user means there are no numbers to load, so the form gets one empty row instead.
        if (currentUser == null) {
            onAddPhone();
        } else {
            Bundle bundle = PhoneNumbersLoader.createBundle(currentUser);

            startPhoneLoaderTask(bundle);
        }
    }

    private void startPhoneLoaderTask(@NonNull Bundle bundle) {
        // Uses the L_PHONE_MASKS slot. If that loader is still live, initLoader returns its
        // existing result and ignores this bundle.
        getSupportLoaderManager().initLoader(L_PHONE_MASKS, bundle, new LoaderManager.LoaderCallbacks<List<Phone>>() {
            @Override
            public Loader<List<Phone>> onCreateLoader(int i, Bundle bundle) {
                PhoneNumbersLoader numbersLoader = new PhoneNumbersLoader(getApplicationContext(), bundle);
                onLoaderStarted(numbersLoader);
                return numbersLoader;
            }

            @Override
            public void onLoadFinished(Loader<List<Phone>> loader, List<Phone> list) {
                // setList replaces all rows. An empty result adds one empty row, so the form
                // always has a phone to fill in.
                mContactAdapter.setList(list);

                if (list.size() == 0) {
                    onAddPhone();
                }

                onLoaderFinished(loader);
            }

            @Override
            public void onLoaderReset(Loader<List<Phone>> loader) {
                // Not used
            }
        });
    }

    private void setUserData(@NonNull Advertisement advertisement) {
        // A non-empty email is locked, so it can't be edited. The address is always set, and a
        // null value clears the field. Each messenger row with a value is toggled open and filled.
        String email = getDataValue(advertisement, "email");
        if (!TextUtils.isEmpty(email)) {
            mEmailEditText.setText(email);
            mEmailEditText.setEnabled(false);
        }

        String address = getDataValue(advertisement, "address");
        mAddressEditText.setText(address);

        String skype = getDataValue(advertisement, "skype");
        if (!TextUtils.isEmpty(skype)) {
            toggleView(mSkypeAddButton);
            toggleView(mSkypeView);
            mSkypeEditText.setText(skype);
        }

        String icq = getDataValue(advertisement, "icq");
        if (!TextUtils.isEmpty(icq)) {
            toggleView(mIcqAddButton);
            toggleView(mIcqView);
            mIcqEditText.setText(icq);
        }

        String mailRu = getDataValue(advertisement, "mailru-agent");
        if (!TextUtils.isEmpty(mailRu)) {
            toggleView(mMailRuAddButton);
            toggleView(mMailRuView);
            mMailRuEditText.setText(mailRu);
        }
    }

    @Nullable
    private String getDataValue(@NonNull Advertisement advertisement, @NonNull String key) {
        // String.valueOf turns non-string data such as numbers into text; a missing key gives null
        // rather than the string "null".
        Object value = advertisement.getData().get(key);
        return value != null ? String.valueOf(value) : null;
    }

    private void setUserData(@Nullable User currentUser) {
        // The profile email is locked like the advert email. The address is taken from the profile
        // only while the user has not picked a location or region; otherwise the current text is
        // set back unchanged.
        if (currentUser != null) {
            if (!TextUtils.isEmpty(currentUser.email)) {
                mEmailEditText.setText(currentUser.email);
                mEmailEditText.setEnabled(false);
            }

            if (mIsUserChangedAddress) {
                mAddressEditText.setText(mAddressEditText.getText());
            } else {
                AdditionalInfo additionalInfo = currentUser.getAdditionalInfo();
                mAddressEditText.setText(additionalInfo.getAddress());
            }
        }
    }

    private void onAddPhone() {
        // The adapter adds a blank Phone row, which getPhonesData later rejects unless it is
        // filled in validly.
        mContactAdapter.addEmptyPhone();
    }

    private void startMapLocationChooser() {
        // Reached only from onMapClick, so mGoogleMap is non-null here.
        LatLng previousLatLng = mGoogleMap.getCameraPosition().target;
        Intent intent = MapMarkerActivity.createIntent(this, previousLatLng);
        startActivityForResult(intent, RC_LOCATION_CHOOSE);
    }

    private void toggleView(@NonNull View view) {
        // Flips between GONE and VISIBLE; a view that is INVISIBLE becomes GONE.
        view.setVisibility(view.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    private void onSaveAdvert() {
        // The full-screen loader is started here as a progress flag. Every path that leaves
        // without starting the create loader must call stopLoader(Loadable.FULL), as the else
        // branch does.
        startLoader(Loadable.FULL);

        // Both checks run before the result is tested, so field errors and phone errors show
        // together.
        boolean isValid = isValid();
        Map<String, Object> phones = getPhonesData();

        if (phones != null && isValid) {
            // The email is stored in app settings only after the form passes validation.
            AppSettings.saveEmail(mEmailEditText.getText().toString());
            // Disabled until onLoadFinished so a second tap can't submit a second post.
            findViewById(R.id.activity_advert_post_contact_save_button).setEnabled(false);

            Map<String, Object> values = prepareValues();
            // The phone keys do not overlap the field keys, so putAll adds them without
            // overwriting anything.
            values.putAll(phones);

            // Prepare bundle for loader
            Bundle bundle = getIntent().getBundleExtra("advert_builder");

            List<Photo> photoList = bundle.getParcelableArrayList("photo");
            if (photoList != null) {
                mPhotosCount = photoList.size();
            }

            // The progress overlay appears only when there are photos to upload.
            if (mPhotosCount > 0) {
                startPhotoProgress();
            }

            Bundle data = Utils.makeBundleFromMap(values);
            bundle.putBundle("contact_bundle", data);

            getSupportLoaderManager().initLoader(L_ADVERT_CREATOR, bundle, this);
        } else {
            stopLoader(Loadable.FULL);
        }
    }

    private void startPhotoProgress() {
        // A ViewStub has a parent until it is inflated and then leaves the hierarchy. So the first
        // call inflates the overlay and later calls only make the kept view visible again.
        if (mProgressViewStub.getParent() != null) {
            mPhotoProgressView = mProgressViewStub.inflate();

            mPhotoStepView = (StepView) mPhotoProgressView.findViewById(R.id.layout_advert_post_progress_step_view);
            mPhotoProgressTextView = (TextView) mPhotoProgressView.findViewById(R.id.layout_advert_post_progress_text);
        } else {
            mPhotoProgressView.setVisibility(View.VISIBLE);
        }

        // The maximum is the photo count, and the text starts at step 1; onPhotoLoaded moves it
        // forward.
        mPhotoStepView.setMax(mPhotosCount);
        mPhotoProgressTextView.setText(getString(R.string.layout_advert_post_progress_text_fmt, 1, mPhotosCount));
    }

    private void updatePhotoProgress(int count) {
        // Both views may still be null, because a bus event or a restore can arrive before the
        // overlay was ever inflated.
        if (mPhotoProgressTextView != null) {
            mPhotoProgressTextView.setText(getString(R.string.layout_advert_post_progress_text_fmt, count, mPhotosCount));
        }

        if (mPhotoStepView != null) {
            mPhotoStepView.setProgress(count, true);
        }
    }

    private void stopPhotoProgress() {
        if (mPhotoProgressView != null) {
            // INVISIBLE hides the overlay and keeps its layout space.
            mPhotoProgressView.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    private Map<String, Object> prepareValues() {
        // "region" is null when no region is chosen. Empty messenger fields are sent as empty
        // strings.
        Map<String, Object> map = new HashMap<>();
        map.put("email", mEmailEditText.getText().toString());
        map.put("region", mSelectedRegion != null ? mSelectedRegion.getKey() : null);
        map.put("address", mAddressEditText.getText().toString());
        map.put("skype", mSkypeEditText.getText().toString());
        map.put("icq", mIcqEditText.getText().toString());
        map.put("mailru-agent", mMailRuEditText.getText().toString());

        // Map keys are added only with a chosen location. mLocation is set only through the map,
        // so mGoogleMap exists here; the zoom is truncated, so 13.7 becomes 13.
        if (mLocation != null) {
            map.put("map-latitude", mLocation.latitude);
            map.put("map-longitude", mLocation.longitude);
            map.put("map-zoom", (int) mGoogleMap.getCameraPosition().zoom);
            map.put("map-available", true);
            map.put("map-type", "google");
        }

        return map;
    }

    private boolean isValid() {
        // Every failing check sets its error, and the last one gets focus: with a bad email and no
        // region, both show errors and the city view is focused. The result is false if either
        // check failed.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmailEditText.getText())) {
            focusView = mEmailEditText;
            String errorText = getString(R.string.activity_advert_contact_error_email_empty);
            mEmailEditText.setError(errorText);
        } else if (!AppUtils.isValidEmail(mEmailEditText.getText())) {
            focusView = mEmailEditText;
            mEmailEditText.setError(getString(R.string.activity_advert_contact_error_email_invalid));
        }

        // Check region
        if (mSelectedRegion == null) {
            focusView = mCityTextView;
            String errorText = getString(R.string.activity_advert_contact_city_hint);
            mCityTextView.setError(errorText);
        }

        if (focusView != null) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
            cancel = true;
        }

        return !cancel;
    }

    private void onRestoreMessenger(View layout, View button, int visibility) {
        // A visibility of VISIBLE for the row gives GONE for the add button; any other value shows
        // the add button.
        layout.setVisibility(visibility);
        button.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void onChooseCity() {
        // The old "choose a region" error is cleared before opening the chooser.
        mCityTextView.setError(null);
        Intent intent = RegionChooserActivity.createIntent(this, false);
        startActivityForResult(intent, RC_REGION_CHOOSER);
    }

    @Nullable
    private Map<String, Object> getPhonesData() {
        // Valid numbers go into sets, so a number entered twice is sent once, and the whatsapp and
        // viber sets hold only rows with that flag. Collection stops at the first invalid row,
        // which is scrolled to and marked through its holder when it is laid out. Null is returned
        // for a missing list, any invalid row or no numbers; for example, a valid row followed by
        // an invalid one returns null and scrolls to position 1.
        Map<String, Object> map = null;

        List<Phone> list = mContactAdapter.getList();

        if (list != null) {
            Set<String> phones = new HashSet<>();
            Set<String> waPhones = new HashSet<>();
            Set<String> viberPhones = new HashSet<>();

            int invalidPosition = -1;
            for (int i = 0; i < list.size(); i++) {
                Phone phone = list.get(i);

                if (!phone.isValid()) {
                    invalidPosition = i;
                    break;
                }

                // At this stage phone is valid. So number can't be null
                phones.add(phone.getNumber());
                if (phone.isWhatsapp()) {
                    waPhones.add(phone.getNumber());
                }

                if (phone.isViber()) {
                    viberPhones.add(phone.getNumber());
                }
            }

            if (invalidPosition != -1) {
                if (invalidPosition >= 0 && invalidPosition < list.size()) {
                    mRecyclerView.smoothScrollToPosition(invalidPosition);
                    RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(invalidPosition);

                    // findViewHolderForAdapterPosition gives null for a row that is not laid out
                    // yet, and then only the scroll happens.
                    if (viewHolder != null && viewHolder instanceof ContactAdapter.PhoneViewHolder) {
                        ((ContactAdapter.PhoneViewHolder) viewHolder).validate();
                    }
                }
            } else if (phones.size() == 0) {
                if (invalidPosition >= 0 && invalidPosition < list.size()) {
                    mRecyclerView.smoothScrollToPosition(invalidPosition);
                }
            } else {
                map = new HashMap<>();

                // Each set is joined with commas, for example "a,b". HashSet order is not the
                // order of the rows.
                map.put("phones", TextUtils.join(",", phones));
                map.put("whatsapp-phones", TextUtils.join(",", waPhones));
                map.put("viber-phones", TextUtils.join(",", viberPhones));
            }
        }

        return map;
    }

    private void showDialog(@NonNull View view, boolean positiveButton) {
        // Used for both the success dialog (positive button) and the validation-error dialog
        // (negative button). It can't be cancelled, so only its button closes it, and both buttons
        // route to onClick(DialogInterface, int).
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setView(view);

        if (positiveButton) {
            builder.setPositiveButton(R.string.action_close, this);
        } else {
            builder.setNegativeButton(R.string.action_close, this);
        }
        builder.setCancelable(false);
        mDialogInterface = builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Clearing the field stops onSaveInstanceState from flagging a result dialog that
                // has been closed.
                dialog.dismiss();
                mDialogInterface = null;
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // A new advert opens MyAdvertsActivity in a fresh task that replaces the current
                // one. An edit opens MainActivity, and this screen stays in the back stack.
                if (mIsSavedAdvertNew) {
                    Intent intent = new Intent(AdvertPostContactActivity.this, MyAdvertsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = MainActivity.createIntent(getApplicationContext(), true);
                    startActivity(intent);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onServerResponse(ServerResponseException exception, int loaderId) {
        ServerResponseException apiException = exception;
        int code = apiException.getApiErrorCode();

        // The entered email and the phone list's string form are attached as crash-report keys
        // before the error code is handled.
        Crashlytics.setString("email", mEmailEditText.getText().toString());

        if (mContactAdapter.getList() != null) {
            Crashlytics.setString("phone", mContactAdapter.getList().toString());
        }

        // POST_ADVERT_VALIDATION carries a map of field errors under errors_list.
        // POST_ADVERT_BLACK_LIST shows the black-list dialog, POST_ADVERT_ERROR a snackbar, and any
        // other code goes to the base handling.
        if (code == MarketApiErrorCodes.POST_ADVERT_VALIDATION) {
            // Nothing is shown when the raw map is missing or errors_list is not a Map.
            if (apiException.getRaw() != null) {
                Object object = apiException.getRaw().get(ERRORS_LIST_KEY);

                if (object instanceof Map) {
                    handleServerValidationError((Map<String, Object>) object);
                }
            }
        } else if (code == MarketApiErrorCodes.POST_ADVERT_BLACK_LIST) {
            showBlackListDialog();
        } else if (code == MarketApiErrorCodes.POST_ADVERT_ERROR) {
            showSnackbar(R.string.activity_advert_contact_error_unsuccessful_post);
        }
        else {
            super.onServerResponse(apiException, loaderId);
        }
    }

    private void handleServerValidationError(@NonNull Map<String, Object> errorList) {
        // The re-validated messages are shown in a dialog with a negative Close button, which only
        // dismisses it.
        String errorText = getErrorText(errorList);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_advert_contact_error, null);
        TextView textView = (TextView) view.findViewById(R.id.dialog_advert_contact_error_text_view);
        textView.setText(errorText);

        showDialog(view, false);
    }

    private void setUserRegion(@Nullable User currentUser) {
        // Nothing changes unless the profile has a non-empty region. A chooser selection then wins
        // over the profile value, and a profile key that RegionManager doesn't know leaves the
        // field as it is.
        if (currentUser != null && !TextUtils.isEmpty(currentUser.region)) { // User can be null
            if (mIsUserChangedRegion) {
                mCityTextView.setText(mRegionSelected);
            } else {
                RegionManager manager = RegionManager.getInstance();
                Region region = manager.getRegion(currentUser.region);

                if (region != null) {
                    mSelectedRegion = region;
                    mCityTextView.setText(region.getValue());
                }
            }
        }
    }

    private boolean hasChangedValues() {
        boolean result = false;
        // Any non-null value that is not empty as text counts as a change. That includes a profile
        // email filled in automatically and the "map-available" flag, so the back dialog can
        // appear without any typing.
        Map<String, Object> map = prepareValues();

        {
            for (Object object : map.values()) {
                if (object != null && !TextUtils.isEmpty("" + object)) {
                    return true;
                }
            }
        }

        List<Phone> phones = mContactAdapter.getList();
        // With a phone list, at least one valid row decides the result. Without a list the result
        // stays false.
        if (phones != null) {
            for (Phone phone : phones) {
                if (phone.isValid()) {
                    return true;
                }
            }
            return false;
        }

        return result;
    }

    private void showBlackListDialog() {
        // Stored for saving and dismissal. The positive action opens WriteLetterActivity with the
        // entered email and phones and closes this screen; cancel only dismisses the dialog.
        mBlackListDialogInterface = showDialog(getString(R.string.activity_advert_contact_error_refused),
                                                                getString(R.string.activity_advert_contact_error_blacklist),
                                                                getString(R.string.activity_advert_contact_write_letter),
                                                                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = WriteLetterActivity.createIntent(AdvertPostContactActivity.this,
                        mEmailEditText.getText().toString(), mContactAdapter.getList());
                startActivity(intent);
                finish();
            }
        }, getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, false);
    }

    /**
     * This callback will be called each time when some region was loaded
     *
     * @param loaded not uses. Just necessary for create subscribe
     */
    @Subscribe
    public void onRegionLoaded(@Nullable RegionManager.OnRegionLoaded loaded) {
        RegionManager manager = RegionManager.getInstance();
        // Regions not loaded yet means waiting for the next bus event. In edit mode the advert's
        // "region" key is looked up; otherwise the profile region is applied.
        if (manager.getRegions() != null) {
            if (mEditAdvert != null) {
                String value = getDataValue(mEditAdvert, "region");

                if (value != null) {
                    Region region = manager.getRegion(value);

                    if (region != null) {
                        mSelectedRegion = region;
                        mCityTextView.setText(mSelectedRegion.getValue());
                    }
                }
            } else {
                setUserRegion(User.getCurrentUser());
            }
        }
    }

    private void showSaveAdvertResultDialog(boolean isNewAdvertSaved) {
        // The keyboard is hidden first so it doesn't cover the dialog. An edit replaces the
        // description text with the edit version.
        AppUtils.hideKeyboard(findViewById(R.id.activity_advert_post_contact_save_button));

        Context context = getApplicationContext();

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_advert_contact_success, null);

        if (!isNewAdvertSaved) {
            TextView textView = (TextView) view.findViewById(R.id.dialog_advert_contact_success_descr);
            textView.setText(R.string.activity_advert_contact_success_descr_edit);
        }

        View button = view.findViewById(R.id.dialog_advert_contact_success_one_more_button);
        // The "one more" button is handled by onClick(View), which restarts the posting flow at
        // the photo step.
        button.setOnClickListener(this);

        showDialog(view, true);
    }

    @Subscribe
    public void onPhotoLoaded(AdvertCreateLoader.OnPhotoLoaded onPhotoLoaded) {
        // The event's loaded count becomes the current step and the number in the progress text.
        updatePhotoProgress(onPhotoLoaded.mLoadedCount);
    }
}
