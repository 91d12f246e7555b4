/*
 * Dialog that lets the user walk a category tree and return one category, a multi-category, or an
 * "all sections" choice. Navigation is driven by loaders. requestCategoryList starts a categories
 * loader whose id encodes the category id. When its list arrives, the list is shown and a section
 * load for the same id follows. The section result updates the header and, when hasMultiCategory()
 * is true, adds either an "all categories" item or a multi-category item built by
 * MultiCategoryLoader. Results go to the host's CategoryChooserListener, to the target fragment's
 * onActivityResult, or to the activity's setResult, and the dialog then dismisses itself.
 */
package kz.dalteto.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Section;
import kz.dalteto.R;
import kz.dalteto.data.loader.CategoriesLoader;
import kz.dalteto.data.loader.MultiCategoryLoader;
import kz.dalteto.data.loader.ParentSectionLoader;
import kz.dalteto.data.loader.SectionLoader;
import kz.dalteto.model.MultiCategory;
import kz.dalteto.ui.adapter.CategoryAdapter;
import kz.dalteto.ui.widget.Loadable;

/**
 * CategoryAdapter calls back into this class through CategorySearchLoadable to request lists,
 * sections and parents and to report choices.
 */
public class CategoryDialogFragment extends BaseDialogFragment implements View.OnClickListener, CategoryAdapter.CategorySearchLoadable {

    /**
     * Fixed loader ids. Category list loaders instead use the category id plus
     * CATEGORY_LOADER_OFFSET as their loader id, which stays above these and above
     * SuggestionCategoryDialogFragment's RC_SUGGESTION (10) in the same loader manager.
     */
    private static final int MULTI_CATEGORY_LOADER = 0;
    private static final int SECTION_LOADER = 1;
    private static final int PARENT_SECTION_LOADER = 2;
    /**
     * Worked example: category 5 loads under loader id 16, and onLoadFinished subtracts 11 to get
     * 5 back. The root category 0 uses id 11.
     */
    private static final int CATEGORY_LOADER_OFFSET = 11;

    /**
     * Result-intent keys. CATEGORY_IDS_KEY names both the Bundle extra and the integer list inside
     * that Bundle.
     */
    public static final String CATEGORY_IDS_KEY = "category_ids";
    public static final String CATEGORY_KEY = "category";

    /**
     * Argument key for the initial id path written by createBundle.
     */
    private static final String CATEGORY_ID_KEY = "category_id_key";
    private static final String ALL_CATEGORY_KEY = "all_categories";
    private static final String CURRENT_CATEGORY = "current_category";

    /**
     * Implemented by the host Context; onAttach detects it.
     */
    public interface CategoryChooserListener {
        void onChooseCategory(Category category);
    }

    /**
     * The section currently shown in the header, set by onSectionSelected and handed to navigateUp
     * when the header is clicked.
     */
    protected Category mCategory;

    protected CategoryAdapter mCategoryAdapter;
    /**
     * Id path from the arguments; its last element is the starting category. It is never null
     * after onCreate.
     */
    private List<Long> mCategoryIds;

    @Nullable
    private CategoryChooserListener mListener;

    protected RecyclerView mCategoryRecyclerView;
    protected View mSectionBlock;
    protected ImageView mSectionImage;
    protected TextView mSectionName;

    public static Bundle createBundle(List<Long> ids) {
        Bundle args = new Bundle();
        // Copied into an ArrayList because onCreate casts the stored value back to
        // ArrayList<Long>.
        args.putSerializable(CATEGORY_ID_KEY, new ArrayList<>(ids));
        return args;
    }


