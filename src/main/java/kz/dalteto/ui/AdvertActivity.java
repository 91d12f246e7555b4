/*
 * Shows one advertisement, either parcelled into the intent or fetched by id through
 * AdvertisementLoader when the activity resumes. The toolbar's background, title colour and
 * elevation follow a scroll ratio reported by the details fragment, and that ratio and the loaded
 * advert are saved in instance state. The options menu shows add or remove favorite from the
 * advert's flag. Favorite loaders report to a separate callback object that updates the advert,
 * posts the event on the bus and records the state in settings. A service update reloads the
 * advert and restarts the activity with it, and a not-found result for the first load shows a
 * deleted-advert stub with a search button.
 */
package kz.dalteto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import kz.torvilio.metric.Event;
import kz.torvilio.metric.KpiAnalytics;
import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.analytics.KpiMetricsFactory;
import kz.dalteto.data.advert.AdvertisementLoader;
import kz.dalteto.data.favorite.FavoriteEvent;
import kz.dalteto.data.favorite.FavoriteRemoveLoader;
import kz.dalteto.data.favorite.FavoriteSaveLoader;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.callback.OnClickServiceListener;
import kz.dalteto.ui.fragment.AdvertDetailsFragment;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.util.AppUtils;

public class AdvertActivity extends BaseActivity implements AdvertDetailsFragment.OnScrollListener,
        OnClickServiceListener, LoaderManager.LoaderCallbacks<Response<Advertisement>>, View.OnClickListener
{

    //region Fields

    private static final String TAG = Logger.makeLogTag(AdvertActivity.class.getSimpleName());

    /**
     * Request code passed to handleException for the first load, so onNotFound can tell the
     * deleted-advert case from other not-found errors.
     */
    private static final int RC_ADVERTISEMENT = 1;

    /**
     * Public so tests can build the id intent themselves.
     */
    @VisibleForTesting
    public static final String ADVERT_ID_KEY = "advert_id";

    /**
     * Used both as the intent extra and as the saved-state key for the advert.
     */
    private static final String ADVERT_KEY = "advert";
    private static final String TOOLBAR_TRANSPARENCY_KEY = "toolbar_transparency";

    /**
     * Loaders 0 and 1 report to this activity, while 2 and 3 report to mAdvertFavoriteCallback;
     * all four share one LoaderManager, so the ids must stay distinct.
     */
    private static final int L_ADVERTISEMENT = 0;
    private static final int L_UPDATE_ADVERTISEMENT = 1;

    private static final int L_ADVERT_ADD_FAVORITE = 2;
    private static final int L_ADVERT_REMOVE_FAVORITE = 3;

    private Toolbar mToolbar;

    private TextView mToolbarTitle;

    /**
     * Opaque primary colour, resolved in initToolbar; each transparency update derives the toolbar
     * background from it.
     */
    private int mToolbarColor;
    /**
     * Last scroll ratio from the fragment, saved and restored so a recreated activity keeps the
     * same toolbar look; below 1 the toolbar loses its elevation.
     */
    private float mToolbarTransparency;

    @Nullable
    private MarketAdvertisement mMarketAdvertisement;

    /**
     * Stays -1 when the intent has no id extra, or has an advert extra, which takes precedence.
     */
    private long mAdvertId = -1;

    //endregion

    //region Favorite loader callbacks

    private LoaderManager.LoaderCallbacks<Response<FavoriteEvent>> mAdvertFavoriteCallback
            = new LoaderManager.LoaderCallbacks<Response<FavoriteEvent>>()
    {
        // Only ids 2 and 3 are accepted; any other id throws, so new favorite actions need a case
        // here.
        @Override
        public Loader<Response<FavoriteEvent>> onCreateLoader(int id, Bundle args)
        {
            AsyncTaskLoader<Response<FavoriteEvent>> loader;

            switch (id)
            {
                case L_ADVERT_ADD_FAVORITE:
                    // The loaders get the application context rather than the activity, so they
                    // hold no reference to this activity.
                    loader = new FavoriteSaveLoader(getApplicationContext(), args);
                    break;
                case L_ADVERT_REMOVE_FAVORITE:
                    loader = new FavoriteRemoveLoader(getApplicationContext(), args);
                    break;
                default:
                    throw new IllegalArgumentException("loader identifier " + id + " is not defined");
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Response<FavoriteEvent>> loader, Response<FavoriteEvent> data)
        {
            // A result that arrives before the advert is loaded, or a failed response, is dropped
            // silently with no message to the user.
            if (mMarketAdvertisement != null && data.isSuccess())
            {
                FavoriteEvent favoriteEvent = data.result;
                mMarketAdvertisement.setFavoriteItem(favoriteEvent.getFavorite());
                // Rebuilding the menu lets onPrepareOptionsMenu swap add and remove visibility to
                // the new favorite state.
                invalidateOptionsMenu();
                TorvilioBus.getBus().post(favoriteEvent);
                // Records the new favorite state under is_favorite_saved in AppSettings.
                AppSettings.getEditor().putBoolean("is_favorite_saved", favoriteEvent.getFavorite().isFavorite());
            }
        }

        @Override
        public void onLoaderReset(Loader<Response<FavoriteEvent>> loader)
        {
        }
    };

    //endregion

    //region Activity lifecycle

    public static Intent createIntent(final Context context, @NonNull final MarketAdvertisement advert)
    {
        // If an intent carries both extras, onCreate reads only this one.
        Intent intent = new Intent(context, AdvertActivity.class);

        intent.putExtra(ADVERT_KEY, advert);

        return intent;
    }

    public static Intent createIntent(Context context, final long advertId)
    {
        // onCreate reads this with a default of -1, so passing -1 behaves as if no id were given.
        Intent intent = new Intent(context, AdvertActivity.class);

        intent.putExtra(ADVERT_ID_KEY, advertId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any RuntimeException during creation is logged with the advert id and saved state, then
        // rethrown unchanged.
        try
        {
            if (getIntent().hasExtra(ADVERT_KEY))
            {
                mMarketAdvertisement = getIntent().getParcelableExtra(ADVERT_KEY);
            }
            else if (getIntent().hasExtra(ADVERT_ID_KEY))
            {
                mAdvertId = getIntent().getLongExtra(ADVERT_ID_KEY, -1);
            }

            super.onCreate(savedInstanceState);

            // Sets mToolbar, mToolbarTitle and mToolbarColor, which setToolbar and
            // updateToolbarTransparency below rely on.
            initToolbar(R.id.layout_toolbar).setDisplayHomeAsUpEnabled(true);

            // Id path: on first creation nothing loads here, because onResume starts the request.
            // On recreation the saved advert is restored; it is null if the load had not finished,
            // so onResume loads again.
            if (mAdvertId != -1)
            {
                if (savedInstanceState != null)
                {
                    mMarketAdvertisement = savedInstanceState.getParcelable(ADVERT_KEY);
                    mToolbarTransparency = savedInstanceState.getFloat(TOOLBAR_TRANSPARENCY_KEY, 0);

                    setToolbar();
                }
            }
            else if (mMarketAdvertisement != null)
            {
                // The fragment is added only on first creation; after recreation the fragment
                // manager restores it, so only the ratio is read back.
                if (savedInstanceState == null)
                {
                    replaceContent(mMarketAdvertisement);
                }
                else
                {
                    mToolbarTransparency = savedInstanceState.getFloat(TOOLBAR_TRANSPARENCY_KEY, 0);
                }
                // On first creation the ratio is still 0, so the toolbar starts from that value.
                setToolbar();
            }
        }
        catch (RuntimeException e)
        {
            if (mMarketAdvertisement != null)
            {
                Logger.w(TAG, "Market advertisement: " + mMarketAdvertisement.getId());
            }

            if (mAdvertId != -1)
            {
                Logger.w(TAG, "Advert id: " + mAdvertId);
            }

            if (savedInstanceState != null)
            {
                Logger.w(TAG, "State: " + savedInstanceState.toString());
            }

            throw e;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume until an advert is loaded; initLoader reuses an existing loader
        // with id 0 instead of starting a second request.
        if (mAdvertId != -1 && mMarketAdvertisement == null)
        {
            requestAdvertisement(mAdvertId, Storage.LIVE, Storage.ARCHIVE);
        }
    }

    private void setToolbar()
    {
        // Does nothing while the advert is null, so title and transparency are applied once
        // onLoadAdvert succeeds.
        if (mMarketAdvertisement != null)
        {
            mToolbarTitle.setText(mMarketAdvertisement.getTitle());

            updateToolbarTransparency(mToolbarTransparency);
        }
    }

    @NonNull
    @Override
    public ActionBar initToolbar(int id)
    {
        // Clears the default title, because the title is shown in the separate mToolbarTitle view.
        setTitle(null);

        mToolbar = (Toolbar)findViewById(id);

        mToolbarTitle = (TextView)findViewById(R.id.layout_toolbar_title);

        mToolbarColor = ContextCompat.getColor(this, R.color.app_primary);

        return super.initToolbar(mToolbar);
    }

    private void updateToolbarTransparency(float ratio)
    {
        // Background and title colour are both derived from the same ratio through
        // AppUtils.alphaColor, so they fade together.
        mToolbar.setBackgroundColor(AppUtils.alphaColor(mToolbarColor, ratio));

        // View elevation exists only from API 21, so older devices get the colour change alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // For example, ratio 0.99 removes the elevation and 1.0 restores the default toolbar
            // elevation; the getElevation checks skip calls that would change nothing.
            if (ratio < 1 && mToolbar.getElevation() > 0)
            {
                mToolbar.setElevation(0);
            }
            else if (ratio >= 1 && mToolbar.getElevation() == 0)
            {
                mToolbar.setElevation(getResources().getDimension(R.dimen.default_toolbar_elevation));
            }
        }

        mToolbarTitle.setTextColor(AppUtils.alphaColor(Color.WHITE, ratio));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The advert may be null here; only the id path reads it back, since the advert path
        // rereads the intent extra.
        outState.putParcelable(ADVERT_KEY, mMarketAdvertisement);
        outState.putFloat(TOOLBAR_TRANSPARENCY_KEY, mToolbarTransparency);
    }

    private void requestAdvertisement(long advertId, Storage... storage)
    {
        // Paired with stopLoader(Loadable.FULL) in onLoadFinished.
        startLoader(Loadable.FULL);

        Bundle args = AdvertisementLoader.createBundle(advertId, storage);

        getSupportLoaderManager().initLoader(L_ADVERTISEMENT, args, this);
    }

    private void replaceContent(MarketAdvertisement marketAdvertisement)
    {
        // Called from onCreate and from onLoadAdvert, which runs from a loader callback.
        AdvertDetailsFragment fragment = AdvertDetailsFragment.newInstance(marketAdvertisement, false);

        replaceContentAndAllowStateLoss(getDefaultContentContainerResId(), fragment);

        // A KPI event is sent each time content is replaced, including the replacement after an id
        // load.
        Event event = KpiMetricsFactory.onAdvertScreenOpened(marketAdvertisement);

        KpiAnalytics.getInstance().sendEvent(event);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_advert;
    }

    //endregion

    //region Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_advert, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Hides all three actions while nothing is loaded, for example during an id load or after
        // the advert turned out deleted.
        if (mMarketAdvertisement == null)
        {
            MenuItem item = menu.findItem(R.id.action_activity_advert_share);
            item.setVisible(false);

            item = menu.findItem(R.id.action_activity_advert_add_favorite);
            item.setVisible(false);

            item = menu.findItem(R.id.action_activity_advert_remove_favorite);
            item.setVisible(false);
        }
        else
        {
            // The share action keeps its inflated visibility once an advert exists.
            boolean favorite = mMarketAdvertisement.isFavorite();

            MenuItem addFavorite = menu.findItem(R.id.action_activity_advert_add_favorite);
            addFavorite.setVisible(!favorite);

            MenuItem removeFavorite = menu.findItem(R.id.action_activity_advert_remove_favorite);
            removeFavorite.setVisible(favorite);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // Each advert action falls back to the base handler when no advert is loaded.
        switch (item.getItemId())
        {
            case R.id.action_activity_advert_share:
            {
                if (mMarketAdvertisement != null)
                {
                    Intent intent = AppUtils.getAdvertShareIntent(mMarketAdvertisement);
                    startActivity(intent);
                    Analytics.getInstance().sendEvent("share_advert", "social");

                    handled = true;
                }
                else
                {
                    handled = super.onOptionsItemSelected(item);
                }

                break;
            }

            case R.id.action_activity_advert_add_favorite:
            {
                if (mMarketAdvertisement != null)
                {
                    LoaderManager loaderManager = getSupportLoaderManager();
                    Bundle bundle = FavoriteSaveLoader.createBundle(mMarketAdvertisement);
                    // restartLoader discards any earlier favorite loader with this id, so every
                    // tap sends a new request built from the current advert.
                    loaderManager.restartLoader(L_ADVERT_ADD_FAVORITE, bundle, mAdvertFavoriteCallback);

                    handled = true;
                }
                else
                {
                    handled = super.onOptionsItemSelected(item);
                }

                break;
            }

            case R.id.action_activity_advert_remove_favorite:
            {
                if (mMarketAdvertisement != null)
                {
                    LoaderManager loaderManager = getSupportLoaderManager();
                    Bundle bundle = FavoriteRemoveLoader.createBundle(mMarketAdvertisement);
                    loaderManager.restartLoader(L_ADVERT_REMOVE_FAVORITE, bundle, mAdvertFavoriteCallback);

                    handled = true;
                }
                else
                {
                    handled = super.onOptionsItemSelected(item);
                }

                break;
            }

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    //endregion

    //region Scrollable activity implementation

    @Nullable
    @Override
    protected String getLoaderIdlingResourceName()
    {
        // Base idling-resource name for loader tracking, built from the runtime class name.
        return getClass().getName() + "/"; // load advert
    }

    @Override
    public int getFullId()
    {
        return R.id.layout_progress_full_screen;
    }

    @Override
    public void onScroll(float ratio)
    {
        // Stored so onSaveInstanceState can carry the current look across recreation.
        mToolbarTransparency = ratio;
        updateToolbarTransparency(ratio);
    }

    //endregion

    //region OnClickServiceListener implementation

    @Override
    public void onAdvertUpdated(@NonNull Advertisement advertisement)
    {
        // Reloads the advert from the storage it reports, under id 1 so onLoadFinished takes the
        // update branch.
        Bundle bundle = AdvertisementLoader.createBundle(advertisement.getId(), advertisement.getStorageId());

        // restartLoader makes each update run a fresh request, even when an earlier update loader
        // finished.
        getSupportLoaderManager().restartLoader(L_UPDATE_ADVERTISEMENT, bundle, this);
    }

    //endregion

    //region LoaderManager.LoaderCallbacks<Response<Advertisement>> implementation

    @Override
    public Loader<Response<Advertisement>> onCreateLoader(int id, Bundle args)
    {
        // Both advert ids build the same loader type; only the bundle decides which advert and
        // storage are fetched.
        AdvertisementLoader loader = new AdvertisementLoader(this, args);

        // Paired with onLoaderFinished in onLoadFinished.
        onLoaderStarted(loader);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Response<Advertisement>> loader, Response<Advertisement> data)
    {
        // Runs for both ids, although only requestAdvertisement starts the full-screen progress.
        stopLoader(Loadable.FULL);

        switch (loader.getId())
        {
            case L_ADVERTISEMENT:
            {
                onLoadAdvert(data);
                break;
            }

            case L_UPDATE_ADVERTISEMENT:
            {
                onLoadUpdateAdvert(data);
                break;
            }
        }

        onLoaderFinished(loader);
    }

    private void onLoadAdvert(@NonNull Response<Advertisement> data)
    {
        if (data.isSuccess())
        {
            // Keeping the wrapped advert makes onResume stop requesting and lets the menu show its
            // actions.
            mMarketAdvertisement = new MarketAdvertisement(data.result);

            setToolbar();
            invalidateOptionsMenu();
            replaceContent(mMarketAdvertisement);
        }
        else
        {
            // Passing RC_ADVERTISEMENT routes a not-found result to the deleted-advert branch of
            // onNotFound.
            handleException(data.exception, RC_ADVERTISEMENT);
        }
    }

    private void onLoadUpdateAdvert(@NonNull Response<Advertisement> data)
    {
        if (data.isSuccess())
        {
            // The activity is finished and restarted with the fresh advert as an extra, so the new
            // instance takes the advert path and builds a new fragment. The zero transitions keep
            // the swap from animating.
            MarketAdvertisement marketAdvertisement = new MarketAdvertisement(data.result);
            Intent intent = createIntent(this, marketAdvertisement);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        else
        {
            // No request code is given here, so any not-found result from an update goes to the
            // default onNotFound case.
            handleException(data.exception);
        }
    }

    @Override
    public void onLoaderReset(Loader<Response<Advertisement>> loader)
    {
    }

    @Override
    public void onNotFound(Resources.NotFoundException e, int requestCode)
    {
        switch (requestCode)
        {
            case RC_ADVERTISEMENT:
            {
                // The advert is still null, so the refreshed menu hides share and favorite
                // actions.
                invalidateOptionsMenu();
                showDeletedAdvertView();
                break;
            }

            default:
                super.onNotFound(e, requestCode);
        }
    }

    private void showDeletedAdvertView()
    {
        ViewStub viewStub = (ViewStub)findViewById(R.id.activity_advert_deleted_stub);
        // After the stub has been inflated once it is no longer found by this id, so a second call
        // skips inflation and only rebinds the button.
        if (viewStub != null)
        {
            viewStub.setVisibility(View.VISIBLE);
        }

        // This button exists only after the stub is inflated above.
        View searchButton = findViewById(R.id.layout_advert_deleted_search_button);
        searchButton.setOnClickListener(this);
    }

    //endregion

    //region View.OnClickListener implementation

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.layout_advert_deleted_search_button:
            {
                onOtherSearchClick();
                break;
            }
        }
    }

    private void onOtherSearchClick()
    {
        // Opens the main screen on top of this one; this activity is not finished.
        Intent intent = MainActivity.createIntent(this, true);
        startActivity(intent);
    }

    //endregion

}
