/*
 * Shows the favorite adverts screen. On first creation it puts a FavoriteAdvertsFragment into the
 * activity's content container, and the toolbar menu switches that fragment between list and grid
 * item layouts. The chosen layout is stored through AppSettings and pushed to the fragment through
 * AdvertListUpdatable, then the menu is rebuilt so only the option for the other layout shows.
 * Tapping an advert wraps it in a MarketAdvertisement and opens AdvertActivity. A successful
 * unread-count event updates the navigation badge.
 */
package kz.dalteto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import kz.albevo.sdk.api.models.Advertisement;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.fragment.AdvertListUpdatable;
import kz.dalteto.ui.fragment.AdvertsListFragment;
import kz.dalteto.ui.fragment.FavoriteAdvertsFragment;

public class FavoriteAdvertsActivity extends BaseNavigationActivity implements AdvertsListFragment.OnAdvertListViewActions {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initToolbar(R.id.layout_toolbar);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing fragment into the container.
        if (savedInstanceState == null) {
            FavoriteAdvertsFragment fragment = new FavoriteAdvertsFragment();
            replaceContent(fragment, false);
        }
    }

    @Override
    public void onUnreadCountLoaded(MessageEvent.UnreadCountLoadEvent event) {
        if (event.isSuccess()) {
            setUnreadCount(event.getResponse().getUnread());
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_favorite_adverts;
    }

    @Override
    protected int getDefaultContentContainerResId() {
        return R.id.activity_favorite_adverts_container;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_favorite_adverts, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu offers only the layout that is not in use. With the grid layout stored, the
        // grid item is hidden and the list item is shown; any other stored value counts as list.
        boolean isGridView = AppSettings.getListChangeAppearance() == R.layout.layout_item_advert_grid;
        menu.findItem(R.id.action_activity_favorite_view_grid).setVisible(!isGridView);
        menu.findItem(R.id.action_activity_favorite_view_list).setVisible(isGridView);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so both layout items report the event as handled; every other id returns
        // whatever the base class returns.
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.action_activity_favorite_view_list:
                onViewTypeChange(R.layout.layout_item_advert_list);
                break;
            case R.id.action_activity_favorite_view_grid:
                onViewTypeChange(R.layout.layout_item_advert_grid);
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onNeedToLoadMore() {
        //nothing to do here
    }

    @Override
    public void onAdvertSelected(AdvertsListFragment advertsListFragment, Advertisement advert, int position,
                                 View clickedView) {
        Intent intent = AdvertActivity.createIntent(this, new MarketAdvertisement(advert));
        startActivity(intent);
    }

    /**
     * The layout is saved first, then the current fragment is told, then invalidateOptionsMenu
     * makes onPrepareOptionsMenu swap the visible toggle. The cast requires the fragment in the
     * default container to implement AdvertListUpdatable, or a ClassCastException is thrown.
     */
    private void onViewTypeChange(@LayoutRes int viewTypeRes) {
        AppSettings.saveListAppearance(viewTypeRes);
        ((AdvertListUpdatable) getDefaultContent()).onChangeListDesign(viewTypeRes);
        invalidateOptionsMenu();
    }
}