    private LoaderManager.LoaderCallbacks<MultiCategory> mMultiCategoryCallback = new LoaderManager.LoaderCallbacks<MultiCategory>() {
        @Override
        public Loader<MultiCategory> onCreateLoader(int id, Bundle args) {
            return new MultiCategoryLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<MultiCategory> loader, MultiCategory data) {
            if (mCategoryAdapter != null) {
                // Only started from the section callback below; the built item is handed to the
                // adapter.
                mCategoryAdapter.setUpMultiCategoryItem(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<MultiCategory> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<List<Category>> mCategoriesCallback = new LoaderManager.LoaderCallbacks<List<Category>>() {
        @Override
        public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
            return new CategoriesLoader(getContext(), args);
        }


        @Override
        public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
            if (mCategoryAdapter != null) {
                // The loader id is the category id plus the offset, so the loaded list is stored
                // under the category it belongs to.
                mCategoryAdapter.setSubcategories(loader.getId() - CATEGORY_LOADER_OFFSET, data);
                // The adapter's list is replaced with this level's categories and scrolled back to
                // the top.
                mCategoryAdapter.setItems(data);
                mCategoryRecyclerView.scrollToPosition(0);
            }
            // Runs even when the adapter is null. The section loader has a fixed id, so a newer
            // request replaces a pending one.
            requestSectionById(loader.getId() - CATEGORY_LOADER_OFFSET);
        }

        @Override
        public void onLoaderReset(Loader<List<Category>> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<Section> mSectionLoaderCallback = new LoaderManager.LoaderCallbacks<Section>() {
        @Override
        public Loader<Section> onCreateLoader(int id, Bundle args) {
            return new SectionLoader(getContext(), args);
        }

        @Override
        public void onLoadFinished(Loader<Section> loader, Section data) {
            // The header is updated before the multi-category branch, even when data is null.
            onSectionSelected(data);
            if (hasMultiCategory()) {
                // A null section gets the "all categories" item. Otherwise the multi-category is
                // built from the section and the adapter's current items, which are the list just
                // set by the categories callback, so that ordering matters.
                if (data == null) {
                    mCategoryAdapter.setUpAllCategoryItem();
                } else {
                    Bundle args = MultiCategoryLoader.createBundle(data, mCategoryAdapter.getItems());
                    // restartLoader is used so the new args take effect even when a loader with
                    // this id already exists.
                    getLoaderManager().restartLoader(MULTI_CATEGORY_LOADER, args, mMultiCategoryCallback);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Section> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<Section> mParentSectionLoaderCallback = new LoaderManager.LoaderCallbacks<Section>() {
        @Override
        public Loader<Section> onCreateLoader(int id, Bundle args) {
            return new ParentSectionLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<Section> loader, Section data) {
            // Loadable.ANY stops every loading indicator. A null parent falls back to the root
            // list (id 0).
            stopLoader(Loadable.ANY);
            requestCategoryList(data == null ? 0L : data.getId());
        }

        @Override
        public void onLoaderReset(Loader<Section> loader) {

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When set, this listener takes precedence over the target fragment in onCategorySelected.
        if (context instanceof CategoryDialogFragment.CategoryChooserListener) {
            mListener = (CategoryDialogFragment.CategoryChooserListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; only the title bar is removed.
        setStyle(STYLE_NO_TITLE, 0);

        Bundle args = getArguments();
        if (args != null && args.containsKey(CATEGORY_ID_KEY)) {
            // This unchecked cast relies on createBundle having stored an ArrayList.
            mCategoryIds = (ArrayList<Long>) args.getSerializable(CATEGORY_ID_KEY);
        } else {
            mCategoryIds = new ArrayList<>();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCategoryRecyclerView = (RecyclerView) view.findViewById(R.id.dialog_fragment_categories_recycler_view);
        mCategoryRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mCategoryAdapter = new CategoryAdapter<>(mCategoryIds, false);
        mCategoryAdapter.setCategoryListener(this);
        mCategoryRecyclerView.setAdapter(mCategoryAdapter);

        View cancel = view.findViewById(R.id.layout_dialog_footer_cancel);
        cancel.setOnClickListener(this);

        mSectionBlock = view.findViewById(R.id.dialog_fragment_categories_section_block);
        mSectionName = (TextView) view.findViewById(R.id.layout_item_category_label);
        mSectionName.setAllCaps(true);
        mSectionImage = (ImageView) view.findViewById(R.id.layout_item_category_img);

        mSectionBlock.setOnClickListener(this);

        // The header reuses the category item layout, whose counter is hidden here.
        TextView counter = (TextView) view.findViewById(R.id.layout_item_category_counter);
        counter.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter writes its own state into the same bundle, and onViewStateRestored reads it
        // back.
        mCategoryAdapter.saveInstanceState(outState);
        outState.putParcelable(CURRENT_CATEGORY, mCategory);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // When the adapter reports nothing restored, loading starts from the argument path.
        // Example: ids [3, 17, 42] request category 42 under loader id 53; an empty path requests
        // root 0 under id 11.
        if (!mCategoryAdapter.restoreInstanceState(savedInstanceState)) {
            if (mCategoryIds != null && !mCategoryIds.isEmpty()) {
                // we start with the last id
                requestCategoryList(mCategoryIds.get(mCategoryIds.size() - 1));
            } else {
                requestCategoryList(0L);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_fragment_categories_section_block:
                // Clicking the header asks the adapter to go up one level from the current
                // section.
                mCategoryAdapter.navigateUp(mCategory);
                break;

            case R.id.layout_dialog_footer_cancel:
            // Cancel and any other clicked view dismiss the dialog.
            default:
                dismiss();
                break;
        }
    }


    @Override
    public void onCategorySelected(Category category) {

        if (mListener != null) {
            mListener.onChooseCategory(category);
        } else {
            // With neither a listener nor a target fragment this throws, and the dialog is not
            // dismissed.
            if (getTargetFragment() == null) {
                throw new IllegalStateException("You must either implement CategoryChooserListener or set TargetFragment");
            }

            Intent i = new Intent();
            i.putExtra(CATEGORY_KEY, category);
            // Calls the target's onActivityResult directly with RESULT_OK and the category under
            // CATEGORY_KEY.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
        }
        dismiss();
    }

    @Override
    public void onSectionSelected(Category category) {
        this.mCategory = category;
        mCategoryAdapter.setUpSelectedCategory(category, mSectionBlock, mSectionImage, mSectionName);
    }

    @Override
    public void requestCategoryList(long categoryId) {
        // Each category gets its own loader id, so loaders for previously visited levels stay
        // registered in the manager under their own ids.
        getLoaderManager().restartLoader((int) categoryId + CATEGORY_LOADER_OFFSET, CategoriesLoader.createBundle(categoryId), mCategoriesCallback);
    }


    @Override
    public void requestSectionById(long categoryId) {
        // Fixed id: only the latest section request survives.
        getLoaderManager().restartLoader(SECTION_LOADER, SectionLoader.createBundle(categoryId), mSectionLoaderCallback);
    }

    @Override
    public void requestScroll() {
        mCategoryRecyclerView.scrollToPosition(0);
    }

    @Override
    public void requestParentSectionById(long categoryId) {
        // Fixed id: only the latest parent request survives. Its callback reloads the list for the
        // parent.
        getLoaderManager().restartLoader(PARENT_SECTION_LOADER, ParentSectionLoader.createBundle(categoryId), mParentSectionLoaderCallback);
    }


    @Override
    public void onMultiSearch(@NonNull MultiCategory multiCategory) {
        // The ids are copied into an ArrayList for putIntegerArrayList and wrapped in a Bundle
        // stored under CATEGORY_IDS_KEY, beside the multi-category under CATEGORY_KEY.
        List<Integer> ids = multiCategory.getIdsCategories();

        Bundle args = new Bundle();
        args.putIntegerArrayList(CATEGORY_IDS_KEY, new ArrayList<>(ids));

        Intent i = new Intent();
        i.putExtra(CATEGORY_KEY, multiCategory);
        i.putExtra(CATEGORY_IDS_KEY, args);

        // The target fragment is preferred; otherwise the activity's result is set. The
        // CategoryChooserListener is not used here, and only the dialog is dismissed, not the
        // activity.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
        } else {
            getActivity().setResult(Activity.RESULT_OK, i);
        }

        dismiss();
    }

    @Override
    public void onAllSectionsSearch() {
        Intent i = new Intent();
        // Carries only the boolean flag and no category.
        i.putExtra(ALL_CATEGORY_KEY, true);

        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
        } else {
            getActivity().setResult(Activity.RESULT_OK, i);
        }
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

    /**
     * Returns true here. When it is false, the section callback adds neither the "all categories"
     * nor the multi-category item.
     */
    protected boolean hasMultiCategory() {
        return true;
    }


}
