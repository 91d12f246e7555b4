package kz.dalteto.ui.widget.filter;

import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.HtmlValuesDescriptor;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.data.QueryOp;
import kz.dalteto.ui.adapter.BaseHeaderRecyclerViewAdapter;
import kz.dalteto.ui.widget.BaseViewHolder;
import kz.dalteto.util.AppUtils;

/**
 * Basic adapter for filters.
 */
public class FiltersParametersAdapter extends BaseHeaderRecyclerViewAdapter<Parameter, BaseHeaderRecyclerViewAdapter.OnHeaderClickListener<Parameter, Object>, Parameter, BaseSearchVH<?, ?>, Object, BaseSearchVH<?, ?>> implements FiltersOnHolderClickListener {

    /**
     * Delay passed to the state change listener after a parameter change
     */
    public static final long SEARCH_DEFAULT_DELAY_MILLIS = 800L;

    /**
     * Log tag used for warnings about unsupported commands and failed casts.
     */
    private static final String TAG = Logger.makeLogTag("FiltersParametersAdapter");

    /**
     * Text Search view
     */
    public static final int TEXT_SEARCH = 0;

    /**
     * Region header position
     */
    public static final int REGION_POSITION = 1;

    /**
     * Category header position
     */
    public static final int CATEGORY_POSITION = 2;

    /**
     * The input view with single line
     */
    public static final int INPUT = 4;

    /**
     * The select view, simple select
     */
    public static final int SELECT = 5;

    /**
     * Price input view
     */
    public static final int PRICE = 6;

    /**
     * Switchcompat view
     */
    public static final int CHECKBOX = 11;

    /**
     * A dependent select view field
     */
    public static final int DEPENDENT_TYPE = 12;

    /**
     * The hidden field in most cases
     */
    public static final int HIDE = 8;

    /**
     * The input view with multiple line
     */
    public static final int INPUT_MULTI_LINE = 9;

    /**
     * The input view two values. Range_from: range_to
     */
    public static final int RANGE = 10;

