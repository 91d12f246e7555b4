package kz.dalteto.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.search.OrderBy;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.api.models.search.SearchResponse;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.TorvilioBus;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.analytics.Measure;
import kz.dalteto.data.favorite.FavoriteEvent;
import kz.dalteto.data.loader.CategoryLoader;
import kz.dalteto.data.loader.SearchResponseLoader;
import kz.dalteto.model.AggregationResponse;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.model.Region;
import kz.dalteto.model.Suggestion;
import kz.dalteto.ui.adapter.BasePopUpAdapter;
import kz.dalteto.ui.fragment.AdvertListUpdatable;
import kz.dalteto.ui.fragment.AdvertsListFragment;
import kz.dalteto.ui.fragment.BaseFragment;
import kz.dalteto.ui.fragment.FiltersDialogFragment;
import kz.dalteto.ui.fragment.SearchAdvertsListFragment;
import kz.dalteto.ui.widget.BasePopUpWindow;
import kz.dalteto.ui.widget.EndlessScrollListener;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.TextSuggestionSearchView;
import kz.dalteto.ui.widget.TextSuggestionView;
import kz.dalteto.ui.widget.filter.SearchSavedState;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.CategoryHelper;
import kz.dalteto.util.PluralHelper;

/**
 * Search results for keywords and filter
 */
