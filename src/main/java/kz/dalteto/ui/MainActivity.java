/*
 * Home screen that browses the category tree, shows the selected section, hosts a suggestion
 * search bar and can show a server start message. Data arrives through support-library loaders,
 * each with its own callback field: categories per parent level, section, parent section,
 * multi-category, counters and start message. The loaders chain. A finished category list requests
 * the section for its parent id. The section result updates mCategory and restarts the
 * multi-category loader. A parent-section result requests that parent's category list. Category,
 * multi-category, all-sections and suggestion choices each build a SearchQueryBuilder and open
 * SearchResultActivity. Adapter, section and suggestion state survive recreation through the
 * saved-instance Bundle.
 */
package kz.dalteto.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.api.models.StartMessage;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.data.AdvertViewsCountManager;
import kz.dalteto.data.advert.AdvertsCounterLoader;
import kz.dalteto.data.loader.CategoriesLoader;
import kz.dalteto.data.loader.MultiCategoryLoader;
import kz.dalteto.data.loader.ParentSectionLoader;
import kz.dalteto.data.loader.SectionLoader;
import kz.dalteto.data.loader.StartMessageLoader;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.model.MultiCategory;
import kz.dalteto.model.Suggestion;
import kz.dalteto.ui.adapter.CategoryAdapter;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.TextSuggestionView;
import kz.dalteto.util.AppUtils;