    @IntDef({
            TEXT_SEARCH,
            REGION_POSITION,
            CATEGORY_POSITION,
            INPUT,
            SELECT,
            PRICE,
            CHECKBOX,
            DEPENDENT_TYPE,

            HIDE,
            INPUT_MULTI_LINE,
            RANGE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewType {
    }

    /**
     * This map contains parameters for which we have to override their view types.
     * Map{parameter_name_for_search=its_view_type}
     */
    private static final Map<String, Integer> sHardcodedParams = new HashMap<String, Integer>() {{
        put("price", PRICE);
        put("interested-in-exchange", CHECKBOX);
        put("text", INPUT);
    }};

    /**
     * This map has state of adapter values.
     * Key: query key
     * Value: state value
     */
    @Nullable
    private Map<String, Object> mStates;

    /**
     * SQB, that contains filters source values
     */
    @Nullable
    private SearchQueryBuilder mSearchQB;

    /**
     * Map for searching dependent filters fields
     * Key: parent id of dependent field
     * Value: dependent field holder
     */
    private Map<Long, BaseSearchVH> mDependentIdsHoldersMap = new HashMap<>();

    /**
     * This map get parent's keys. This need for get correctly values
     * Key: parent id of dependent field
     * Value: parent key for search in htmlValuesDescriptors
     */
    private Map<Long, String> mParentIdKeyMap = new HashMap<>();

    /**
     * Let's listen adapter changes
     */
    @Nullable
    private OnAdapterStateChangeListener mStateChangeListener;

    public FiltersParametersAdapter() {
        mStates = new HashMap<>();
        mSearchQB = new SearchQueryBuilder();
    }

    /**
     * Add filter header
     *
     * @param header new header object
     */
    @Override
    public void addHeader(@Nullable Object header) {
        mHeaders.add(header);
        notifyDataSetChanged();
    }

    /**
     * Add filter header
     *
     * @param header new header object
     */
    public void addHeaderAtPosition(@IntRange(from = 0) int pos, @Nullable Object header) {
        // A pos at or past the end appends instead. For example, with one header and pos 2, the
        // header lands at index 1, not 2.
        if (mHeaders.size() <= pos) {
            addHeader(header);
        } else {
            super.setHeaderAtPosition(pos, header);
        }
    }

    @Override
    public int getListItemViewType(int position) {
        final Parameter parameter = getItem(position);

        // A missing item is mapped to HIDE.
        return parameter == null ? HIDE : getViewTypeByParameter(parameter);
    }

    /**
     * Header view types are their positions: 0 is text search, 1 is region, 2 is category. Item
     * view types must stay outside 0 to 2, or isHeaderViewType would treat an item as a header.
     */
    @Override
    public int getHeaderViewType(int position) {
        return position;
    }

    /**
     * Define the view type headers
     *
     * @param viewType - index header
     * @return true - than it is headers
     */
    @Override
    public boolean isHeaderViewType(int viewType) {
        return viewType == CATEGORY_POSITION || viewType == TEXT_SEARCH || viewType == REGION_POSITION;
    }

    @Override
    protected BaseSearchVH onCreateItemViewHolder(ViewGroup parent, int mode) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final BaseStatableVH viewHolder;

        switch (mode) {
            case INPUT: {
                final View input = inflater.inflate(R.layout.layout_search_input, parent, false);
                viewHolder = new InputViewHolder(input);
                break;
            }
            case INPUT_MULTI_LINE: {
                // A multi-line input shares the single-line layout and holder.
                final View input = inflater.inflate(R.layout.layout_search_input, parent, false);
                viewHolder = new InputViewHolder(input);
                break;
            }
            case TEXT_SEARCH:
                final View textView = inflater.inflate(R.layout.layout_search_text_title, parent, false);
                viewHolder = new TextSearchViewHolder(textView);
                break;
            case SELECT: {
                final View select = inflater.inflate(R.layout.layout_search_select, parent, false);
                viewHolder = new SelectViewHolder(select);
                break;
            }
            case PRICE: {
                final View priceInput = inflater.inflate(R.layout.layout_search_input_price, parent, false);
                viewHolder = new PriceInputViewHolder(priceInput);
                break;
            }
            case CHECKBOX: {
                final View switchBox = inflater.inflate(R.layout.layout_search_switchcompat, parent, false);
                viewHolder = new SwitchBoxViewHolder(switchBox);
                break;
            }
            case RANGE: {
                final View rangeInput = inflater.inflate(R.layout.layout_search_input_range, parent, false);
                viewHolder = new RangeInputViewHolder(rangeInput);
                break;
            }
            case DEPENDENT_TYPE: {
                final View dependentSelect = inflater.inflate(R.layout.layout_search_select, parent, false);
                viewHolder = new DependentSelectViewHolder(dependentSelect);
                break;
            }
            // Any other type, HIDE among them, throws here.
            default:
                throw new IllegalArgumentException("No viewholder for type " + mode);
        }

        return viewHolder;
    }

    /**
     * Get state that holds now
     *
     * @return SearchSavedState
     */
    public Parcelable getState() {
        // The saved state wraps the current map of query keys to values.
        return new SearchSavedState(mStates);
    }

    @Override
    public BaseSearchVH onCreateHeaderViewHolder(ViewGroup parent, @ViewType int viewType) {
        final BaseSearchVH headerVH;

        if (viewType == CATEGORY_POSITION) {
            final View header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_search_header, parent, false);
            headerVH = new CategorySearchViewHolder(header);
        } else if (viewType == REGION_POSITION) {
            final View header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_search_header, parent, false);
            headerVH = new RegionSearchViewHolder(header);
        } else {
            // The text search header, type 0, is built by the item factory's TEXT_SEARCH case.
            headerVH = onCreateItemViewHolder(parent, viewType);
        }

