/*
 * A full-screen dialog for editing search filters: text, region and category headers above a list
 * of parameters that ParameterListLoader loads for the chosen category. On first creation the
 * query builder, category and per-parameter states come from the host through FilterDataCallback.
 * On re-creation they come from the saved Bundle, and the parameter loader then starts. Every
 * filter change calls restartCount, which posts a delayed result count to a background Looper
 * thread; the label is then put on the show-results button on the UI thread. Category, value and
 * region choices come back through onActivityResult from child dialogs and RegionChooserActivity.
 */
package kz.dalteto.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.api.models.search.SearchResponse;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.loader.ParameterListLoader;
import kz.dalteto.model.MultiCategory;
import kz.dalteto.model.Region;
import kz.dalteto.ui.RegionChooserActivity;
import kz.dalteto.ui.adapter.BaseHeaderRecyclerViewAdapter;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.filter.FiltersParametersAdapter;
import kz.dalteto.ui.widget.filter.SearchSavedState;
import kz.dalteto.ui.widget.filter.SelectValueDialog;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.PluralHelper;

public class FiltersDialogFragment extends BaseDialogFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<List<Parameter>>,
        BaseHeaderRecyclerViewAdapter.OnHeaderClickListener<Parameter, Object>, FiltersParametersAdapter.OnAdapterStateChangeListener {

    private static final String TAG = "FiltersDialogFragment";
    /**
     * Loader ids and request codes are separate namespaces, so PARAMETER_LOADER and
     * RC_CATEGORY_DIALOG can share 0.
     */
    private static final int PARAMETER_LOADER = 0x00;
    private static final int RC_CATEGORY_DIALOG = 0x00;
    private static final int RC_SELECT_VALUE_DIALOG = 0x01;
    private static final int RC_REGION_CHOOSER = 0x02;
    /**
     * Bundle key for the parent-id map, written in onSaveInstanceState and read in
     * onViewStateRestored.
     */
    private static final String PARENT_IDS_MAP = "parent_ids_map";
    /**
     * Wait between the last filter change and the count request.
     */
    private static final long SEARCH_DEFAULT_DELAY_MILLIS = 800L;
    /**
     * Static, so one handler is shared by every instance; it stays null until the background
     * thread below has prepared its Looper.
     */
    private static Handler sHandler;

    static {
        // Runs once, when the class is first initialised: a thread with its own Looper that never
        // ends. Work posted to sHandler runs there one item at a time, off the UI thread, so the
        // blocking network call in mDelayedSearch does not stall the screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                sHandler = new Handler();
                Looper.loop();
            }
        }, "kz.dalteto.ui.fragment[" + TAG + "]").start();
    }

    /**
     * Set from the host in onAttach and cleared in onDestroyView.
     */
    private FilterDataCallback mFilterDataCallback;
    private RecyclerView mRecyclerView;
    private FiltersParametersAdapter mParametersAdapter;
    /**
     * Null means no category; a MultiCategory loads parameters as if no category were set, see
     * initFilterLoader.
     */
    @Nullable
    private Category mCategory;
    private SearchQueryBuilder mSearchQueryBuilder;
    /** Copy of mSearchQueryBuilder taken on the UI thread in restartCount for the count request. */
    private volatile SearchQueryBuilder mCountQueryBuilder;
    private Button mShowResults;
    private CategoryDialogFragment mCategoryDialogFragment;
    private TextView mClear;
    private ImageButton mClose;
    /**
     * Per-parameter filter states handed to the adapter; taken from the host or from the saved
     * SearchSavedState.
     */
    private Map<String, Object> mStates;
    @NonNull
    private Map<Long, String> mParentIdKeyMap;
    private SelectValueDialog mSelectValueDialog;
    /**
     * Runs on the sHandler thread. It fetches the result count and sends the button label back to
     * the UI thread.
     */
    private final Runnable mDelayedSearch = new Runnable() {
        @Override
        public void run() {
            // The fragment may have been detached during the delay; in that case nothing is
            // requested.
            if(isAdded()) {
                // Stays -1 if the request throws, so the label falls back to the not-found text.
                long count = -1;
                final StringBuilder countText = new StringBuilder();
                // This changes only the copy taken in restartCount; the shared builder is left
                // as it is.
                final SearchQueryBuilder queryBuilder = mCountQueryBuilder;
                queryBuilder.setWithAdverts(false);
                try {
                    // Blocking network call; only getTotal() of the response is used.
                    SearchResponse searchResponse = APIClient.getInstance().searchAdvertisements(queryBuilder);
                    count = searchResponse.getTotal();
                } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
                    Logger.e(TAG, "Error counting adverts " + e.getLocalizedMessage());
                } catch (NoConnectionException e) {
                    Logger.w(TAG, e.getLocalizedMessage(), e);
                }

                final Activity activity = getActivity();
                if (activity != null) {
                    String textCount = getString(R.string.fragment_filters_not_found);

                    // Example: a total of 12 gives the show text, a line break, then the plural
                    // string for 12; a total of 0 or the failure value -1 gives only the not-found
                    // text.
                    if (count > 0) {
                        countText.append(getString(R.string.fragment_filters_show));
                        countText.append("\n\r");
                        textCount = PluralHelper.getInstance().getQuantityString(R.plurals.search_results_count,
                                (int) count, (int) count);
                        countText.append(textCount);
                    } else {
                        countText.append(textCount);
                    }

                    // Views may only be changed on the UI thread; stopLoader hides the bottom
                    // progress that onAdapterStateChange showed.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLoader(Loadable.BOTTOM);
                            if (countText != null) {
                                // Checked again because the fragment can be detached between the
                                // post and its run.
                                if(isAdded()) {
                                    mShowResults.setText(countText);
                                }
                            } else {
                                mShowResults.setText(R.string.fragment_filters_show);
                            }
                        }
                    });
                }
            }
        }
    };

    @Override
    public Loader<List<Parameter>> onCreateLoader(int id, Bundle args) {
        // args is the Bundle that initFilterLoader builds with ParameterListLoader.createBundle.
        return new ParameterListLoader(getContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<Parameter>> loader, List<Parameter> data) {
        // The adapter gets its states, query builder, list and parent map before the headers are
        // added. The headers then go to fixed positions, 0 text, 1 region and 2 category, which
        // onHeaderClicked and onActivityResult rely on.
        mParametersAdapter.setStates(mStates);
        mParametersAdapter.setSearchQB(mSearchQueryBuilder);
        mParametersAdapter.setList(data);
        mParametersAdapter.setParentIdKeyMap(mParentIdKeyMap);

        // The text header is added only if the market client has a "text" parameter.
        Parameter term = MarketApiClient.getMarketInstance().getParameter("text");
        if (term != null) {
            mParametersAdapter.addHeaderAtPosition(0, term);
        }

        Region region = AppUtils.getLastSavedRegion(loader.getContext());
        mParametersAdapter.addHeaderAtPosition(1, region.getValue());

        mParametersAdapter.addHeaderAtPosition(2, mCategory);
        mRecyclerView.setAdapter(mParametersAdapter);
        mParametersAdapter.setItemClickListener(this);
        mParametersAdapter.setOnChangeListener(this);

        // Hides the top progress bar that initFilterLoader showed.
        stopLoader(Loadable.TOP);
    }

    @Override
    public void onLoaderReset(Loader<List<Parameter>> loader) {

    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window exists by onStart; removing its background and setting MATCH_PARENT for
            // both sides makes the dialog fill the screen.
            dialog.getWindow().setBackgroundDrawable(null);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, combined with the filter theme.
        setStyle(0, R.style.FilterMainTheme);
        mParentIdKeyMap = new HashMap<>();
        // Created once per fragment, not per view, so onSaveInstanceState can read its state even
        // when the view is gone.
        mParametersAdapter = new FiltersParametersAdapter();
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter adapter, int position, Parameter item, View clickedView) {
        // A click on a row's spinner opens the value picker; any other row click is reported to
        // the host as a filter change.
        if (clickedView.getId() == R.id.layout_search_select_spinner) {
            showSelectValuesDialog(item, position);
        } else {
            mFilterDataCallback.onFiltersDataChanged();
        }
    }

    @Override
    public void onHeaderClicked(RecyclerView.Adapter adapter, int position, Object item, View clickedView) {
        // Header positions follow the order set in onLoadFinished: 0 text, 1 region, 2 category.
        if (position == 2) {
            mCategory = (Category) item;
            mFilterDataCallback.setCategory(mCategory);

            // The clear button on the category header reloads the parameters for the category the
            // adapter passed in; any other click opens the category picker.
            if (clickedView.getId() == R.id.filter_parameter_button_clear_id) {
                initFilterLoader();
            } else {
                showCategoryDialog();
            }
        } else if (position == 0) {
            // The text goes to the host with willSearch set to false.
            mFilterDataCallback.onTextSearchChanged((String) item, false);
        } else if (position == 1) {
            if (clickedView.getId() == R.id.filter_parameter_button_clear_id) {
                // Clearing the region reports null to the host.
                mFilterDataCallback.onRegionSelected(null);
            } else {
                openRegionChooser();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_filters, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mShowResults = (Button) view.findViewById(R.id.fragment_filters_btn_show_results);
        mShowResults.setOnClickListener(this);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_filters_rv_content);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setFocusableInTouchMode(true);
        mRecyclerView.setHasFixedSize(false);

        mClear = (TextView) view.findViewById(R.id.fragment_filters_clear);
        mClear.setOnClickListener(this);

        mClose = (ImageButton) view.findViewById(R.id.fragment_filters_close);
        mClose.setOnClickListener(this);
        // onViewStateRestored calls restartCount again soon after; that call cancels this pending
        // run and replaces its query copy.
        restartCount();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null Bundle means first creation, so state comes from the host; otherwise it is read
        // back under the keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            mSearchQueryBuilder = mFilterDataCallback.getSQB();
            mCategory = mFilterDataCallback.getCategory();
            mStates = mFilterDataCallback.getStates();
        } else {
            if (savedInstanceState.containsKey("search_query_builder")) {
                mSearchQueryBuilder = savedInstanceState.getParcelable("search_query_builder");
            }
            if (savedInstanceState.containsKey("category")) {
                mCategory = savedInstanceState.getParcelable("category");
            }

            final SearchSavedState searchSavedState = savedInstanceState.getParcelable("saved_state");
            if (searchSavedState != null) {
                mStates = searchSavedState.getState();
            }

            if (savedInstanceState.containsKey(PARENT_IDS_MAP)) {
                // Unchecked cast; onSaveInstanceState stores this value as a HashMap.
                mParentIdKeyMap = (Map<Long, String>) savedInstanceState.getSerializable(PARENT_IDS_MAP);
            }
        }
        // Parameters are reloaded and the count restarted with the state just set up.
        initFilterLoader();
        restartCount();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {

            // The host Context must implement FilterDataCallback; otherwise a ClassCastException
            // is thrown with the host's name in its message.
            mFilterDataCallback = (FilterDataCallback) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FilterDataCallBac");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mFilterDataCallback = null;
        if (mCategoryDialogFragment != null) {
            mCategoryDialogFragment = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("search_query_builder", mSearchQueryBuilder);
        outState.putParcelable("category", mCategory);

        if (mParametersAdapter != null) {
            outState.putParcelable("saved_state", mParametersAdapter.getState());
            // The adapter's map is copied into a new HashMap, which is Serializable, before it is
            // stored.
            outState.putSerializable(PARENT_IDS_MAP, new HashMap<>(mParametersAdapter.getParentIdKeyMap()));
        } else {
            // Without an adapter, the host's states are saved instead.
            outState.putParcelable("saved_state", new SearchSavedState(mFilterDataCallback.getStates()));
        }
    }

    @Override
    public void onAdapterStateChange(long delay) {
        // The delay argument is not used; restartCount always waits SEARCH_DEFAULT_DELAY_MILLIS.
        // The bottom progress stays visible until mDelayedSearch posts its label.
        startLoader(Loadable.BOTTOM);
        restartCount();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_filters_close:
                dismiss();
                break;
            case R.id.fragment_filters_clear:
                // The host resets its states, the adapter takes the new map and redraws every row,
                // and the count starts over.
                mFilterDataCallback.onClearStates();
                mParametersAdapter.setStates(mFilterDataCallback.getStates());
                mParametersAdapter.notifyDataSetChanged();
                onAdapterStateChange(SEARCH_DEFAULT_DELAY_MILLIS);
                break;
            case R.id.fragment_filters_btn_show_results: {
                // The search is set to return adverts from offset 0, and the host is told before
                // the dialog closes.
                mSearchQueryBuilder.setWithAdverts(true);
                mSearchQueryBuilder.setOffset(0);
                mFilterDataCallback.onFiltersDataChanged();
                dismiss();
                break;
            }
            case R.id.layout_search_header_text:
                showCategoryDialog();
                break;
        }
    }

    @Override
    public int getBottomId() {
        return R.id.layout_progress_bar_bottom;
    }

    @Override
    public int getTopId() {
        return R.id.layout_progress_bar_top;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code belongs to one child: the category dialog, the value dialog or the
        // region chooser activity.
        switch (requestCode) {
            case RC_CATEGORY_DIALOG:
                // The result is applied only if it is OK and the fragment is still attached.
                if (resultCode == Activity.RESULT_OK && isAdded()) {
                    mCategory = data.getParcelableExtra("category");
                    initFilterLoader();

                    if (mFilterDataCallback != null) {
                        mFilterDataCallback.setCategory(mCategory);
                    }
                    mParametersAdapter.setHeaderAtPosition(2, mCategory);
                    if (mSearchQueryBuilder == null) {
                        mSearchQueryBuilder = new SearchQueryBuilder();
                    }

                    // A "category_ids" list, read from a nested Bundle, takes precedence.
                    // Otherwise the single category id is used, or the ids are set to null when
                    // there is no category.
                    if (data.hasExtra("category_ids")) {
                        ArrayList<Integer> ids = data.getBundleExtra("category_ids").getIntegerArrayList("category_ids");
                        mSearchQueryBuilder.setCatIds(ids);
                    } else {
                        if (mCategory != null) {
                            // The category id is a long but is narrowed to int for the query.
                            mSearchQueryBuilder.setCatId((int) mCategory.getId());
                        } else {
                            mSearchQueryBuilder.setCatIds(null);
                        }
                    }

                    restartCount();
                }
                break;
            case RC_SELECT_VALUE_DIALOG:
                mSelectValueDialog = null;
                Parameter parameter = data.getParcelableExtra("parameter");
                HtmlValue htmlValue = data.getParcelableExtra("html_value");
                // The adapter row to update; 0 if the extra is missing.
                int position = data.getIntExtra("holder_position", 0);
                mParametersAdapter.setValueFromSelectField(htmlValue, position, parameter);
                break;
            case RC_REGION_CHOOSER:
                mSelectValueDialog = null;
                // With no data, region and header stay as they were, but the count still restarts.
                if (data != null) {
                    final Region region = data.getParcelableExtra("region");
                    mParametersAdapter.setHeaderAtPosition(1, region.getValue());
                    mFilterDataCallback.onRegionSelected(region);
                }
                restartCount();
                break;
        }
    }

    /**
     * Debounces counting. Each call cancels the pending run and posts a new one. Example: changes
     * at 0, 300 and 500 ms cancel the first two runs, so one request starts at about 1300 ms with
     * the last state.
     */
    private void restartCount() {
        // Calls made before the background thread has set sHandler are skipped.
        if(sHandler != null) {
            sHandler.removeCallbacks(mDelayedSearch);
            // The copy is taken on the UI thread, so later edits to mSearchQueryBuilder do not
            // change the query the background run uses.
            mCountQueryBuilder = copyBuilder(mSearchQueryBuilder);
            sHandler.postDelayed(mDelayedSearch, SEARCH_DEFAULT_DELAY_MILLIS);
        }
    }

    @Nullable
    private static SearchQueryBuilder copyBuilder(@Nullable SearchQueryBuilder source) {
        if (source == null) {
            return null;
        }
        // Deep copy by a Parcel round trip: write, rewind to 0, read back with the class's loader.
        // The parcel is recycled in finally, even if reading fails.
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(source, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(SearchQueryBuilder.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    private void initFilterLoader() {
        startLoader(Loadable.TOP);

        final Bundle bundle;
        // A concrete category adds its id to the loader arguments; null or a MultiCategory loads
        // without one.
        if (!(mCategory instanceof MultiCategory) && mCategory != null) {
            bundle = ParameterListLoader.createBundle(1, mCategory.getId());
        } else {
            bundle = ParameterListLoader.createBundle(1);
        }

        // restartLoader, unlike initLoader, drops the existing loader, so the new arguments take
        // effect.
        getLoaderManager().restartLoader(PARAMETER_LOADER, bundle, this);
    }

    private void showCategoryDialog() {
        // One dialog instance is kept and reused; its arguments are replaced on each show with the
        // parent sections of the current category.
        if (mCategoryDialogFragment == null) {
            mCategoryDialogFragment = new CategoryDialogFragment();
            mCategoryDialogFragment.setTargetFragment(this, RC_CATEGORY_DIALOG);
        }

        final MarketApiClient marketApiClient = MarketApiClient.getMarketInstance();
        final Bundle bundle = CategoryDialogFragment.createBundle(
                marketApiClient.getParentSections(mCategory)
        );
        mCategoryDialogFragment.setArguments(bundle);

        mCategoryDialogFragment.show(getFragmentManager().beginTransaction(), null);
    }

    private void showSelectValuesDialog(@NonNull Parameter parameter, int position) {

        // A new value dialog for each click, with this fragment as target so the choice returns to
        // onActivityResult.
        mSelectValueDialog = new SelectValueDialog();
        mSelectValueDialog.setTargetFragment(this, RC_SELECT_VALUE_DIALOG);
        String parameterKey = null;
        final long parentId = parameter.getParentId();
        // A parentId of DEFAULT_PARENT_ID means no parent, so a parent key is looked up only
        // otherwise.
        if (parentId != Parameter.DEFAULT_PARENT_ID) {
            parameterKey = mParametersAdapter.getParentKey(parentId);
        }
        final Bundle bundle = SelectValueDialog.createBundle(position, parameter, parameterKey);
        mSelectValueDialog.setArguments(bundle);

        mSelectValueDialog.show(getFragmentManager().beginTransaction(), null);
    }

    @UiThread
    private void openRegionChooser() {
        Intent intent = RegionChooserActivity.createIntent(getActivity(), true);
        // The chosen region comes back under RC_REGION_CHOOSER in onActivityResult.
        startActivityForResult(intent, RC_REGION_CHOOSER);
    }

    /**
     * Contract the host activity must implement: it holds the shared query builder, category and
     * filter states, and receives every filter change this dialog makes.
     */
    public interface FilterDataCallback {

        void onRegionSelected(@Nullable Region region);

        SearchQueryBuilder getSQB();

        Map<String, Object> getStates();

        void onClearStates();

        void onFiltersDataChanged();

        void onTextSearchChanged(String items, boolean willSearch);

        void setCategory(Category category);

        Category getCategory();
    }
}
