/*
 * Builds the owner's management screen for one advert and runs the actions it offers. The advert
 * and a fallback status arrive as arguments, onCreate settles the status, and onViewCreated looks
 * up every view before initViews shows the controls for that status and starts the price and
 * view-count loaders. Loader results fill the speed-up service rows, the free prolong button and
 * the statistics block. User actions go through confirmation dialogs into loaders or a direct
 * archive call, and their results either set RESULT_OK and finish the host activity or call the
 * host's OnClickServiceListener. A static action code remembers which request was last sent, so
 * that a blacklist error dialog can be titled for it and rebuilt after recreation.
 */
package kz.dalteto.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.ApsPrice;
import kz.albevo.sdk.api.models.Counter;
import kz.albevo.sdk.api.models.NbViewsItem;
import kz.albevo.sdk.api.models.NbViewsResponse;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.MarketApiErrorCodes;
import kz.dalteto.data.advert.DeleteAdvertLoader;
import kz.dalteto.data.loader.NbViewsLoader;
import kz.dalteto.data.loader.ServiceLoader;
import kz.dalteto.data.loader.ServicePricesLoader;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.model.MarketService;
import kz.dalteto.model.Phone;
import kz.dalteto.ui.AdvertPostPhotoActivity;
import kz.dalteto.ui.PaymentActivity;
import kz.dalteto.ui.WriteLetterActivity;
import kz.dalteto.ui.adapter.ContactAdapter;
import kz.dalteto.ui.callback.OnClickServiceListener;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.LoadableView;
import kz.dalteto.ui.widget.MarketProgressBar;
import kz.dalteto.ui.widget.adverts.AdvertisementListViewHolder;
import kz.dalteto.util.AppUtils;

/**
 * Hosts the owner's controls for one advert: which actions show depends on its status (LIVE,
 * REJECTED or ARCHIVE). Its own callbacks load service prices, and further callback fields handle
 * view statistics, service requests and deletion. The RC_ constants serve as loader ids and
 * request codes; the progress indicators are keyed by Loadable positions and STATISTICS_LOADER_ID.
 */
