/*
 * Second step of posting an advert: the screen collects a title, a category, that category's
 * parameters and a description, checks them, and passes them on to the contact step. onCreate
 * wires the views and fills them either from the "advert" inside the intent's builder bundle or
 * from saved state. It also starts a loader for the "text" parameter, whose length limit caps the
 * description. onResume loads the parameter list for the current category into AdvertPostAdapter,
 * and picking a new category restarts that load with the old values cleared. The send button runs
 * getErrorList and isValidHeader, then adds the values and category to the builder bundle and
 * opens AdvertPostContactActivity.
 */
package kz.dalteto.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.validators.LengthMaxValidator;
import kz.albevo.sdk.api.models.validators.Validator;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.advertPost.AdvertCreateLoader;
import kz.dalteto.data.loader.ParameterListLoader;
import kz.dalteto.data.loader.ParameterLoader;
import kz.dalteto.ui.adapter.AdvertPostAdapter;
import kz.dalteto.ui.fragment.CategoryDialogFragment;
import kz.dalteto.ui.fragment.SuggestionCategoryDialogFragment;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.post.OnCategoryClickListener;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.CategoryHelper;
import kz.dalteto.util.InputTextWatcher;

/**
 * The activity is its own click listener, category chooser, parameter-list loader callback and
 * description text watcher listener, so all of these callbacks share mCategory and the adapter's
 * state.
 */
