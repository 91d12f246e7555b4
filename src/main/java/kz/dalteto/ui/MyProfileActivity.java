/*
 * Shows a profile in a tabbed pager, either for the signed-in user or for a user signed in through
 * an ApiCredential carried in the intent. Without a credential, onCreate sets up the pager at once
 * on the requested tab. With one, onResume starts AuthUserLoader through the LoaderManager;
 * onLoadFinished stops the full-screen loader and either sets up the pager for the loaded user and
 * marks them logged in, or passes the failure to handleException with the loader id, so that
 * onNotFound can show a toast and close. Signing out also closes the screen.
 */
package kz.dalteto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.List;

import kz.albevo.sdk.api.models.ApiCredential;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.data.loader.AuthUserLoader;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.ui.adapter.ProfilePagerAdapter;
import kz.dalteto.ui.widget.Loadable;

/**
 * Активити для отображения профиля пользователя.
 */
public class MyProfileActivity extends BaseNavigationActivity implements LoaderManager.LoaderCallbacks<Response<User>> {

    public static final String API_CREDENTIAL_KEY = "api_credential";

    /**
     * Serves as both the loader id and the request code handed to handleException, which
     * onNotFound compares against.
     */
    private static final int RC_USER_AUTH_LOADER = 1;

    private static final String TAB_KEY = "tab";

    private static final String TAG = Logger.makeLogTag(MyProfileActivity.class.getSimpleName());

    private TabLayout mTabLayout;

    private ViewPager mViewPager;

    private ProfilePagerAdapter mAdapter;

    @Nullable
    private ApiCredential mApiCredential;

    @Nullable
    private User mLoadedUser;

    @NonNull
    public static Intent createIntent(Context context) {
        // Opens the tab with type ProfilePagerAdapter.PROFILE_TAB.
        return createIntent(context, ProfilePagerAdapter.PROFILE_TAB);
    }

    /**
     * Throws IllegalStateException when nobody is signed in; the credential variant below has no
     * such check.
     */
    @NonNull
    public static Intent createIntent(Context context, int tabType) {
        if (User.getCurrentUser() == null) {
            throw new IllegalStateException("You can't create intent for " + MyProfileActivity.class.getSimpleName() + " when user isn't authorized");
        }
        Intent intent = new Intent(context, MyProfileActivity.class);
        intent.putExtra(TAB_KEY, tabType);
        return intent;
    }

    public static Intent createIntent(Context context, @NonNull ApiCredential apiCredential) {
        Intent intent = new Intent(context, MyProfileActivity.class);
        intent.putExtra(API_CREDENTIAL_KEY, apiCredential);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initToolbar(R.id.layout_toolbar);

        mTabLayout = (TabLayout) findViewById(R.id.activity_profile_tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.activity_profile_view_pager);

        // An intent with neither a credential nor a signed-in user fails fast with
        // IllegalArgumentException.
        mApiCredential = getIntent().getParcelableExtra(API_CREDENTIAL_KEY);
        User user = User.getCurrentUser();

        if (user == null && mApiCredential == null) {
            throw new IllegalArgumentException("You should pass data through createIntent");
        }

        // With a signed-in user and no credential the pager appears at once with the requested tab.
        // With a credential it is set up in onLoadFinished, for the user the credential signs in.
        if (user != null && mApiCredential == null) {
            int tabType = getIntent().getIntExtra(TAB_KEY, ProfilePagerAdapter.PROFILE_TAB);
            setAdapter(user, tabType);
        }
    }

    @NonNull
    @Override
    public ActionBar initToolbar(int toolbarId) {
        ActionBar actionBar = super.initToolbar(toolbarId);
        actionBar.setDisplayHomeAsUpEnabled(true);
        return actionBar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initLoader with the same id reuses the existing loader on every resume and delivers its
        // last result again, which is why onLoadFinished compares against mLoadedUser.
        startUserLoader();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_my_profile;
    }

    @Override
    public int getFullId() {
        return R.id.layout_progress_full_screen;
    }

    @Override
    public void onNotFound(Resources.NotFoundException e, int requestCode) {
        // Only a not-found answer from the auth loader closes the screen; other request codes go
        // to the parent's handling.
        if (requestCode == RC_USER_AUTH_LOADER) {
            Toast.makeText(this, R.string.activity_profile_user_not_found, Toast.LENGTH_LONG).show();
            finish();
        } else {
            super.onNotFound(e, requestCode);
        }
    }

    @Override
    public Loader<Response<User>> onCreateLoader(int id, Bundle args) {
        // Runs only when a new loader is created, while stopLoader(Loadable.FULL) runs on every
        // delivery.
        startLoader(Loadable.FULL);
        return new AuthUserLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<Response<User>> loader, Response<User> data) {
        stopLoader(Loadable.FULL);

        // A loaded user always opens tab type ProfilePagerAdapter.PROFILE_TAB, whatever TAB_KEY
        // held.
        if (data.isSuccess()) {
            User user = data.result;
            // An identity check: a second delivery of the same User object skips rebuilding the
            // pager and repeating setLoggedInState.
            if (user != mLoadedUser) {
                mLoadedUser = user;
                setAdapter(user, ProfilePagerAdapter.PROFILE_TAB);
                setLoggedInState(user);
            }
        } else {
            handleException(data.exception, loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Response<User>> loader) {
    }

    @UiThread
    private void setAdapter(User user, int tabType) {
        // The adapter is built once with the first user passed in; later calls only rebind it and
        // change the selected tab.
        if (mAdapter == null) {
            List<Integer> tabItems = ProfilePagerAdapter.getTabs(true);
            mAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), this, user, tabItems);
        }
        mViewPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        int tabPosition = mAdapter.getTabPosition(tabType);
        // A tab position of -1 means the adapter lacks that tab type, so the pager keeps its
        // current page.
        if (tabPosition != -1) {
            mViewPager.setCurrentItem(tabPosition);
        }
    }

    @UiThread
    private void startUserLoader() {
        // Without a credential no loader is started, and the pager set up in onCreate stays as it
        // is.
        if (mApiCredential != null) {
            Bundle args = AuthUserLoader.createBundle(mApiCredential);
            getSupportLoaderManager().initLoader(RC_USER_AUTH_LOADER, args, this);
        }
    }

    @Subscribe
    public void onUserLogout(User.OnSignedOutEvent event) {
        // Если пользователь разлогинилися с текущего экрана,
        // то она пользователь нам не нужен
        finish();
    }

    /**
     * Событие загрузки количества непрочитанных сообщений
     * Берем готовый метод из парента
     *
     * @param event - информация о непрочитанных сообщениях
     */
    @Subscribe
    @Override
    public void onUnreadCountLoaded(MessageEvent.UnreadCountLoadEvent event) {
        // Failed unread-count loads are ignored and the last shown count stays.
        if (event.isSuccess()) {
            setUnreadCount(event.getResponse().getUnread());
        }
    }
}