        return headerVH;
    }

    @Override
    protected void onBindItemViewHolderPosition(BaseSearchVH holder, int position) {
        final BaseStatableVH statableVH = (BaseStatableVH) holder;
        final Parameter item = getItem(position);

        statableVH.onBind(item);
        //bind state
        statableVH.onBindState(mStates.get(item.getName()));

        // A parentId of -1 means the parameter has no parent. Otherwise the holder is registered
        // under its parent id, and a later bind for the same parent replaces the earlier one.
        final long parentId = item.getParentId();
        mDependentIdsHoldersMap.values().remove(holder);
        if (parentId != Parameter.DEFAULT_PARENT_ID) {
            mDependentIdsHoldersMap.put(parentId, holder);

            // The dependent field is enabled with the recorded parent key. It is disabled with
            // null when its parent has no selection yet.
            if (mParentIdKeyMap.containsKey(parentId)) {
                ((BaseStatableVH) holder).setEnabled(mParentIdKeyMap.get(parentId));
            } else {
                ((BaseStatableVH) holder).setEnabled(null);
            }
        }
    }

    @Override
    public void onBindHeaders(BaseSearchVH holder, int position) {
        // The text search header carries a Parameter and restores its state by name like an item.
        // Other headers bind only their header object.
        if (position == TEXT_SEARCH) {
            final BaseStatableVH statableVH = (BaseStatableVH) holder;
            final Parameter item = (Parameter) getHeaderItems(position);

            statableVH.onBind(item);
            //bind state
            statableVH.onBindState(mStates.get(item.getName()));
        } else {
            holder.onBind(getHeaderItems(position));
        }
    }

    @Override
    protected void onBindItemViewHolderListener(BaseSearchVH holder, int position) {
        holder.onBindListener(this);
    }

    @Override
    public void onBindHeadersListener(BaseSearchVH holder, int position) {
        holder.onBindListener(this);
    }

    @Override
    protected Parameter convertTo(Parameter object) {
        return object;
    }

    /**
     * Handle the holder click events
     *
     * @param position    - index into the list
     * @param viewClicked - view that has been clicked
     */
    @Override
    public void onHolderClicked(int position, @NonNull View viewClicked) {
        // The item at the clicked position is passed along with the clicked view.
        if (mItemClickListener != null) {
            mItemClickListener.onItemClicked(this, position, getItem(position), viewClicked);
        }
    }

    /**
     * Save the state
     *
     * @param holder       - where state belongs to
     * @param parameterKey - parameter key to save this state
     * @param value        - new value to save
     */
    @Override
    public void saveViewHolderState(BaseSearchVH holder, String parameterKey, Object value) {
        // The holder is not used; state is keyed only by parameter key, so a second holder with
        // the same key overwrites it.
        mStates.put(parameterKey, value);
    }

    /**
     * Delete the state
     *
     * @param holder    - object that dont need saved state
     * @param parameter - object contains information to find out the saved state
     */
    @Override
    public void removeViewHolderState(BaseSearchVH holder, Parameter parameter) {
        // State is keyed by parameter name, but dependents are looked up by this parameter's id,
        // as their parent id.
        mStates.remove(parameter.getName());

        //find out dependent fields
        final long parentId = parameter.getId();

        // Only parents with a recorded key reset their dependent. The dependent is disabled, its
        // value cleared, and the key forgotten, so a later bind disables it too.
        if (mParentIdKeyMap.containsKey(parentId)) {
            final BaseStatableVH stateHolder = (BaseStatableVH) mDependentIdsHoldersMap.get(parentId);

            if (stateHolder != null) {
                stateHolder.setEnabled(null);
                stateHolder.onClearClicked();
            }

            //don't need more
            mParentIdKeyMap.remove(parentId);
        }
    }

    @Override
    public void performQueryOperation(QueryOp queryOp) {
        if (queryOp != null) {
            // Routing order matters. The keys category, region and text win first, then nonDataKey
            // sends the op to the extra part even if the key starts with "_sys". Only after that
            // does the "_sys" prefix pick system data over parameter data.
            final boolean isSysData = queryOp.key.startsWith("_sys");

            if ("category".equals(queryOp.key)) {
                // Only REMOVE is handled for category and region. Other commands still
                // reach the state-change dispatch below.
                switch (queryOp.cmd) {
                    case QueryOp.REMOVE: {
                        final Map<String, Object> systemData = (Map) mSearchQB.getQuery().get("system_data");
                        String locationKey = null;
                        String locationValue = null;

                        // region-3 is preferred over region-2, and it is read before the clearing
                        // calls below. This keeps one location through a category reset; all other
                        // system data is dropped.
                        if (systemData.containsKey("region-3")) {
                            locationKey = "region-3";
                            locationValue = systemData.get("region-3").toString();
                        } else if (systemData.containsKey("region-2")) {
                            locationKey = "region-2";
                            locationValue = systemData.get("region-2").toString();
                        }

                        // System data, parameter data and category ids are cleared first, so the
                        // saved location must be put back after this.
                        mSearchQB.removeAllParametersSystemData();
                        mSearchQB.removeAllParametersData();
                        mSearchQB.setCadIds();

                        if (locationKey != null && locationValue != null) {
                            mSearchQB.putToSystemData(locationKey, locationValue);
                        }

                        //When header category is removed other filter parameters are removed too
                        setHeaderAtPosition(CATEGORY_POSITION, null);
                        notifyDataSetChanged();
                        break;
                    }
                }
            } else if ("region".equals(queryOp.key)) {
                switch (queryOp.cmd) {
                    case QueryOp.REMOVE: {
                        // The region is cleared in the query builder before the header is emptied.
                        AppUtils.setRegionToBuilder(mSearchQB, null);
                        setHeaderAtPosition(REGION_POSITION, null);
                        // Only the region row is refreshed, because the filter rows do not depend
                        // on the region.
                        notifyItemChanged(REGION_POSITION);
                        break;
                    }
                }
            } else if ("text".equals(queryOp.key)) {
                switch (queryOp.cmd) {
                    case QueryOp.SET:
                        // The text value is stored via toString; removal sets an empty string
                        // rather than dropping the key.
                        mSearchQB.setText(queryOp.value.toString());
                        break;
                    case QueryOp.REMOVE:
                        mSearchQB.setText("");
                        break;
                }
            } else if (queryOp.nonDataKey) {
                //put all non parameter fields to  extra part of query
                switch (queryOp.cmd) {
                    case QueryOp.SET:
                        mSearchQB.putToExtra(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.REMOVE:
                        mSearchQB.removeFromExtra(queryOp.key);
                        break;
                }
            } else if (isSysData) {
                switch (queryOp.cmd) {
                    case QueryOp.ADD:
                        // With ADD, an Object[] value is added one element at a time, so each
                        // array entry becomes its own value under the key.
                        if (queryOp.value instanceof Object[]) {
                            for (Object value : (Object[]) queryOp.value) {
                                mSearchQB.addToSystemData(queryOp.key, value);
                            }
                        } else {
                            mSearchQB.addToSystemData(queryOp.key, queryOp.value);
                        }
                        break;
                    case QueryOp.ADD_NON_OR:
                        mSearchQB.addToSystemDataNonOrArray(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.ADD_RANGE_FROM:
                        mSearchQB.addFromRangeToSystemData(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.ADD_RANGE_TO:
                        mSearchQB.addToRangeToSystemData(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.SET:
                        mSearchQB.putToSystemData(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.SET_NON_OR:
                        mSearchQB.setSystemDataNonOrArray(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.SET_RANGE_FROM:
                        mSearchQB.setFromRangeToSystemData(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.SET_RANGE_TO:
                        mSearchQB.setToRangeToSystemData(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.REMOVE:
                        // With REMOVE, a non-null value removes just that value from the key; a
                        // null value removes the whole key.
                        if (queryOp.value != null) {
                            mSearchQB.removeParameterFromSystemData(queryOp.key, queryOp.value);
                        } else {
                            mSearchQB.removeParameterFromSystemData(queryOp.key);
                        }
                        break;
                    case QueryOp.REMOVE_RANGE_FROM:
                        mSearchQB.removeRangeFromParameterFromSystemData(queryOp.key);
                        break;
                    case QueryOp.REMOVE_RANGE_TO:
                        mSearchQB.removeRangeToParameterFromSystemData(queryOp.key);
                        break;
                    default:
                        Logger.w(TAG, "Unsupported QueryOp command");
                        break;
                }
            } else {
                switch (queryOp.cmd) {
                    case QueryOp.ADD:
                        if (queryOp.value instanceof Object[]) {
                            for (Object value : (Object[]) queryOp.value) {
                                mSearchQB.addToData(queryOp.key, value);
                            }
                        } else {
                            mSearchQB.addToData(queryOp.key, queryOp.value);
                        }
                        break;
                    case QueryOp.ADD_NON_OR:
                        mSearchQB.addToDataNonOrArray(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.ADD_RANGE_FROM:
                        mSearchQB.addFromRangeToData(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.ADD_RANGE_TO:
                        mSearchQB.addToRangeToData(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.SET:
                        mSearchQB.putToData(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.SET_NON_OR:
                        mSearchQB.setToDataNonOrArray(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.SET_RANGE_FROM:
                        mSearchQB.setFromRangeToData(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.SET_RANGE_TO:
                        mSearchQB.setToRangeToData(queryOp.key, queryOp.value);
                        break;
                    case QueryOp.REMOVE:
                        if (queryOp.value != null) {
                            mSearchQB.removeParameterFromData(queryOp.key, queryOp.value);
                        } else {
                            mSearchQB.removeParameterFromData(queryOp.key);
                        }
                        break;
                    case QueryOp.REMOVE_RANGE_FROM:
                        mSearchQB.removeRangeFromParameterFromData(queryOp.key);
                        break;
                    case QueryOp.REMOVE_RANGE_TO:
                        mSearchQB.removeRangeToParameterFromData(queryOp.key);
                        break;
                    default:
                        Logger.w(TAG, "Unsupported QueryOp command");
                        break;
                }
            }

            // Every non-null op notifies the listener with the 800 ms delay, including unsupported
            // commands. A null op does nothing.
            dispatchStateChange(SEARCH_DEFAULT_DELAY_MILLIS);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The listener is dropped on detach, so it must be set again after reattaching, or changes
        // will not be reported.
        mStateChangeListener = null;
    }

    /**
     * Setter for listening changes in adapter
     */
    public void setOnChangeListener(OnAdapterStateChangeListener listener) {
        mStateChangeListener = listener;
    }

    @Override
    public void onHeaderClicked(BaseViewHolder item, int position, @Nullable Object object, View clickedView) {
        if (mItemClickListener != null) {
            mItemClickListener.onHeaderClicked(this, position, object, clickedView);
        }
    }

    public void setStates(@NonNull Map<String, Object> states) {
        // The given map itself is kept, so later state changes write into the caller's map.
        mStates = states;
    }

    private void dispatchStateChange(long delay) {
        if (mStateChangeListener != null) {
            mStateChangeListener.onAdapterStateChange(delay);
        }
    }

    /**
     * Get the view type out of parameter. But if parameter contains its name inside hardcoded parameter map than will be used view type from this map
     */
    @ViewType
    static int getViewTypeByParameter(@NonNull Parameter p) {
        final String parameterName = p.getName();
        @ViewType final int viewType;

        // Hardcoded names override whatever the server descriptor says; for example, "price"
        // always gets PRICE.
        if (sHardcodedParams.containsKey(parameterName)) {
            viewType = sHardcodedParams.get(parameterName);
        } else {
            //define the view type by extracted html
            final HtmlValuesDescriptor descriptor = p.getHtmlValuesDescriptor();
            // A parameter without a descriptor is hidden.
            if (descriptor == null) {
                return HIDE;
            }

            final HtmlValuesDescriptor.ElementType elementType = descriptor.getElement();

            switch (elementType) {
                case INPUT:
                    // Text inputs are typed by their element search value. Radio and checkbox
                    // groups become a select, and any other input type becomes a switch.
                    if (descriptor.getType() == HtmlValuesDescriptor.ValueType.TEXT) {
                        return getTypeByElementSearch(descriptor.getElementSearch());
                    } else {
                        if (descriptor.getType() == HtmlValuesDescriptor.ValueType.RADIO ||
                                descriptor.getType() == HtmlValuesDescriptor.ValueType.CHECKBOXGROUP) {
                            viewType = SELECT;
                        } else {
                            viewType = CHECKBOX;
                        }
                    }
                    break;
                case TEXT:
                    viewType = INPUT;
                    break;
                case TEXTAREA:
                    viewType = INPUT_MULTI_LINE;
                    break;
                case SELECT:
                    // A select with a parent becomes a dependent select, which stays disabled
                    // until its parent has a key.
                    if (p.getParentId() != Parameter.DEFAULT_PARENT_ID) {
                        viewType = DEPENDENT_TYPE;
                    } else {
                        viewType = SELECT;
                    }
                    break;
                default:
                    viewType = HIDE;
                    break;
            }
        }

        return viewType;
    }

    /**
     * This method set selected value from view and fill the parameters and values to the {@link SearchQueryBuilder}.
     * Also this method enable or disable dependent views and its states.
     *
     * @param value     - the selected value object
     * @param position  - adapter position of the item
     * @param parameter - object contains al the information without value
     */
    @UiThread
    public void setValueFromSelectField(@NonNull HtmlValue value, int position, @NonNull Parameter parameter) {
        final String key = parameter.getName();
        final String currentValue = String.valueOf(mStates.get(key));
        final String newKey = value.getKey();

        // Picking the value that is already stored toggles it off. For example, if state holds
        // "Sedan" and the same value is picked again, REMOVE drops the key; any other value sends
        // SET with value.getKey(). State keeps value.getValue(), and the comparison uses that
        // too.
        final boolean valueChanged = currentValue == null || !value.getValue().equals(currentValue);

        final QueryOp queryOp = new QueryOp(valueChanged ? QueryOp.SET : QueryOp.REMOVE, key, newKey);
        // The query operation runs before mStates is updated, and it already dispatches a delayed
        // state change.
        performQueryOperation(queryOp);

        if (valueChanged) {
            mStates.put(parameter.getName(), value.getValue());
        } else {
            mStates.remove(parameter.getName());
        }

        //enable or disable other fields
        final long parentId = parameter.getId();
        if (valueChanged) {
            addParentKey(parentId, newKey);
            if (hasDependentParam(parentId)) {
                enableDependentParam(parentId, newKey);
            }
        } else {
            // The same reset as the parent's clear: the dependent is disabled and cleared, and
            // the key forgotten.
            removeViewHolderState(null, parameter);
        }

        notifyItemChanged(position);
    }

    private boolean hasDependentParam(long parentId) {
        return mDependentIdsHoldersMap.containsKey(parentId);
    }

    private void enableDependentParam(long parentId, @Nullable String key) {
        try {
            // A holder registered under this parent id may not be a DependentSelectViewHolder. The
            // cast failure is logged and the holder is left unchanged.
            final DependentSelectViewHolder holder = (DependentSelectViewHolder) mDependentIdsHoldersMap.get(parentId);
            if (holder != null) {
                holder.setEnabled(key);
            }
        } catch (ClassCastException e) {
            Logger.w(TAG, "Error casting holder. parent id " + parentId + " state " + key);
        }
    }

    private void addParentKey(long parentId, String key) {
        mParentIdKeyMap.put(parentId, key);
    }

    @Nullable
    public String getParentKey(long parentId) {
        return mParentIdKeyMap.get(parentId);
    }

    /**
     * Returns the live map; changes made by the caller affect which dependents are enabled on
     * bind.
     */
    public Map<Long, String> getParentIdKeyMap() {
        return mParentIdKeyMap;
    }

    public void setParentIdKeyMap(Map<Long, String> parentIdKeyMap) {
        // Replaces the map used when binding dependents and resetting them on parent removal.
        mParentIdKeyMap = parentIdKeyMap;
    }

    /**
     * Get the view type out of the element search value. Input is used by default
     */
    @ViewType
    private static int getTypeByElementSearch(@Nullable String elementSearch) {
        // A missing element search is logged as an error and falls back to INPUT, as does any
        // unknown value.
        if (elementSearch == null) {
            Logger.e(TAG, "Element search is null!", new IllegalArgumentException("Element search can not be null"));
            return INPUT; //set default
        }

        int viewType;

        switch (elementSearch) {
            case "range":
                viewType = RANGE;
                break;
            case "select":
                viewType = SELECT;
                break;
            case "textarea":
            case "text":
            case "input":
            default:
                viewType = INPUT;
                break;
        }

        return viewType;
    }

    public void setSearchQB(@Nullable SearchQueryBuilder searchQB) {
        mSearchQB = searchQB;
    }

    /**
     * Let's listen changes in adapter to update SearchQueryBuilder
     */
    public interface OnAdapterStateChangeListener {
        void onAdapterStateChange(long delay);
    }
}
