/*
 * Lets the user pay for a paid service on one advertisement, either from the personal account
 * balance or through a payment web page. On creation it loads the service price; if the chosen
 * service has a price, an account-balance entry is added to the list and the remaining payment
 * methods load after it. Picking the balance entry asks for confirmation and then runs the
 * set-service loader, while any other method opens PaymentWebActivity for a result. A successful
 * set-service load or a RESULT_OK from the web page makes this screen set RESULT_OK and finish.
 * Server errors for low balance and blacklisted services get their own snackbar and dialog, and a
 * sign-out event closes the screen.
 */
package kz.dalteto.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.ApsPrice;
import kz.albevo.sdk.api.models.PaymentMethod;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.TorvilioBus;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiErrorCodes;
import kz.dalteto.data.loader.PaymentMethodsLoader;
import kz.dalteto.data.loader.ServiceLoader;
import kz.dalteto.data.loader.ServicePricesLoader;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.model.MarketService;
import kz.dalteto.model.Phone;
import kz.dalteto.ui.adapter.BaseRecycleViewAdapter;
import kz.dalteto.ui.adapter.ContactAdapter;
import kz.dalteto.ui.adapter.PaymentAdapter;
import kz.dalteto.ui.adapter.ProfilePagerAdapter;
import kz.dalteto.ui.widget.Loadable;

