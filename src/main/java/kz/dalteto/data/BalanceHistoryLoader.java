/*
 * Loads one page of the current user's balance operations on a background thread for a loader
 * manager. Its arguments come in a bundle from createBundle: a history type (debit, credit, or the
 * empty string for all) and an offset, with each page fixed at 20 rows. The last result is cached
 * in mData, so a restart redelivers it without a new request, and a reset drops it. Failures are
 * not thrown: a missing user or a caught request exception becomes an error Response.
 */
package kz.dalteto.data;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.StringDef;
import android.support.v4.content.AsyncTaskLoader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.BalanceResponse;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;

public class BalanceHistoryLoader extends AsyncTaskLoader<Response<BalanceResponse>> {

    private static final String TAG = Logger.makeLogTag("BalanceHistoryLoader");

    public static final String DEBIT = "debit";
    public static final String CREDIT = "credit";
    public static final String ALL_HISTORY_TYPE = "";

    private static final int LIMIT_COUNT = 20;

    private static final String TYPE = "type";
    private static final String OFFSET = "offset";

    private Response<BalanceResponse> mData;

    @TabType
    private String mType;
    private int mOffset;


    public BalanceHistoryLoader(Context context, Bundle args) {
        super(context);

        mType = args.getString(TYPE);
        mOffset = args.getInt(OFFSET);
    }

    /**
     * The first start triggers a load, and later starts replay the cached result.
     */
    @Override
    protected void onStartLoading() {
        if (mData == null) {
            forceLoad();
        } else {
            deliverResult(mData);
        }
    }

    /**
     * The result is cached even while the loader is stopped, so it is delivered at the next
     * onStartLoading.
     */
    @Override
    public void deliverResult(Response<BalanceResponse> data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    public static Bundle createBundle(String type, int offset) {
        Bundle args = new Bundle();
        args.putString(TYPE, type);
        args.putInt(OFFSET, offset);

        return args;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mData = null;
    }

    /**
     * Example: a bundle from createBundle(DEBIT, 40) asks for 20 debit operations starting at
     * offset 40.
     */
    @Override
    public Response<BalanceResponse> loadInBackground() {
        final User user = User.getCurrentUser();
        Response<BalanceResponse> response;

        if (user == null) {
            response = new Response<BalanceResponse>(new AuthenticationException(getContext().getString(R.string.fragment_account_balance_authentication_error)));
        } else {
            try {
                final MarketApiClient apiClient = MarketApiClient.getMarketInstance();
                response = apiClient.getBalanceOperationsList(LIMIT_COUNT, mOffset, mType, user);
            } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
                Logger.e(TAG, "Error loading data", e);
                response = new Response<BalanceResponse>(e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                response = new Response<BalanceResponse>(e);
            }
        }
        return response;
    }

    /**
     * A source-only annotation that limits mType to the three type constants.
     */
    @StringDef({
            ALL_HISTORY_TYPE,
            CREDIT,
            DEBIT
    })
    @Retention(value = RetentionPolicy.SOURCE)
    public @interface TabType {
    }
}
