/*
 * Shows the full details screen for one advertisement. The advert and a cabinet flag arrive
 * through the arguments set by newInstance. onViewCreated builds each section from that advert in
 * turn: the photo pager, the header, parameters, the description, contacts, the map and address,
 * conversations and the bottom id and date. Sections that need remote data are filled later by
 * LoaderManager callbacks: parameters, the owner, service prices, conversations and the favorite
 * note save. Owner, parameters, the contacts flag and the score state are saved in
 * onSaveInstanceState and read back on recreation, so reloading can be skipped. Every click is
 * sent to one onClick by view id, and bus events reload conversations or refresh the favorite
 * note. The host must be a BaseActivity that implements OnClickServiceListener.
 */
package kz.dalteto.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kz.torvilio.metric.Event;
import kz.torvilio.metric.KpiAnalytics;
import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.ApsPrice;
import kz.albevo.sdk.api.models.Counter;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.network.ImageLoader;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.analytics.KpiMetricsFactory;
import kz.dalteto.data.AdvertViewsCountManager;
import kz.dalteto.data.favorite.FavoriteEvent;
import kz.dalteto.data.favorite.FavoriteSaveLoader;
import kz.dalteto.data.loader.ParameterListLoader;
import kz.dalteto.data.loader.ServicePricesLoader;
import kz.dalteto.data.loader.UserLoader;
import kz.dalteto.data.messages.ConversationsLoader;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.data.messages.MessagesManager;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.model.MarketService;
import kz.dalteto.model.messages.Conversation;
import kz.dalteto.model.messages.ConversationResponse;
import kz.dalteto.ui.BaseActivity;
import kz.dalteto.ui.ConversationActivity;
import kz.dalteto.ui.MyAdvertActivity;
import kz.dalteto.ui.MyMessagesActivity;
import kz.dalteto.ui.PaymentActivity;
import kz.dalteto.ui.ProfileActivity;
import kz.dalteto.ui.adapter.AdvertPhotoAdapter;
import kz.dalteto.ui.callback.OnClickServiceListener;
import kz.dalteto.ui.widget.FavoriteNoteView;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.LoadableView;
import kz.dalteto.ui.widget.ScoreView;
import kz.dalteto.ui.widget.messages.ConversationItemHelper;
import kz.dalteto.ui.widget.messages.SendMessageDelegate;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.ParameterUtils;

/**
 * The fragment itself serves as the click handler, the service price loader callback, the photo
 * click and page listener, the scroll listener, the map callback, the gallery listener and the
 * note listener. The other loaders use separate callback objects because Java does not let one
 * class implement LoaderCallbacks twice with different type arguments.
 */