public class AdvertPostParamActivity extends BaseActivity
        implements View.OnClickListener, OnCategoryClickListener<Parameter, Category>, CategoryDialogFragment.CategoryChooserListener, LoaderManager.LoaderCallbacks<List<Parameter>> , InputTextWatcher.StateListener {

    private static final String TAG = Logger.makeLogTag(AdvertPostParamActivity.class.getSimpleName());

    /**
     * Id handed to the description InputTextWatcher and matched in updateState to tell its reports
     * apart.
     */
    private static final int DESCRIPTION_STATE_LISTENER = 0;

    private static final String CATEGORY_KEY = "category";
    private static final String IS_BACK_DIALOG_VISIBLE = "is_back_dialog_visible";
    private static final String STATE_STORAGE_KEY = "state_storage";
    /**
     * The parameter list loader uses this id only while no category is chosen; otherwise its id is
     * the category id cast to int.
     */
    private static final int L_PARAMETER_LIST_LOADER = 0;
    /**
     * Id of the single-parameter loader for the description, kept apart from the no-category list
     * loader id 0.
     */
    private static final int L_PARAMETER = -1;

    private TextInputLayout mTitleInputLayout;
    private EditText mTitleEditText;
    private TextView mCategoryLabelText;
    private TextView mCategoryTextView;
    private TextView mCategoryErrorTextView;
    private RecyclerView mRecyclerView;
    private AdvertPostAdapter mPostAdapter;
    private EditText mDescriptionEditText;

    private TextInputLayout mDescriptionInputLayout;

    @Nullable
    private Category mCategory;
    /**
     * Fetched from MarketApiClient in onCreate; its validators set the title counter and are used
     * again when validating the title on send.
     */
    @Nullable
    private Parameter mTitleParam;
    /**
     * Set by showBackDialog. It is dismissed in onDestroy, and whether it is showing is saved so
     * onRestoreInstanceState can show it again.
     */
    @Nullable
    private DialogInterface mBackDialogInterface;

    /**
     * The builder bundle travels under "advert_builder". onCreate reads the "advert" from it, and
     * onSaveAdvert writes "data_bundle" and "category" into the same bundle, so it must not be
     * null.
     */
    public static Intent createIntent(Context context, @NonNull Bundle builderBundle) {
        Intent intent = new Intent(context, AdvertPostParamActivity.class);
        intent.putExtra("advert_builder", builderBundle);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initToolbar(R.id.layout_toolbar).setDisplayHomeAsUpEnabled(true);

        final MarketApiClient client = MarketApiClient.getMarketInstance();
        mTitleParam = client.getParameter("title");
        mRecyclerView = (RecyclerView) findViewById(R.id.activity_advert_post_param_recycler_view);
        mCategoryLabelText = (TextView) findViewById(R.id.layout_post_category_label_text);
        Button sendButton = (Button) findViewById(R.id.activity_advert_post_send);
        mTitleInputLayout = (TextInputLayout) findViewById(R.id.layout_post_category_title_input);
        mTitleEditText = (EditText) findViewById(R.id.layout_post_category_title_edit);
        mCategoryTextView = (TextView) findViewById(R.id.layout_post_category_text_view);
        mCategoryErrorTextView = (TextView) findViewById(R.id.activity_advert_post_category_error);
        mDescriptionInputLayout = (TextInputLayout) findViewById(R.id.activity_advert_post_param_description_text_input);
        mDescriptionEditText = (EditText) findViewById(R.id.activity_advert_post_param_description_edittext);

        // restrict user to scroll
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        mPostAdapter = new AdvertPostAdapter();
        mRecyclerView.setAdapter(mPostAdapter);

        mCategoryLabelText.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        mPostAdapter.setItemClickListener(this);
        mCategoryTextView.setOnClickListener(this);

        // Needs mTitleInputLayout to be found first, because it sets that layout's counter.
        setTitleParam();

        // On a fresh start, prefills from the advert in the builder bundle; after recreation, uses
        // the category and adapter values saved in onSaveInstanceState instead.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle bundle = intent.getBundleExtra("advert_builder");
            Advertisement advert = bundle.getParcelable("advert");
            if (advert != null) {
                Map<String, Object> data = advert.getData();

                Object title = data.get("title");
                if (title != null) {
                    mTitleEditText.setText(String.valueOf(title));
                }

                // The category is looked up by id through the client and may come back null, in
                // which case the adapter gets a null category.
                long categoryId = advert.getCategory();
                mCategory = client.getCategory(categoryId);
                mPostAdapter.setCategory(mCategory);
                // The adapter receives the whole advert data map, so parameter rows show the
                // advert's stored values.
                mPostAdapter.setState(data);
                setUpDescriptionText(data);
            }
        } else {
            // The description was saved under "text" inside this state bundle, so after restore it
            // lives in the adapter state.
            mCategory = savedInstanceState.getParcelable(CATEGORY_KEY);
            mPostAdapter.setCategory(mCategory);
            Bundle bundle = savedInstanceState.getBundle(STATE_STORAGE_KEY);
            if (bundle != null) {
                Map<String, Object> map = Utils.mapFrom(bundle);
                mPostAdapter.setState(map);
            }
        }

        mDescriptionEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Each description edit is reported to updateState with id 0, which mirrors the text into
        // the adapter state under "text".
        InputTextWatcher inputWatcher = new InputTextWatcher(DESCRIPTION_STATE_LISTENER);

        inputWatcher.setStateListener(this);
        mDescriptionEditText.addTextChangedListener(inputWatcher);

        mDescriptionInputLayout.setHint(getString(R.string.fragment_advert_post_title));

        // Runs after mCategory is set by either branch, so the label reflects the restored or
        // prefilled category.
        setCategoryTitle();

        // Loads the "text" parameter; when it arrives, setDescriptionParameter applies its maximum
        // length to the description field.
        startParameterLoader("text");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. initLoader reuses an existing loader with the same id instead of
        // starting a new one, and the progress shown by startParameterListLoader is hidden again
        // in onLoadFinished.
        startParameterListLoader();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the discard dialog so it does not outlive the activity's window.
        if (mBackDialogInterface != null) {
            mBackDialogInterface.dismiss();
        }
        if(mPostAdapter!=null) {
            // Clears the click listener so the adapter stops calling back into a destroyed
            // activity.
            mPostAdapter.setItemClickListener(null);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_advert_post_param;
    }

    @Override
    public int getBottomId() {
        return R.id.layout_progress_bar;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter's values are saved as a bundle. The description is added under "text" only
        // when it is non-empty.
        Map<String, Object> map = mPostAdapter.getState();

        String descriptionText = mDescriptionEditText.getText().toString();

        if (!TextUtils.isEmpty(descriptionText)) {
            map.put("text", descriptionText);
        }

        Bundle bundle = Utils.makeBundleFromMap(map);
        outState.putBundle(STATE_STORAGE_KEY, bundle);

        // The category may be null here; onCreate reads it back under the same key.
        outState.putParcelable(CATEGORY_KEY, mCategory);
        if (mBackDialogInterface != null) {
            // The cast assumes showDialog returned a Dialog.
            outState.putBoolean(IS_BACK_DIALOG_VISIBLE, ((Dialog) mBackDialogInterface).isShowing());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the dialog is shown again on top of the restored screen.
        boolean wasDialogVisible = savedInstanceState.getBoolean(IS_BACK_DIALOG_VISIBLE);
        if (wasDialogVisible) {
            showBackDialog();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The category label and value both open the same chooser, seeded with the current
            // title text.
            case (R.id.layout_post_category_text_view):
            case (R.id.layout_post_category_label_text): {
                String title = mTitleEditText.getText().toString();
                showCategoryDialog(title);
                break;
            }
            case (R.id.activity_advert_post_send): {
                onSaveAdvert();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when the adapter holds selected values. The analytics event
        // is sent in both cases, including when only the dialog is shown.
        if (hasSelectedValues()) {
            showBackDialog();
        } else {
            super.onBackPressed();
        }

        Analytics.getInstance()
                .sendEvent("click_previous_page", "advert");
    }

    @Override
    public void onHeaderClicked(RecyclerView.Adapter adapter, int position, Category item, View titleView) {
        if (titleView instanceof TextView) {
            showCategoryDialog(((TextView) titleView).getText().toString());
        } else {
            throw new IllegalArgumentException("titleView was expected to be instance of TextView");
        }
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter adapter, int position, Parameter item, View clickedView) {

    }

    @NonNull
    private Map<String, String> getErrorList(@NonNull Map<String, Object> selectedValues) {
        List<Parameter> parameters = mPostAdapter.getList();
        if (parameters != null) {
            Map<String, String> errorMap = new HashMap<>();
            int errorPosition = -1;
            for (int i = parameters.size() - 1; i >= 0; i--) {
                Parameter parameter = parameters.get(i);
                String error = null;

                Object valueObject = selectedValues.get(parameter.getName());

                // A present, non-empty value is checked by AppUtils.validate. A missing value
                // fails only if the parameter is required.
                if (valueObject != null && !TextUtils.isEmpty(String.valueOf(valueObject))) {
                    String valueString = valueObject.toString();
                    error = AppUtils.validate(parameter, valueString, getApplicationContext());
                } else if (parameter.isRequired()) {
                    error = getString(R.string.fragment_advert_post_fill_required);
                } else if ("price".equals(parameter.getName())) {
                    Object dealObject = selectedValues.get("deal-type");
                    if (valueObject == null && dealObject != null) {
                        if ("1".equals("" + dealObject)) {
                            error = getString(R.string.fragment_advert_post_fill_required);
                        }
                    }
                }

                // A key can already be present because a deal-type error is stored under "price".
                // If deal-type sits after price in the list, it is visited first, and price's own
                // error is then dropped while its position still counts.
                if (errorMap.containsKey(parameter.getName())) {
                    errorPosition = i;
                } else {
                    if (error != null) {
                        errorPosition = i;
                        if ("deal-type".equals(parameter.getName())) {
                            errorMap.put("price", error);
                        } else {
                            errorMap.put(parameter.getName(), error);
                        }
                    }
                }
            }
            if (errorPosition >= 0) {
                // Scrolls to the top failing index plus one.
                mRecyclerView.smoothScrollToPosition(errorPosition + 1);
            }
            return errorMap;
        } else {
            // Precondition: the parameter list must already have arrived in onLoadFinished.
            // onSaveAdvert returns early before that.
            throw new NullPointerException("Parameter list hasn't set yet");
        }
    }

    @Override
    public void onChooseCategory(Category category) {
        if (mCategory != null) {
            getSupportLoaderManager().destroyLoader((int) mCategory.getId());
        }
        mCategory = category;
        String label = CategoryHelper.getCategoryValidName(category, mCategoryTextView.getContext());
        mCategoryTextView.setText(label);
        mCategoryErrorTextView.setVisibility(View.GONE);
        mPostAdapter.setCategory(mCategory);
        // Values chosen for the previous category are cleared before the new category's parameters
        // load.
        mPostAdapter.clearState();
        startParameterListLoader();
    }


    @Override
    public Loader<List<Parameter>> onCreateLoader(int id, Bundle args) {
        // Only the parameter list loader reaches this method; its arguments come from
        // ParameterListLoader.createBundle.
        return new ParameterListLoader(getApplicationContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<Parameter>> loader, List<Parameter> data) {
        // Hides the progress shown by startParameterListLoader before the list is handed to the
        // adapter.
        stopLoader(Loadable.ANY);
        mPostAdapter.setList(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Parameter>> loader) {
    }

    @Override
    public void updateState(String state, int listenerId) {
        switch (listenerId) {
            case DESCRIPTION_STATE_LISTENER:
                mPostAdapter.putState("text", state);
                break;
        }
    }

    @Override
    public void createState() {

    }

    private void showBackDialog() {
        // "Yes" calls the superclass onBackPressed directly, which skips this class's override,
        // its dialog check and its analytics event. "Cancel" has no listener and only closes the
        // dialog.
        mBackDialogInterface = showDialog(
                R.string.activity_advert_create_discard_title, R.string.activity_advert_create_discard_descr,
                R.string.action_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AdvertPostParamActivity.super.onBackPressed();
                    }
                },
                R.string.action_cancel, null);
    }

    private void setCategoryTitle() {
        // Uses the category's raw label, while onChooseCategory shows CategoryHelper's name.
        if (mCategory != null) {
            mCategoryTextView.setText(mCategory.getLabel());
        }
        boolean isAvailableForEdit = true;

        // When an existing advert is being edited, the category is locked: both views are
        // disabled, the drawables removed and the text greyed.
        if (AdvertCreateLoader.isEditingAdvert(getIntent())) {
            isAvailableForEdit = false;
        }


        mCategoryTextView.setEnabled(isAvailableForEdit);
        mCategoryLabelText.setEnabled(isAvailableForEdit);

        if (!isAvailableForEdit) {
            mCategoryTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            int disabledColor = ContextCompat.getColor(getApplicationContext(), R.color.activity_advert_param_disabled);
            mCategoryTextView.setTextColor(disabledColor);
        }
    }

    /**
     * Loads this category's parameters, or the general create parameters when no category is set.
     * For example, category id 42 gives loader id 42, so each category keeps its own loader.
     */
    private void startParameterListLoader() {
        Bundle bundle;
        if (mCategory != null) {
            bundle = ParameterListLoader.createBundle(MarketApiClient.FOR_CREATE, mCategory.getId());
        } else {
            bundle = ParameterListLoader.createBundle(MarketApiClient.FOR_CREATE);
        }

        LoaderManager loaderManager = getSupportLoaderManager();

        int id = L_PARAMETER_LIST_LOADER;

        if (mCategory != null) {
            id = (int) mCategory.getId();
        }

        startLoader(Loadable.BOTTOM);

        loaderManager.initLoader(id, bundle, this);
    }

    private void onSaveAdvert() {
        // getErrorList throws if the list has not loaded, so sending does nothing until
        // onLoadFinished has run.
        if (mPostAdapter.getList() == null) {
            return;
        }
        Map<String, Object> selectedValues = mPostAdapter.getSelectedValues();
        Map<String, String> errorList = getErrorList(selectedValues);
        boolean isValid = errorList.size() <= 0;
        mPostAdapter.setErrors(errorList);

        // The &= operator always evaluates isValidHeader, so title and category errors appear even
        // when parameters already failed.
        isValid &= isValidHeader();

        // start new activity
        if (isValid && mCategory != null) {
            String title = mTitleEditText.getText().toString();
            // The title is added to the same map that becomes "data_bundle", alongside the
            // parameter values.
            selectedValues.put("title", title);

            final Intent currentIntent = getIntent();

            Bundle intentBundle = currentIntent.getBundleExtra("advert_builder");
            Bundle b = Utils.makeBundleFromMap(selectedValues);
            // Writes into the bundle taken from this activity's own intent, adding data and
            // category to the builder before it is passed to the next step.
            intentBundle.putBundle("data_bundle", b);
            intentBundle.putParcelable("category", mCategory);

            Intent intent = AdvertPostContactActivity.createIntent(getApplicationContext(), intentBundle);
            startActivity(intent);
        }
    }


    private void setTitleParam() {
        if (mTitleParam != null) {
            // Each max-length validator enables the title counter. If there are several, the last
            // one's limit stays. Unlike the description, no input filter is set, so longer titles
            // can be typed and are caught on send.
            for (Validator validator : mTitleParam.getValidators()) {
                if (validator instanceof LengthMaxValidator) {
                    int maxLenght = (int) ((LengthMaxValidator) validator).getValue();
                    mTitleInputLayout.setCounterEnabled(true);
                    mTitleInputLayout.setCounterMaxLength(maxLenght);
                }
            }
        }
    }

    private void showCategoryDialog(String title) {
        SuggestionCategoryDialogFragment fragment =
                SuggestionCategoryDialogFragment.newInstance(title, mCategory);

        // The chooser opens with the current title and category and no fragment tag.
        fragment.show(getSupportFragmentManager().beginTransaction(), null);
    }

    /**
     * Checks category, non-blank title and the title parameter's validators. Focus goes to the
     * last failing view, so a title error wins over a category error.
     */
    private boolean isValidHeader() {
        boolean isValid = true;
        View focusView = null;

        if (mCategory == null) {
            mCategoryErrorTextView.setVisibility(View.VISIBLE);
            mCategoryErrorTextView.setText(R.string.fragment_advert_post_category_error);
            focusView = mCategoryTextView;
            isValid = false;
        } else {
            mCategoryErrorTextView.setVisibility(View.GONE);
        }

        String titleText = mTitleEditText.getText().toString();
        if (TextUtils.isEmpty(titleText.trim())) {
            // A whitespace-only title such as "   " fails here. The validator result below can
            // then replace this message on the same field.
            mTitleEditText.setError(getString(R.string.input_required_field));
            focusView = mTitleEditText;
            isValid = false;
        }

        String titleError = null;
        if (mTitleParam != null) {
            titleError = AppUtils.validate(mTitleParam, titleText, getApplicationContext());
        }

        if (titleError != null) {
            mTitleEditText.setError(titleError);
            focusView = mTitleEditText;
            isValid = false;
        }

        if (focusView != null) {
            focusView.requestFocus();
        }

        return isValid;
    }

    private boolean hasSelectedValues() {
        // Back navigation treats any non-empty value map from the adapter as unsaved input.
        return !mPostAdapter.getSelectedValues().isEmpty();
    }

    private void startParameterLoader(@NonNull String name) {
        Bundle bParam = new Bundle();
        bParam.putString("parameter_name", name);
        // Uses a separate callback object because the activity itself already serves as the
        // callback for the List<Parameter> loader.
        getSupportLoaderManager().initLoader(L_PARAMETER, bParam, mParameterLoaderCallback);
    }

    private LoaderManager.LoaderCallbacks<Parameter> mParameterLoaderCallback = new LoaderManager.LoaderCallbacks<Parameter>() {
        @Override
        public Loader<Parameter> onCreateLoader(int id, Bundle args) {
            return new ParameterLoader(AdvertPostParamActivity.this, args);
        }

        @Override
        public void onLoadFinished(Loader<Parameter> loader, Parameter parameter) {
            // The loaded parameter is passed on unchecked to setDescriptionParameter, which
            // expects a non-null value.
            setDescriptionParameter(parameter);
        }

        @Override
        public void onLoaderReset(Loader<Parameter> loader) {
        }
    };

    private void setUpDescriptionText(@Nullable Map<String, Object> advert) {
        // Copies the description only when the data has a "text" entry, converting it with
        // String.valueOf.
        if (advert != null && advert.containsKey("text")) {
            String descriptionString = String.valueOf(advert.get("text"));
            mDescriptionEditText.setText(descriptionString);
        }
    }

    private void setDescriptionParameter(@NonNull Parameter parameter) {
        for (Validator validator : parameter.getValidators()) {
            if (validator instanceof LengthMaxValidator) {
                // Besides the counter, a LengthFilter caps typing at max. For example, with max
                // 4000 any characters beyond 4000 are refused. It replaces any filters the field
                // already had.
                int max = (int) ((LengthMaxValidator) validator).getValue();
                mDescriptionInputLayout.setCounterEnabled(true);
                mDescriptionInputLayout.setCounterMaxLength(max);

                InputFilter[] fArray = new InputFilter[1];
                fArray[0] = new InputFilter.LengthFilter(max);
                mDescriptionEditText.setFilters(fArray);
            }
        }
    }
}
