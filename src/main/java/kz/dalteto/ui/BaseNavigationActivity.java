package kz.dalteto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.util.TorvilioBus;
import kz.dalteto.R;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.data.messages.MessagesManager;
import kz.dalteto.util.AppUtils;

/**
 * Top-level screen with the navigation drawer. The layout of every subclass has the DrawerLayout
 * R.id.drawer_layout as its root, with layout_navigation_drawer included as the drawer.
 */
public abstract class BaseNavigationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Drawer rows. Each one gets this activity as its click listener.
     */
    private static final int[] DRAWER_ITEM_IDS = {
            R.id.navigation_drawer_item_search,
            R.id.navigation_drawer_item_post_advert,
            R.id.navigation_drawer_item_my_adverts,
            R.id.navigation_drawer_item_messages,
            R.id.navigation_drawer_item_favorites,
            R.id.navigation_drawer_item_profile,
            R.id.navigation_drawer_item_about,
            R.id.navigation_drawer_item_sign_in,
            R.id.navigation_drawer_item_sign_out
    };

    protected DrawerLayout mDrawerLayout;
    private View mHeaderView;
    private ImageView mUserAvatarView;
    private TextView mUserNameView;
    private TextView mUserEmailView;
    private TextView mUnreadCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity sets the content view, so the drawer views can be looked up right after.
        super.onCreate(savedInstanceState);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mHeaderView = findViewById(R.id.navigation_drawer_header);
        mUserAvatarView = (ImageView) findViewById(R.id.navigation_drawer_user_avatar);
        mUserNameView = (TextView) findViewById(R.id.navigation_drawer_user_name);
        mUserEmailView = (TextView) findViewById(R.id.navigation_drawer_user_email);
        mUnreadCountView = (TextView) findViewById(R.id.navigation_drawer_unread_counter);
        for (int id : DRAWER_ITEM_IDS) {
            findViewById(id).setOnClickListener(this);
        }

        // Paired with the unregister in onDestroy, so the subclasses' sign-in and sign-out
        // subscribers are called while the screen exists.
        TorvilioBus.getBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLoggedInState(User.getCurrentUser());

        // The unread count comes on the messages manager's own bus, and only while resumed.
        MessagesManager.getInstance().subscribe(this, MessageEvent.UnreadCountLoadEvent.class);
        MessagesManager.getInstance().loadUnreadCount();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessagesManager.getInstance().unsubscribe(this, MessageEvent.UnreadCountLoadEvent.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TorvilioBus.getBus().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the drawer rows. Subclasses that listen to their own views pass any other id here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_drawer_item_search:
                // The home screen, with the category tree and the search field.
                startScreen(MainActivity.class, MainActivity.createIntent(this, true));
                break;
            case R.id.navigation_drawer_item_post_advert:
                startScreen(AdvertPostPhotoActivity.class, AdvertPostPhotoActivity.createIntent(this, null));
                break;
            case R.id.navigation_drawer_item_my_adverts:
                startScreen(MyAdvertsActivity.class, new Intent(this, MyAdvertsActivity.class));
                break;
            case R.id.navigation_drawer_item_messages:
                startScreen(MyMessagesActivity.class, new Intent(this, MyMessagesActivity.class));
                break;
            case R.id.navigation_drawer_item_favorites:
                startScreen(FavoriteAdvertsActivity.class, new Intent(this, FavoriteAdvertsActivity.class));
                break;
            case R.id.navigation_drawer_item_profile:
                // The row is shown only to a signed-in user, which this intent requires.
                startScreen(MyProfileActivity.class, MyProfileActivity.createIntent(this));
                break;
            case R.id.navigation_drawer_item_about:
                startScreen(AboutAppActivity.class, new Intent(this, AboutAppActivity.class));
                break;
            case R.id.navigation_drawer_item_sign_in:
                startScreen(AuthActivity.class,
                        AuthActivity.newInstance(this, AuthActivity.EXTRA_AUTH_TYPE_SIGN_IN));
                break;
            case R.id.navigation_drawer_item_sign_out:
                closeDrawer();
                onLogout();
                setLoggedInState(null);
                setUnreadCount(0);
                break;
        }
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Shows the user in the drawer header and the rows that fit the signed-in state. A null user
     * means nobody is signed in, and the header is hidden.
     */
    protected void setLoggedInState(@Nullable User user) {
        boolean isLoggedIn = user != null;
        mHeaderView.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        if (isLoggedIn) {
            mUserNameView.setText(user.username);
            mUserEmailView.setText(user.email);
            AppUtils.loadProfileImage(user.getAdditionalInfo().getProfileLogo(), mUserAvatarView);
        }

        setDrawerItemVisible(R.id.navigation_drawer_item_my_adverts, isLoggedIn);
        setDrawerItemVisible(R.id.navigation_drawer_item_profile, isLoggedIn);
        setDrawerItemVisible(R.id.navigation_drawer_item_sign_out, isLoggedIn);
        setDrawerItemVisible(R.id.navigation_drawer_item_sign_in, !isLoggedIn);
    }

    /**
     * Updates the badge of the messages row. A count of 0 hides it.
     */
    protected void setUnreadCount(long count) {
        mUnreadCountView.setText(count > 0 ? String.valueOf(count) : "");
        mUnreadCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Otto only finds the subscriber methods declared by the registered class itself, so each
     * subclass declares its own @Subscribe override of this method.
     */
    @Subscribe
    public void onUnreadCountLoaded(MessageEvent.UnreadCountLoadEvent event) {
        if (event.isSuccess()) {
            setUnreadCount(event.getResponse().getUnread());
        }
    }

    /**
     * Closes the drawer and starts the screen, unless it is the one already shown.
     */
    private void startScreen(@NonNull Class<? extends BaseActivity> screen,
                             @NonNull Intent intent) {
        closeDrawer();
        if (!screen.equals(getClass())) {
            startActivity(intent);
        }
    }

    private void setDrawerItemVisible(@IdRes int id, boolean isVisible) {
        findViewById(id).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
