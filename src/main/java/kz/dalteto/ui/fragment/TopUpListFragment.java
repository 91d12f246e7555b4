/*
 * Shows the signed-in user's balance above a list of payment methods for topping it up.
 * PaymentMethodsLoader fills TopUpListAdapter, and picking a method opens PaymentWebActivity for a
 * result. A successful result asks the current User to refresh its balance; the new value comes
 * back through the Otto bus as OnBalanceUpdatedEvent and is written by setUserBalance. Whenever no
 * user is signed in, a dialog offers sign-in. The loaded methods and the scroll offset are saved
 * in instance state, so a recreated view restores them and onResume skips the load.
 */
package kz.dalteto.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.PaymentMethod;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.Response;
import kz.dalteto.R;
import kz.dalteto.data.loader.PaymentMethodsLoader;
import kz.dalteto.model.MarketPaymentMethod;
import kz.dalteto.ui.AuthActivity;
import kz.dalteto.ui.PaymentWebActivity;
import kz.dalteto.ui.adapter.TopUpListAdapter;
import kz.dalteto.ui.widget.Loadable;

public class TopUpListFragment extends BaseFragment implements
        TopUpListAdapter.OnItemSelectedListener,
        LoaderManager.LoaderCallbacks<Response<List<PaymentMethod>>>,
        DialogInterface.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Used as the loader id in initLoader and restartLoader, not as an activity request code.
     */
    private static final int RC_PAYMENT_METHODS = 0;
    /**
     * Request code for PaymentWebActivity; only this code together with RESULT_OK triggers a
     * balance refresh in onActivityResult.
     */
    private static final int RC_PAYMENT_WEB = 1;
    private static final String SCROLL_POSITION = "scroll_position";
    private static final String PAYMENT_METHODS = "payment_methods";

    private TextView mBalanceTextView;
    private TopUpListAdapter mAdapter;
    private NestedScrollView mNestedScrollView;
    /**
     * Holds the latest dialog from showUserAuthorizationDialog; each call overwrites it, so
     * onDestroy dismisses only the one shown last.
     */
    private DialogInterface mAuthorizationDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_up_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBalanceTextView = (TextView) view.findViewById(R.id.fragment_top_up_list_balance_text_view);
        mNestedScrollView = (NestedScrollView) view.findViewById(R.id.fragment_top_up_list_scroll_view);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_account_top_up_swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_top_up_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(
                getContext()));
        // The RecyclerView sits inside mNestedScrollView, so nested scrolling is turned off and
        // the outer view scrolls the whole page; this is also why the scroll offset is saved from
        // mNestedScrollView.
        recyclerView.setNestedScrollingEnabled(false);


        mAdapter = new TopUpListAdapter();
        mAdapter.setListener(this);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onViewCreated, so mAdapter already exists here.
        if (savedInstanceState != null) {
            int scrollPosition = savedInstanceState.getInt(SCROLL_POSITION);
            List<PaymentMethod> paymentMethods = savedInstanceState.getParcelableArrayList(PAYMENT_METHODS);

            // Scrolling is restored only when rows were restored, and the current horizontal
            // offset is kept.
            if (paymentMethods != null) {
                mAdapter.addPaymentMethods(paymentMethods);
                mNestedScrollView.scrollTo(mNestedScrollView.getScrollX(), scrollPosition);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copied into an ArrayList because putParcelableArrayList takes that type; the list is
        // whatever the adapter holds, possibly empty.
        ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>(mAdapter.getPaymentMethods());
        outState.putParcelableArrayList(PAYMENT_METHODS, paymentMethods);
        outState.putInt(SCROLL_POSITION, mNestedScrollView.getScrollY());
    }

    @Override
    public int getFullId() {
        return R.id.layout_progress_full_screen;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning from sign-in shows the balance and a signed-out
        // user gets the dialog again.
        User user = User.getCurrentUser();
        if (user == null) {
            showUserAuthorizationDialog();
        } else {
            setUserBalance(user.getBalance());
        }

        // A list restored from saved state is non-empty, so the load is skipped and the restored
        // rows are not loaded a second time.
        if (mAdapter.getPaymentMethods().size() == 0) {
            getLoaderManager().initLoader(RC_PAYMENT_METHODS, null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAuthorizationDialog != null) {
            mAuthorizationDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and cancelled payments leave the balance alone; the new value
        // arrives later through onBalanceUpdate.
        if (requestCode == RC_PAYMENT_WEB && resultCode == Activity.RESULT_OK) {
            User currentUser = User.getCurrentUser();
            if (currentUser != null) {
                currentUser.updateBalanceAsync(true);
            }
        }
    }

    @Override
    public void onItemSelected(TopUpListAdapter adapter, PaymentMethod paymentMethod, int position) {
        // Google Play methods are not opened in the web payment flow; only a snackbar is shown.
        if (MarketPaymentMethod.isGooglePlay(paymentMethod)) {
            showSnackbar(getView(), "MTMA-40");
        } else {
            User currentUser = User.getCurrentUser();
            if (currentUser == null) {
                showUserAuthorizationDialog();
            } else {
                // The current user's id goes into the payment intent, which is why a signed-in
                // user is required before starting it.
                Intent intent = PaymentWebActivity.createIntent(getContext(), paymentMethod,
                        "fill", currentUser.id);
                startActivityForResult(intent, RC_PAYMENT_WEB);
            }
        }
    }

    @Override
    public void onRefresh() {
        // restartLoader discards the old loader and runs onCreateLoader again, which brings back
        // the full-screen progress; onLoadFinished turns off the swipe spinner afterwards.
        getLoaderManager().restartLoader(RC_PAYMENT_METHODS, null, this);

        User user = User.getCurrentUser();
        if (user == null) {
            showUserAuthorizationDialog();
        } else {
            user.updateBalanceAsync(true);
        }
    }

    @Override
    public Loader<Response<List<PaymentMethod>>> onCreateLoader(int id, Bundle args) {
        // Paired with stopLoader(Loadable.FULL) in onLoadFinished.
        startLoader(Loadable.FULL);
        return new PaymentMethodsLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<Response<List<PaymentMethod>>> loader, Response<List<PaymentMethod>> data) {
        stopLoader(Loadable.FULL);
        // On failure the adapter keeps its current rows and the error goes to handleException.
        if (data.isSuccess()) {
            mAdapter.addPaymentMethods(data.result);
        } else {
            handleException(data.exception);
        }

        // Called for both outcomes so the pull-to-refresh spinner stops after any result.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Response<List<PaymentMethod>>> loader) {
        // Clears the rows so the adapter doesn't keep methods from a loader that is being reset.
        mAdapter.removePaymentMethods();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This fragment is the listener for both buttons: the positive one opens sign-in, and any
        // other button just closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = AuthActivity.newInstance(getContext(), AuthActivity.EXTRA_AUTH_TYPE_SIGN_IN);
            startActivity(intent);
        } else {
            dialog.dismiss();
        }
    }

    private void showUserAuthorizationDialog() {
        mAuthorizationDialog = showDialog(R.string.error,
                R.string.fragment_top_up_have_to_login,
                R.string.fragment_sign_in_button, this,
                R.string.action_cancel, this);
    }

    private void setUserBalance(int balance) {
        mBalanceTextView.setText(String.valueOf(balance));
    }

    @Subscribe
    public void onUserSignOut(User.OnSignedOutEvent event) {
        // Bus events can arrive while the fragment is detached, so both handlers act only while
        // isAdded is true.
        if (isAdded()) {
            showUserAuthorizationDialog();
        }
    }

    @Subscribe
    public void onBalanceUpdate(User.OnBalanceUpdatedEvent event) {
        if (isAdded()) {
            setUserBalance(event.balance);
        }
    }
}
