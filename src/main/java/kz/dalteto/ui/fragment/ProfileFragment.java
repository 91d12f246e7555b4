/*
 * Shows a user's profile: avatar, name, address and id, a biography that can be expanded, a static
 * map of the stored location, social contacts and phone rows with call and SMS buttons. The user
 * comes from the fragment arguments. For the current user the fragment swaps in
 * User.getCurrentUser(), enables pull-to-refresh and reloads through a loader whose result
 * replaces mUser and redraws every section through setUserInformation. For any other user a
 * SendMessageDelegate is bound to the message field, and the @Subscribe handler reacts to sent
 * messages. The MapView is built in code, so the fragment's lifecycle callbacks forward pause,
 * resume, low memory and destroy to it.
 */
package kz.dalteto.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.AdditionalInfo;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.ImageLoader;
import kz.albevo.sdk.network.Response;
import kz.dalteto.R;
import kz.dalteto.data.loader.CurrentUserLoader;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.ui.ConversationActivity;
import kz.dalteto.ui.widget.LabelLayoutView;
import kz.dalteto.ui.widget.messages.SendMessageDelegate;
import kz.dalteto.util.AppUtils;

/**
 * The fragment is its own listener: clicks on the toggle and phone rows, the map-ready callback,
 * pull-to-refresh and the user loader's callbacks all land in this class.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener, OnMapReadyCallback,
        SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Response<User>> {

    private static final String USER_KEY = "user";
    /**
     * Key under which onSaveInstanceState stores mIsBiographyExpanded and onViewStateRestored
     * reads it back.
     */
    private static final String BIOGRAPHY_TOGGLE_KEY = "biography_toggle";
    private static final String MAP_BUNDLE_KEY = "map_bundle";

    /**
     * Loader id used by onRefresh and passed to handleException through loader.getId() when a load
     * fails.
     */
    private static final int RC_USER_LOADER = 1;
    /**
     * Biographies longer than this many characters are cut to their first 140 characters while
     * collapsed and get a toggle button; shorter ones are shown whole with no toggle.
     */
    private static final int MIN_BIOGRAPHY_TEXT_LENGTH = 140;

    private TextView mBioTextView;
    private Button mToggleButton;
    private ViewGroup mMapHolder;
    /**
     * Every section reads from this object; a successful load replaces it before the view is
     * redrawn.
     */
    private User mUser;
    @Nullable
    private MapView mLocationMapView;
    private boolean mIsBiographyExpanded = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    @Nullable
    private SendMessageDelegate mMessageDelegate;

    /**
     * The user is required: onCreate throws if the arguments hold no user under USER_KEY.
     */
    public static ProfileFragment newInstance(@NonNull User user) {
        ProfileFragment result = new ProfileFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(USER_KEY, user);

        result.setArguments(bundle);

        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = getArguments().getParcelable(USER_KEY);

        if (mUser == null) {
            throw new IllegalArgumentException("You should pass user through createIntent");
        }

        // For the current user the shown data comes from User.getCurrentUser() rather than from
        // the object passed in the arguments.
        if (AppUtils.isCurrentUser(mUser)) {
            mUser = User.getCurrentUser();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBioTextView = (TextView) view.findViewById(R.id.fragment_profile_biography_text);
        mToggleButton = (Button) view.findViewById(R.id.fragment_profile_description_toggle_button);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_profile_swiperefresh);

        // Only the current user's profile can be refreshed; onRefresh starts a load at once, and
        // its result later redraws the view through onLoadFinished.
        if (AppUtils.isCurrentUser(mUser)) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
            onRefresh();
        } else {
            mSwipeRefreshLayout.setEnabled(false);
        }

        /* Поле отправки сообщения */
        View sendMessageView = view.findViewById(R.id.layout_message_input_field_holder);


        mToggleButton.setOnClickListener(this);
        setUserInformation(view);

        if (!AppUtils.isCurrentUser(mUser)) {
            // The delegate is keyed by the parameter name "user_id" and the viewed user's id as a
            // string.
            mMessageDelegate = new SendMessageDelegate("user_id", "" + mUser.id);
            mMessageDelegate.bind(sendMessageView, this);
            mMessageDelegate.hideOfferButton();
        } else {
            // Users cannot message themselves, so the input field is hidden on their own profile.
            sendMessageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mLocationMapView != null) {
            mLocationMapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mLocationMapView != null) {
            mLocationMapView.onResume();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mLocationMapView != null) {
            mLocationMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        // The map is destroyed and its holder emptied before super.onDestroy, and the message
        // delegate is recycled.
        if (mLocationMapView != null) {
            mLocationMapView.onDestroy();
        }

        if (mMapHolder != null) {
            mMapHolder.removeAllViews();
        }

        if (mMessageDelegate != null) {
            mMessageDelegate.recycle();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the biography toggle is saved; the user itself comes back from the arguments or a
        // new load.
        outState.putBoolean(BIOGRAPHY_TOGGLE_KEY, mIsBiographyExpanded);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // This runs after onViewCreated, which drew the biography collapsed, so the restored
        // expanded state is applied over it.
        if (savedInstanceState != null) {
            mIsBiographyExpanded = savedInstanceState.getBoolean(BIOGRAPHY_TOGGLE_KEY);
            toggleBiographyView(mIsBiographyExpanded);
        }
    }

    /**
     * Moves the camera to the stored coordinates at the stored zoom, replacing the fixed zoom of
     * 13 set in setMapInfo, and adds a single marker there.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        AdditionalInfo info = mUser.getAdditionalInfo();
        LatLng coordinates = new LatLng(info.getMapLatitude(), info.getMapLongitude());
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(coordinates, info.getMapZoom());
        MarkerOptions markerOptions = new MarkerOptions().position(coordinates);

        googleMap.moveCamera(update);
        googleMap.addMarker(markerOptions);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_profile_description_toggle_button:
                mIsBiographyExpanded = !mIsBiographyExpanded;
                toggleBiographyView(mIsBiographyExpanded);
                break;
            // The phone row and its call button both dial; each view's tag holds the phone string
            // set in setPhonesLayout.
            case R.id.layout_item_profile_phone_container:
                onClickCall((String) v.getTag());
                break;
            case R.id.layout_item_profile_phone_call_image_button:
                onClickCall((String) v.getTag());
                break;
            case R.id.layout_item_profile_phone_sms_image_button:
                onClickSms((String) v.getTag());
                break;
        }
    }

    @Subscribe
    public void onMessageSend(final MessageEvent.MessageSendEvent event) {
        // Events that arrive while the fragment is not attached are ignored.
        if (!isAdded()) {
            return;
        }

        // Events are expected only while another user's profile is shown; with no delegate, as on
        // the current user's profile, this throws.
        if (mMessageDelegate == null) {
            throw new IllegalStateException("Message has been sent, but mMessageDelegate not initialized yet");
        }

        // The extra click listener opens the conversation whose id comes from the send response.
        mMessageDelegate.onMessageSent(event, getView(), this, this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ConversationActivity.createIntent(getContext(), event.getResponse()
                        .getConversationId());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRefresh() {
        // restartLoader discards any previous loader, so each refresh runs a new CurrentUserLoader
        // built from the mUser of that moment.
        getLoaderManager().restartLoader(RC_USER_LOADER, null, this);
    }

    @Override
    public Loader<Response<User>> onCreateLoader(int id, Bundle args) {
        return new CurrentUserLoader(getContext(), mUser);
    }

    @Override
    public void onLoadFinished(Loader<Response<User>> loader, Response<User> data) {
        // The refresh spinner stops on both success and failure.
        mSwipeRefreshLayout.setRefreshing(false);

        if (data.isSuccess()) {
            mUser = data.result;
            setUserInformation(getView());
        } else {
            // On failure mUser and the views keep their previous data.
            handleException(data.exception, loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Response<User>> loader) {
    }

    /**
     * Needs a non-null view; it is called from onViewCreated and again from onLoadFinished with
     * getView().
     */
    private void setUserInformation(View view) {
        AdditionalInfo info = mUser.getAdditionalInfo();

        setAvatar(view, info);
        setNameAndAddress(view, info);
        // Each redraw shows the bio in its current expanded state.
        toggleBiographyView(mIsBiographyExpanded);

        setMapInfo(view, info);
        setSocialInfo(info, view);
        setPhonesLayout(info, view);
    }

    private void setNameAndAddress(View view, AdditionalInfo info) {
        TextView nameTextView = (TextView) view.findViewById(R.id.fragment_profile_name_text);
        TextView addressTextView = (TextView) view.findViewById(R.id.fragment_profile_address_text);
        LabelLayoutView idLlv = (LabelLayoutView) view.findViewById(R.id.fragment_profile_id_llv);



        setUserInfoView(nameTextView, info.getName());
        setUserInfoView(addressTextView, info.getAddress());
        // The id is always shown as text, even when name and address are hidden.
        idLlv.setText("" + mUser.id);
    }

    private void setAvatar(View view, AdditionalInfo info) {
        ImageView avatarImageView = (ImageView) view.findViewById(R.id.fragment_profile_avatar_image);

        // Without a profile logo the avatar view is hidden instead of left empty.
        if (info.getProfileLogo() != null) {
            ImageLoader.with(getContext())
                    .load(info.getProfileLogo())
                    .into(avatarImageView);
        } else {
            avatarImageView.setVisibility(View.GONE);
        }
    }

    private void setSocialInfo(@NonNull AdditionalInfo info, @NonNull View view) {
        ViewGroup socialLayout = (ViewGroup) view.findViewById(R.id.fragment_profile_social_layout);
        List<String> socialLabelArray = new ArrayList<>();
        List<String> socialInfoArray = new ArrayList<>();

        prepareSocialInfo(info, socialLabelArray, socialInfoArray);

        // prepareSocialInfo always adds a label and a value together, so the two lists line up by
        // index.
        if (socialInfoArray.size() != socialLabelArray.size()) {
            throw new IllegalStateException("social info, and social label arrays have different sizes");
        }

        // Old rows are cleared so a reload does not add duplicates.
        socialLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(view.getContext());

        for (int i = 0; i < socialLabelArray.size(); i++) {
            LabelLayoutView socialLabelView = (LabelLayoutView) inflater.inflate(R.layout
                    .layout_profile_social_info_view, socialLayout, false);

            socialLabelView.setLabelText(socialLabelArray.get(i));
            socialLabelView.setText(socialInfoArray.get(i));

            socialLayout.addView(socialLabelView);
        }
    }

    /**
     * Fields are checked in a fixed order: website, Facebook, VK, Skype, Mail.ru Agent, ICQ; only
     * non-null ones are added. Example: if only the website and Skype are set, index 0 is the
     * website row and index 1 the Skype row.
     */
    private void prepareSocialInfo(@NonNull AdditionalInfo info, @NonNull List<String> socialLabelArray, @NonNull
            List<String> socialInfoArray) {
        if (info.getWebsite() != null) {
            socialInfoArray.add(info.getWebsite());
            socialLabelArray.add(getString(R.string.fragment_profile_web_site));
        }

        if (info.getFacebook() != null) {
            socialInfoArray.add(info.getFacebook());
            socialLabelArray.add(getString(R.string.fragment_profile_facebook));
        }

        if (info.getVkontakte() != null) {
            socialInfoArray.add(info.getVkontakte());
            socialLabelArray.add(getString(R.string.fragment_profile_vk));
        }

        if (info.getSkype() != null) {
            socialInfoArray.add(info.getSkype());
            socialLabelArray.add(getString(R.string.fragment_profile_skype));
        }

        if (info.getMailruAgent() != null) {
            socialInfoArray.add(info.getMailruAgent());
            socialLabelArray.add(getString(R.string.fragment_profile_agent));
        }

        if (info.getIcq() != null) {
            socialInfoArray.add(info.getIcq());
            socialLabelArray.add(getString(R.string.fragment_profile_icq));
        }
    }

    private void setPhonesLayout(AdditionalInfo info, View view) {
        LinearLayout contactLayout = (LinearLayout) view.findViewById(R.id.fragment_profile_phones_layout);
        String[] phones = info.getPhones();

        // A null phone array leaves the layout untouched; otherwise old rows are cleared and one
        // row is inflated for each phone.
        if (phones != null) {
            contactLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getContext());

            for (String phone : phones) {
                View contactView = inflater.inflate(R.layout.layout_item_profile_phone, contactLayout, false);
                TextView phoneTextView = (TextView) contactView.findViewById(R.id.layout_item_profile_phone_text_view);
                ImageButton phoneCallImageButton = (ImageButton) contactView
                        .findViewById(R.id.layout_item_profile_phone_call_image_button);
                ImageButton phoneSmsImageButton = (ImageButton) contactView.findViewById(R.id
                        .layout_item_profile_phone_sms_image_button);

                // All three views carry the phone string as their tag so onClick can read it
                // without a lookup.
                contactView.setTag(phone);
                phoneCallImageButton.setTag(phone);
                phoneSmsImageButton.setTag(phone);
                phoneTextView.setText(phone);

                contactView.setOnClickListener(this);
                phoneCallImageButton.setOnClickListener(this);
                phoneSmsImageButton.setOnClickListener(this);

                contactLayout.addView(contactView);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setMapInfo(View view, AdditionalInfo info) {
        mMapHolder = (ViewGroup) view.findViewById(R.id.fragment_profile_map_view_map_holder);
        double mapLatitude = info.getMapLatitude();
        double mapLongitude = info.getMapLongitude();

        // The point (0, 0) is taken as no location, while a single non-zero coordinate is enough:
        // latitude 0 with longitude 76.9 still shows a map.
        if (mapLatitude != 0 || mapLongitude != 0) {
            // Without Google Play services the map holder is hidden and no MapView is created.
            if (!AppUtils.isGooglePlayServiceAvailable(getContext())) {
                mMapHolder.setVisibility(View.GONE);

                return;
            }

            GoogleMapOptions options = new GoogleMapOptions();

            LatLng mapCoordinates = new LatLng(mapLatitude, mapLongitude);
            // Zoom 13, tilt 0 and bearing 0 for the first frame; lite mode draws a static map.
            CameraPosition position = new CameraPosition(mapCoordinates, 13, 0, 0);
            options = options.liteMode(true).camera(position);

            // On a reload the previous MapView is destroyed and removed so maps do not stack in
            // the holder.
            if (mLocationMapView != null) {
                mLocationMapView.onDestroy();
                mMapHolder.removeAllViews();
            }
            // The MapView gets the application context and must have onCreate called before it is
            // added and asked for the map.
            mLocationMapView = new MapView(getContext().getApplicationContext(), options);
            mLocationMapView.onCreate(null);

            mMapHolder.addView(mLocationMapView);

            // The map arrives asynchronously in onMapReady.
            mLocationMapView.getMapAsync(this);
        } else {
            mMapHolder.setVisibility(View.GONE);
        }
    }

    private void setUserInfoView(TextView userInfoTextView, @Nullable String string) {
        userInfoTextView.setText(string);
        // Null or empty text hides the view; any other text makes it visible again.
        userInfoTextView.setVisibility(TextUtils.isEmpty(string) ? View.GONE : View.VISIBLE);
    }

    /**
     * Three cases: an empty biography hides both views; one longer than 140 characters gets the
     * toggle; anything else is shown whole. Example: a 200-character biography, collapsed, shows
     * characters 0 to 139 and the show label.
     */
    private void toggleBiographyView(boolean hasExpanded) {
        String bio = mUser.getAdditionalInfo().getBiography();

        if (TextUtils.isEmpty(bio)) {
            mBioTextView.setVisibility(View.GONE);
            mToggleButton.setVisibility(View.GONE);
        } else if (bio.length() > MIN_BIOGRAPHY_TEXT_LENGTH){
            mBioTextView.setVisibility(View.VISIBLE);
            mToggleButton.setVisibility(View.VISIBLE);
            mBioTextView.setText(hasExpanded ? bio : bio.substring(0, MIN_BIOGRAPHY_TEXT_LENGTH));
            mToggleButton.setText(hasExpanded ? R.string.fragment_profile_biography_hide : R.string
                    .fragment_profile_biography_show);
        } else {
            mBioTextView.setVisibility(View.VISIBLE);
            mBioTextView.setText(bio);
            mToggleButton.setVisibility(View.GONE);
        }
    }

    private void onClickCall(@NonNull String phoneNumber) {
        // The intent built by AppUtils from the tapped number is started directly.
        Intent intent = AppUtils.getPhoneIntent(phoneNumber);
        startActivity(intent);
    }

    private void onClickSms(@NonNull String phoneNumber) {
        // Same as calling, but with the messenger intent for the tapped number.
        Intent intent = AppUtils.getMessengerIntent(phoneNumber);
        startActivity(intent);
    }

}