public class AdvertDetailsFragment extends BaseFragment
        implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Response<ApsPrice>>, AdvertPhotoAdapter.OnImageClickListener,
        ViewPager.OnPageChangeListener, NestedScrollView.OnScrollChangeListener, OnMapReadyCallback, GalleryFragment.GalleryListener, FavoriteNoteView.OnNoteUpdate {

    private static final String TAG = Logger.makeLogTag("AdvertFragment");

    /**
     * Loader and request ids.
     */
    private static final int RC_SERVICE_PRICE = 1;
    private static final int RC_ADVERT_PARAMETERS = 2;
    private static final int USER_LOADER = 3;
    /**
     * Request code for startActivityForResult when a conversation row is opened; onActivityResult
     * passes a RESULT_FIRST_USER answer for it up to the host activity.
     */
    public static final int RC_CONVERSATION = 6;
    /**
     * Loader id for saving the favorite note. Ids 0, 1, 2, 3 and 5 share this fragment's
     * LoaderManager, so each must stay distinct.
     */
    private static final int L_FAVORITE_NOTE_SAVE = 0;


    /**
     * This is not a LoaderManager id but the progress bar's view id. initLoaders registers that
     * view under it, and requestOwnerInfo passes it to startLoader. USER_LOADER is the id the
     * LoaderManager sees for the same request.
     */
    private static final int USER_LOADER_ID = R.id.layout_advert_details_header_user_progress_bar;


    /**
     * The first four keys are written in onSaveInstanceState and read on recreation; the last two
     * are written into the arguments by newInstance and read in onCreate.
     */
    private static final String SCORE_VIEW_STATE_KEY = "score_view_state";
    private static final String PARAMETERS_KEY = "parameters";
    private static final String OWNER_KEY = "owner";
    private static final String CONTACTS_OPEN_KEY = "contacts_open";
    private static final String ADVERTISEMENT_KEY = "advertisement";
    private static final String OWN_CABINET_KEY = "own_cabinet";


    /**
     * The collapse limit is applied only when the laid-out description has more than 10 lines. The
     * description switch compares the current max lines with it to decide whether the next click
     * expands or collapses.
     */
    private static final int MAX_LINES_DESCRIPTION_COLLAPSED = 10;
    /**
     * Line limit large enough to show the whole text when expanded.
     */
    private static final int MAX_LINES_DESCRIPTION_EXPANDED = 1000;
    private static final float NOT_DEFAULT_PRICE_TEXT_SIZE = 24.0f;
    /**
     * Loader id for the conversations loader started by startMessagesLoading.
     */
    private static final int RC_MESSAGES = 5;
    /**
     * Request code for PaymentActivity; a RESULT_OK answer for it makes the host activity refresh
     * the advert through onAdvertUpdated.
     */
    private static final int RC_PAYMENT = 4;

    /**
     * Read from the arguments in onCreate. Every section reads it, and note and favorite updates
     * write into it, so it is the state the whole screen shares.
     */
    private MarketAdvertisement mAdvertisement;
    /**
     * True when the screen is opened from the user's own cabinet. It hides the call button, the
     * manage button, the sell-faster block and the top gradient, and it skips view and phone-view
     * counting.
     */
    private boolean mIsOwnCabinet;
    /**
     * Null until the parameter loader delivers. When it is restored from saved state,
     * setParametersView fills the layout directly instead of starting the loader.
     */
    @Nullable
    private List<Parameter> mParameters;
    /**
     * Null until the user loader succeeds. It is saved across recreation so requestOwnerInfo can
     * bind it without a new request.
     */
    private User mOwner;
    @NonNull
    private ScoreView.SavedState mScoreViewState;

    /**
     * Header root that setOwnerView searches for the owner name and avatar views.
     */
    private View mHeaderView;
    private View mDescriptionView;
    private ViewPager mPhotoViewPager;
    /**
     * Optional host listener; null when the context does not implement OnScrollListener.
     */
    private OnScrollListener mScrollListener;
    private OnClickServiceListener mServiceListener;
    /**
     * Parent of the map view; onDestroy empties it after destroying the map.
     */
    private ViewGroup mMapHolder;
    private ViewGroup mServiceLayout;
    private LinearLayout mContactsContainer;
    private TextView mDescriptionTextView;
    private TextView mDescriptionSwitchButton;
    private TextView mPageNumber;
    /**
     * Scroll distance over which the header collapses: the photo height minus the action bar
     * height. onScrollChange divides by it.
     */
    private int mMaxMoveHeight;
    /**
     * Starts true only for the current user's own advert and is then toggled by the contacts
     * switch. It sets the visibility of every phone and messenger row and is saved across
     * recreation.
     */
    private boolean mIsContactsOpen;
    @Nullable
    private SendMessageDelegate mMessageDelegate;
    /**
     * Set once setMessaging has run; onResume reloads conversations only after that.
     */
    private boolean mIsMessagingInflated = false;
    /**
     * Exists only when Play services are available and the advert has map data. The lifecycle
     * methods forward to it only when it is non-null.
     */
    private MapView mMapView;
    private FavoriteNoteView mFavoriteNoteView;
    /**
     * Conversations shown, and requested from the loader, for the owner: three. Other viewers get
     * one.
     */
    private static final int MAX_CONVERSATIONS_NUMBER = 3;
    private static final int MAX_CONVERSATIONS_NUMBER_NOT_OWNER = 1;

    /**
     * Packs the advert and the cabinet flag into the arguments so they survive recreation.
     * onCreate reads both back, so instances need arguments built this way.
     */
    public static AdvertDetailsFragment newInstance(MarketAdvertisement advertisement,
                                                    boolean isForOwnCab) {
        final AdvertDetailsFragment fragment = new AdvertDetailsFragment();
        final Bundle args = new Bundle();
        args.putParcelable(ADVERTISEMENT_KEY, advertisement);
        args.putBoolean(OWN_CABINET_KEY, isForOwnCab);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Checks the host before anything runs. It must be a BaseActivity, whose loader hooks and
     * addContent are used, and an OnClickServiceListener, which receives payment results. Either
     * failure throws at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(getActivity() instanceof BaseActivity)) {
            throw new RuntimeException(AdvertDetailsFragment.class.getSimpleName()
                    + " is used to work in BaseActivity");
        }
        if (!(getActivity() instanceof OnClickServiceListener)) {
            throw new IllegalStateException("Activity should implement " + OnClickServiceListener.class.getSimpleName());
        }

        mServiceListener = (OnClickServiceListener) getActivity();

        // The scroll listener is taken from the context and is optional. When the cast fails,
        // mScrollListener stays null and onScrollChange just skips the callback.
        try {
            mScrollListener = (OnScrollListener) context;
        } catch (ClassCastException e) {
            // Not a big deal if this doesn't work.
            Logger.w(TAG, "ScrollListener is not set. The scroll event won't be processed.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        mAdvertisement = args.getParcelable(ADVERTISEMENT_KEY);
        mIsOwnCabinet = args.getBoolean(OWN_CABINET_KEY, false);
        // Contacts start expanded only for the viewer's own advert; onViewCreated may replace this
        // with the saved value.
        mIsContactsOpen = mAdvertisement.isOwnAdvert(User.getCurrentUser());
        // The view analytics event fires only on fresh creation, not when the fragment is
        // recreated from saved state.
        if (savedInstanceState == null) {
            Analytics.getInstance().sendEvent("view_ad", "advert");
        }

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advert_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores owner, parameters and the contacts flag before any section is built, because
        // requestOwnerInfo, setParametersView and setContacts read them.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(OWNER_KEY)) {
                mOwner = savedInstanceState.getParcelable(OWNER_KEY);
            }
            if (savedInstanceState.containsKey(PARAMETERS_KEY)) {
                mParameters = savedInstanceState.getParcelableArrayList(PARAMETERS_KEY);
            }
            mIsContactsOpen = savedInstanceState.getBoolean(CONTACTS_OPEN_KEY, mIsContactsOpen);
        } else if (!mIsOwnCabinet) {
            AdvertViewsCountManager.addAdvertViewed(mAdvertisement.getId());
        }

        // Photos come first because setPhotoView also computes mMaxMoveHeight for scrolling and
        // may start the service price loader.
        setPhotoView(view);

        setHeaderView(view);

        setParametersView(view);

        setManageButton(view);

        setDescriptionView(view);

        // Live adverts, and any advert the current user owns, get messaging, address, contacts and
        // owner info. Archived adverts of other users get the archive banner with messaging
        // hidden. Any other storage state gets neither branch.
        if (mAdvertisement.getStorageId() == Storage.LIVE || mAdvertisement.isOwnAdvert(User.getCurrentUser())) {
            setMessaging(view);
            setAddressView(view);

            setContacts(view);

            requestOwnerInfo();

            // The floating call button is shown and wired only outside the own cabinet.
            if (!mIsOwnCabinet) {
                View fab = view.findViewById(R.id.fragment_advert_details_call_fab);
                fab.setVisibility(View.VISIBLE);
                fab.setOnClickListener(this);
            }
        } else if (mAdvertisement.getStorageId() == Storage.ARCHIVE) {
            hideMessagingView(view);
            setArchiveView(view);
        }

        // The bottom id and date are built for every storage state.
        setBottomView(view);
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Fresh creation records an advert view in AppSettings. On recreation the saved score
        // state is taken from the bundle when present.
        if (savedInstanceState == null) {
            AppSettings.saveAdvertsViewCount(true);
        } else if (savedInstanceState.containsKey(SCORE_VIEW_STATE_KEY)) {
            mScoreViewState = savedInstanceState.getParcelable(SCORE_VIEW_STATE_KEY);
        }

        // Guarantees a non-null state both on fresh creation and when the bundle lacked the key,
        // before it is shown or later stored.
        if (mScoreViewState == null) {
            mScoreViewState = new ScoreView.SavedState();
        }
        // The view or the score view may be absent here, so both are checked before showing the
        // state.
        if (getView() != null) {
            ScoreView scoreView = (ScoreView) getView().findViewById(R.id.fragment_advert_details_score_view);
            if (scoreView != null) {
                scoreView.show(mScoreViewState);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Before the views go, the message delegate releases what it bound and the score state is
        // stored.
        super.onDestroyView();
        if (mMessageDelegate != null) {
            mMessageDelegate.recycle();
        }
        mScoreViewState.storeState();
    }

    @Override
    public void onResume() {
        // The map view gets onResume before super. Once messaging is set up, conversations are
        // reloaded on every resume, so returning from a conversation or the messages list shows
        // current data.
        if (mMapView != null) {
            mMapView.onResume();
        }
        super.onResume();
        if (mIsMessagingInflated) {
            startMessagesLoading();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the map and detaches it from its holder, drops the host listeners, and removes
        // the conversation-delete subscription that is made when a conversation row is clicked.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (mMapHolder != null) {
            mMapHolder.removeAllViews();
        }
        mScrollListener = null;
        mServiceListener = null;
        mContactsContainer = null;
        MessagesManager.getInstance().unsubscribe(this, MessageEvent.ConversationDeleteEvent.class, true);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar home button behaves like the system back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Owner is saved even when null; it then comes back as null and requestOwnerInfo loads it
        // again.
        outState.putParcelable(OWNER_KEY, mOwner);
        outState.putBoolean(CONTACTS_OPEN_KEY, mIsContactsOpen);
        // Parameters are saved only once loaded, so a recreation before loading finds no key and
        // starts the loader again. They are copied into an ArrayList because the Bundle method
        // takes that type.
        if (mParameters != null) {
            outState.putParcelableArrayList(PARAMETERS_KEY, new ArrayList<>(mParameters));
        }
        outState.putParcelable(SCORE_VIEW_STATE_KEY, mScoreViewState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished payment tells the host the advert changed. A conversation screen that returns
        // RESULT_FIRST_USER has that result passed up as this activity's result.
        if (requestCode == RC_PAYMENT && resultCode == Activity.RESULT_OK) {
            mServiceListener.onAdvertUpdated(mAdvertisement);
        } else if (requestCode == RC_CONVERSATION && resultCode == Activity.RESULT_FIRST_USER) {
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_FIRST_USER);
            }
        }
    }

    @Override
    public void onNoteUpdate(@Nullable String note) {
        // Ignored when detached. The note is written into the advert, and the advert is saved
        // through a loader.
        if (isAdded()) {
            mAdvertisement.setNote(note);

            final Bundle args = FavoriteSaveLoader.createBundle(mAdvertisement);
            final LoaderManager loaderManager = getLoaderManager();
            final Loader<Response<FavoriteEvent>> loader = loaderManager.getLoader(L_FAVORITE_NOTE_SAVE);
            // An existing loader is destroyed first because initLoader on a live id would reuse it
            // and ignore the new arguments with the new note.
            if (loader != null) loaderManager.destroyLoader(L_FAVORITE_NOTE_SAVE);
            loaderManager.initLoader(L_FAVORITE_NOTE_SAVE, args, mFavoriteSaveCallback);
        }
    }

    @UiThread
    protected void showMessagesIfNeed(ConversationResponse conversationResponse) {
        if (getView() == null || !isAdded()) {
            return;
        }

        // The ViewStub replaces itself when inflated, so it is found only on the first call; later
        // calls reuse the inflated container.
        final ViewStub stub = (ViewStub) getView().findViewById(R.id.fragment_advert_details_messages_stub);
        if (stub != null) {
            stub.inflate();
        }

        final ViewGroup conversationsContainer = (ViewGroup) getView().findViewById(R.id.layout_advert_details_messages_container);
        final ViewGroup conversations = (ViewGroup) conversationsContainer.findViewById(R.id.layout_advert_details_messages_list);
        // Rows are cleared on each call because conversations reload on resume, after sending and
        // after deletion.
        conversations.removeAllViews();

        final List<Conversation> conversationList = conversationResponse.getConversations();

        if (conversationList != null && !conversationList.isEmpty()) {
            // Example: with five conversations the owner sees three rows and any other viewer sees
            // one; with two conversations the owner sees two.
            final int max = Math.min(conversationList.size(), getMaxMessagesNumber());

            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final boolean isOwn = mAdvertisement.isOwnAdvert(User.getCurrentUser());

            for (int i = 0; i < max; i++) {
                final Conversation conversation = conversationList.get(i);
                final View view = inflater.inflate(R.layout.layout_item_conversation_advert, conversations, false);
                bindConversation(view, conversation, isOwn);
                conversations.addView(view);
            }

            // Only the owner gets the all-messages button, appended after the rows; its click
            // opens MyMessagesActivity.
            if (isOwn) {
                final String buttonTotal = getContext().getString(R.string.layout_advert_details_conversations_all_messages);
                inflater.inflate(R.layout.layout_advert_details_all_messages_button, conversations);
                final Button button = (Button) conversations.findViewById(R.id.layout_advert_details_all_messages_button);
                button.setText(buttonTotal);
                button.setOnClickListener(this);
            }

            conversationsContainer.setVisibility(View.VISIBLE);

            //animate view appearing

            ViewCompat.setAlpha(conversationsContainer, 0f);
            // The container is made transparent first, so every reload fades the list in over 250
            // ms.
            ViewCompat.animate(conversationsContainer).setDuration(250).alpha(1f).start();
        } else {
            // A null or empty list hides the whole conversations block.
            conversationsContainer.setVisibility(View.GONE);
        }
    }

    @UiThread
    protected void bindConversation(@NonNull View view,
                                    @NonNull final Conversation conversation, boolean isOwn) {
        // Fills one conversation row through ConversationItemHelper: unread style, time, member
        // avatar and name, and last message.
        final Context context = view.getContext();
        final ImageView profileImageView = (ImageView) view.findViewById(R.id.layout_item_conversation_profile);
        final AppCompatTextView tvHeader = (AppCompatTextView) view.findViewById(R.id.layout_item_conversation_name);
        final AppCompatTextView message = (AppCompatTextView) view.findViewById(R.id.layout_item_conversation_message);
        final AppCompatTextView time = (AppCompatTextView) view.findViewById(R.id.layout_item_conversation_time);
        final ImageView unreadIcon = (ImageView) view.findViewById(R.id.layout_item_conversation_unread_image_view);

        ConversationItemHelper.setUnreadStyle(conversation, view, tvHeader, unreadIcon);
        ConversationItemHelper.setTime(conversation, time);
        ConversationItemHelper.setChatMember(context,
                ConversationItemHelper.getProfileImage(conversation, false), profileImageView,
                ConversationItemHelper.getUserName(context, conversation, false), tvHeader);
        ConversationItemHelper.setLastMessageText(conversation, message);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscribes to delete events before opening the conversation. A deletion made
                // there comes back through onConversationDeleted and reloads the list; onDestroy
                // removes the subscription.
                MessagesManager
                        .getInstance()
                        .subscribe(AdvertDetailsFragment.this, MessageEvent.ConversationDeleteEvent.class);
                final Intent intent = ConversationActivity.createIntent(v.getContext(), conversation);
                startActivityForResult(intent, RC_CONVERSATION);
            }
        });
    }

    @UiThread
    private void setMessaging(@NonNull View parentView) {
        final Button offerButton = (Button) parentView.findViewById(R.id.fragment_advert_details_offer_button);
        final View messageView = parentView.findViewById(R.id.layout_message_input_field_holder);
        // The owner sees neither the offer button nor the input field. Other users get a delegate
        // keyed by this advert's id and carrying its price.
        if (mAdvertisement.isOwnAdvert(User.getCurrentUser())) {
            offerButton.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
        } else {
            offerButton.setOnClickListener(this);
            mMessageDelegate = new SendMessageDelegate("advert_id",
                    String.valueOf(mAdvertisement.getId()));
            mMessageDelegate.setPrice(mAdvertisement.getPriceCurrency(null));
            mMessageDelegate.bind(messageView, this);
        }

        // The flag is set before loading so that onResume also reloads later; conversations load
        // right away in both branches.
        mIsMessagingInflated = true;
        startMessagesLoading();
    }

    private void hideMessagingView(@NonNull View parentView) {
        // Used for archived adverts of other users, where no messages can be sent.
        final Button offerButton = (Button) parentView.findViewById(R.id.fragment_advert_details_offer_button);
        final View messageView = parentView.findViewById(R.id.layout_message_input_field_holder);
        offerButton.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }

    private void startMessagesLoading() {
        // Restarts the loader when one exists and is not reset, forcing a new request with fresh
        // arguments. Otherwise initLoader creates it. Each call passes a new callback object.
        final LoaderManager manager = getLoaderManager();
        final Bundle bundle = ConversationsLoader.createBundle(mAdvertisement.getId(), getMaxMessagesNumber());
        final ConversationLoaderCallback callback = new ConversationLoaderCallback();
        final Loader<Response<ConversationResponse>> loader = manager.getLoader(RC_MESSAGES);

        if (loader != null && !loader.isReset()) {
            manager.restartLoader(RC_MESSAGES, bundle, callback);
        } else {
            manager.initLoader(RC_MESSAGES, bundle, callback);
        }
    }

    private int getMaxMessagesNumber() {
        // The limit follows ownership: three for the owner, one otherwise.
        final boolean isOwn = mAdvertisement.isOwnAdvert(User.getCurrentUser());
        return isOwn ? MAX_CONVERSATIONS_NUMBER : MAX_CONVERSATIONS_NUMBER_NOT_OWNER;
    }

    private void setManageButton(View view) {
        final View manageButton = view.findViewById(R.id.fragment_advert_details_manage_button);
        // The manage button is shown only for the viewer's own advert outside the cabinet;
        // otherwise it keeps its layout visibility.
        if (!mIsOwnCabinet && mAdvertisement.isOwnAdvert(User.getCurrentUser())) {
            manageButton.setVisibility(View.VISIBLE);
            manageButton.setOnClickListener(this);
        }
    }

    private void setContacts(View parentView) {
        View contactsViewRoot = ((ViewStub) parentView.findViewById(R.id.fragment_advert_details_contacts_stub))
                .inflate();
        mContactsContainer = (LinearLayout) contactsViewRoot.findViewById(R.id.layout_advert_details_contacts_container);
        TextView switchButton = (TextView) contactsViewRoot.findViewById(R.id.layout_advert_details_contacts_switch_button);

        // Plus or minus icon matches the current contacts state. Only the end drawable, index 2 in
        // left-top-right-bottom order, is replaced, so the other three are kept.
        int drawableId = mIsContactsOpen ? R.drawable.ic_read_more_minus : R.drawable.ic_read_more_plus;
        final Drawable[] compoundDrawables = switchButton.getCompoundDrawables();
        // The application context is used to load the drawable.
        compoundDrawables[2] = ContextCompat.getDrawable(getContext().getApplicationContext(), drawableId);
        switchButton.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1],
                compoundDrawables[2], compoundDrawables[3]);
        switchButton.setOnClickListener(this);

        // Phones are added before messengers. When any messenger exists, the last child is a
        // messenger row, and setupContactsContainer relies on that last child.
        populatePhones(mContactsContainer);
        populateMessengers(mContactsContainer);

        // No focus request on the first setup, so building the view does not scroll the screen.
        setupContactsContainer(false);
    }

    private void setupContactsContainer(boolean requestFocus) {
        int bottomPadding = 0;
        // When open, a last row that has a phone divider gets that divider made invisible. A last
        // row without it, which is a messenger row, gets bottom padding instead. When closed, the
        // padding goes back to 0.
        if (mIsContactsOpen) {
            final View lastView = mContactsContainer.getChildAt(mContactsContainer.getChildCount() - 1);
            final View view = lastView.findViewById(R.id.layout_item_details_phone_divider);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            } else {
                final Resources resources = getContext().getResources();
                bottomPadding = resources.getDimensionPixelOffset(R.dimen.view_large_padding);
            }
            // Only the switch click passes true, and the request scrolls the parent so the newly
            // shown last row is in view.
            if (requestFocus) {
                mContactsContainer.requestChildFocus(lastView, lastView);
            }
        }
        mContactsContainer.setPadding(0, 0, 0, bottomPadding);
    }

    private void setBottomView(View parentView) {
        // Inflates the bottom stub, shows the added or updated date, and puts the advert id
        // through a format string resource.
        View bottomViewRoot = ((ViewStub) parentView.findViewById(R.id.fragment_advert_details_bottom_view_stub)).inflate();
        long advertId = mAdvertisement.getId();
        String publishDate = mAdvertisement.getAddOrUpdatedDate();
        final Context context = bottomViewRoot.getContext();
        String advId = context.getString(R.string.layout_item_advert_bottom_adv_id_fmt, advertId);
        TextView dateTV = (TextView) bottomViewRoot.findViewById(R.id.layout_advert_details_bottom_date);
        dateTV.setText(publishDate);
        TextView idTV = (TextView) bottomViewRoot.findViewById(R.id.layout_advert_details_bottom_id);
        idTV.setText(advId);
    }

    private void setArchiveView(@NonNull View parentView) {
        // Setting a ViewStub visible inflates it, so this shows the archive layout.
        ViewStub stub = ((ViewStub) parentView.findViewById(R.id.fragment_advert_details_archive_stub));
        stub.setVisibility(View.VISIBLE);
    }

    private void populateMessengers(LinearLayout contactsContainer) {
        // Each key of the advert's messenger map is turned into a label resource through
        // ParameterUtils.sMessengersToShow and shown as "Name:". The value is shown as it is. Rows
        // are hidden unless contacts are open.
        final Map<String, String> messengersMap = mAdvertisement.getMessengersMap();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Map.Entry<String, String> mapEntry : messengersMap.entrySet()) {
            View root = inflater.inflate(R.layout.layout_item_advert_details_messenger, contactsContainer, false);

            TextView labelTextView = (TextView) root.findViewById(R.id.layout_item_advert_details_messenger_label);
            String messengerNameString = getString(ParameterUtils.sMessengersToShow.get(mapEntry.getKey()));
            labelTextView.setText(String.format("%s:", messengerNameString));

            TextView valueTextView = (TextView) root.findViewById(R.id.layout_item_advert_details_messenger_text);
            valueTextView.setText(mapEntry.getValue());

            root.setVisibility(mIsContactsOpen ? View.VISIBLE : View.GONE);
            contactsContainer.addView(root);
        }
    }

    private void populatePhones(LinearLayout contactsContainer) {
        // Each phone row and its SMS button carry the number as their tag. onClick reads that tag
        // to dial or to open messaging, and the row uses the same click path as the floating call
        // button.
        final List<String> phones = Arrays.asList(mAdvertisement.getPhoneNumbers());
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < phones.size(); i++) {
            final String phoneNumber = phones.get(i);
            View root = inflater.inflate(R.layout.layout_item_advert_details_phone, contactsContainer, false);
            TextView numberTextView = (TextView) root.findViewById(R.id.layout_item_advert_details_phone_text);
            numberTextView.setText(phoneNumber);
            root.setTag(phoneNumber);
            root.setOnClickListener(this);
            View messageButton = root.findViewById(R.id.layout_item_advert_details_phone_sms);
            messageButton.setTag(phoneNumber);
            messageButton.setOnClickListener(this);

            root.setVisibility(mIsContactsOpen ? View.VISIBLE : View.GONE);
            contactsContainer.addView(root);
        }
    }

    private void setPhotoView(View parentView) {
        mPageNumber = (TextView) parentView.findViewById(R.id.fragment_advert_details_photo_number);

        final List<Photo> photos = mAdvertisement.getPhotos();
        // The counter starts at 1/N, for example 1/4 for four photos. With no photos it is made
        // invisible but still takes its space.
        if (photos != null && photos.size() > 0) {
            mPageNumber.setText(String.format(Locale.getDefault(), "1/%d", mAdvertisement.getPhotos().size()));
        } else {
            mPageNumber.setVisibility(View.INVISIBLE);
        }


        mPhotoViewPager = (ViewPager) parentView.findViewById(R.id.fragment_advert_details_photo_view_pager);
        // The adapter reports image taps to onImageClick, and page changes update the counter
        // through onPageSelected.
        mPhotoViewPager.setAdapter(new AdvertPhotoAdapter(mAdvertisement, this));
        final Resources resources = getResources();
        // Example: a 250 px photo area and a 56 px action bar give 194 px of scroll for the full
        // collapse.
        mMaxMoveHeight = resources.getDimensionPixelSize(R.dimen.fragment_advert_details_image_height)
                - AppUtils.getAttributeDimension(getContext(), R.attr.actionBarSize);
        mPhotoViewPager.addOnPageChangeListener(this);

        NestedScrollView nestedScrollView = (NestedScrollView)
                parentView.findViewById(R.id.fragment_advert_details_nested_scroll_view);
        //noinspection NewApi
        nestedScrollView.setOnScrollChangeListener(this);

        //for own cabinet we do not show top gradient
        if (mIsOwnCabinet) {
            // In the own cabinet the top gradient is hidden.
            parentView.findViewById(R.id.fragment_advert_details_top_gradient).setVisibility(View.INVISIBLE);
        }

        // For the owner outside the cabinet, the sell-faster label is shown and service prices are
        // loaded. This fragment's own LoaderCallbacks fill mServiceLayout when they arrive.
        if (mAdvertisement.isOwnAdvert(User.getCurrentUser()) && !mIsOwnCabinet) {
            parentView.findViewById(R.id.activity_advert_sell_faster_label).setVisibility(View.VISIBLE);
            mServiceLayout = (ViewGroup) parentView.findViewById(R.id.fragment_advert_details_sell_faster_container);
            final Bundle args = ServicePricesLoader.createBundle(mAdvertisement);
            getLoaderManager().initLoader(RC_SERVICE_PRICE, args, this);
        }
    }

    private void setDescriptionView(View parentView) {
        // Inflates the description stub and shows the advert text.
        mDescriptionView = ((ViewStub) parentView.findViewById(R.id.fragment_advert_details_description_stub))
                .inflate().findViewById(R.id.layout_advert_details_description_view);
        mDescriptionTextView = (TextView) mDescriptionView.findViewById(R.id.layout_advert_details_description_text);
        mDescriptionTextView.setText(mAdvertisement.getText());
        // Matches of the app's http pattern become links; the empty scheme means nothing is added
        // in front of the matched text.
        Linkify.addLinks(mDescriptionTextView, AppUtils.getHttpPattern(), "");

        // The line count is known only after layout, so the collapse check runs once in a global
        // layout listener that then removes itself. Before API 16 the removal method has a
        // different name.
        mDescriptionTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setDescriptionTextView();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mDescriptionTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    mDescriptionTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void setDescriptionTextView() {
        // Only text longer than 10 lines is cut to 10 lines with an ending ellipsis and gets the
        // expand button. Shorter text keeps its full height.
        if (mDescriptionTextView.getLineCount() > MAX_LINES_DESCRIPTION_COLLAPSED) {
            mDescriptionSwitchButton = (TextView) mDescriptionView
                    .findViewById(R.id.layout_advert_details_description_switch_button);
            mDescriptionTextView.setMaxLines(MAX_LINES_DESCRIPTION_COLLAPSED);
            mDescriptionTextView.setEllipsize(TextUtils.TruncateAt.END);
            mDescriptionSwitchButton.setText(R.string.layout_advert_details_description_expand);
            mDescriptionSwitchButton.setVisibility(View.VISIBLE);
            mDescriptionSwitchButton.setOnClickListener(this);
        }
    }

    private void setParametersView(View view) {
        // Without restored parameters, the loader is started for the advert's category. The
        // results come to mParameterListCallback, which stores and shows them.
        if (mParameters == null) {
            final Bundle args = ParameterListLoader.
                    createBundle(3, mAdvertisement.getCategory());
            getLoaderManager().initLoader(RC_ADVERT_PARAMETERS, args, mParameterListCallback);
        } else {
            populateParameters(view, mParameters);
        }
    }

    private void populateParameters(View view, @NonNull List<Parameter> parameters) {
        final LinearLayout parametersLayout =
                (LinearLayout) view.findViewById(R.id.fragment_advert_details_parameters_layout);
        // Earlier rows are removed so a second delivery does not duplicate them.
        if (parametersLayout.getChildCount() > 0) {
            parametersLayout.removeAllViews();
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < parameters.size(); i++) {
            final Parameter parameter = parameters.get(i);

            View root = inflater.inflate(R.layout.layout_item_advert_parameter,
                    parametersLayout, false);
            TextView mLabelTextView = (TextView) root.findViewById(R.id.layout_item_advert_parameter_label);
            TextView mValueTextView = (TextView) root.findViewById(R.id.layout_item_advert_parameter_value);
            mLabelTextView.setText(parameter.getFormLabel());

            String parameterValue = ParameterUtils.getValue(mAdvertisement, parameter);
            // A value that cannot be resolved is logged with the advert and parameter ids. It is
            // then set as null, which shows empty text, so the label still appears.
            if (parameterValue == null) {
                Logger.e(TAG, "Error parsing parameter",
                        new IllegalArgumentException("Advert id " + mAdvertisement.getId() + " parameter id " + parameter.getId()));
            }
            mValueTextView.setText(parameterValue);
            parametersLayout.addView(root);
        }
    }

    private void setHeaderView(View parentView) {
        mHeaderView = parentView.findViewById(R.id.fragment_advert_details_header_view);
        TextView title = (TextView) mHeaderView.findViewById(R.id.layout_advert_details_header_title);
        title.setText(mAdvertisement.getTitle());

        TextView price = (TextView) mHeaderView.findViewById(R.id.layout_advert_details_header_price);
        // Price text comes from the advert with the tenge sign string.
        final String priceCurrency = mAdvertisement.getPriceCurrency(true, getString(R.string.fragment_filters_tenge_sign));
        price.setText(priceCurrency);

        // Deal types other than DEAL_TYPE_DEFAULT show their price at NOT_DEFAULT_PRICE_TEXT_SIZE
        // sp.
        if (mAdvertisement.getDealType() != MarketAdvertisement.DEAL_TYPE_DEFAULT) {
            price.setTextSize(TypedValue.COMPLEX_UNIT_SP, NOT_DEFAULT_PRICE_TEXT_SIZE);
        }

        // The note view gets the advert and this fragment as its listener, so note edits come back
        // through onNoteUpdate.
        mFavoriteNoteView = (FavoriteNoteView) parentView.findViewById(R.id.fragment_advert_details_favorite_note);
        mFavoriteNoteView.setAdvert(mAdvertisement);
        mFavoriteNoteView.setOnNoteUpdateListener(this);
    }

    private void requestOwnerInfo() {
        // Without an owner, it shows the header progress bar and restarts the user loader so a new
        // request is made. With a restored owner, it hides progress and binds the header directly.
        if (mOwner == null) {
            startLoader(USER_LOADER_ID);
            Bundle bundle = UserLoader.createBundle(mAdvertisement.getUserId());
            getLoaderManager().restartLoader(USER_LOADER, bundle, mUserLoadersCallback);
        } else {
            stopLoader(Loadable.ANY);
            setOwnerView(mOwner);
        }
    }

    private void setOwnerView(User user) {
        TextView ownerNameTextView = (TextView) mHeaderView.findViewById(R.id.layout_advert_details_header_owner_name);
        ImageView ownerLogoImageVIew = (ImageView) mHeaderView.findViewById(R.id.layout_advert_details_header_owner_avatar);
        ownerNameTextView.setText(user.username);
        // Shows the no-avatar drawable both when the user has no logo URL and when loading the
        // logo fails. Name and avatar clicks open the owner's profile.
        final String profileLogo = user.getAdditionalInfo().getProfileLogo();
        if (!TextUtils.isEmpty(profileLogo)) {
            ImageLoader
                    .with(getContext())
                    .load(profileLogo)
                    .errorResource(R.drawable.ic_no_avatar)
                    .into(ownerLogoImageVIew);
        } else {
            ownerLogoImageVIew.setImageResource(R.drawable.ic_no_avatar);
        }

        //set on click listeners
        ownerNameTextView.setOnClickListener(this);
        ownerLogoImageVIew.setOnClickListener(this);
    }

    private void setAddressView(View parentView) {
        View addressViewRoot = ((ViewStub) parentView.findViewById(R.id.fragment_advert_details_address_stub))
                .inflate();

        mMapHolder = (ViewGroup) addressViewRoot.findViewById(R.id.layout_advert_details_address_map_holder);
        // The map is shown only with Play services available and map data on the advert; otherwise
        // the holder is hidden.
        if (AppUtils.isGooglePlayServiceAvailable(getContext()) && mAdvertisement.isMapAvailable()) {
            GoogleMapOptions googleMapOptions = new GoogleMapOptions();
            LatLng location = new LatLng(mAdvertisement.getLatitude(), mAdvertisement.getLongitude());
            // Camera at the advert's coordinates with zoom 13, no tilt and no bearing, in lite
            // mode.
            CameraPosition cameraPosition = new CameraPosition(location, 13, 0, 0);
            googleMapOptions = googleMapOptions.liteMode(true).camera(cameraPosition);

            // The map view is built in code with the application context. It receives
            // onCreate(null) because it has no saved state of its own, and it is added to the
            // holder before getMapAsync reports to onMapReady.
            mMapView = new MapView(getContext().getApplicationContext(), googleMapOptions);
            mMapView.onCreate(null);
            mMapHolder.addView(mMapView);
            mMapView.getMapAsync(this);
        } else {
            mMapHolder.setVisibility(View.GONE);
        }

        TextView addressTextView = (TextView) addressViewRoot.findViewById(R.id.layout_advert_details_address_text);

        String regionAndAddress = mAdvertisement.getRegionAndAddress();
        // Without a region or address, both the text and its divider are hidden.
        if (!TextUtils.isEmpty(regionAndAddress)) {
            addressTextView.setText(regionAndAddress);
        } else {
            addressTextView.setVisibility(View.GONE);
            addressViewRoot.findViewById(R.id.layout_advert_details_address_divider).setVisibility(View.GONE);
        }
    }

    private void setServiceView(@Nullable Map<MarketService, Integer> servicePriceMap) {
        // Rebuilds the service buttons. A null or empty map hides the container.
        mServiceLayout.removeAllViewsInLayout();
        if (servicePriceMap == null || servicePriceMap.size() == 0) {
            mServiceLayout.setVisibility(View.GONE);
        } else {
            mServiceLayout.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (MarketService service : servicePriceMap.keySet()) {
                View root = inflater.inflate(R.layout.layout_item_advert_details_service, mServiceLayout,
                        false);
                TextView serviceTextView = (TextView) root.findViewById(R.id.layout_advert_details_service_text_view);
                serviceTextView.setText(service.titleRes);
                Drawable[] drawables = serviceTextView.getCompoundDrawables();
                // The service icon goes into the top compound drawable slot, index 1, above its
                // title.
                drawables[1] = ContextCompat.getDrawable(getContext(), service.iconRes);
                serviceTextView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1],
                        drawables[2], drawables[3]);
                // The tag carries the service, so onClick can open payment for it.
                serviceTextView.setTag(service);
                serviceTextView.setOnClickListener(this);
                mServiceLayout.addView(root);
            }
        }
    }

    private void setDescriptionExpanded(boolean expand) {
        final int maxLines;
        final int descriptionDrawableId;
        // Expanding raises the limit to 1000 lines with the minus icon and collapse text;
        // collapsing returns to 10 lines with the plus icon and expand text.
        if (expand) {
            maxLines = MAX_LINES_DESCRIPTION_EXPANDED;
            descriptionDrawableId = R.drawable.ic_read_more_minus;
            mDescriptionSwitchButton.setText(R.string.layout_advert_details_description_collapse);
        } else {
            maxLines = MAX_LINES_DESCRIPTION_COLLAPSED;
            descriptionDrawableId = R.drawable.ic_read_more_plus;
            mDescriptionSwitchButton.setText(R.string.layout_advert_details_description_expand);
        }

        mDescriptionSwitchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, descriptionDrawableId, 0);
        mDescriptionTextView.setMaxLines(maxLines);
    }

    @Override
    protected SparseArray<LoadableView> initLoaders(View rootView) {
        // Adds the owner progress bar to the base map under USER_LOADER_ID, the same key
        // requestOwnerInfo passes to startLoader.
        final SparseArray<LoadableView> loadersMap = super.initLoaders(rootView);
        loadersMap.put(USER_LOADER_ID, (LoadableView) rootView
                .findViewById(R.id.layout_advert_details_header_user_progress_bar));
        return loadersMap;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Phone rows and the floating call button share the call path. Only the button also
            // counts a phone view and sends the analytics and KPI events. Rows carry a tag and the
            // button does not, which is how onClickCall tells them apart.
            case R.id.layout_item_advert_details_phone_view:
            case R.id.fragment_advert_details_call_fab:
                if (v.getId() == R.id.fragment_advert_details_call_fab) {
                    AdvertViewsCountManager.addAdvertPhoneViewed(mAdvertisement.getId());
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", String.valueOf(mAdvertisement.getId()));
                    Analytics.getInstance().sendEvent("telephone_show", "advert", bundle);
                    Event onFabPhoneClickedEvent = KpiMetricsFactory.onPhoneClicked(mAdvertisement);
                    KpiAnalytics
                            .getInstance()
                            .sendEvent(onFabPhoneClickedEvent);

                }
                onClickCall(v);
                break;
            case R.id.layout_advert_details_contacts_switch_button:
                // Opening the contacts counts a phone view outside the own cabinet and sends the
                // KPI phone event in any cabinet. Closing does neither.
                mIsContactsOpen = !mIsContactsOpen;
                if (!mIsOwnCabinet && mIsContactsOpen) {
                    AdvertViewsCountManager.addAdvertPhoneViewed(mAdvertisement.getId());
                }

                if (mIsContactsOpen) {
                    Event onPhoneClickedEvent = KpiMetricsFactory.onPhoneClicked(mAdvertisement);
                    KpiAnalytics
                            .getInstance()
                            .sendEvent(onPhoneClickedEvent);
                }

                final int phonesCount = mContactsContainer.getChildCount();
                // Every child, both phone and messenger rows, follows the new state.
                for (int i = phonesCount - 1; i >= 0; i--) {
                    mContactsContainer.getChildAt(i).setVisibility(mIsContactsOpen ? View.VISIBLE : View.GONE);
                }

                TextView contactsSwitchButton = (TextView) v;
                contactsSwitchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        mIsContactsOpen ? R.drawable.ic_read_more_minus : R.drawable.ic_read_more_plus, 0);
                setupContactsContainer(true);
                break;
            case R.id.layout_advert_details_description_switch_button:
                // Expands when the current limit is the collapsed 10 lines and collapses
                // otherwise.
                setDescriptionExpanded(TextViewCompat.getMaxLines(mDescriptionTextView)
                        == MAX_LINES_DESCRIPTION_COLLAPSED);
                break;
            case R.id.layout_advert_details_header_owner_name:
            case R.id.layout_advert_details_header_owner_avatar:
                // Opens the profile with the owner loaded by the user loader.
                startActivity(ProfileActivity.createIntent(getContext(), mOwner));
                break;
            case R.id.layout_item_advert_details_phone_sms:
                startMessagingIntent((String) v.getTag());
                break;
            case R.id.layout_advert_details_service_text_view:
                final MarketService service = (MarketService) v.getTag();
                onClickService(service);
                break;
            case R.id.fragment_advert_details_manage_button:
                startActivity(MyAdvertActivity.createIntent(
                        getContext(), mAdvertisement, Counter.Status.LIVE));
                break;
            case R.id.fragment_advert_details_offer_button:
                // The offer button is wired only when the delegate was created, so reaching here
                // without one throws.
                if (mMessageDelegate == null) {
                    throw new IllegalStateException("Make offer button pressed, but mMessageDelegate not initialized yet");
                }
                mMessageDelegate.openOfferView();
                Analytics.getInstance().sendEvent("click_make_a_bid", "chat");
                break;
            case R.id.layout_advert_details_all_messages_button:
                final Intent intent = new Intent(getContext(), MyMessagesActivity.class);
                startActivity(intent);
                break;
            default:
                // do nothing
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Centers on the advert's coordinates again and adds one marker there.
        LatLng location = new LatLng(mAdvertisement.getLatitude(), mAdvertisement.getLongitude());
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));
        googleMap.addMarker(new MarkerOptions().position(location));
    }

    @Override
    public Loader<Response<ApsPrice>> onCreateLoader(int id, Bundle args) {
        // Serves only the service price loader, so the id is not checked. The host activity is
        // told the loader started and later that it finished.
        final ServicePricesLoader servicePricesLoader = new ServicePricesLoader(getContext(), args);
        final BaseActivity activity = (BaseActivity) getActivity();
        activity.onLoaderStarted(servicePricesLoader);
        return servicePricesLoader;
    }

    @Override
    public void onLoadFinished(Loader<Response<ApsPrice>> loader, Response<ApsPrice> data) {
        // Success turns the prices into a service-to-price map for the buttons, and failure goes
        // to handleException. In both cases the activity is told the load finished.
        if (data.isSuccess()) {
            Map<MarketService, Integer> serviceMap = MarketService.getMarketServiceMap(data.result);
            setServiceView(serviceMap);
        } else {
            handleException(data.exception);
        }
        final BaseActivity activity = (BaseActivity) getActivity();
        activity.onLoaderFinished(loader);
    }

    @Override
    public void onLoaderReset(Loader<Response<ApsPrice>> loader) {
    }

    @Override
    public void onImageClick(int position) {
        // Opens the gallery at the pager's current page and adds it through the host activity.
        // This fragment becomes its listener, so onPageChanged moves the pager to the page viewed
        // in the gallery.
        final GalleryFragment fragment = GalleryFragment.newInstance(mAdvertisement, mPhotoViewPager.getCurrentItem(), mIsOwnCabinet);
        if (fragment != null) {
            fragment.setGalleryListener(AdvertDetailsFragment.this);
            ((BaseActivity) getActivity()).addContent(fragment, true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Positions start at 0, so position 2 of five photos shows 3/5.
        mPageNumber.setText(String.format(Locale.getDefault(), "%d/%d",
                position + 1, mAdvertisement.getPhotos().size()));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Progress is scrollY clamped to the range 0 to mMaxMoveHeight and then divided by it.
        // Example with 194: scrollY 97 gives 0.5, a negative overscroll gives 0, and 300 gives 1.
        float progress = (float) Math.min(Math.max(scrollY, 0), mMaxMoveHeight) / mMaxMoveHeight;
        if (mScrollListener != null) {
            mScrollListener.onScroll(progress);
        }
    }

    @Subscribe
    public void onMessageSend(MessageEvent.MessageSendEvent event) {
        // Bus event after a message is sent from this screen. The delegate reports the result with
        // an action that opens the new conversation, and the conversation list is then reloaded.
        if (isAdded()) {
            if (mMessageDelegate == null) {
                throw new IllegalStateException("Message has been sent, but mMessageDelegate not initialized yet");
            }

            mMessageDelegate.onMessageSent(event, getView(), this, this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = ConversationActivity
                            .createIntent(getContext(), event.getResponse().getConversationId());
                    startActivity(intent);
                }
            });
            startMessagesLoading();
        }
    }

    @Subscribe
    public void onConversationDeleted(MessageEvent.ConversationDeleteEvent event) {
        // Reloads the list only after a successful delete while still attached.
        if (isAdded() && event.isSuccess()) {
            startMessagesLoading();
        }
    }

    @Subscribe
    public void onFavoriteUpdateEvent(FavoriteEvent event) {
        // Ignores events for other adverts, so only a change to this advert updates its favorite
        // and rebinds the note view.
        if (isAdded() && event != null && event.getAdvertId() == mAdvertisement.getId()) {
            mAdvertisement.setFavoriteItem(event.getFavorite());
            mFavoriteNoteView.setAdvert(mAdvertisement);
        }
    }


    /**
     * Optional host callback that receives header collapse progress from 0 to 1 as the details
     * scroll.
     */
    public interface OnScrollListener {
        void onScroll(float progress);
    }

    private void onClickCall(View view) {
        // A tagged phone row dials its own number. The untagged floating button dials at once when
        // the advert has exactly one number; with zero or several numbers it shows a picker
        // dialog. The call analytics event with the category is sent in every case.
        String phoneNumber = (String) view.getTag();
        if (phoneNumber != null) {
            startPhoneIntent(phoneNumber);
        } else {
            final String[] phones = mAdvertisement.getPhoneNumbers();
            if (phones.length == 1) {
                startPhoneIntent(phones[0]);
            } else {
                AlertDialog listDialog = createPhoneListDialog(phones);
                listDialog.show();
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("category", String.valueOf(mAdvertisement.getCategory()));
        Analytics.getInstance().sendEvent("telephone_call", "advert", bundle);
    }

    @NonNull
    private AlertDialog createPhoneListDialog(final String[] phones) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.fragment_advert_details_pick_phone_dialog_title);
        // The picker lists the numbers in order, and the tapped index dials the matching number.
        builder.setItems(phones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startPhoneIntent(phones[which]);
            }
        });

        return builder.create();
    }

    private void startPhoneIntent(@NonNull String phoneNumber) {
        try {
            // Without telephony a snackbar is shown instead of a call. An
            // ActivityNotFoundException from the phone intent is caught, shown the same way and
            // logged.
            if (!AppUtils.isTelephonyEnabled(getContext())) {
                showSnackbar(getView(), R.string.phone_unavailable_error);
            } else {
                startActivity(AppUtils.getPhoneIntent(phoneNumber));
            }
        } catch (ActivityNotFoundException e) {
            showSnackbar(getView(), R.string.phone_unavailable_error);
            Logger.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    private void startMessagingIntent(@NonNull String phoneNumber) {
        try {
            // A missing messaging app is caught, shown as a snackbar and logged instead of
            // crashing.
            startActivity(AppUtils.getMessengerIntent(phoneNumber));
        } catch (ActivityNotFoundException e) {
            showSnackbar(getView(), R.string.sms_unavailable_error);
            Logger.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    private void onClickService(MarketService service) {
        // The payment result comes back to onActivityResult under RC_PAYMENT.
        final Intent intent = PaymentActivity.createIntent(getContext(), service, mAdvertisement);
        startActivityForResult(intent, RC_PAYMENT);
    }

    @Override
    public void onPageChanged(int page) {
        // Called by the gallery to keep the pager on the page last viewed there.
        mPhotoViewPager.setCurrentItem(page);
    }

    /**
     * The progress bar is hidden whether or not the request succeeded. A failed load leaves mOwner
     * null and the owner header unbound. Loader start and finish are reported through
     * onLoaderStarted and onLoaderFinished.
     */
    private final LoaderManager.LoaderCallbacks<Response<User>> mUserLoadersCallback = new LoaderManager.LoaderCallbacks<Response<User>>() {

        @Override
        public Loader<Response<User>> onCreateLoader(int id, Bundle args) {
            UserLoader userLoader = new UserLoader(getActivity(), args);
            onLoaderStarted(userLoader);
            return userLoader;
        }

        @Override
        public void onLoadFinished(Loader<Response<User>> loader, Response<User> userResponse) {
            stopLoader(Loadable.ANY);
            if (userResponse.isSuccess()) {
                mOwner = userResponse.result;
                setOwnerView(mOwner);
            }
            onLoaderFinished(loader);
        }

        @Override
        public void onLoaderReset(Loader<Response<User>> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<List<Parameter>> mParameterListCallback =
            new LoaderManager.LoaderCallbacks<List<Parameter>>() {
                @Override
                public Loader<List<Parameter>> onCreateLoader(int id, Bundle args) {
                    return new ParameterListLoader(getContext(), args);
                }

                @Override
                public void onLoadFinished(Loader<List<Parameter>> loader, List<Parameter> parameters) {
                    // Stores the list so it is saved on rotation, then draws the rows into the
                    // current view.
                    mParameters = parameters;
                    populateParameters(getView(), parameters);
                }

                @Override
                public void onLoaderReset(Loader<List<Parameter>> loader) {
                }
            };

    /**
     * On success, the advert's favorite data and the date on the note view are updated. The
     * FavoriteEvent is then posted on the bus for subscribers such as onFavoriteUpdateEvent. A
     * failed save changes nothing shown.
     */
    private final LoaderManager.LoaderCallbacks<Response<FavoriteEvent>> mFavoriteSaveCallback =
            new LoaderManager.LoaderCallbacks<Response<FavoriteEvent>>() {
                @Override
                public Loader<Response<FavoriteEvent>> onCreateLoader(int id, Bundle args) {
                    return new FavoriteSaveLoader(getContext(), args);
                }

                @Override
                public void onLoadFinished(Loader<Response<FavoriteEvent>> loader,
                                           Response<FavoriteEvent> data) {
                    if (data.isSuccess()) {
                        mAdvertisement.setFavoriteItem(data.result.getFavorite());
                        final long timeAdded = mAdvertisement.getFavoriteAddedDate();
                        mFavoriteNoteView.setFavoriteUpdateDate(new Date(timeAdded));
                        TorvilioBus.getBus().post(data.result);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Response<FavoriteEvent>> loader) {
                    //do nothing
                }
            };

    /**
     * Only a successful response redraws the conversations; a failure leaves the last list on
     * screen. Loader start and finish are reported either way.
     */
    private class ConversationLoaderCallback implements LoaderManager.LoaderCallbacks<Response<ConversationResponse>> {

        @Override
        public Loader<Response<ConversationResponse>> onCreateLoader(int id, Bundle args) {
            final ConversationsLoader conversationsLoader = new ConversationsLoader(getContext(), args);
            onLoaderStarted(conversationsLoader);
            return conversationsLoader;
        }

        @Override
        public void onLoadFinished(Loader<Response<ConversationResponse>> loader,
                                   Response<ConversationResponse> data) {
            if (data.isSuccess()) {
                showMessagesIfNeed(data.result);
            }
            onLoaderFinished(loader);
        }

        @Override
        public void onLoaderReset(Loader<Response<ConversationResponse>> loader) {
            //do nothing
        }

    }

}
