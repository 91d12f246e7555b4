/*
 * Turns a list of Parameter objects into form rows for an advert. getItemViewType picks a row kind
 * from the parameter's name or its HTML descriptor, and onCreateItemViewHolder builds the matching
 * holder. Binding hands each holder its parameter, its error text and this adapter as its
 * BaseStateCallback. Holders save and read their values through that callback, so mStates, keyed
 * by parameter name, is the shared store that getState and getSelectedValues read back.
 * subscribeDependent links a name to a row position, so a change to that name's value wipes and
 * rebinds the linked row; validate and setErrors match list items by name as well.
 */
package kz.dalteto.ui.adapter;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.Reference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.HtmlValuesDescriptor;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.ui.widget.BaseViewHolder;
import kz.dalteto.ui.widget.post.BasePostVH;
import kz.dalteto.ui.widget.post.BaseStateCallback;
import kz.dalteto.ui.widget.post.BaseStateVH;
import kz.dalteto.ui.widget.post.DependentSelectViewHolder;
import kz.dalteto.ui.widget.post.HiddenViewHolder;
import kz.dalteto.ui.widget.post.InputViewHolder;
import kz.dalteto.ui.widget.post.MultiInputViewHolder;
import kz.dalteto.ui.widget.post.OnCategoryClickListener;
import kz.dalteto.ui.widget.post.PriceDealViewHolder;
import kz.dalteto.ui.widget.post.PriceInputViewHolder;
import kz.dalteto.ui.widget.post.SelectViewHolder;
import kz.dalteto.ui.widget.post.SwitchBoxViewHolder;
import kz.dalteto.util.AppUtils;