public class PaymentActivity extends BaseActivity
        implements BaseRecycleViewAdapter.OnItemClickListener<PaymentMethod>,
        DialogInterface.OnClickListener {

    /**
     * Intent extra keys. SERVICE_KEY holds a Serializable MarketService and ADVERT_KEY an
     * advertisement; onCreate requires both.
     */
    private static final String SERVICE_KEY = "toggle_service";
    private static final String ADVERT_KEY = "advert";
    /**
     * Saved-state key; onRestoreInstanceState reads it to decide whether to show the blacklist
     * dialog again.
     */
    private static final String IS_BLACK_LIST_DIALOG_VISIBLE_KEY = "is_black_list_dialog_visible";

    /**
     * Ids 1 to 3 are LoaderManager loader ids, and 4 and 5 are request codes for
     * startActivityForResult that are checked in onActivityResult.
     */
    private static final int RC_SERVICE_PRICE = 1;
    private static final int RC_SET_SERVICE = 2;
    private static final int RC_PAYMENT_METHODS = 3;
    private static final int RC_PAYMENT_WEB = 4;
    private static final int RC_SIGN_IN = 5;

    private MarketService mService;

    /**
     * Set only on the account-balance path when the service is Color, and passed into the
     * ServiceLoader bundle by onPerformSetService; for other services it stays null.
     */
    @Nullable
    private MarketService.PaidColor mPaidColor;
    /**
     * Holds the color radio buttons; it is read by getPaidColor and only shown for the Color
     * service.
     */
    private RadioGroup mColorRadioGroup;
    private PaymentAdapter mPaymentAdapter;
    private MarketAdvertisement mMarketAdvertisement;
    @Nullable
    private DialogInterface mBlackListDialogInterface;

    /**
     * Builds the only intent shape that onCreate accepts; launching without either extra makes
     * onCreate throw.
     */
    public static Intent createIntent(Context context, MarketService service,
                                      @NonNull MarketAdvertisement advertisement) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra(SERVICE_KEY, service);
        intent.putExtra(ADVERT_KEY, advertisement);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // нет значений - упадет
        if (!getIntent().hasExtra(SERVICE_KEY) || !getIntent().hasExtra(ADVERT_KEY)) {
            throw new IllegalArgumentException("Call createIntent to pass valid arguments");
        }

        mService = (MarketService) getIntent().getSerializableExtra(SERVICE_KEY);
        // The advertisement is read back as a Parcelable Advertisement and wrapped, because the
        // title, id and phone numbers used later all come from the MarketAdvertisement.
        Advertisement ad = getIntent().getParcelableExtra(ADVERT_KEY);
        mMarketAdvertisement = new MarketAdvertisement(ad);

        mPaymentAdapter = new PaymentAdapter();
        // Row taps are routed to onItemClicked.
        mPaymentAdapter.setItemClickListener(this);

        ActionBar actionBar = initToolbar(R.id.layout_toolbar);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(mService.titleRes);

        TextView titleTextView = (TextView) findViewById(R.id.activity_payment_advert_title);
        ImageView iconImageView = (ImageView) findViewById(R.id.activity_payment_service_image_view);
        TextView descriptionTextView = (TextView) findViewById(R.id.activity_payment_service_description);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.activity_payment_recycler_view);
        mColorRadioGroup = (RadioGroup) findViewById(R.id.layout_item_payment_linear_holder);

        titleTextView.setText(mMarketAdvertisement.getTitle());
        iconImageView.setImageResource(mService.iconRes);
        descriptionTextView.setText(mService.descRes);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mPaymentAdapter);

        // The color choice appears only for the Color service, because only that service needs a
        // PaidColor on both payment paths.
        if (mService == MarketService.Color) {
            findViewById(R.id.activity_payment_color_holder).setVisibility(View.VISIBLE);
        }

        // Starts the price load. Its success callback chains the payment-methods load, so the list
        // fills only after a price arrives. initLoader reuses an existing loader with this id
        // after recreation instead of building a new one.
        Bundle sPriceBundle = ServicePricesLoader.createBundle(mMarketAdvertisement);
        getSupportLoaderManager().initLoader(RC_SERVICE_PRICE, sPriceBundle, mServicePriceLoader);

        // Bus events are delivered to onUserSignOut; the registration is removed in onDestroy.
        TorvilioBus.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the blacklist dialog here so it does not outlive the activity window.
        if (mBlackListDialogInterface != null) {
            mBlackListDialogInterface.dismiss();
        }
        TorvilioBus.getBus().unregister(this);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_payment;
    }

    @Override
    public int getFullId() {
        return R.id.layout_progress_full_screen;
    }

    // оплата с личного счета подтверждается диалогом, остальные способы открываются в вебе
    @Override
    public void onItemClicked(RecyclerView.Adapter adapter, int position, final PaymentMethod item, View clickedView) {
        // The name "cabinet" matches the synthetic method built in the price callback. For Color,
        // the chosen color is stored in the field before the dialog opens, because
        // onPerformSetService reads it after confirmation.
        if ("cabinet".equals(item.getName())) {
            if (mService == MarketService.Color) {
                mPaidColor = getPaidColor();
                if (mPaidColor == null) {
                    showSnackbar(R.string.activity_payment_choose_color);
                    return;
                }
            }
            // This activity listens to both buttons; onClick acts only on the positive one.
            showDialog(mService.titleRes, mService.descRes, R.string.action_ok, this, R.string.action_cancel, this);
        } else {
            onPaymentWebClick(item);
        }
    }

    /**
     * The service key sent to the web page is the chosen color's accountKey for Color, or else the
     * service's own accountKey. If no color is selected, a snackbar is shown and nothing is
     * launched. This path reads the color directly and does not store it in mPaidColor.
     */
    private void onPaymentWebClick(@NonNull PaymentMethod paymentMethod) {
        String service;
        if (mService == MarketService.Color) {
            MarketService.PaidColor paidColor = getPaidColor();
            if (paidColor == null) {
                showSnackbar(R.string.activity_payment_choose_color);
                return;
            }
            service = paidColor.accountKey;
        } else {
            service = mService.accountKey;
        }

        // PaymentWebActivity.createIntent throws if the service key is empty or the advertisement
        // id is 0 or less.
        Intent intent = PaymentWebActivity.createIntent(this, paymentMethod, service,
                mMarketAdvertisement.getId());
        startActivityForResult(intent, RC_PAYMENT_WEB);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button starts the set-service request; negative and any other value do
        // nothing here.
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                onPerformSetService();
                break;
            case Dialog.BUTTON_NEGATIVE:
            default:
        }
    }

    @Override
    public void onServerResponse(ServerResponseException exception, int requestCode) {
        int code = exception.getApiErrorCode();
        // NOT_ENOUGH_BALANCE_ERROR shows a snackbar with a refill action. A signed-out user is sent
        // to sign in first, and onActivityResult opens the profile only if that succeeds.
        if (code == MarketApiErrorCodes.NOT_ENOUGH_BALANCE_ERROR) {
            String errorMsg = getResources().getString(MarketApiErrorCodes.getErrorCodeMessage(code));
            String actionMsg = getResources().getString(R.string.layout_item_payment_list_refill);

            showSnackbar(getRootView(), errorMsg, Snackbar.LENGTH_LONG, actionMsg, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The sign-in state is checked when the snackbar action is tapped, not when
                    // the snackbar is shown.
                    if (User.getCurrentUser() == null) {
                        Intent intent = AuthActivity.newInstance(PaymentActivity.this, AuthActivity.EXTRA_AUTH_TYPE_SIGN_IN);
                        startActivityForResult(intent, RC_SIGN_IN);
                    } else {
                        startMyProfileActivity(ProfilePagerAdapter.ACCOUNT_BALANCE);
                    }
                }
            });
        } else if (code == MarketApiErrorCodes.ADVERT_SERVICE_BLACK_LISTED) {
            showBlackListDialog();
        } else {
            // Codes other than NOT_ENOUGH_BALANCE_ERROR and ADVERT_SERVICE_BLACK_LISTED get the
            // base activity's handling.
            super.onServerResponse(exception, requestCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the visibility flag survives recreation: onRestoreInstanceState shows a new dialog,
        // and onDestroy dismisses this one. mBlackListDialogInterface must be a Dialog or the cast
        // throws.
        if (mBlackListDialogInterface != null) {
            outState.putBoolean(IS_BLACK_LIST_DIALOG_VISIBLE_KEY, ((Dialog) mBlackListDialogInterface)
                    .isShowing());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean returns false when the key is absent, which is the case when the dialog was
        // never created before saving.
        if (savedInstanceState.getBoolean(IS_BLACK_LIST_DIALOG_VISIBLE_KEY)) {
            showBlackListDialog();
        }
    }

    @Override
    public void onNotFound(Resources.NotFoundException e, int requestCode) {
        // Every not-found error is reported as a missing advertisement, whatever the request code.
        showSnackbar(R.string.advert_not_found);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result is ignored here.
        if (requestCode == RC_PAYMENT_WEB && resultCode == RESULT_OK) {
            // платеж прошел, выходим
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == RC_SIGN_IN && RESULT_OK == resultCode) {
            // переходить в профиль только если юзер авторизовался
            startMyProfileActivity(ProfilePagerAdapter.ACCOUNT_BALANCE);
        }
    }

    /**
     * Does nothing when no user is signed in, so a cancelled sign-in never opens the profile.
     */
    private void startMyProfileActivity(int tabType) {
        if (User.getCurrentUser() != null) {
            Intent intent = MyProfileActivity.createIntent(this, tabType);
            startActivity(intent);
        }
    }

    /**
     * Only reached after the confirmation dialog, and it needs a signed-in user. If a set-service
     * loader has already started, restartLoader forces a new request with the fresh bundle.
     * initLoader would instead keep the existing loader and its previous arguments.
     */
    private void onPerformSetService() {
        User user = User.getCurrentUser();

        if (user == null) {
            throw new IllegalStateException("Current user can not be null");
        }

        Bundle bundle = ServiceLoader.createBundle(mMarketAdvertisement, mService, user, mPaidColor);
        Loader<Response<ApsPrice>> loader = getSupportLoaderManager().getLoader(RC_SET_SERVICE);
        if (loader != null && loader.isStarted()) {
            getSupportLoaderManager().restartLoader(RC_SET_SERVICE, bundle, mSetServiceLoader);
        } else {
            getSupportLoaderManager().initLoader(RC_SET_SERVICE, bundle, mSetServiceLoader);
        }
    }

    @Nullable
    private MarketService.PaidColor getPaidColor() {
        MarketService.PaidColor color;
        switch (mColorRadioGroup.getCheckedRadioButtonId()) {
            case R.id.layout_item_payment_radio_red:
                color = MarketService.PaidColor.Red;
                break;
            case R.id.layout_item_payment_radio_green:
                color = MarketService.PaidColor.Green;
                break;
            case R.id.layout_item_payment_radio_blue:
                color = MarketService.PaidColor.Blue;
                break;
            case R.id.layout_item_payment_radio_yellow:
                color = MarketService.PaidColor.Yellow;
                break;
            default:
                color = null;
        }
        return color;
    }

    /**
     * Shows the full-screen progress while the price loads and hides it when the result arrives,
     * whether it succeeded or failed.
     */
    private LoaderManager.LoaderCallbacks<Response<ApsPrice>> mServicePriceLoader = new LoaderManager.LoaderCallbacks<Response<ApsPrice>>() {
        @Override
        public Loader<Response<ApsPrice>> onCreateLoader(int id, Bundle args) {
            startLoader(Loadable.FULL);
            return new ServicePricesLoader(getApplicationContext(), args);
        }

        @Override
        public void onLoadFinished(Loader<Response<ApsPrice>> loader, Response<ApsPrice> data) {
            stopLoader(Loadable.FULL);

            if (data.isSuccess()) {
                ApsPrice price = data.result;
                // A null price means the service has no price in this response. Then neither the
                // account entry nor the other payment methods load, and the list stays empty.
                Integer cabinetPrice = MarketService.getPrice(price, mService);
                if (cabinetPrice != null) {
                    String name = getString(R.string.layout_item_payment_cabinet);
                    // The synthetic account-balance method is identified by the name "cabinet",
                    // which is checked in onItemClicked, and carries the service price.
                    PaymentMethod paymentMethod = new PaymentMethod(name, "cabinet", "", "", null, cabinetPrice);
                    mPaymentAdapter.addCabinetPaymentMethod(paymentMethod);

                    startPaymentMethodsLoader();
                }
            } else {
                handleException(data.exception);
            }
        }

        @Override
        public void onLoaderReset(Loader<Response<ApsPrice>> loader) {

        }
    };

    /**
     * Runs the paid-service request on the account balance. On success it shows a toast, returns
     * RESULT_OK to the caller and finishes; a failure is passed to handleException.
     */
    private LoaderManager.LoaderCallbacks<Response<MarketService>> mSetServiceLoader = new LoaderManager.LoaderCallbacks<Response<MarketService>>() {
        @Override
        public Loader<Response<MarketService>> onCreateLoader(int id, Bundle args) {
            startLoader(Loadable.FULL);
            return new ServiceLoader(getApplicationContext(), args);
        }

        @Override
        public void onLoadFinished(Loader<Response<MarketService>> loader, Response<MarketService> data) {
            stopLoader(Loadable.FULL);
            if (data.isSuccess()) {
                Toast.makeText(PaymentActivity.this, R.string.activity_payment_success, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            } else {
                handleException(data.exception);
            }
        }

        @Override
        public void onLoaderReset(Loader<Response<MarketService>> loader) {

        }
    };

    /**
     * Loads the remaining payment methods without a progress indicator of its own; on success they
     * are added to the adapter.
     */
    private LoaderManager.LoaderCallbacks<Response<List<PaymentMethod>>> mPaymentMethodLoader = new LoaderManager.LoaderCallbacks<Response<List<PaymentMethod>>>() {
        @Override
        public Loader<Response<List<PaymentMethod>>> onCreateLoader(int id, Bundle args) {
            return new PaymentMethodsLoader(PaymentActivity.this, false);
        }

        @Override
        public void onLoadFinished(Loader<Response<List<PaymentMethod>>> loader, Response<List<PaymentMethod>> data) {
            if (data.isSuccess()) {
                mPaymentAdapter.addAll(data.result);
            } else {
                handleException(data.exception);
            }
        }

        @Override
        public void onLoaderReset(Loader<Response<List<PaymentMethod>>> loader) {
        }
    };

    /**
     * Called only after a successful price load, so the account entry is added first.
     */
    private void startPaymentMethodsLoader() {
        getSupportLoaderManager().initLoader(RC_PAYMENT_METHODS, null, mPaymentMethodLoader);
    }

    /**
     * Keeps the dialog handle for saving state and for dismissal. The write-letter button
     * dismisses the dialog, prefills the current user's email (empty if signed out) and the
     * advertisement's phones with ContactAdapter.DEFAULT_MASK, opens WriteLetterActivity, and
     * finishes this screen. Cancel only dismisses.
     */
    private void showBlackListDialog() {
        int dialogTitleStringRes = R.string.fragment_advert_management_blacklisted_service_error;
        int dialogMessageStringRes = R.string.fragment_advert_management_blacklisted_general_msg;

        mBlackListDialogInterface = showDialog(dialogTitleStringRes, dialogMessageStringRes,
                R.string.activity_advert_contact_write_letter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        User user = User.getCurrentUser();

                        String userEmail;
                        if (user != null) {
                            userEmail = user.email;
                        } else {
                            userEmail = "";
                        }

                        String[] advertPhones = mMarketAdvertisement.getPhoneNumbers();
                        List<Phone> phones = new ArrayList<>();
                        for (String advertPhone : advertPhones) {
                            phones.add(new Phone(advertPhone, ContactAdapter.DEFAULT_MASK));
                        }

                        Intent intent = WriteLetterActivity.createIntent(PaymentActivity.this, userEmail, phones);
                        startActivity(intent);

                        finish();
                    }
                }, R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    @Subscribe
    public void onUserSignOut(User.OnSignedOutEvent onSignedOutEvent) {
        finish();
    }
}