public class MainActivity extends BaseNavigationActivity implements CategoryAdapter.CategorySearchLoadable,
        TextSuggestionView.TextSuggestionListener {

    private static final String TAG = Logger.makeLogTag(MainActivity.class.getSimpleName());

    /**
     * Fixed loader ids. Category lists use the category id plus CATEGORY_LOADER_OFFSET as their
     * loader id, which keeps them clear of the fixed ids.
     */
    private static final int MULTI_CATEGORY_LOADER = 0;
    private static final int COUNTER_LOADER = 1;
    private static final int SECTION_LOADER = 2;
    private static final int PARENT_SECTION_LOADER = 3;
    private static final int RC_START_MESSAGE = 4;
    private static final int CATEGORY_LOADER_OFFSET = 5;
    /**
     * Bundle key for mCategory. The key is written only when a section is selected.
     */
    private static final String CURRENT_SECTION = "current_section";

    /**
     * Currently selected section, or null when none is set. It is fed to the adapter to set up the
     * header block and to navigateUp when back is pressed.
     */
    private Category mCategory;
    private CategoryAdapter mCategoryAdapter;
    private RecyclerView mRecyclerView;
    private View mSectionBlock;
    private ImageView mSectionImage;
    private TextView mSectionName;
    private TextView mSectionCounter;
    private TextSuggestionView mSuggestionText;
    private View mShadow;


    /**
     * Set from the emergency flag of the last available start message. While true, onResume
     * restarts the start-message loader so the message is fetched and shown again.
     */
    private boolean mIsNeedToShowStartMessageOnResume = false;
    @Nullable
    private DialogInterface mStartDialog;

    private LoaderManager.LoaderCallbacks<MultiCategory> mMultiCategoryCallback =
            new LoaderManager.LoaderCallbacks<MultiCategory>() {
                @Override
                public Loader<MultiCategory> onCreateLoader(int id, Bundle args) {
                    return new MultiCategoryLoader(MainActivity.this, args);
                }

                @Override
                public void onLoadFinished(Loader<MultiCategory> loader, MultiCategory data) {
                    if (mCategoryAdapter != null) {
                        mCategoryAdapter.setUpMultiCategoryItem(data);
                    }
                }

                @Override
                public void onLoaderReset(Loader<MultiCategory> loader) {

                }
            };

    private LoaderManager.LoaderCallbacks<Map<Long, Long>> mCountersCallback =
            new LoaderManager.LoaderCallbacks<Map<Long, Long>>() {

                @Override
                public Loader<Map<Long, Long>> onCreateLoader(int id, Bundle args) {
                    return new AdvertsCounterLoader(MainActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<Map<Long, Long>> loader, Map<Long, Long> data) {
                    if (mCategoryAdapter != null) {
                        mCategoryAdapter.setCounterMap(data);
                    }

                }

                @Override
                public void onLoaderReset(Loader<Map<Long, Long>> loader) {

                }
            };

    private LoaderManager.LoaderCallbacks<List<Category>> mCategoriesCallback =
            new LoaderManager.LoaderCallbacks<List<Category>>() {
                @Override
                public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
                    return new CategoriesLoader(MainActivity.this, args);
                }

                // The loader id is the parent category id passed to requestCategoryList plus the
                // offset. It is read back here so the adapter and the section request refer to the
                // same parent.
                @Override
                public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
                    stopLoader(Loadable.ANY);
                    // Worked example: the root list runs under loader id 5, giving parentId 0; a
                    // request for category 12 runs under id 17, giving parentId 12.
                    int parentId = loader.getId() - CATEGORY_LOADER_OFFSET;
                    if (mCategoryAdapter != null) {
                        mCategoryAdapter.setItems(data);
                        mCategoryAdapter.setSubcategories(parentId, data);
                        mRecyclerView.scrollToPosition(0);
                    }
                    // Even the root level (parentId 0) requests a section, and its result drives
                    // onSectionSelected.
                    requestSectionById(parentId);
                }

                @Override
                public void onLoaderReset(Loader<List<Category>> loader) {

                }
            };

    private LoaderManager.LoaderCallbacks<Section> mSectionLoaderCallback =
            new LoaderManager.LoaderCallbacks<Section>() {
                @Override
                public Loader<Section> onCreateLoader(int id, Bundle args) {
                    return new SectionLoader(MainActivity.this, args);
                }

                @Override
                public void onLoadFinished(Loader<Section> loader, Section data) {
                    // A null section is still passed to onSectionSelected, so mCategory becomes
                    // null; the multi-category loader is then restarted only for a real section.
                    stopLoader(Loadable.ANY);
                    onSectionSelected(data);

                    if (data != null) {
                        getSupportLoaderManager().restartLoader(MULTI_CATEGORY_LOADER,
                                MultiCategoryLoader.createBundle(data, mCategoryAdapter.getItems()), mMultiCategoryCallback);
                    }

                }

                @Override
                public void onLoaderReset(Loader<Section> loader) {

                }
            };

    private LoaderManager.LoaderCallbacks<Section> mParentSectionLoaderCallback =
            new LoaderManager.LoaderCallbacks<Section>() {
                @Override
                public Loader<Section> onCreateLoader(int id, Bundle args) {
                    return new ParentSectionLoader(MainActivity.this, args);
                }

                @Override
                public void onLoadFinished(Loader<Section> loader, Section data) {
                    stopLoader(Loadable.ANY);
                    // A null parent section is treated as the top level, so the root list is
                    // requested with id 0, which is loader id CATEGORY_LOADER_OFFSET.
                    requestCategoryList(data == null ? 0 : data.getId());
                }

                @Override
                public void onLoaderReset(Loader<Section> loader) {

                }
            };

    private LoaderManager.LoaderCallbacks<Response<StartMessage>> mStartMessageCallback =
            new LoaderManager.LoaderCallbacks<Response<StartMessage>>() {
                @Override
                public Loader<Response<StartMessage>> onCreateLoader(int id, Bundle args) {
                    return new StartMessageLoader(MainActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<Response<StartMessage>> loader, Response<StartMessage> response) {
                    startMessageLoaded(response);
                }

                @Override
                public void onLoaderReset(Loader<Response<StartMessage>> loader) {

                }
            };

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * With clearStack, NEW_TASK together with CLEAR_TASK starts this activity as the only one in a
     * fresh task, removing screens below it.
     */
    public static Intent createIntent(Context context, boolean clearStack) {
        Intent intent = createIntent(context);

        if (clearStack) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including after recreation. initLoader reuses an existing loader
        // with the same id and delivers its last result instead of loading again.
        getSupportLoaderManager().initLoader(RC_START_MESSAGE, null, mStartMessageCallback);

        mRecyclerView = (RecyclerView) findViewById(R.id.dialog_fragment_categories_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mCategoryAdapter = new CategoryAdapter(true);
        mCategoryAdapter.setCategoryListener(this);
        mRecyclerView.setAdapter(mCategoryAdapter);
        mSectionName = (TextView) findViewById(R.id.layout_item_category_label);
        mSectionName.setAllCaps(true);

        mSectionImage = (ImageView) findViewById(R.id.layout_item_category_img);
        mSectionBlock = findViewById(R.id.activity_main_section_block);
        mSectionBlock.setOnClickListener(this);
        mSectionCounter = (TextView) findViewById(R.id.layout_item_category_counter);

        mSuggestionText = (TextSuggestionView) findViewById(R.id.layout_suggestion_text);
        mSuggestionText.setListener(this);
        mShadow = findViewById(R.id.layout_suggestion_shadow);
        mShadow.setOnClickListener(this);
        // The initial loaders start only on a fresh start. After recreation, the adapter and
        // section state come from onRestoreInstanceState.
        if (savedInstanceState == null) {
            startLoader(Loadable.TOP);
            getSupportLoaderManager().initLoader(COUNTER_LOADER, null, mCountersCallback);
            // The root list uses parent id 0 plus the offset, the same loader id
            // requestCategoryList(0) would use, so later root requests restart this loader.
            getSupportLoaderManager().initLoader(CATEGORY_LOADER_OFFSET,
                    CategoriesLoader.createBundle(0L), mCategoriesCallback);

            // Pending advert view counts are sent here on a fresh start and again in onDestroy.
            AdvertViewsCountManager.sendViewsIfNeeded();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mCategory is written only when non-null, because onRestoreInstanceState uses the
        // presence of the key to decide whether to show the section block.
        mCategoryAdapter.saveInstanceState(outState);
        if (mCategory != null) {
            outState.putParcelable(CURRENT_SECTION, mCategory);
        }
        mSuggestionText.onSaveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCategoryAdapter.restoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CURRENT_SECTION)) {
                mCategory = savedInstanceState.getParcelable(CURRENT_SECTION);
                mCategoryAdapter.setUpSelectedCategory(mCategory, mSectionBlock, mSectionImage, mSectionName);
            } else {
                // No saved section means nothing is selected, so the section header block is
                // hidden.
                mSectionBlock.setVisibility(View.GONE);
            }
            mSuggestionText.onRestoreState(savedInstanceState);
        }
    }

    @Override
    protected void onPause() {
        // The dialog is closed whenever the activity leaves the foreground; an emergency message
        // is loaded again in onResume.
        if (mStartDialog != null) {
            mStartDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsNeedToShowStartMessageOnResume) {
            // restartLoader drops the previous result and loads again. The flag is rewritten only
            // when a loaded message is available, so an empty or failed response leaves it as it
            // was.
            getSupportLoaderManager().restartLoader(RC_START_MESSAGE, null, mStartMessageCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdvertViewsCountManager.sendViewsIfNeeded();
        if (mSuggestionText != null) {
            mSuggestionText.unbindListeners();
        }

        mCategoriesCallback = null;
        mParentSectionLoaderCallback = null;
        mSectionLoaderCallback = null;
        mMultiCategoryCallback = null;
        mCountersCallback = null;
        mStartMessageCallback = null;
    }

    @Override
    public void onCategorySelected(@NonNull Category category) {
        SearchQueryBuilder searchQueryBuilder = new SearchQueryBuilder();
        searchQueryBuilder.setCatId((int) category.getId());
        searchQueryBuilder.setStorageId(Storage.LIVE);
        Intent intent = SearchResultActivity.newInstance(this, searchQueryBuilder);
        startActivity(intent);
    }

    @Override
    public void onSectionSelected(Category section) {
        // Hides the counter and sets up the header from the new section. With a null section, no
        // multi-category load starts.
        mCategory = section;
        mCategoryAdapter.setUpSelectedCategory(mCategory, mSectionBlock, mSectionImage, mSectionName);
        mSectionCounter.setVisibility(View.GONE);

        if (mCategory != null) {
            getSupportLoaderManager().restartLoader(MULTI_CATEGORY_LOADER,
                    MultiCategoryLoader.createBundle(mCategory, mCategoryAdapter.getItems()),
                    mMultiCategoryCallback);
        }
    }

    @Override
    public void onMultiSearch(@NonNull MultiCategory category) {
        SearchQueryBuilder searchQueryBuilder = new SearchQueryBuilder();
        // A multi-category search filters on all of its category ids at once and also hands the
        // MultiCategory itself to the result screen.
        List<Integer> ids = category.getIdsCategories();
        searchQueryBuilder.setCatIds(ids);
        searchQueryBuilder.setStorageId(Storage.LIVE);

        Intent intent = SearchResultActivity.newInstance(this, category, searchQueryBuilder,
                null, null);
        startActivity(intent);
    }

    @Override
    public void onAllSectionsSearch() {
        // No category filter is set, so the search covers every category in live storage.
        SearchQueryBuilder searchQueryBuilder = new SearchQueryBuilder();
        searchQueryBuilder.setStorageId(Storage.LIVE);
        Intent intent = SearchResultActivity.newInstance(this, searchQueryBuilder);
        startActivity(intent);
    }

    @Override
    public void requestCategoryList(long categoryId) {
        // The category id is narrowed to int and offset to form the loader id, so each parent level
        // has its own loader.
        getSupportLoaderManager().restartLoader((int) categoryId + CATEGORY_LOADER_OFFSET, CategoriesLoader.createBundle(categoryId), mCategoriesCallback);
    }

    @Override
    public void requestSectionById(long sectionId) {
        getSupportLoaderManager().restartLoader(SECTION_LOADER, SectionLoader.createBundle(sectionId),
                mSectionLoaderCallback);
    }

    @Override
    public void requestScroll() {
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void requestParentSectionById(long sectionId) {
        getSupportLoaderManager().restartLoader(PARENT_SECTION_LOADER, ParentSectionLoader.createBundle(sectionId),
                mParentSectionLoaderCallback);
    }

    @Override
    public void onBackPressed() {
        // Back first closes open suggestions, which is the case while the shadow is visible.
        // Otherwise the adapter tries to move up from mCategory, and the activity handles back
        // normally only when navigateUp returns false.
        if (mShadow.getVisibility() == View.VISIBLE) {
            mSuggestionText.onBackPressed();
        } else if (!mCategoryAdapter.navigateUp(mCategory)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_suggestion_shadow:
                // The shadow is hidden at once, and the suggestion view is told to close as if
                // back were pressed.
                mShadow.setVisibility(View.INVISIBLE);
                mSuggestionText.onBackPressed();
                break;
            case R.id.activity_main_section_block:
                // Tapping the section header behaves like back, so it moves up one level or closes
                // suggestions.
                onBackPressed();
                break;
            default:
                super.onClick(v);

        }
    }

    /**
     * Listener for suggestion logic
     **/

    @Override
    public void actionToDrawer() {
        // The suggestion bar's menu action toggles the navigation drawer.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    @Override
    public void actionToShadow(boolean visible) {
        mShadow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onSuggestionItemClicked(final Suggestion item) {
        // The chosen suggestion is saved on a separate thread so the save runs off the main
        // thread; the search starts without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppSettings.saveSelectedSuggestion(item);
            }
        }).start();

        Category selectedCategory = item.getSelectedCategory();
        SearchQueryBuilder sqb = new SearchQueryBuilder();
        // Three cases. With a category, the search uses that category id plus the query text. With
        // no category but a non-empty query, it uses the text alone. With neither, the builder
        // stays empty apart from its defaults.
        if (selectedCategory != null) {

            sqb.setCatId((int) selectedCategory.getId());
            sqb.setText(item.getQuery());
        } else if (item.getQuery() != null && !item.getQuery().isEmpty()) {
            sqb.setText(item.getQuery());
        }
        Intent intent = SearchResultActivity.newInstance(this, sqb);
        startActivity(intent);
    }

    @Override
    public int getTopId() {
        return R.id.layout_progress_bar_top;
    }

    protected void startMessageLoaded(@NonNull Response<StartMessage> response) {
        // A failed response, or one with no available message, shows nothing and leaves the resume
        // flag unchanged.
        if (response.isSuccess()) {
            final StartMessage message = response.result;
            if (message.isMessageAvailable()) {
                mIsNeedToShowStartMessageOnResume = message.isEmergency();
                String title;
                // Title and button labels fall back to string resources when the message omits
                // them.
                if (message.getTitle() != null) {
                    title = message.getTitle();
                } else {
                    title = getString(R.string.start_message_title);
                }

                String positiveButton;
                if (message.getPositiveText() != null) {
                    positiveButton = message.getPositiveText();
                } else {
                    positiveButton = getString(R.string.start_message_more_button);
                }

                String negativeButton;
                if (message.getNegativeText() != null) {
                    negativeButton = message.getNegativeText();
                } else {
                    negativeButton = getString(R.string.start_message_cancel_button);
                }

                String messageText = message.getMessage();

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent browserIntent = AppUtils.getBrowserIntent(message.getLink());
                        startActivity(browserIntent);
                    }
                };

                // An emergency message gets a null negative button text, so the positive button,
                // which opens the message link in a browser, is the only action.
                mStartDialog = showDialog(title, messageText, positiveButton, positiveListener,
                        !message.isEmergency() ? negativeButton : null, null
                        , false);
            }
        }

    }


    @Override
    @Subscribe
    public void onUnreadCountLoaded(MessageEvent.UnreadCountLoadEvent event) {
        if (event.isSuccess()) {
            mSuggestionText.setUnreadCounter(event.getResponse().getUnread());
            setUnreadCount(event.getResponse().getUnread());
        }
    }

}