public class AdvertPostAdapter extends BaseRecycleViewAdapter<Parameter,
        OnCategoryClickListener<Parameter, Category>, Parameter, BasePostVH<?, ?>>
        implements BaseStateCallback {

    private static final String TAG = Logger.makeLogTag(AdvertPostAdapter.class.getSimpleName());

    /**
     * Row kinds returned by getItemViewType, each built by one case in onCreateItemViewHolder; a
     * new kind needs a case there and an entry in ViewType.
     */
    private static final int INPUT_TYPE = 0;
    private static final int SELECTOR_TYPE = 1;
    private static final int PRICE_TYPE = 2;
    private static final int HIDDEN_TYPE = 3;
    private static final int MULTI_TEXT_TYPE = 4;
    private static final int CHECKBOX_TYPE = 5;
    private static final int DEPENDENT_TYPE = 6;
    private static final int PRICE_DEAL_TYPE = 7;

    /**
     * Compared with the id of mCategory in isNewAutoCategory.
     */
    private static final long AUTO_CAR_NEW_CAT_ID = 571;
    private static final String HARDCODED_PARAMETER_PRICE = "price";
    private static final String HARDCODED_PARAMETER_DEAL_TYPE = "deal-type";

    /**
     * Names whose row kind is fixed whatever their descriptor says; getItemViewType checks this
     * map before the descriptor.
     */
    private static final Map<String, Integer> sHardcodedViewTypes = new HashMap<String, Integer>() {
        {
            put(HARDCODED_PARAMETER_PRICE, PRICE_TYPE);
            put(HARDCODED_PARAMETER_DEAL_TYPE, HIDDEN_TYPE);
        }
    };

    @Nullable
    private Category mCategory;

    /**
     * Current value per parameter name, written by holders through saveViewHolderState and by
     * setState or putState.
     */
    @NonNull
    private Map<String, Object> mStates = new HashMap<>();
    /**
     * Choice adapters cached per parameter name and handed back by getAdapterReference; dropped
     * when the list is replaced or the row's parent value changes.
     */
    private Map<String, Reference<ArrayAdapter<String>>> mAdapterRefs = new WeakHashMap<>();
    /**
     * Maps a parameter name to the adapter position that must be rebound when that name's value
     * changes.
     */
    private Map<String, Integer> mDependentParams = new HashMap<>();
    /**
     * Error text per parameter name, passed to each holder on bind; a name missing here binds a
     * null error.
     */
    private Map<String, String> mErrors = new HashMap<>();


    @Override
    protected Parameter convertTo(Parameter object) {
        return object;
    }


    @Override
    protected BasePostVH<?, ?> onCreateItemViewHolder(ViewGroup parent, @ViewType int viewType) {
        BaseStateVH<Parameter, Object> holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case INPUT_TYPE: {
                View view = inflater.inflate(R.layout.layout_post_input, parent, false);
                holder = new InputViewHolder(view);
                break;
            }

            case MULTI_TEXT_TYPE: {
                View view = inflater.inflate(R.layout.layout_post_input, parent, false);
                holder = new MultiInputViewHolder(view);
                break;
            }

            case SELECTOR_TYPE:
            case DEPENDENT_TYPE: {
                View view = inflater.inflate(R.layout.layout_post_selector, parent, false);
                if (viewType == SELECTOR_TYPE) {
                    holder = new SelectViewHolder(view);
                } else {
                    holder = new DependentSelectViewHolder(view);
                }
                break;
            }
            // The price layout depends on whether the current list also contains "deal-type". That
            // is checked when the view type is resolved, so each price layout has its own view type.
            case PRICE_TYPE:
            case PRICE_DEAL_TYPE: {
                if (viewType == PRICE_DEAL_TYPE) {
                    View view = inflater.inflate(R.layout.layout_post_price_deal, parent, false);
                    holder = new PriceDealViewHolder(view);
                } else {
                    View view = inflater.inflate(R.layout.layout_post_price, parent, false);
                    holder = new PriceInputViewHolder(view);
                }
                break;
            }
            case HIDDEN_TYPE: {
                // Hidden rows get a bare View with no inflated layout.
                View view = new View(parent.getContext());
                holder = new HiddenViewHolder(view);
                break;
            }
            case CHECKBOX_TYPE: {
                View view = inflater.inflate(R.layout.layout_post_switch, parent, false);
                holder = new SwitchBoxViewHolder(view);
                break;
            }
            default: {
                // Reached for any int outside the ViewType constants, so a new type returned by
                // getItemViewType must also be handled here.
                throw new IllegalArgumentException(viewType + " view type is not supported yet");
            }
        }

        return holder;
    }

    @Override
    protected void onBindItemViewHolderPosition(BasePostVH holder, int position) {
        // The list may hold nulls, so parameter can be null here and the error lookup is skipped;
        // getItem throws if the position is outside the list.
        Parameter parameter = getItem(position);
        holder.onBind(parameter);

        String error = parameter != null ? mErrors.get(parameter.getName()) : null;
        holder.onBindError(error);
    }


    @Override
    protected void onBindItemViewHolderListener(BasePostVH holder, int position) {
        // The base onBindViewHolder calls this before onBindItemViewHolderPosition, so the holder
        // has its callback before onBind runs.
        holder.onBindListener(this);
    }

    @Override
    public void saveViewHolderState(BaseViewHolder holder, String name, Object choice) {
        // A null choice deletes the stored value and still goes on to refresh any dependent row.
        if (choice == null) {
            mStates.remove(name);
        } else {
            Object preState = mStates.get(name);
            // An equal value returns early, so saving "1" twice under the same name refreshes the
            // dependent row only on the first save.
            if (!choice.equals(preState)) {
                mStates.put(name, choice);
            } else {
                return;
            }
        }

        Integer dependentPos = mDependentParams.get(name);
        // could be null and indicate no position to update. Then just return
        if (dependentPos != null && isSubscribed(name)) {
            Parameter parameter = getItem(dependentPos);
            // could be not yet initiated.
            // Then just notify that item to be changed
            if (parameter != null) {
                // Clears the dependent row's own value and cached choices, so rebinding does not
                // reuse the selection or choice list chosen under the old parent value.
                mStates.remove(parameter.getName());
                mAdapterRefs.remove(parameter.getName());
            }
            notifyItemChanged(dependentPos);
        }
    }



    @Override
    public void onHolderClicked(int position, @NonNull View view) {
    }

    @Override
    public void removeViewHolderState(BaseViewHolder holder, String name) {
        mStates.remove(name);
    }

    @Override
    @Nullable
    public Object getViewHolderState(BaseViewHolder holder, String name) {
        return mStates.get(name);
    }

    @Override
    @Nullable
    public Reference<ArrayAdapter<String>> getAdapterReference(String name) {
        return mAdapterRefs.get(name);
    }

    @Override
    public void subscribeDependent(@NonNull String name, int position) {
        mDependentParams.put(name, position);
    }

    @Override
    public boolean isSubscribed(@NonNull String name) {
        return mDependentParams.get(name) != null;
    }

    @Override
    public boolean isNewAutoCategory() {
        // False when no category has been set.
        return mCategory != null && mCategory.getId() == AUTO_CAR_NEW_CAT_ID;
    }

    @Override
    public void putAdapterReference(String name, @Nullable Reference choices) {
        mAdapterRefs.put(name, choices);
    }

    @Override
    public void setList(@Nullable List<Parameter> list) {
        // Cached adapters are keyed by names from the old list, so they go before the list is
        // replaced; stored values in mStates are kept.
        mAdapterRefs.clear();
        super.setList(list);
    }

    @UiThread
    public void setErrors(@NonNull Map<String, String> errors) {
        Map<String, String> oldErrors = mErrors;
        // The caller's map is kept as given and read on every later bind.
        mErrors = errors;
        List<Parameter> list = getList();
        if (list == null) {
            Logger.e(TAG, "Parameter list hasn't set yet");
            return;
        }

        // Only items named in the new or the previous map are rebound. The loop stops once as many
        // items as both maps hold errors have been notified.
        if (mErrors.size() > 0 || oldErrors.size() > 0) {
            // Counts notified rows against the sum of both map sizes; with new {a} and old {a} the
            // target is 2 but only one row matches, so the loop runs to the end of the list.
            int updatedItems = 0;
            for (int i = 0; i < list.size(); i++) {
                Parameter p = list.get(i);
                if (p != null && (mErrors.containsKey(p.getName()) || oldErrors.containsKey(p.getName()))) {
                    updatedItems++;
                    notifyItemChanged(i);
                    if (updatedItems == mErrors.size() + oldErrors.size()) {
                        break;
                    }
                }

            }
        }
    }

    public void setState(@NonNull Map<String, Object> values) {
        // Merges into the stored values without dropping keys missing from values, then rebinds
        // every row.
        mStates.putAll(values);
        notifyDataSetChanged();
    }

    public void putState(@NonNull String name, Object value) {
        // Stores without notifying, so visible rows show the value only after their next bind.
        mStates.put(name, value);
    }

    @UiThread
    public void clearState() {
        // Removes the list items with a range-removed notification before the full refresh below.
        clear();
        mDependentParams.clear();
        mErrors.clear();
        mAdapterRefs.clear();
        notifyDataSetChanged();
    }

    public Map<String, Object> getState() {
        // A copy, so callers cannot change the adapter's stored values through it.
        return new HashMap<>(mStates);
    }


    /**
     * @return does not return null
     */
    public Map<String, Object> getSelectedValues() {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : mStates.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Values stored through setState or putState may be null; only non-null pairs are
            // returned.
            if (key != null && value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    @Override
    public int getItemViewType(int position) {
        Parameter parameter = getItem(position);
        if (parameter == null) {
            // Null list entries get an empty hidden row.
            return HIDDEN_TYPE;
        }

        if (sHardcodedViewTypes.containsKey(parameter.getName())) {
            int type = sHardcodedViewTypes.get(parameter.getName());
            // Price gets the combined price-deal layout only when "deal-type" is also in the list;
            // "deal-type" itself is mapped to a hidden row.
            return type == PRICE_TYPE && hasParameter(HARDCODED_PARAMETER_DEAL_TYPE)
                    ? PRICE_DEAL_TYPE : type;
        }

        HtmlValuesDescriptor descriptor = parameter.getHtmlValuesDescriptor();

        // A hidden value type wins over whatever element the descriptor names.
        if (descriptor.getType() == HtmlValuesDescriptor.ValueType.HIDDEN) {
            return HIDDEN_TYPE;
        }

        switch (descriptor.getElement()) {
            case INPUT: {
                // Other INPUT types leave this inner switch and fall through into case TEXT, so
                // they render as plain input.
                switch (descriptor.getType()) {
                    case CHECKBOX: {
                        return CHECKBOX_TYPE;
                    }
                    case RADIO: {
                        return SELECTOR_TYPE;
                    }
                    case TEXT: {
                        return INPUT_TYPE;
                    }
                    default: {
                        break;
                    }
                }
            }
            case TEXT: {
                return INPUT_TYPE;
            }
            case SELECT: {
                // A parent id of DEFAULT_PARENT_ID marks a standalone select; any other value makes
                // it depend on its parent.
                return parameter.getParentId() == Parameter.DEFAULT_PARENT_ID ?
                        SELECTOR_TYPE : DEPENDENT_TYPE;
            }
            case UNKNOWN: {
                return HIDDEN_TYPE;
            }
            case TEXTAREA: {
                return MULTI_TEXT_TYPE;
            }
            default: {
                // Thrown for any element without a case above.
                throw new IllegalStateException(parameter.getName() + " is not supported yet");
            }
        }
    }

    /**
     * Linear scan of a copy of the list, run each time a price row's type is resolved.
     */
    private boolean hasParameter(@NonNull String name) {
        List<Parameter> list = getList();
        if (list == null) {
            return false;
        }
        for (Parameter p : list) {
            if (p != null && name.equals(p.getName())) {
                return true;
            }
        }
        return false;
    }

    // ----------------------- Validation ----------------------- //


    /**
     * @return Index of a views with incorrect value.
     * Returns -1 of there is no such view. Items are sorted by order,
     * and minimum id will be returned
     */
    public int validate(Context context, @NonNull Map<String, Object> params) {
        // Walks the list from last to first, so each failing row overwrites errorId and the lowest
        // failing index remains; if rows 5 and 2 fail, errorId goes 5 then 2. Errors are not
        // stored or shown here.
        int errorId = -1;

        List<Parameter> list = getList();
        if (list == null) {
            Logger.d(TAG, "Parameter hasn't set yet");
            return errorId;
        }

        for (int i = list.size() - 1; i >=0 ; i--) {
            String error = null;
            Parameter p = list.get(i);
            if (p == null) {
                continue;
            }
            Object object = params.get(p.getName());
            if (object != null) {
                // A present value is checked as text through AppUtils.validate.
                error = AppUtils.validate(p, String.valueOf(object), context);
            } else if (p.isRequired()){
                // A missing value fails only when the parameter is required.
                error = context.getString(R.string.fragment_advert_post_fill_required);
            }
            if (error != null) {
                errorId = i;
            }
        }
        return errorId;
    }

    /**
     * Read by isNewAutoCategory, which holders reach through the callback.
     */
    public void setCategory(@Nullable Category category) {
        mCategory = category;
    }

    /**
     * Source-retained, so it serves only annotation checks on view type ints and is not kept at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({INPUT_TYPE, SELECTOR_TYPE, PRICE_TYPE, MULTI_TEXT_TYPE, HIDDEN_TYPE, CHECKBOX_TYPE, DEPENDENT_TYPE,
            PRICE_DEAL_TYPE})
    public @interface ViewType { }
}