public class AdvertManagementFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Response<ApsPrice>>,
        View.OnClickListener, Response.Listener<Advertisement>, CompoundButton.OnCheckedChangeListener {
    /**
     * Loader ids and request codes. RC_SERVICE_PRICE, RC_NB_VIEWS, RC_AUTO_RE, RC_RE and
     * RC_DELETE_ADVERT are LoaderManager ids. RC_PAYMENT is the startActivityForResult code, and
     * RC_MOVE_ADVERT is only passed to handleException for the archive call. The free prolong
     * request uses the advert id as its loader id instead.
     */
    private static final int RC_SERVICE_PRICE = 1;
    private static final int RC_MOVE_ADVERT = 2;
    private static final int RC_NB_VIEWS = 3;
    private static final int RC_AUTO_RE = 4;
    private static final int RC_PAYMENT = 5;
    private static final int RC_RE = 6;
    private static final int RC_DELETE_ADVERT = 7;
    private static final String TAG = Logger.makeLogTag(AdvertManagementFragment.class.getSimpleName());
    /**
     * Argument keys written by newInstance and read in onCreate.
     */
    private static final String ADVERTISEMENT_KEY = "advertisement";
    private static final String STATUS_KEY = "status";
    /**
     * Saved-state keys. NB_VIEWS_KEY keeps the fetched view counts, and
     * IS_BLACK_LIST_DIALOG_VISIBLE_KEY records whether the blacklist dialog was showing.
     */
    private static final String NB_VIEWS_KEY = "nb_views";
    private static final String IS_BLACK_LIST_DIALOG_VISIBLE_KEY = "is_black_list_dialog_visible";
    /**
     * The statistics progress bar's view id doubles as its key in the loaders map built by
     * initLoaders, so startLoader and stopLoader with this value act on that bar.
     */
    private static final int STATISTICS_LOADER_ID = R.id.fragment_advert_management_statistics_progress_bar;
    /**
     * Static, so it outlives the fragment instance and onActivityCreated can rebuild the blacklist
     * dialog with the right title. It is set to ACTION_RESTORE before a restore and to
     * ACTION_SERVICE before a free prolong or a payment. The initial -1 matches neither case in
     * showBlackListDialog.
     */
    private static @ActionType int sBlackListDialogActionCode = -1;
    private MarketAdvertisement mAdvertisement;
    private TextView mAdvertStatusTextView;
    private LinearLayout mSellFasterLayout;
    private TextView mSellFasterTextView;
    private Button mProlongFreeButton;
    private Button mRestoreAdvertButton;
    private Button mArchiveAdvertButton;
    private Button mDeleteAdvertButton;
    private MarketProgressBar mStatisticsProgressBar;
    private Button mEditAdvertButton;
    private OnClickServiceListener mServiceListener;
    private Counter.Status mStatus;
    /**
     * Null until the view-count loader succeeds. It is written to saved state and read back in
     * onViewCreated, so a recreated screen shows the counts without loading them again.
     */
    private NbViewsItem mNbViewsResponse;
    private View mStatisticsView;
    private SwitchCompat mAutoProlongSwitch;
    private View mProlongDivider;
    private View mAutoProlongDivider;
    private View mSellFasterDivider;
    private View mRestoreAdvertDivider;
    private View mDeleteAdvertDivider;
    private View mArchiveAdvertDivider;
    private View mEditAdvertDivider;
    private View mStatisticsDivider;
    private View mShareButton;
    private View mShareDivider;
    /**
     * Kept so that onSaveInstanceState can record whether the dialog is showing and onDestroy can
     * dismiss it.
     */
    @Nullable
    private AlertDialog mBlackListAlertDialog;
    /**
     * Handles the RC_NB_VIEWS loader started from initViews. setNbViews runs on failure as well,
     * so the statistics progress bar is always stopped.
     */
    private LoaderManager.LoaderCallbacks<Response<NbViewsResponse>> mNbViewsCallback = new LoaderManager.LoaderCallbacks<Response<NbViewsResponse>>() {
        @Override
        public Loader<Response<NbViewsResponse>> onCreateLoader(int id, Bundle args) {
            return new NbViewsLoader(getContext(), args);
        }

        @Override
        public void onLoadFinished(Loader<Response<NbViewsResponse>> loader, Response<NbViewsResponse> response) {
            if (response.isSuccess()) {
                // The response holds items keyed by advert id as a string; this picks out the item
                // for the advert shown here.
                mNbViewsResponse = response.result.getNbViewsFor(Long.toString(mAdvertisement.getId()));
            }
            setNbViews();
        }

        @Override
        public void onLoaderReset(Loader<Response<NbViewsResponse>> loader) {

        }
    };

    /**
     * Shared by three requests, told apart by loader id. RC_AUTO_RE comes from the auto-prolong
     * switch, RC_RE from restore, and the advert id from the free prolong button.
     */
    private LoaderManager.LoaderCallbacks<Response<MarketService>> mServiceLoader = new LoaderManager.LoaderCallbacks<Response<MarketService>>() {
        @Override
        public Loader<Response<MarketService>> onCreateLoader(int id, Bundle args) {
            // Shows the progress indicator registered under Loadable.FULL. onLoadFinished hides
            // it first, whatever the outcome.
            startLoader(Loadable.FULL);
            return new ServiceLoader(getContext(), args);
        }

        @Override
        public void onLoadFinished(Loader<Response<MarketService>> loader, Response<MarketService> data) {
            stopLoader(Loadable.FULL);

            if (data.isSuccess()) {
                getActivity().setResult(Activity.RESULT_OK);
                // Auto-prolong success only re-enables the switch; it already shows the new state
                // because the user toggled it.
                if (loader.getId() == RC_AUTO_RE) {
                    mAutoProlongSwitch.setEnabled(true);
                } else if (loader.getId() == RC_RE) {
                    Toast.makeText(getContext(),
                            R.string.fragment_advert_management_restore_successful_msg,
                            Toast.LENGTH_LONG)
                            .show();
                    // Restore ends the screen; the RESULT_OK set above is what the calling
                    // activity receives.
                    getActivity().finish();
                } else {
                    // Only the free prolong request reaches this branch, and it always passes
                    // MarketService.Re, so getSuccessPaymentMessage does not throw here.
                    int messageRes = getSuccessPaymentMessage(data.result);
                    if (messageRes == R.string.fragment_advert_management_success_free_prolong) {
                        Bundle bundle = new Bundle();
                        bundle.putString("category", String.valueOf(mAdvertisement.getCategory()));
                        Analytics.getInstance().sendEvent("re__ok_cabinet", "operation", bundle);
                    }
                    Toast.makeText(getContext(), messageRes, Toast.LENGTH_LONG).show();
                    mServiceListener.onAdvertUpdated(mAdvertisement);
                }
            } else {
                // RC_AUTO_RE is passed as the request code because onServerResponse picks its
                // auto-prolong message by that code. handleException runs before the switch is
                // reverted below.
                if (loader.getId() == RC_AUTO_RE) {
                    handleException(data.exception, RC_AUTO_RE);
                } else {
                    handleException(data.exception);
                }
                if (loader.getId() == RC_AUTO_RE) {
                    // revert toggle
                    setAutoSwitchChecked(!mAutoProlongSwitch.isChecked());
                }

                // Restore failures are also reported to analytics, with the advert's category
                // attached.
                if(loader.getId() == RC_RE){
                    Bundle bundle = new Bundle();
                    bundle.putString("category", String.valueOf(mAdvertisement.getCategory()));
                    Analytics.getInstance().sendEvent("re__err_cabinet", "operation", bundle);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Response<MarketService>> loader) {
        }
    };

    /**
     * Runs the delete request started by confirmDelete and shows the full-screen progress while it
     * runs. On success the screen finishes with RESULT_OK; on failure the error goes to
     * handleException with no request code.
     */
    private LoaderManager.LoaderCallbacks<Response<JsonNode>> mDeleteAdvertLoader = new LoaderManager.LoaderCallbacks<Response<JsonNode>>() {
        @Override
        public Loader<Response<JsonNode>> onCreateLoader(int id, Bundle args) {
            startLoader(Loadable.FULL);
            return new DeleteAdvertLoader(getContext(), args);
        }

        @Override
        public void onLoadFinished(Loader<Response<JsonNode>> loader, Response<JsonNode> data) {
            stopLoader(Loadable.FULL);
            if (data.isSuccess()) {
                Toast.makeText(getContext(), R.string.fragment_advert_management_delete_successful_msg, Toast.LENGTH_LONG).show();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                handleException(data.exception);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };

    /**
     * Maps the completed service to its success toast. Only Re is mapped; any other service throws
     * IllegalArgumentException.
     */
    @StringRes
    private int getSuccessPaymentMessage(MarketService marketService) {
        switch (marketService) {
            case Re:
                return R.string.fragment_advert_management_success_free_prolong;
            default:
                throw new IllegalArgumentException(marketService + " is not defined");
        }
    }

    /**
     * Stores both the advert and a status. onCreate uses the status argument only when the advert
     * argument is null.
     */
    public static AdvertManagementFragment newInstance(MarketAdvertisement advert, Counter.Status status) {
        AdvertManagementFragment advertManagementFragment = new AdvertManagementFragment();
        Bundle args = new Bundle();
        args.putParcelable(ADVERTISEMENT_KEY, advert);
        args.putSerializable(STATUS_KEY, status);
        advertManagementFragment.setArguments(args);
        return advertManagementFragment;
    }

    /**
     * Fails fast if the host activity does not implement OnClickServiceListener. The listener
     * receives onAdvertUpdated after a free prolong or a successful payment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(getActivity() instanceof OnClickServiceListener)) {
            throw new IllegalStateException("Activity should implement " + OnClickServiceListener.class.getSimpleName());
        }

        mServiceListener = (OnClickServiceListener) getActivity();
    }

    /**
     * The status chosen here drives initViews. A non-null advert supplies its own status, and the
     * status argument is the fallback.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdvertisement = getArguments().getParcelable(ADVERTISEMENT_KEY);
        if (mAdvertisement == null) {
            mStatus = (Counter.Status) getArguments().getSerializable(STATUS_KEY);
        } else {
            mStatus = mAdvertisement.getStatus();
        }
    }

    /**
     * Saves the view counts, which may be null, so that onViewCreated can skip reloading them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(NB_VIEWS_KEY, mNbViewsResponse);
        if (mBlackListAlertDialog != null) {
            outState.putBoolean(IS_BLACK_LIST_DIALOG_VISIBLE_KEY, mBlackListAlertDialog.isShowing());
            // Only the visibility flag is kept. The dialog is dismissed in onDestroy and rebuilt in
            // onActivityCreated from sBlackListDialogActionCode.
        }
    }

    /**
     * Dismisses the blacklist dialog before the fragment goes away; the saved flag lets
     * onActivityCreated show it again.
     */
    @Override
    public void onDestroy() {
        if (mBlackListAlertDialog != null) {
            mBlackListAlertDialog.dismiss();
            mBlackListAlertDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Runs after onViewCreated, so the dialog is rebuilt once the views exist. It uses the static
     * action code, not saved state, to pick the title.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore the black list dialog if it was visible
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(IS_BLACK_LIST_DIALOG_VISIBLE_KEY)) {
            showBlackListDialog(sBlackListDialogActionCode);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advert_management, container, false);
    }

    /**
     * Binds the advert into the list item layout in own-cabinet mode, then caches every control
     * and divider that initViews toggles.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View advertView = view.findViewById(R.id.fragment_advert_management_advertisement);

        AdvertisementListViewHolder advertisementViewHolder = new AdvertisementListViewHolder(advertView);
        advertisementViewHolder.setOwnCabinet(true);
        advertisementViewHolder.onBind(mAdvertisement);

        mAdvertStatusTextView = (TextView) view.findViewById(R.id.fragment_advert_management_advert_status);
        mProlongFreeButton = (Button) view.findViewById(R.id.fragment_advert_management_prolong_free_button);
        mProlongDivider = view.findViewById(R.id.fragment_advert_management_divider1);
        mAutoProlongSwitch = (SwitchCompat) view.findViewById(R.id.fragment_advert_management_auto_prolong);
        mAutoProlongDivider = view.findViewById(R.id.fragment_advert_management_divider_auto_prolong);
        mSellFasterLayout = (LinearLayout) view.findViewById(R.id.fragment_advert_management_service);
        mSellFasterTextView = (TextView) view.findViewById(R.id.fragment_advert_management_sell_faster_label);
        mSellFasterDivider = view.findViewById(R.id.fragment_advert_management_divider2);
        mEditAdvertButton = (Button) view.findViewById(R.id.fragment_advert_management_edit_advert_button);
        mEditAdvertDivider = view.findViewById(R.id.fragment_advert_management_divider3);
        mArchiveAdvertButton = (Button) view.findViewById(R.id.fragment_advert_management_archive_advert_button);
        mArchiveAdvertDivider = view.findViewById(R.id.fragment_advert_management_divider4);
        mRestoreAdvertButton = (Button) view.findViewById(R.id.fragment_advert_management_restore_advert_button);
        mRestoreAdvertDivider = view.findViewById(R.id.fragment_advert_management_divider5);
        mDeleteAdvertButton = (Button) view.findViewById(R.id.fragment_advert_management_delete_advert_button);
        mDeleteAdvertDivider = view.findViewById(R.id.fragment_advert_management_divider6);
        mStatisticsView = view.findViewById(R.id.fragment_advert_management_statistics);
        mStatisticsDivider = view.findViewById(R.id.fragment_advert_management_divider_statistics);
        mShareButton = view.findViewById(R.id.fragment_advert_management_share_advert_button);
        mShareDivider = view.findViewById(R.id.fragment_advert_management_divider_share);

        // The saved counts must be restored before initViews, which decides from mNbViewsResponse
        // whether to start the view-count loader.
        if (savedInstanceState != null) {
            mNbViewsResponse = savedInstanceState.getParcelable(NB_VIEWS_KEY);
        }
        initViews();
    }

    /**
     * Gives the base fragment the id of the full-screen progress layout.
     */
    @Override
    public int getFullId() {
        return R.id.layout_progress_full_screen;
    }

    /**
     * Besides the base handling, the statistics bar is set to GONE whenever its key is stopped.
     */
    @Override
    public void stopLoader(int position) {
        super.stopLoader(position);
        if (position == STATISTICS_LOADER_ID) {
            mStatisticsProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows and wires the controls for the current status; views not touched in a case keep their
     * layout state. For LIVE the status line is filled from the day count between now and the
     * show-till date, in the auto-prolong wording when auto renewal is on. A null show-till date
     * is only logged and leaves the line unchanged.
     */
    @UiThread
    private void initViews() {
        switch (mStatus) {
            case LIVE:
                mAdvertStatusTextView.setVisibility(View.VISIBLE);
                mProlongFreeButton.setVisibility(View.VISIBLE);
                mProlongDivider.setVisibility(View.VISIBLE);
                mAutoProlongSwitch.setVisibility(View.VISIBLE);
                mAutoProlongDivider.setVisibility(View.VISIBLE);
                mEditAdvertButton.setVisibility(View.VISIBLE);
                mEditAdvertDivider.setVisibility(View.VISIBLE);
                mArchiveAdvertButton.setVisibility(View.VISIBLE);
                mShareButton.setVisibility(View.VISIBLE);
                mShareDivider.setVisibility(View.VISIBLE);
                mArchiveAdvertDivider.setVisibility(View.VISIBLE);
                mProlongFreeButton.setOnClickListener(this);
                mAutoProlongSwitch.setOnCheckedChangeListener(this);
                mArchiveAdvertButton.setOnClickListener(this);
                mShareButton.setOnClickListener(this);
                mEditAdvertButton.setOnClickListener(this);

                try {
                    Date date = mAdvertisement.getShowTill();
                    if (date == null) {
                        Logger.w(TAG, "Error getting show_till", new NullPointerException("Date show_till is null. Advert id " + mAdvertisement.getId()));
                    } else {
                        long daysUntilValid = AppUtils.getDaysBetween(new Date(), date);

                        String prefix = mAdvertisement.isAutoRe() ?
                                getString(R.string.fragment_advert_management_archive_status_prolong_fmt, daysUntilValid)
                                :
                                getString(R.string.fragment_advert_management_archive_status_fmt, daysUntilValid);

                        mAdvertStatusTextView.setText(prefix);
                    }


                } catch (ParseException e) {
                    Logger.e(TAG, e.getLocalizedMessage(), e);
                }

                // setAutoSwitchChecked sets the initial state without firing onCheckedChanged, so
                // no auto-prolong request goes out while the screen is being built.
                setAutoSwitchChecked(mAdvertisement.isAutoRe());

                // initLoader, unlike restartLoader, reuses an existing price loader and its result
                // after recreation instead of fetching again.
                Bundle bundle = ServicePricesLoader.createBundle(mAdvertisement);
                getLoaderManager().initLoader(RC_SERVICE_PRICE, bundle, this);

                if (mNbViewsResponse == null) { // loader was not run yet
                    // Shows the statistics bar; setNbViews hides it again when the counts arrive.
                    startLoader(STATISTICS_LOADER_ID);
                    getLoaderManager()
                            .initLoader(RC_NB_VIEWS, NbViewsLoader.createBundle(mAdvertisement), mNbViewsCallback);
                } else {
                    setNbViews();
                }
                break;
            // A rejected advert offers only editing, under a status line that explains the
            // rejection.
            case REJECTED:
                setRejectedView();
                mProlongDivider.setVisibility(View.VISIBLE);
                mEditAdvertButton.setVisibility(View.VISIBLE);
                mEditAdvertButton.setOnClickListener(this);
                mEditAdvertDivider.setVisibility(View.VISIBLE);
                break;
            // An archived advert offers delete and restore; setArchiveDateStatus fills in the
            // status line.
            case ARCHIVE:
                mAdvertStatusTextView.setVisibility(View.VISIBLE);
                mProlongDivider.setVisibility(View.VISIBLE);
                mDeleteAdvertButton.setVisibility(View.VISIBLE);
                mDeleteAdvertDivider.setVisibility(View.VISIBLE);
                mRestoreAdvertButton.setVisibility(View.VISIBLE);
                mRestoreAdvertDivider.setVisibility(View.VISIBLE);
                mDeleteAdvertButton.setOnClickListener(this);
                mRestoreAdvertButton.setOnClickListener(this);
                setArchiveDateStatus();
                break;
        }
    }

    /**
     * The reason text is parsed as HTML, and LinkMovementMethod makes any links in it clickable. A
     * reason code with no text hides the status line.
     */
    private void setRejectedView() {
        mAdvertStatusTextView.setVisibility(View.VISIBLE);

        int reason = mAdvertisement.getReasonRejected();
        String text = getRejectedText(reason);
        if (text != null) {
            Spanned spanned = Html.fromHtml(text);
            mAdvertStatusTextView.setText(spanned);
            mAdvertStatusTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mAdvertStatusTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null for any reason code not listed, which setRejectedView treats as nothing to
     * show.
     */
    @Nullable
    private String getRejectedText(int reason) {
        String text;
        switch (reason) {
            case Advertisement.REASON_RULES:
                text = getString(R.string.fragment_advert_management_reason_rules);
                break;
            case Advertisement.REASON_PHONE:
                text = getString(R.string.fragment_advert_management_reason_phone);
                break;
            case Advertisement.REASON_SPAM:
                text = getString(R.string.fragment_advert_management_reason_spam);
                break;
            case Advertisement.REASON_OTHER:
                text = mAdvertisement.getReasonDescription();
                // REASON_OTHER prefers the server's own description and uses the generic text only
                // when that is null or empty.
                if (TextUtils.isEmpty(text)) {
                    text = getString(R.string.fragment_advert_management_reason_other);
                }
                break;
            case Advertisement.REASON_CATEGORY:
                // For REASON_CATEGORY the description is put into the format as the category,
                // whatever it holds.
                String category = mAdvertisement.getReasonDescription();
                text = getString(R.string.fragment_advert_management_reason_category, category);
                break;
            case Advertisement.REASON_PRICE:
                text = getString(R.string.fragment_advert_management_reason_price);
                break;
            case Advertisement.REASON_TOPIC:
                text = getString(R.string.fragment_advert_management_reason_topic);
                break;
            case Advertisement.REASON_FROM_CABINET:
                text = getString(R.string.fragment_advert_management_reason_from_cabinet);
                break;
            case Advertisement.REASON_LANGUAGE:
                text = getString(R.string.fragment_advert_management_reason_language);
                break;
            default:
                text = null;

        }
        return text;
    }

    /**
     * Both branches show the statistics block, but only the non-null branch writes the view and
     * phone-view counts. After a failed load the block keeps whatever its layout already holds.
     */
    @UiThread
    private void setNbViews() {
        stopLoader(STATISTICS_LOADER_ID);
        if (mNbViewsResponse != null) {
            mStatisticsView.setVisibility(View.VISIBLE);
            mStatisticsDivider.setVisibility(View.VISIBLE);
            TextView nbViewsTextView = (TextView) mStatisticsView.findViewById(R.id.fragment_advert_management_statistics_seen);
            TextView nbPhoneViewsTextView = (TextView) mStatisticsView.findViewById(R.id.fragment_advert_management_statistics_phone_views);

            nbViewsTextView.setText(Long.toString(mNbViewsResponse.getNbViews()));
            nbPhoneViewsTextView.setText(Long.toString(mNbViewsResponse.getNbPhoneViews()));
        } else {
            mStatisticsView.setVisibility(View.VISIBLE);
            mStatisticsDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats the last update date and the archive-until date with the pattern dd.MM.yyyy in the
     * Russian locale. If either date fails to parse, the status line and its divider are hidden.
     */
    @UiThread
    private void setArchiveDateStatus() {
        try {
            String updateDate = AppUtils.formatDate(mAdvertisement.getUpdatedAtDate(), "dd.MM.yyyy", AppUtils.LOCALE_RUSSIA);
            String archiveTill = AppUtils.formatDate(mAdvertisement.getArchiveTillDate(), "dd.MM.yyyy", AppUtils.LOCALE_RUSSIA);
            String text = getString(R.string.fragment_advert_management_archived_date_fmt, updateDate, archiveTill);
            mAdvertStatusTextView.setText(text);
        } catch (ParseException e) {
            Logger.e(TAG, e.getMessage());
            mAdvertStatusTextView.setVisibility(View.GONE);
            mProlongDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the speed-up block from the service price map. removeAllViewsInLayout clears rows
     * from an earlier delivery so they are not duplicated. An empty or null map hides the block,
     * LIVE builds one row per service, and any other status hides the free prolong button.
     */
    @UiThread
    private void setServiceView(ApsPrice apsPrice) {
        Map<MarketService, Integer> serviceMap = MarketService.getMarketServiceMap(apsPrice);

        mSellFasterLayout.removeAllViewsInLayout();
        if (serviceMap == null || serviceMap.size() == 0) {
            mSellFasterLayout.setVisibility(View.GONE);
            mSellFasterTextView.setVisibility(View.GONE);
            mSellFasterDivider.setVisibility(View.GONE);
        } else if (mStatus == Counter.Status.LIVE) {
            mSellFasterLayout.setVisibility(View.VISIBLE);
            mSellFasterTextView.setVisibility(View.VISIBLE);
            mSellFasterDivider.setVisibility(View.VISIBLE);
            setFreeProlongButton(apsPrice);
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());

            for (MarketService service : serviceMap.keySet()) {
                // do not display Re Service
                if (service != MarketService.Re) {
                    View serviceItem = layoutInflater.inflate(R.layout.layout_advert_management_sell_faster_item, mSellFasterLayout, false);

                    TextView sellFasterTitle = (TextView) serviceItem.findViewById(R.id.layout_advert_management_service_text_view);
                    sellFasterTitle.setText(service.titleRes);

                    // Only the left compound drawable is replaced with the service icon; the other
                    // three keep the layout's drawables.
                    Drawable[] drawables = sellFasterTitle.getCompoundDrawables();
                    drawables[0] = ContextCompat.getDrawable(getContext(), service.iconRes);
                    sellFasterTitle.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                    // Every row's title has the same view id, so onClick reads the tag to know
                    // which service was tapped.
                    sellFasterTitle.setTag(service);
                    sellFasterTitle.setOnClickListener(this);

                    mSellFasterLayout.addView(serviceItem);
                }
            }
        } else {
            mProlongFreeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the statistics progress bar to the base fragment's map under STATISTICS_LOADER_ID.
     */
    @Override
    protected SparseArray<LoadableView> initLoaders(@NonNull View view) {
        SparseArray<LoadableView> loadersMap = super.initLoaders(view);

        mStatisticsProgressBar = (MarketProgressBar) view.findViewById(R.id.fragment_advert_management_statistics_progress_bar);
        loadersMap.put(STATISTICS_LOADER_ID, mStatisticsProgressBar);

        return loadersMap;
    }

    /**
     * Used only for the RC_SERVICE_PRICE loader; the other requests have their own callback
     * fields.
     */
    @Override
    public Loader<Response<ApsPrice>> onCreateLoader(int id, final Bundle args) {
        return new ServicePricesLoader(getContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<Response<ApsPrice>> loader, Response<ApsPrice> data) {
        if (data.isSuccess()) {
            setServiceView(data.result);
        } else {
            handleException(data.exception);
        }
    }

    @Override
    public void onLoaderReset(Loader<Response<ApsPrice>> loader) {

    }

    /**
     * Routes taps by view id. The service rows all share one id and carry their MarketService in
     * the tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_advert_management_prolong_free_button:
                onConfirmSetService(MarketService.Re);
                break;
            case R.id.fragment_advert_management_share_advert_button:
                Intent intent = AppUtils.getAdvertShareIntent(mAdvertisement);
                startActivity(intent);
                Analytics.getInstance().sendEvent("share_cabinet", "social");
                break;
            case R.id.fragment_advert_management_edit_advert_button:
                // intent reuses the variable declared in the share case, since all switch cases
                // share one scope.
                intent = AdvertPostPhotoActivity.createIntent(getContext(), mAdvertisement);
                startActivity(intent);
                break;
            case R.id.fragment_advert_management_archive_advert_button:
                confirmMoveToArchive();
                break;
            case R.id.fragment_advert_management_restore_advert_button:
                confirmRestore();
                break;
            case R.id.fragment_advert_management_delete_advert_button:
                confirmDelete();
                break;
            case R.id.layout_advert_management_service_text_view:
                MarketService service = (MarketService) v.getTag();
                onClickService(service);
                break;
        }
    }

    /**
     * Asks the user to confirm only when someone is signed in. restartLoader sends a fresh request
     * on every confirmation, where initLoader would hand back a finished loader's old result.
     */
    private void confirmDelete() {
        final User user = User.getCurrentUser();
        if (user == null) {
            showSnackbar(getView(), R.string.unauthorized_error);
        } else {
            showDialog(R.string.fragment_advert_management_delete,
                    R.string.fragment_advert_management_confirm_delete,
                    R.string.dialog_button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundle = DeleteAdvertLoader.createBundle(mAdvertisement);
                            getLoaderManager().restartLoader(RC_DELETE_ADVERT, bundle, mDeleteAdvertLoader);

                        }
                    },
                    R.string.dialog_button_cancel,
                    null);
        }
    }

    private void confirmRestore() {
        final User user = User.getCurrentUser();
        if (user == null) {
            showSnackbar(getView(), R.string.unauthorized_error);
        } else {
            showDialog(R.string.fragment_advert_management_restore,
                    R.string.fragment_advert_management_confirm_restore,
                    R.string.dialog_button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set before the request, so a blacklist error is titled as a restore
                            // failure.
                            sBlackListDialogActionCode = ActionType.ACTION_RESTORE;
                            Bundle bundle = ServiceLoader.createBundle(mAdvertisement, MarketService.Re, user);
                            getLoaderManager().restartLoader(RC_RE, bundle, mServiceLoader);
                        }
                    },
                    R.string.dialog_button_cancel,
                    null);
        }

    }

    /**
     * Unlike delete and restore, this checks for no signed-in user. The move is sent directly
     * through MarketApiClient, using the advert's current storage name and the archive storage
     * name, both lower-cased, and the result comes back to onResponse.
     */
    private void confirmMoveToArchive() {
        showDialog(R.string.fragment_advert_management_move_to_archive,
                R.string.fragment_advert_management_confirm_move_to_archive,
                R.string.dialog_button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MarketApiClient.getMarketInstance()
                                .postMoveAdvert(mAdvertisement.getStorageId().nameLowerCased(),
                                        mAdvertisement.getId(),
                                        Storage.ARCHIVE.nameLowerCased(),
                                        AdvertManagementFragment.this);
                    }
                },
                R.string.dialog_button_cancel,
                null);
    }

    /**
     * Only a payment that returned RESULT_OK is acted on; it marks this screen's result OK and
     * tells the host that the advert changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK);
                mServiceListener.onAdvertUpdated(mAdvertisement);
            }
        }
    }

    /**
     * The action code is set first, so a blacklist error is titled as a service failure.
     */
    @UiThread
    private void onClickService(@NonNull MarketService service) {
        sBlackListDialogActionCode = ActionType.ACTION_SERVICE;
        Intent intent = PaymentActivity.createIntent(getContext(), service, mAdvertisement);
        startActivityForResult(intent, RC_PAYMENT);
    }

    /**
     * The loader id is the advert id, so onLoadFinished sends the result to its last branch, which
     * shows the Re success message. Without a signed-in user only a snackbar is shown.
     */
    private void onConfirmSetService(MarketService service) {
        User user = User.getCurrentUser();
        if (user == null) {
            showSnackbar(getView(), R.string.unauthorized_error);
        } else {
            sBlackListDialogActionCode = ActionType.ACTION_SERVICE;
            Bundle bundle = ServiceLoader.createBundle(mAdvertisement, service, user);
            getLoaderManager().restartLoader((int) mAdvertisement.getId(), bundle, mServiceLoader);
        }
    }

    /**
     * Receives the result of the archive move from confirmMoveToArchive. Success finishes the
     * screen with RESULT_OK; failure is handled under RC_MOVE_ADVERT.
     */
    @Override
    public void onResponse(Response<Advertisement> response, Exception exception) {
        if (response.isSuccess()) {
            Toast.makeText(getContext(),
                    R.string.fragment_advert_management_move_successful_msg,
                    Toast.LENGTH_LONG)
                    .show();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();

        } else {
            handleException(exception, RC_MOVE_ADVERT);
        }
    }

    /**
     * Fires only on user toggles, because setAutoSwitchChecked detaches this listener while it
     * changes the switch. Checked sends AutoRe and unchecked sends UnsetAutoRe.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        sendAutoReRequest(isChecked ? MarketService.AutoRe : MarketService.UnsetAutoRe);
    }

    /**
     * Removing the listener for the change keeps programmatic updates, such as the initial state
     * or a revert after failure, from sending another request.
     */
    @UiThread
    private void setAutoSwitchChecked(boolean isChecked) {
        mAutoProlongSwitch.setOnCheckedChangeListener(null);
        mAutoProlongSwitch.setChecked(isChecked);
        mAutoProlongSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * With no signed-in user nothing is sent, and the switch keeps the state the user gave it.
     */
    @UiThread
    private void sendAutoReRequest(MarketService service) {
        User user = User.getCurrentUser();
        if (user != null) {
            Bundle bundle = ServiceLoader.createBundle(mAdvertisement, service, user);
            getLoaderManager().restartLoader(RC_AUTO_RE, bundle, mServiceLoader);
        }

    }

    @Override
    public void onNotFound(Resources.NotFoundException e, int requestCode) {
        showSnackbar(getView(), R.string.advert_not_found);
    }

    /**
     * For RC_AUTO_RE the message depends on the switch state the user tried to set: checked
     * selects the auto-prolong text and unchecked the retry text. Otherwise a not-found code gets
     * its own snackbar, a blacklisted service opens the blacklist dialog, and any other error goes
     * to the base handler.
     */
    @Override
    public void onServerResponse(ServerResponseException e, int requestCode) {
        if (requestCode == RC_AUTO_RE) {
            int resourceId = mAutoProlongSwitch.isChecked() ?
                    R.string.fragment_advert_management_auto_prolong :
                    R.string.fragment_advert_management_auto_re_retry;
            showSnackbar(getView(), resourceId);
        } else if (e.getApiErrorCode() == MarketApiErrorCodes.ADVERT_NOT_FOUND_ERROR) {
            showSnackbar(getView(), R.string.advert_not_found);
        } else if (e.getApiErrorCode() == MarketApiErrorCodes.ADVERT_SERVICE_BLACK_LISTED) {
            showBlackListDialog(sBlackListDialogActionCode);
        } else {
            super.onServerResponse(e, requestCode);
        }
    }

    /**
     * The title follows the action code, and an unmatched code leaves the title resource at 0. The
     * positive button opens a letter form prefilled with the user's email, or an empty string when
     * signed out, and the advert's phone numbers, then finishes the host activity. The dialog is
     * kept in mBlackListAlertDialog so that its visibility can be saved and it can be dismissed.
     */
    private void showBlackListDialog(@ActionType int whichAction) {
        int dialogTitleStringRes = 0;
        switch (whichAction) {
            case ActionType.ACTION_SERVICE:
                dialogTitleStringRes = R.string.fragment_advert_management_blacklisted_service_error;
                break;
            case ActionType.ACTION_RESTORE:
                dialogTitleStringRes = R.string.fragment_advert_management_blacklisted_restore_error;
                break;
        }
        int dialogMessageStringRes = R.string.fragment_advert_management_blacklisted_general_msg;

        mBlackListAlertDialog = makeDialog(dialogTitleStringRes, dialogMessageStringRes, R.string.activity_advert_contact_write_letter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        User user = User.getCurrentUser();
                        String email;
                        if (user != null) {
                            email = user.email;
                        } else {
                            email = "";
                        }

                        String[] advertPhoneNumbersArray = mAdvertisement.getPhoneNumbers();
                        List<Phone> advertPhonesList = new ArrayList<>();
                        for (String advertPhoneNumber : advertPhoneNumbersArray) {
                            // Each phone number is wrapped with the contact adapter's default mask
                            // for the letter form.
                            advertPhonesList.add(new Phone(advertPhoneNumber, ContactAdapter.DEFAULT_MASK));
                        }

                        Intent intent = WriteLetterActivity.createIntent(getContext(), email, advertPhonesList);
                        startActivity(intent);
                        getActivity().finish();
                    }
                },
                R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        mBlackListAlertDialog.show();
    }

    /**
     * The button is enabled only when the Re cost is exactly 0; a missing cost disables it.
     */
    @UiThread
    private void setFreeProlongButton(@NonNull ApsPrice apsPrice) {
        Integer cost = apsPrice.getServiceCost(MarketService.Re.accountKey);
        mProlongFreeButton.setEnabled(cost != null && cost == 0);

        mProlongFreeButton.setText(getFreeProlongText(apsPrice));

        // Any value other than DEFAULT_AFTER means the free prolong is on cooldown. The button then
        // loses its drawables and gets the cooldown text colour.
        if (apsPrice.getRestoreAvailableAfter() != ApsPrice.DEFAULT_AFTER) {
            mProlongFreeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mProlongFreeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.fragment_advert_management_prolong_text_color));
        }
    }

    /**
     * With no cooldown the plain free prolong label is used. Otherwise the remaining seconds are
     * split into whole hours and leftover minutes. For 5400 seconds, hours is 1 and minutes is 30,
     * so the hour-minute format is used. For 600 seconds, hours is 0 and minutes is 10, so the
     * minute format is used. For 59 seconds, both are 0, so the seconds label is used.
     */
    @NonNull
    private String getFreeProlongText(@NonNull ApsPrice apsPrice) {
        String text;
        if (apsPrice.getRestoreAvailableAfter() == ApsPrice.DEFAULT_AFTER) {
            text = getString(R.string.fragment_advert_management_free_prolong);
        } else {
            long seconds = apsPrice.getRestoreAvailableAfter();
            long hours = TimeUnit.SECONDS.toHours(seconds);
            long minutes = TimeUnit.SECONDS.toMinutes(seconds - TimeUnit.HOURS.toSeconds(hours));

            if (hours <= 0) {
                if (minutes <= 0) {
                    text = getString(R.string.fragment_advert_management_second);
                } else {
                    text = getString(R.string.fragment_advert_management_minute_fmt, minutes);
                }
            } else {
                text = getString(R.string.fragment_advert_management_hour_minute_fmt, hours, minutes);
            }
        }
        return text;
    }

    /**
     * Tells showBlackListDialog which request hit the blacklist. It is stored in
     * sBlackListDialogActionCode, with ACTION_SERVICE for free prolong and payments and
     * ACTION_RESTORE for restore.
     */
    public @interface ActionType {
        int ACTION_SERVICE = 0;
        int ACTION_RESTORE = 1;
    }

}
