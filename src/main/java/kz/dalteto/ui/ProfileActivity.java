/*
 * Displays a user's profile: the user's name as the toolbar title and a tabbed ViewPager driven by
 * ProfilePagerAdapter. The user arrives either as a Parcelable extra, shown at once in onCreate,
 * or as an id. An id is fetched by a UserLoader, which startUserLoading starts from onResume while
 * no user is held. onLoadFinished stores the loaded user and builds the same UI, so later resumes
 * skip loading. The adverts count reported by the list fragment is pushed into the adapter and
 * kept across state saves.
 */
package kz.dalteto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;

import java.util.List;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.Response;
import kz.dalteto.R;
import kz.dalteto.analytics.Measure;
import kz.dalteto.data.loader.UserLoader;
import kz.dalteto.ui.adapter.ProfilePagerAdapter;
import kz.dalteto.ui.fragment.UserAdvertListFragment;
import kz.dalteto.ui.widget.Loadable;

public class ProfileActivity extends BaseActivity implements UserAdvertListFragment.OnAdvertsReceived,
        LoaderManager.LoaderCallbacks<Response<User>> {
    private static final String USER_KEY = "user";
    private static final String USER_ID_KEY = "user_id";
    private static final String ADVERTS_COUNT_KEY = "adverts_count";
    private static final String IS_LOCAL_USER = "is_local_id";

    /**
     * Loader id for the user request; onLoadFinished also passes it to handleException on failure.
     */
    private static final int RC_USER_LOADER = 1;

    private ViewPager mViewPager;
    private ProfilePagerAdapter mAdapter;
    /**
     * Last adverts count reported through onAdvertsCountReceived; saved and restored with instance
     * state.
     */
    private int mAdvertsCount;

    private User mUser;
    /**
     * -1 means no id was passed, since getLongExtra returns it when the extra is absent.
     */
    private long mIntentUserId;
    private boolean mIsLocalUserId;

    private TabLayout mTabLayout;

    @NonNull
    public static Intent createIntent(Context context, @NonNull User user) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(USER_KEY, user);
        return intent;
    }

    public static Intent createIntent(Context context, long userId) {
        return createIntent(context, userId, false);
    }

    /**
     * isLocalId is not read here; startUserLoading forwards it into the UserLoader bundle.
     */
    public static Intent createIntent(Context context, long userId, boolean isLocalId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(USER_ID_KEY, userId);
        intent.putExtra(IS_LOCAL_USER, isLocalId);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initToolbar(R.id.layout_toolbar);
        mTabLayout = (TabLayout) findViewById(R.id.activity_profile_tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.activity_profile_view_pager);

        mUser = getIntent().getParcelableExtra(USER_KEY);
        mIntentUserId = getIntent().getLongExtra(USER_ID_KEY, -1);
        mIsLocalUserId = getIntent().getBooleanExtra(IS_LOCAL_USER, false);

        // A passed user takes priority over an id. Example: createIntent(context, 42) leaves mUser
        // null and mIntentUserId 42, so nothing is shown until the loader finishes. With neither
        // extra, the activity fails here.
        if (mUser != null) {
            setUserUI(mUser);
        } else if (mIntentUserId == -1) {
            throw new IllegalStateException("You should pass user or userId through createIntent");
        }
    }

    @Override
    protected Measure.Screen getScreenName() {
        return Measure.Screen.Profile;
    }

    @Override
    @NonNull
    public ActionBar initToolbar(int toolbarId) {
        ActionBar supportActionBar = super.initToolbar(toolbarId);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        return supportActionBar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume but loads only while mUser is null; initLoader with the same id
        // reuses an existing loader instead of starting a second request.
        startUserLoading();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ADVERTS_COUNT_KEY, mAdvertsCount);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mAdvertsCount = savedInstanceState.getInt(ADVERTS_COUNT_KEY);
        // onRestoreInstanceState runs after onCreate, so the adapter exists here only when the
        // user came in the intent; otherwise the count just stays in the field.
        if (mAdvertsCount > 0 && mAdapter != null) {
            mAdapter.setAdvertsCount(this, mAdvertsCount);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_profile;
    }

    @Override
    public int getFullId() {
        return R.id.layout_progress_full_screen;
    }

    @Override
    public Loader<Response<User>> onCreateLoader(int id, Bundle args) {
        // Shows the full-screen progress view from getFullId before loading; onLoadFinished hides
        // it whatever the outcome.
        startLoader(Loadable.FULL);
        return new UserLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<Response<User>> loader, Response<User> data) {
        stopLoader(Loadable.FULL);
        if (data.isSuccess()) {
            // Storing the user makes later startUserLoading calls return without touching the
            // loader.
            mUser = data.result;
            setUserUI(mUser);
        } else {
            handleException(data.exception, loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Response<User>> loader) {

    }

    @Override
    public void onAdvertsCountReceived(int count) {
        mAdvertsCount = count;
        mAdapter.setAdvertsCount(this, count);
    }

    @UiThread
    private void setUserUI(@NonNull User user) {
        ActionBar supportActionBar = getSupportActionBar();
        String userName = user.getAdditionalInfo().getName();
        if (!TextUtils.isEmpty(userName) && supportActionBar != null) {
            supportActionBar.setTitle(userName);
        }
        if (mAdapter == null) {
            List<Integer> tabs = ProfilePagerAdapter.getTabs(false);
            mAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), this, user, tabs);
        }
        mViewPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    private void startUserLoading() {
        if (mUser == null) {
            if (mIntentUserId == -1) {
                throw new IllegalStateException("You don't have mUser, or mUserId");
            }
            Bundle bundle = UserLoader.createBundle(mIntentUserId, mIsLocalUserId);
            getSupportLoaderManager().initLoader(RC_USER_LOADER, bundle, this);
        }
    }
}
