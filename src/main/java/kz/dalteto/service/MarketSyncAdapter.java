/*
 * Extends the SDK sync adapter. After the base sync it synchronises favourite adverts, and it adds
 * the market client's common parameters to each non-null parameter list the base class builds. Log
 * output from the base class is dropped.
 */
package kz.dalteto.service;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.sync.SyncAdapter;
import kz.dalteto.MarketApplication;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.favorite.MarketFavoriteManager;

@SuppressWarnings("unused")
public class MarketSyncAdapter extends SyncAdapter {

    @SuppressWarnings("JavaDoc")
    public MarketSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        super.onPerformSync(account, extras, authority, provider, syncResult);
        // initialize is called before getInstance on each sync, so the manager has its context and
        // credentials before synchronizeAdverts runs.
        MarketFavoriteManager.initialize(getContext(), MarketApplication.FAVORITE_CREDENTIALS);
        MarketFavoriteManager.getInstance().synchronizeAdverts();
    }

    @Override
    protected void outputLog(@NonNull String message) {
    }

    @Nullable
    @Override
    protected List<Parameter> getParameters(long categoryId, int sortTypeId) {
        List<Parameter> parameters = super.getParameters(categoryId, sortTypeId);
        // When the base class returns null, null is returned unchanged and no common parameters
        // are added.
        if (parameters != null) {
            MarketApiClient client = MarketApiClient.getMarketInstance();
            List<Parameter> commonParams = client.getCommonParams();
            parameters.addAll(commonParams);
        } else {
            parameters = null;
        }
        return parameters;
    }

}