public class SearchResultActivity extends BaseActivity implements
        BasePopUpWindow.OnItemSelected,
        FiltersDialogFragment.FilterDataCallback,
        View.OnClickListener,
        AdvertsListFragment.OnAdvertListViewActions,
        LoaderManager.LoaderCallbacks<Response<AggregationResponse>>,
        AppBarLayout.OnOffsetChangedListener,
        SwipeRefreshLayout.OnRefreshListener,
        EndlessScrollListener.Listener,
        PopupWindow.OnDismissListener,
        TextSuggestionView.TextSuggestionListener {

    /**
     * Key for search query builder
     */
    public static final String SQB_KEY = "search_query_builder";
    /**
     * Key for hot adverts query
     */
    public static final String SQB_HOT_KEY = "search_query_builder_hot";

    /**
     * Key for getting category
     */
    public static final String CATEGORY = "category";

    /**
     * Key for passing saved state
     */
    public static final String SAVED_STATE = "saved_state";

    /**
     * Currency used for price sorting
     */
    private static final String CURRENCY = AppSettings.getCurrency();

    /**
     * Maps each sort option's string resource to the order-by clauses sent to the server. A
     * LinkedHashMap keeps insertion order, and showSortsPopup relies on relevance being the first
     * key when it removes index 0. The price keys read CURRENCY when this map is built, so
     * CURRENCY must stay declared above it; otherwise the key would be built with a null currency,
     * as in "price-null".
     */
    public static HashMap<Integer, List<? extends OrderBy>> sSortMap = new LinkedHashMap<Integer, List<? extends OrderBy>>() {
        {
            put(R.string.search_results_sort_by_relevance, Arrays.asList(
                    new OrderBy(RELEVANCE_SORTING_KEY, false, false, true),
                    new OrderBy(LAST_PAYMENT_DATE_SHORT_SORTING_KEY, false, true),
                    new OrderBy(UP_SORTING_KEY, false, true ),
                    new OrderBy(LAST_PAYMENT_DATE_SORTING_KEY, false, false)));
            put(R.string.search_results_sort_by_date_to_old, Arrays.asList(
                    new OrderBy(LAST_PAYMENT_DATE_SHORT_SORTING_KEY, false, true),
                    new OrderBy(UP_SORTING_KEY, false, true ),
                    new OrderBy(LAST_PAYMENT_DATE_SORTING_KEY, false, false)));
            put(R.string.search_results_sort_by_date_to_new, Collections.singletonList(new OrderBy(LAST_PAYMENT_DATE_SORTING_KEY, true, false)));
            put(R.string.search_results_sort_by_price_to_expensive, Collections.singletonList(new OrderBy(PRICE_SORTING_KEY + CURRENCY, true, true)));
            put(R.string.search_results_sort_by_price_to_cheap, Collections.singletonList(new OrderBy(PRICE_SORTING_KEY + CURRENCY, false, true)));
        }
    };

    /**
     * Key for state bundles
     */
    private static final String SEARCH_RESPONSE = "search_response";
    private static final String HOT_SEARCH_RESPONSE = "hot_search_response";
    private static final String SELECTED_SORT = "selected_sorting";
    private static final String SHOW_SORT_DIALOG = "show_sort";
    private static final String ADVERT_LIST_APPEARANCE = "list_appearance";
    private static final String LAST_SAVED_REGION = "last_saved_region";
    private static final String TEXT_SEARCH = "text_search";

    /**
     * Value for has photo field in system data
     */
    private static final int HAS_PHOTO = 1;

    /**
     * Sorting key for relevance
     */
    private static final String RELEVANCE_SORTING_KEY = "relevance";
    private static final String LAST_PAYMENT_DATE_SHORT_SORTING_KEY = "last_payment_date_short";

    /**
     * Sorting key for up
     */
    private static final String UP_SORTING_KEY = "up";

    /**
     * Sorting key for hot adverts
     */
    private static final String HOT_SORTING_KEY = "hot";

    /**
     * Key for sorting by date
     */
    private static final String LAST_PAYMENT_DATE_SORTING_KEY = "last_payment_date";
    private static final String ADD_DATE_SORTING_KEY = "last_payment_date";

    /**
     * Prefix of key for sorting by price
     */
    private static final String PRICE_SORTING_KEY = "price-";

    /**
     * Tag for filter fragment
     */
    private static final String FILTER_FRAGMENT_TAG = "filter_fragment";

    /**
     * Loader for default advert search result
     */
    private static final int L_ADVERT_LIST = 0;

    /**
     * Loader for <b>hot</b> advert search result
     */
    private static final int L_HOT_ADVERT_LIST = 1;

    /**
     * Loader for getting category and title for result
     */
    private static final int L_CATEGORY = 2;

    /**
     * Count of items for one request
     */
    private static final int DEFAULT_ADVERT_COUNT = 20;

    /**
     * Count of hot items
     */
    public static final int HOT_COUNT = 5;

    /**
     * Request code for choosing region activity
     */
    private static final int RC_REGION_CHOOSER = 0;

    //region views

    /**
     * ActionBar
     */
    private ActionBar mActionBar;

    /**
     * Text suggestion view
     */
    private TextSuggestionSearchView mTextSuggestionView;

    /**
     * Shadow
     */
    private View mPopupFade;

    /**
     * Refresh layout
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Total count of adverts in search request
     */
    private TextView mCount;

    /**
     * Name of selected region
     */
    private TextView mRegionTextView;

    /**
     * Button for change list appearance
     */
    private ImageButton mChangeAppearance;

    /**
     * Button for call popup of sorting data
     */
    private Button mSortBtn;

    /**
     * Adapter for sort popup
     */
    private SortsAdapter mSortsAdapter;

    /**
     * Sort popup
     */
    private BasePopUpWindow mSortsPopup;

    /**
     * Currently selected sort
     */
    @StringRes
    private int mSelectedSortKey = R.string.search_results_sort_by_relevance;

    /**
     * Typed text value
     */
    @Nullable
    private String mTextSearch = "";

    /**
     * Type of appearance currently selected list
     */
    @LayoutRes
    private int mListType = R.layout.layout_item_advert_grid;

    //endregion

    /**
     * Region to use in user request
     */
    @Nullable
    private Region mRegion;

    /**
     * Category to use in user request
     */
    private Category mCategory;

    /**
     * Request query builder
     */
    @NonNull
    private SearchQueryBuilder mSearchQueryBuilder;
    private SearchQueryBuilder mHotSearchQueryBuilder;

    /**
     * Result for adverts search request
     */
    private SearchResponse mSearchResponse;

    /**
     * Result for <b>hot</b> adverts search request
     */
    private SearchResponse mHotSearchResponse;
    /**
     * States of search filters field
     */
    @NonNull
    private Map<String, Object> mStates;
    private boolean mIsSortPopupShow;

    /**
     * In case we need to count adverts after first search (offset == 0)
     */
    private boolean mShouldCountSearchResponse = false;

    /**
     * Create intent for open this activity
     *
     * @param packageContext application context
     * @param builder        default user data for search request
     * @return intent for start activity
     */
    @NonNull
    public static Intent newInstance(Context packageContext, @NonNull SearchQueryBuilder builder) {
        Intent intent = new Intent(packageContext, SearchResultActivity.class);
        intent.putExtra(SQB_KEY, builder);
        return intent;
    }

    /**
     * Create intent for open this activity with saved search builder state
     *
     * @param context current application context
     * @param category category of search
     * @param builder default user data for search request
     * @param state saved states such as: sort params, view mode etc.
     * @return intent for start activity
     */
    @NonNull
    public static Intent newInstance(@NonNull Context context, @Nullable Category category, @NonNull SearchQueryBuilder builder, @Nullable SearchSavedState state, @Nullable Region region) {
        Intent intent = newInstance(context, builder);
        if (category != null) {
            intent.putExtra(CATEGORY, category);
        }
        intent.putExtra(SQB_KEY, builder);
        if (state != null) {
            intent.putExtra(SAVED_STATE, state);
        }
        if (region != null) {
            intent.putExtra(LAST_SAVED_REGION, region);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.activity_search_appbar);
        appBarLayout.addOnOffsetChangedListener(this);

        mActionBar = initToolbar(R.id.layout_toolbar);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mTextSuggestionView = (TextSuggestionSearchView) findViewById(R.id.layout_suggestion_text);
        mTextSuggestionView.setListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.adverts_list_swipetorefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.activity_search_fab_add);
        addButton.setOnClickListener(this);

        mCount = (TextView) findViewById(R.id.activity_search_count);
        mRegionTextView = (TextView) findViewById(R.id.activity_search_region);
        mRegionTextView.setOnClickListener(this);

        mChangeAppearance = (ImageButton) findViewById(R.id.activity_search_list_type);
        mChangeAppearance.setOnClickListener(this);

        mSortBtn = (Button) findViewById(R.id.activity_search_sort);
        mSortBtn.setOnClickListener(this);

        Button filterType = (Button) findViewById(R.id.activity_search_exactly);
        filterType.setOnClickListener(this);

        mPopupFade = findViewById(R.id.layout_suggestion_shadow);
        mPopupFade.setOnClickListener(this);

        mStates = new HashMap<>();

        // Only a fresh start reads the intent and fires requests. After recreation, fields come
        // back in onRestoreInstanceState, and mStates stays the empty map created above unless a
        // saved state replaces it.
        if (savedInstanceState == null) {
            mShouldCountSearchResponse = true;
            SearchAdvertsListFragment advertListFragment = new SearchAdvertsListFragment();
            replaceContent(advertListFragment, false);

            Intent intent = getIntent();
            if (intent.hasExtra(CATEGORY)) {
                mCategory = intent.getParcelableExtra(CATEGORY);
            }
            if (intent.hasExtra(SQB_KEY)) {
                mSearchQueryBuilder = intent.getParcelableExtra(SQB_KEY);
            }
            if (intent.hasExtra(SAVED_STATE)) {
                mStates = ((SearchSavedState) intent.getParcelableExtra(SAVED_STATE)).getState();
            }
            setViewFromSearchQuery(mSearchQueryBuilder);
        }
    }

    @Override
    protected Measure.Screen getScreenName() {
        return Measure.Screen.Search;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_result_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_search:
                mTextSuggestionView.setVisibility(View.VISIBLE);
                mTextSuggestionView.requestView();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    //region activity life cycle

    @Override
    protected void onResume() {
        super.onResume();
        // Favorite events are received only between onResume and onPause, so changes made on other
        // screens while this one is paused are not applied.
        TorvilioBus.getBus().register(mFavoriteEventListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TorvilioBus.getBus().unregister(mFavoriteEventListener);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_search;
    }

    //endregion

    //region state and intent save and restore

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The popup window is dismissed before the activity's window goes away, and only this flag
        // is saved. onAttachedToWindow shows the popup again after recreation.
        if (mSortsPopup != null && mSortsPopup.isShowing()) {
            mIsSortPopupShow = true;
            mSortsPopup.dismissPopUp();
        } else {
            mIsSortPopupShow = false;
        }

        outState.putBoolean(SHOW_SORT_DIALOG, mIsSortPopupShow);

        outState.putParcelable(CATEGORY, mCategory);
        outState.putParcelable(SQB_KEY, mSearchQueryBuilder);
        outState.putParcelable(SQB_HOT_KEY, mHotSearchQueryBuilder);
        outState.putParcelable(SAVED_STATE, new SearchSavedState(mStates));
        outState.putParcelable(SEARCH_RESPONSE, mSearchResponse);
        outState.putParcelable(HOT_SEARCH_RESPONSE, mHotSearchResponse);
        outState.putInt(SELECTED_SORT, mSelectedSortKey);
        outState.putInt(ADVERT_LIST_APPEARANCE, mListType);
        if (mRegion != null) {
            outState.putParcelable(LAST_SAVED_REGION, mRegion);
        }
        outState.putString(TEXT_SEARCH,mTextSearch);
        mTextSuggestionView.onSaveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Order matters here. The query builder is restored before setCategory, which reads its
        // text. setCategory resets mSelectedSortKey through onTextSearchChanged(…, false), so the
        // saved sort must be read after it. The text is replayed last with isRestored = true,
        // which keeps that sort selection.
        super.onRestoreInstanceState(savedInstanceState);

        SearchQueryBuilder sqb = (SearchQueryBuilder) savedInstanceState.getParcelable(SQB_KEY);
        if (sqb != null) {
            mSearchQueryBuilder = sqb;
        }
        sqb = (SearchQueryBuilder) savedInstanceState.getParcelable(SQB_HOT_KEY);
        if (sqb != null) {
            mHotSearchQueryBuilder = sqb;
        }
        if (savedInstanceState.containsKey(CATEGORY)) {
            mCategory = savedInstanceState.getParcelable(CATEGORY);
            setCategory(mCategory);
        }
        SearchSavedState state = (SearchSavedState) savedInstanceState.getParcelable(SAVED_STATE);
        if (state != null) {
            mStates = state.getState();
        }
        SearchResponse sr;
        sr = savedInstanceState.getParcelable(SEARCH_RESPONSE);
        SearchResponse hsr = savedInstanceState.getParcelable(HOT_SEARCH_RESPONSE);
        if (sr != null) {
            mSearchResponse = sr;
            updateCount();
        }
        if (hsr != null) {
            mHotSearchResponse = hsr;
            updateHotAdverts(convertToMarketAdverts(mHotSearchResponse.getAdvertisements()));
        }
        if (savedInstanceState.containsKey(SELECTED_SORT)) {
            mSelectedSortKey = savedInstanceState.getInt(SELECTED_SORT);
        }
        if (savedInstanceState.containsKey(SHOW_SORT_DIALOG)) {
            mIsSortPopupShow = savedInstanceState.getBoolean(SHOW_SORT_DIALOG);
        }
        if (savedInstanceState.containsKey(ADVERT_LIST_APPEARANCE)) {
            mListType = savedInstanceState.getInt(ADVERT_LIST_APPEARANCE);
            setUpListTypeBtn(mListType);
        }
        if (savedInstanceState.containsKey(LAST_SAVED_REGION)) {
            mRegion = savedInstanceState.getParcelable(LAST_SAVED_REGION);
            updateRegionView(mRegion);
        }
        if (savedInstanceState.containsKey(TEXT_SEARCH)) {
            mTextSearch = savedInstanceState.getString(TEXT_SEARCH);
            onTextSearchChanged(mTextSearch, true);
        }
        mTextSuggestionView.onRestoreState(savedInstanceState);
    }

    //endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTextSuggestionView != null) {
            mTextSuggestionView.unbindListeners();
        }
    }

    //region layout

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mIsSortPopupShow) {
            showSortsPopup(mSortBtn);
        }
    }

    /**
     * Processing click events
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_search_list_type:
                // The content fragment must implement AdvertListUpdatable. Any other fragment
                // throws here.
                if (!(getDefaultContent() instanceof AdvertListUpdatable)) {
                    throw new IllegalStateException("Fragment should implement OnAdvertListChangeable");
                }

                // Toggles between the list and grid layouts. The choice is also saved as the
                // default for later searches.
                if (mListType == R.layout.layout_item_advert_list) {
                    mListType = R.layout.layout_item_advert_grid;
                } else {
                    mListType = R.layout.layout_item_advert_list;
                }
                setUpListTypeBtn(mListType);
                ((AdvertListUpdatable) getDefaultContent()).onChangeListDesign(mListType);
                AppSettings.saveListAppearance(mListType);

                break;

            case R.id.activity_search_sort:
                showSortsPopup(v);
                break;

            case R.id.activity_search_exactly:
                final FragmentManager fm = getSupportFragmentManager();
                // The tag lookup stops a second filter dialog from opening, for example on a quick
                // double tap.
                if (fm.findFragmentByTag(FILTER_FRAGMENT_TAG) == null) {
                    new FiltersDialogFragment().show(fm, FILTER_FRAGMENT_TAG);
                }

                break;

            case R.id.activity_search_region:
                Intent regionChooserIntent = new Intent(getApplicationContext(), RegionChooserActivity.class);
                startActivityForResult(regionChooserIntent, RC_REGION_CHOOSER);
                break;

            case R.id.activity_search_fab_add:
                Intent advertPostIntent = AdvertPostPhotoActivity.createIntent(getApplicationContext(), null);
                startActivity(advertPostIntent);
                break;
        }
    }

    //endregion

    @Override
    public int getBottomId() {
        return R.id.layout_progress_bar_bottom;
    }

    @Override
    public int getTopId() {
        return R.id.layout_progress_bar_top;
    }

    @Override
    public void onBackPressed() {
        // A visible shadow means the suggestion view is open. Back closes it first instead of
        // leaving the screen.
        if (mPopupFade.getVisibility() == View.VISIBLE) {
            mTextSuggestionView.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    //region init

    /**
     * Init all needed values and set view
     *
     * @param searchQueryBuilder current keyword and category for search request
     */
    private void setViewFromSearchQuery(@NonNull SearchQueryBuilder searchQueryBuilder) {
        // Steps run in this order: addOrderBy may change mSelectedSortKey before the sort button
        // is drawn. The hot builder must exist before the region is applied to both builders.
        // Requests are sent only after text, sort and region are set.
        searchQueryBuilder.setWithAdverts(true);
        searchQueryBuilder.setLimit(DEFAULT_ADVERT_COUNT);

        // set orderBy
        addOrderBy(searchQueryBuilder);
        setUpSortBtn(mSelectedSortKey);

        // Init hot request builder
        createHotSearchQueryBuilder(searchQueryBuilder);
        //init text
        setTextFromSQB(searchQueryBuilder);
        //region restore all region info
        Intent intent = getIntent();
        // A region passed in the intent takes precedence over the last region saved in settings.
        if(intent != null && intent.hasExtra(LAST_SAVED_REGION)){
            mRegion = intent.getParcelableExtra(LAST_SAVED_REGION);
        }
        if(mRegion == null) {
            mRegion = AppUtils.getLastSavedRegion(getApplicationContext());
        }
        updateRegionView(mRegion);

        AppUtils.setRegionToBuilder(mSearchQueryBuilder, mRegion);
        AppUtils.setRegionToBuilder(mHotSearchQueryBuilder, mRegion);
        //endregion

        mListType = AppSettings.getListChangeAppearance();
        setUpListTypeBtn(mListType);

        sendSearchRequestForAdverts(searchQueryBuilder);
        sendSearchRequestForHotAdverts();

        // Get all needed category for this search request
        if (mCategory == null) {
            loadCategoryFromBuilder(searchQueryBuilder);
        } else {
            setCategory(mCategory);
        }
    }

    /**
     * When the region has no display value, the default label is written into the Region object
     * itself, not only into the view.
     */
    private void updateRegionView(@NonNull Region region){
        String regionValue = region.getValue();
        if(TextUtils.isEmpty(regionValue)) {
            region.setValue(getString(R.string.activity_search_region));
            regionValue = region.getValue();
        }
        mRegionTextView.setText(regionValue);
    }

    /**
     * Create search query builder for hot adverts based on the given builder
     *
     * @param builder initial builder before start activity
     */
    private void createHotSearchQueryBuilder(@NonNull SearchQueryBuilder builder) {
        // Copies only category ids and text from the main builder. The region is applied by the
        // callers, and the hot builder always asks for HOT_COUNT photo adverts ordered by the hot
        // key.
        mHotSearchQueryBuilder = new SearchQueryBuilder();
        mHotSearchQueryBuilder.setCatIds(builder.getCatIds());
        mHotSearchQueryBuilder.setOrderBy(new OrderBy(HOT_SORTING_KEY, false, true));
        mHotSearchQueryBuilder.setWithAdverts(true);
        mHotSearchQueryBuilder.setLimit(HOT_COUNT);
        mHotSearchQueryBuilder.setText(builder.getText());
        // only adverts with photo
        mHotSearchQueryBuilder.putToSystemData("hasphoto", HAS_PHOTO);
    }

    /**
     * Set image for list type button
     *
     * @param listType current change list appearance type
     */
    private void setUpListTypeBtn(int listType) {
        Drawable img = ContextCompat.getDrawable(mChangeAppearance.getContext(), R.drawable.ic_view_list);
        if (listType == R.layout.layout_item_advert_grid) {
            img = ContextCompat.getDrawable(mChangeAppearance.getContext(), R.drawable.ic_view_grid);
        }
        mChangeAppearance.setImageDrawable(img);
    }

    /**
     * Depending on click enter text for search request - change order by sorting at user request
     *
     * @param builder possible user request
     */
    private void addOrderBy(@NonNull SearchQueryBuilder builder) {
        // if user set some keywords search by relevance else by date
        builder.removeAllOrderBy();
        if (AppUtils.isEmpty(builder.getText())) {
            mSelectedSortKey = R.string.search_results_sort_by_date_to_old;
            builder.addOrderBy(sSortMap.get(R.string.search_results_sort_by_date_to_old));
        } else {
            builder.addOrderBy(sSortMap.get(R.string.search_results_sort_by_relevance));
        }
    }

    /**
     * Start loader to load the category of the search query, used for the title of results
     *
     * @param builder user request
     */
    private void loadCategoryFromBuilder(@NonNull SearchQueryBuilder builder) {
        Bundle bundle = CategoryLoader.createBundle(builder);
        // initLoader reuses an existing category loader with this id instead of starting a second
        // one.
        getSupportLoaderManager().initLoader(L_CATEGORY, bundle, mCategoryCallback);
    }

    private void setTextFromSQB(@NonNull SearchQueryBuilder builder){
        // Text is stored in the filter states as a one-element String array under "text".
        // onSuggestionItemClicked uses the same shape.
        mTextSearch = builder.getText();
        if (!AppUtils.isEmpty(mTextSearch)) {
            String[] text = new String[] { mTextSearch };
            mStates.put("text", text);
            onTextSearchChanged(mTextSearch, false);
        }
    }

    /**
     * Send request for adverts
     *
     * @param id loader's id for request
     */
    private void sendSearchRequest(int id, @NonNull SearchQueryBuilder builder) {
        Bundle bundle = SearchResponseLoader.createBundle(builder);
        // restartLoader discards any running load for this id and starts again with the new
        // bundle, so a stale page never overwrites the latest query.
        getSupportLoaderManager().restartLoader(id, bundle, this);
    }

    //endregion

    //region implemented callbacks

    /**
     * Calls when in AdvertListViewActions user touch advert item
     *
     * @param advertListView current fragment with list of advert items
     * @param advert         item model of user's category
     * @param position       position of current clicked item in items list
     * @param clickedView    transition view
     */
    @Override
    public void onAdvertSelected(AdvertsListFragment advertListView,
                                 Advertisement advert,
                                 int position,
                                 View clickedView) {
        MarketAdvertisement marketAdvertisement = new MarketAdvertisement(advert);
        Intent intent = AdvertActivity.createIntent(this, marketAdvertisement);
        startActivity(intent);
    }

    /**
     * Calls when user touch load more button or in case where need to load more
     */
    @Override
    public void onNeedToLoadMore() {
        // Loads the next page only when no load is running and rows remain beyond the current
        // page. With total 45 and offset 20, 45 > 40, so the offset becomes 40. With total 40 and
        // offset 20 nothing is requested.
        if (!isLoaderLoading(Loadable.ANY) && mSearchResponse != null &&
                mSearchResponse.getTotal() > mSearchResponse.getOffset() + DEFAULT_ADVERT_COUNT) {
            mSearchQueryBuilder.setOffset((int) (mSearchResponse.getOffset() + DEFAULT_ADVERT_COUNT));
            mShouldCountSearchResponse = false;
            sendSearchRequestForAdverts();
        }
    }

    /**
     * Calls when user choose some filter properties and click <b>search</b> from btn menu
     */
    @Override
    public void onFiltersDataChanged() {
        // The hot builder can still be null if filters are applied before the first search set it
        // up. Otherwise only its category ids and text follow the main builder.
        mSearchQueryBuilder.setWithAdverts(true);
        // if first search
        if (mHotSearchQueryBuilder == null) {
            createHotSearchQueryBuilder(mSearchQueryBuilder);
        } else {
            mHotSearchQueryBuilder.setCatIds(mSearchQueryBuilder.getCatIds());
            mHotSearchQueryBuilder.setText(mSearchQueryBuilder.getText());
        }
        // Clears the old total so it does not show until the new response arrives, and marks the
        // new search for counting.
        mCount.setText(null);
        mShouldCountSearchResponse = true;
        mSearchQueryBuilder.setOffset(0);
        updateSearchResults();
    }

    /**
     * Call in case we need to update list after swiping
     */
    @Override
    public void onRefresh() {
        // Ignored while the adverts load is running. A refresh always starts again from offset 0
        // and is not counted as a new search.
        if (!isLoaderLoading(Loadable.ANY)) {
            mSearchQueryBuilder.setOffset(0);
            mSearchQueryBuilder.setWithAdverts(true);
            if (mHotSearchQueryBuilder == null) {
                createHotSearchQueryBuilder(mSearchQueryBuilder);
            }
            mShouldCountSearchResponse = false;
            updateSearchResults();
        }
    }

    /**
     * @return current user search query
     */
    @NonNull
    @Override
    public SearchQueryBuilder getSQB() {
        return mSearchQueryBuilder;
    }

    /**
     * @return get currently selected category
     */
    @NonNull
    @Override
    public Category getCategory() {
        return mCategory;
    }

    /**
     * Set new  category, in case user choose another element
     */
    @Override
    public void setCategory(@Nullable Category category) {
        mCategory = category;
        onTextSearchChanged(mSearchQueryBuilder.getText(), false);
    }

    @NonNull
    @Override
    public Map<String, Object> getStates() {
        return mStates;
    }

    @Override
    public void onClearStates() {
        // Replaces the filter states with an empty map and clears the query parameters. The
        // current region is then applied to both builders again, and the text is emptied.
        mStates = new HashMap<>();
        mSearchQueryBuilder.removeAllParameters();
        if(mRegion != null) {
            AppUtils.setRegionToBuilder(mSearchQueryBuilder, mRegion);
            AppUtils.setRegionToBuilder(mHotSearchQueryBuilder, mRegion);
        }
        mSearchQueryBuilder.setText("");
        onTextSearchChanged("",false);
    }

    /**
     * Calls when user choose some sort type from popup list
     *
     * @param adapter  popup adapter where item was selected
     * @param position required position
     */
    @Override
    public void onItemSelected(BasePopUpAdapter adapter, int position) {
        SortsAdapter sortAdapter = (SortsAdapter) adapter;
        // Header rows ("date" and "price") are labels only. Clicks on them are ignored, and the
        // popup stays open.
        if (position != sortAdapter.getDateLabelPosition() &&
                position != sortAdapter.getPriceLabelPosition()) {

            mPopupFade.setVisibility(View.INVISIBLE);
            if (adapter == mSortsAdapter) {
                mSortsPopup.dismissPopUp();

                adapter.setSelectedPosition(position);
                // The items of SortsAdapter are string resource ids, so the clicked item is also
                // the sSortMap key of the new sort.
                mSelectedSortKey = (int) adapter.getItem(position);
                setUpSortBtn(mSelectedSortKey);
                // change sorting, and update search result
                mSearchQueryBuilder.removeAllOrderBy();
                List<? extends OrderBy> orderBy = sSortMap.get(mSelectedSortKey);
                mSearchQueryBuilder.addOrderBy(orderBy);
                updateSearchResultsWithAdvertsNoOffset();
            }
        }
    }

    /**
     * In case users want to search by another keyword
     *
     * @param text typed text
     * @param isRestored boolean check that now we in restore state
     */
    @Override
    public void onTextSearchChanged(String text, boolean isRestored) {
        mTextSearch = text;
        if (AppUtils.isEmpty(text)) {
            mActionBar.setSubtitle("");
            if (mCategory != null) {
                String categoryName = CategoryHelper.getCategoryValidName(mCategory, getApplicationContext());
                mActionBar.setTitle(categoryName);
            } else {
                mActionBar.setTitle(R.string.app_name);
            }
            if(!isRestored) {
                mSelectedSortKey = R.string.search_results_sort_by_date_to_old;
            }
        } else {
            mActionBar.setTitle(text);
            if (mCategory != null) {
                String categoryName = CategoryHelper.getCategoryValidName(mCategory, getApplicationContext());
                mActionBar.setSubtitle(categoryName);
            } else {
                mActionBar.setSubtitle("");
            }
            if(!isRestored) {
                mSelectedSortKey = R.string.search_results_sort_by_relevance;
            }
        }
        mSearchQueryBuilder.removeAllOrderBy();
        mSearchQueryBuilder.addOrderBy(sSortMap.get(mSelectedSortKey));
        setUpSortBtn(mSelectedSortKey);
        if(mHotSearchQueryBuilder != null) {
            mHotSearchQueryBuilder.setText(mTextSearch);
        }
    }

    @Override
    public void onRegionSelected(@Nullable Region region) {
        // A null region clears the region in both builders and the saved setting, then shows the
        // default region. A non-null region is saved for later searches.
        mRegion = region;
        AppUtils.setRegionToBuilder(mSearchQueryBuilder, region);
        AppUtils.setRegionToBuilder(mHotSearchQueryBuilder, region);
        if(mRegion == null) {
            mRegion = AppUtils.getDefaultRegion();
            AppUtils.removeSavedRegion();
        } else {
            AppUtils.saveRegion(mRegion);
        }
        updateRegionView(mRegion);
    }

    /**
     * Create loader for search request
     *
     * @param id   loader's id
     * @param args not empty model
     */
    @Override
    public Loader<Response<AggregationResponse>> onCreateLoader(int id, Bundle args) {
        return new SearchResponseLoader(this, args);
    }

    /**
     * Handler result with error flags and set new data or show exception(error)
     *
     * @param loader   loader which results belongs to
     * @param response non empty result
     */
    @Override
    public void onLoadFinished(Loader<Response<AggregationResponse>> loader, Response<AggregationResponse> response) {
        if (response.isSuccess()) {
            boolean isToClear = false;
            SearchResponse searchResponse;
            switch (loader.getId()) {
                case L_CATEGORY:
                    break;

                // A null mSearchResponse means this is the first page after a reset by
                // updateSearchResults, so the list is cleared. Otherwise this is a further page:
                // the stored response takes the new offset, total and page, and the fragment
                // appends that page.
                case L_ADVERT_LIST:
                    stopLoader(Loadable.ANY);

                    if (mSearchResponse == null) {
                        mSearchResponse = response.result;
                        isToClear = true;
                    } else {
                        searchResponse = response.result;
                        mSearchResponse.setOffset(searchResponse.getOffset());
                        mSearchResponse.setTotal(searchResponse.getTotal());
                        mSearchResponse.setAdvertisements(searchResponse.getAdvertisements());
                    }

                    // if was request for update total values
                    if (mShouldCountSearchResponse && mSearchResponse.getTotal() != 0) {
                        mShouldCountSearchResponse = false;
                        AppSettings.saveSearchesCount(true);
                    }

                    updateCount();
                    updateAdvertListFragment(mSearchResponse.getAdvertisements(), isToClear);
                    break;

                // Hot headers are redrawn only for the first response after a reset, which
                // updateSearchResults signals by nulling mHotSearchResponse. A later hot response
                // only replaces the stored data.
                case L_HOT_ADVERT_LIST:
                    if (mHotSearchResponse == null) {
                        isToClear = true;
                    }
                    mHotSearchResponse = response.result;
                    if (isToClear) {
                        updateHotAdverts(convertToMarketAdverts(mHotSearchResponse.getAdvertisements()));
                    }
                    break;
            }
        } else {
            stopLoader(Loadable.ANY);
            handleException(response.exception);
        }
    }

    @Override
    public void onLoaderReset(Loader<Response<AggregationResponse>> loader) {
    }

    /**
     * Calls when user dismisses current list menu
     */
    @Override
    public void onDismiss() {
        // Hides the shadow however the sort popup was closed.
        mPopupFade.setVisibility(View.INVISIBLE);
    }

    /**
     * Calls when state of appbar layout changes, and allow swipe update only if appbar is fully expanded
     *
     * @param appBarLayout appbar layout which for change
     * @param verticalOffset current offset
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull-to-refresh is allowed only while the app bar is fully expanded (offset 0).
        if(mSwipeRefreshLayout != null) {
            if (verticalOffset == 0) {
                mSwipeRefreshLayout.setEnabled(true);
            } else {
                mSwipeRefreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void stopLoader(int position) {
        super.stopLoader(position);
        // Position Loadable.ANY also ends the pull-to-refresh spinner. The same position is checked
        // by isLoaderLoading in onRefresh and onNeedToLoadMore.
        if (position == Loadable.ANY && mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void actionToDrawer() {

    }

    @Override
    public void actionToShadow(boolean visible) {
        // The shadow is shown while the suggestion view is open, which onBackPressed checks.
        mPopupFade.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The suggestion is stored on a separate thread so the settings write stays off the main
     * thread.
     */
    @Override
    public void onSuggestionItemClicked(final Suggestion item) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                AppSettings.saveSelectedSuggestion(item);
            }
        }).start();

        mTextSuggestionView.setVisibility(View.INVISIBLE);
        mTextSearch = item.getQuery();

        String[] text = new String[] { mTextSearch };
        mStates.put("text", text);

        // mHotSearchQueryBuilder must be non-null here. It is created in setViewFromSearchQuery or
        // restored from state before suggestions can be clicked.
        mSearchQueryBuilder.setText(mTextSearch);
        mHotSearchQueryBuilder.setText(mTextSearch);
        // setCategory runs before the category ids are set, because the branch below reads the
        // mCategory it assigns.
        setCategory(item.getSelectedCategory());

        if (mCategory == null) {
            mSearchQueryBuilder.setCadIds();
            mHotSearchQueryBuilder.setCadIds();
        } else {
            mSearchQueryBuilder.setCatId((int) mCategory.getId());
            mHotSearchQueryBuilder.setCatId((int) mCategory.getId());
        }

        mShouldCountSearchResponse = true;
        mSearchQueryBuilder.setOffset(0);
        updateSearchResults();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the region chooser changes the query. data is expected to
        // carry the region under the "region" key. Both builders get the region, it is saved for
        // next time, and results restart from offset 0.
        if (requestCode == RC_REGION_CHOOSER && resultCode == RESULT_OK) {
            mRegion = data.getParcelableExtra("region");
            updateRegionView(mRegion);
            AppUtils.setRegionToBuilder(mSearchQueryBuilder, mRegion);
            AppUtils.setRegionToBuilder(mHotSearchQueryBuilder, mRegion);
            AppUtils.saveRegion(mRegion);
            mCount.setText(null);
            mShouldCountSearchResponse = true;
            updateSearchResultsWithAdvertsNoOffset();
        }
    }

    /**
     * Calls always when we change some state of request(region, sorting, category and so on) except offset changing
     */
    private void updateSearchResultsWithAdvertsNoOffset() {
        mSearchQueryBuilder.setOffset(0);
        updateSearchResultsWithAdverts();
    }

    /**
     * Calls when user changes region or query
     */
    private void updateSearchResultsWithAdverts() {
        mSearchQueryBuilder.setWithAdverts(true);
        updateSearchResults();
    }

    /**
     * Calls when user changes region or query or category
     */
    private void updateSearchResults() {
        // Nulling both responses marks the next results as fresh. onLoadFinished then clears the
        // advert list and redraws the hot headers instead of appending.
        mSearchResponse = null;
        mHotSearchResponse = null;
        sendSearchRequestForAdverts();
        sendSearchRequestForHotAdverts();
    }

    /**
     * Re-Send search request for update adverts
     */
    private void sendSearchRequestForAdverts() {
        sendSearchRequestForAdverts(mSearchQueryBuilder);
    }

    /**
     * Send search request
     *
     * @param searchQueryBuilder query witch we want to send
     */
    private void sendSearchRequestForAdverts(@NonNull SearchQueryBuilder searchQueryBuilder) {
        // A zero offset marks the first page. Other offsets come from paging in onNeedToLoadMore.
        if (searchQueryBuilder.getOffset() == 0) {
            startLoader(Loadable.TOP);
        } else {
            startLoader(Loadable.BOTTOM);
        }
        sendSearchRequest(L_ADVERT_LIST, searchQueryBuilder);
    }

    /**
     * Re-Send search request for update hot adverts
     */
    private void sendSearchRequestForHotAdverts() {
        startLoader(Loadable.TOP);
        sendSearchRequest(L_HOT_ADVERT_LIST, mHotSearchQueryBuilder);
    }

    /**
     * Update view from fragment, in simple words we call update list
     *
     * @param list list of new advertisements
     */
    private void updateAdvertListFragment(List<Advertisement> list, boolean isToClear) {
        BaseFragment defaultContent = getDefaultContent();
        // Results are handed to the fragment only while the builder requests adverts. An empty or
        // null page also sends a "void_result" analytics event with the query text.
        if (!(defaultContent instanceof AdvertListUpdatable)) {
            throw new IllegalStateException("Fragment should implement AdvertListUpdatable");
        }

        if (mSearchQueryBuilder.isWithAdverts()) {
            ((AdvertListUpdatable) defaultContent).onUpdateAdvertsList(list, isToClear);

            if (list == null || list.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("search_request", mSearchQueryBuilder.toString());
                bundle.putString("item_category", "search");
                Analytics.getInstance().sendEvent("void_result", bundle);
            }
        }
    }

    /**
     * Update view from fragment, in simple words we call update list
     *
     * @param list list of new hot advertisements
     */
    private void updateHotAdverts(List<MarketAdvertisement> list) {
        if (!(getDefaultContent() instanceof AdvertListUpdatable)) {
            throw new IllegalStateException("Fragment should implement AdvertListUpdatable");
        }

        ((AdvertListUpdatable) getDefaultContent()).onUpdateHeaders(list);
    }

    /**
     * The argument is a sort string resource id, not a position. Relevance shows no arrow.
     * Date-to-new and price-to-cheap use the down arrow, and the other two keep the up arrow. An
     * unknown id leaves the text unchanged but still shows the up arrow.
     */
    private void setUpSortBtn(@StringRes int sortKey) {
        Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_sort_up);
        switch (sortKey) {
            case R.string.search_results_sort_by_relevance:
                mSortBtn.setText(R.string.search_results_sort_by_relevance);
                img = null;
                break;
            case R.string.search_results_sort_by_date_to_new:
                mSortBtn.setText(R.string.search_results_sort_date_label);
                img = ContextCompat.getDrawable(this, R.drawable.ic_sort_down);
                break;
            case R.string.search_results_sort_by_date_to_old:
                mSortBtn.setText(R.string.search_results_sort_date_label);
                break;
            case R.string.search_results_sort_by_price_to_cheap:
                mSortBtn.setText(R.string.search_results_sort_price_label);
                img = ContextCompat.getDrawable(this, R.drawable.ic_sort_down);
                break;
            case R.string.search_results_sort_by_price_to_expensive:
                mSortBtn.setText(R.string.search_results_sort_price_label);
                break;
        }
        mSortBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
    }

    /**
     * Show total number of found adverts
     */
    private void updateCount() {
        // The total is narrowed from long to int for the plural lookup. Zero or less shows the
        // default label instead of a count.
        int size = (int) mSearchResponse.getTotal();
        String textCount = getString(R.string.activity_search_count_default);
        if (size > 0) {
            textCount = PluralHelper.getInstance().getQuantityString(R.plurals.search_results_count, size, size);
        }
        mCount.setText(textCount);
    }

    /**
     * Set of data to sort adapter(sorting keys, show labels) and show popup
     *
     * @param v view witch we click - filter btn
     */
    private void showSortsPopup(View v) {
        mPopupFade.setVisibility(View.VISIBLE);
        if (mSortsAdapter == null) {
            mSortsAdapter = new SortsAdapter();
        }
        // The value passed is the selected sort's string resource id, not a row index.
        // SortsAdapter.getView compares it with each row's item value.
        mSortsAdapter.setSelectedPosition(mSelectedSortKey);
        if (mSortsPopup == null) {
            mSortsPopup = new BasePopUpWindow(this, null, 0, this, mSortsAdapter);
        }
        mSortsPopup.setOnDismissListener(this);

        List<Integer> data = new ArrayList<>(sSortMap.keySet());
        // without text search, sorting by relevance is not available
        if (AppUtils.isEmpty(mSearchQueryBuilder.getText())) {
            // Index 0 is the relevance option only because it is put into sSortMap first.
            // Reordering that map would remove a different option here.
            data.remove(0);
        }
        mSortsAdapter.setData(data);

        // show one below it
        mSortsPopup.show(v, 0, 0);
    }

    /**
     * Convert adverts from response to market adverts
     *
     * @param adverts simple object from response
     * @return new list of market adverts
     */
    private List<MarketAdvertisement> convertToMarketAdverts(List<Advertisement> adverts) {
        // Wraps each advert, keeping order. adverts must not be null, and an empty list gives an
        // empty list.
        List<MarketAdvertisement> hotAdverts = new ArrayList<>();
        for (Advertisement advert : adverts) {
            hotAdverts.add(new MarketAdvertisement(advert));
        }
        return hotAdverts;
    }


    //endregion

    /**
     * Adapter which handler items clicks and show some sorting on list
     */
    class SortsAdapter extends BasePopUpAdapter<Integer> {

        int mDateLabelPosition = 0;
        int mPriceLabelPosition = 3;
        int mCountWithRelevance = 5;

        private SortsAdapter() {
        }

        /**
         * Rebuilds the rows from the sort keys plus two non-selectable header rows. With relevance
         * the five keys become [relevance, DATE, old, new, PRICE, expensive, cheap], so the
         * headers sit at 1 and 4. Without it the four keys become [DATE, old, new, PRICE,
         * expensive, cheap], so the headers sit at 0 and 3. The date header is inserted first,
         * because inserting it shifts everything after it by one.
         */
        @Override
        public void setData(List<Integer> items) {
            super.setData(items);
            if (mItems == null) {
                mItems = new ArrayList<>();
            }
            if (mItems.size() == mCountWithRelevance) {
                mDateLabelPosition = 1;
                mPriceLabelPosition = 4;
            } else {
                mDateLabelPosition = 0;
                mPriceLabelPosition = 3;
            }

            mItems.add(mDateLabelPosition, R.string.search_results_sort_date_label);
            mItems.add(mPriceLabelPosition, R.string.search_results_sort_price_label);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = super.getView(pos, convertView, parent);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.layout_item_sort_text);
            textView.setText(mItems.get(pos));

            View image = convertView.findViewById(R.id.layout_item_sort_img);
            // Convert views are reused across header and option rows, so both branches set
            // background, text color and check mark visibility every time. Skipping one would
            // leave the previous row's styling behind.
            if (pos == mDateLabelPosition || pos == mPriceLabelPosition) {
                int color = ContextCompat.getColor(convertView.getContext(), R.color.activity_search_sort_items_bck);
                convertView.setBackgroundColor(color);
                color = ContextCompat.getColor(convertView.getContext(), R.color.activity_search_sort_labels);
                textView.setTextColor(color);
                image.setVisibility(View.INVISIBLE);
            } else {
                textView.setTextColor(Color.BLACK);
                convertView.setBackgroundColor(Color.WHITE);
                image.setVisibility(mItems.get(pos) == mSelectedPosition ? View.VISIBLE : View.INVISIBLE);
            }
            return convertView;
        }

        private int getDateLabelPosition() {
            return mDateLabelPosition;
        }

        private int getPriceLabelPosition() {
            return mPriceLabelPosition;
        }

        @Override
        public int getCount() {
            // Returns 0 until setData has been called.
            return mItems != null ? mItems.size() : 0;
        }
    }

    //region favorite event listener
    private Object mFavoriteEventListener = new Object() {

        @Subscribe
        public void advertUpdated(@Nullable FavoriteEvent event) {
            // Only hot adverts are updated, and only the first one with a matching id. Nothing
            // happens until a hot response exists.
            if (event == null || mHotSearchResponse == null) {
                return;
            }

            List<Advertisement> advertisements = mHotSearchResponse.getAdvertisements();
            for (int i = 0; i < advertisements.size(); i++) {
                Advertisement advertisement = advertisements.get(i);
                if (event.getAdvertId() == advertisement.getId()) {
                    advertisement.setFavoriteItem(event.getFavorite());
                    break;
                }
            }
        }
    };

    //endregion

    //region category callback
    private LoaderManager.LoaderCallbacks<Category> mCategoryCallback = new LoaderManager.LoaderCallbacks<Category>() {

        @Override
        public Loader<Category> onCreateLoader(int id, Bundle args) {
            return new CategoryLoader(SearchResultActivity.this, args);
        }

        @Override
        public void onLoadFinished(Loader<Category> loader, Category response) {
            switch (loader.getId()) {
                // The category loaded for the title is stored and applied through setCategory,
                // which also refreshes the title and sort.
                case L_CATEGORY:
                    mCategory = response;
                    setCategory(mCategory);
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Category> loader) {
        }
    };
    //endregion
}
