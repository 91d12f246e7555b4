/*
 * Shows a searchable single-choice list of a filter Parameter's HTML values and sends the picked
 * one back to the target fragment. onCreate reads the arguments built by createBundle and builds
 * the list with getValues. It wraps each entry in IndexedValue so the entry's original position
 * survives filtering. onViewCreated wires up the list, the search field and the click handler.
 * Typing filters the adapter by each entry's display text, and a click returns the holder
 * position, parameter and chosen HtmlValue through onActivityResult with RESULT_OK, then
 * dismisses. Parameter, state and values also go through the instance-state bundle.
 */
package kz.dalteto.ui.widget.filter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.R;
import kz.dalteto.ui.fragment.BaseDialogFragment;

public class SelectValueDialog extends BaseDialogFragment {

    /**
     * The first three keys are also used in the result Intent, so the receiving fragment reads the
     * extras back by these names.
     */
    public static final String HOLDER_POSITION = "holder_position";
    public static final String PARAMETER = "parameter";
    public static final String HTML_VALUE = "html_value";
    private static final String VALUES = "values";
    private static final String STATE = "state";

    private ListView mListView;
    /**
     * The adapter holds IndexedValue wrappers. Filtering changes item positions, so clicks are
     * resolved through each wrapper's stored index rather than its list position.
     */
    private ArrayAdapter<IndexedValue> mListAdapter;

    @NonNull
    private Parameter mParameter;

    @Nullable
    private String mState;

    private int mHolderPosition;
    /**
     * Entries shown in the list, or null when no values apply; the click handler treats null as
     * nothing being selectable.
     */
    private List<HtmlValue> mValues;

    /**
     * Builds the arguments onCreate expects. PARAMETER is required there, while a null state is
     * simply left out and later reads back as null.
     */
    @NonNull
    public static Bundle createBundle(final int holderPosition,
                                      @NonNull final Parameter param,
                                      @Nullable final String state) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAMETER, param);
        if (state != null) {
            bundle.putString(STATE, state);
        }
        bundle.putInt(HOLDER_POSITION, holderPosition);
        return bundle;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        Bundle args = getArguments();
        // getValues has nothing to read without a parameter, so a missing key fails at once.
        if (!args.containsKey(PARAMETER)) {
            throw new IllegalArgumentException("Bundle should contain parameter and isDependent");
        }
        mParameter = args.getParcelable(PARAMETER);
        mState = args.getString(STATE);
        mHolderPosition = args.getInt(HOLDER_POSITION);
        // Must run after mParameter and mState are assigned, because getValues reads both.
        mValues = getValues();
        // With no values, a single placeholder entry shows the not-found text; since mValues stays
        // null, the click handler ignores it.
        if (mValues == null) {
            mListAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice);
            HtmlValue value  = new HtmlValue("", getString(R.string.not_found), "", "", "", null, null);
            mListAdapter.add(new IndexedValue(0, value));
        } else {
            final List<IndexedValue> indexedValues = new ArrayList<>();
            // Index i equals the position in mValues, so entry 0 is the all-values item that
            // getValues puts first.
            for (int i = 0; i < mValues.size(); i++) {
                indexedValues.add(new IndexedValue(i, mValues.get(i)));
            }
            mListAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, indexedValues);
        }
    }

    @Override
    protected void setSize(int width, int height) {

    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_select_view_holder, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setDividerHeight(1);
        mListView.setAdapter(mListAdapter);
        final EditText editText = (EditText) view.findViewById(android.R.id.edit);

        // Tints the search field's left drawable grey. The wrapped drawable is mutated so the tint
        // does not spread to other users of the same drawable.
        final Drawable left = editText.getCompoundDrawables()[0];
        if (left != null) {
            final Drawable wrap = DrawableCompat.wrap(left);
            int colorId = ContextCompat.getColor(getContext(), R.color.app_grey_600);
            DrawableCompat.setTint(wrap.mutate(), colorId);
            editText.setCompoundDrawablesWithIntrinsicBounds(wrap, null, null, null);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // ArrayAdapter's filter compares the query with each item's toString(), which is
                // the HtmlValue's display value. Choices are cleared because checked positions
                // would point at different items after filtering.
                mListAdapter.getFilter().filter(s.toString().toLowerCase());
                mListAdapter.notifyDataSetChanged();
                mListView.clearChoices();
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The item comes from the filtered adapter, so its index, not its position, picks
                // the HtmlValue; after typing, position 0 may hold mValues entry 5.
                final IndexedValue indexedValue = mListAdapter.getItem(position);
                // Skips the not-found placeholder (mValues null), an index past the end of
                // mValues, and a dialog with no target fragment.
                if (mListAdapter.isEnabled(position)
                        && indexedValue != null
                        && mValues != null
                        && indexedValue.index < mValues.size()
                        && getTargetFragment() != null) {
                    Intent intent = new Intent();
                    intent.putExtra(HOLDER_POSITION, mHolderPosition);
                    intent.putExtra(PARAMETER, mParameter);
                    final HtmlValue htmlValue = mValues.get(indexedValue.index);
                    intent.putExtra(HTML_VALUE, htmlValue);
                    // The result goes straight to the target fragment with the request code given
                    // when the target was set.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    dismiss();
                }
            }
        });
    }

    /**
     * Stores parameter, state and the current values so onViewStateRestored can put them back; a
     * null values list is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PARAMETER, mParameter);
        outState.putString(STATE, mState);
        if (mValues != null) {
            outState.putParcelableArrayList(VALUES, new ArrayList<Parcelable>(mValues));
        }
    }

    /**
     * Reads back what onSaveInstanceState wrote; a missing VALUES entry yields null.
     */
    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mParameter = savedInstanceState.getParcelable(PARAMETER);
            mState = savedInstanceState.getString(STATE);
            mValues = savedInstanceState.getParcelableArrayList(VALUES);
        }
    }

    /**
     * Builds the list with an all-values entry at index 0, followed by the values that apply. It
     * returns null only for a dependent parameter that has no state.
     */
    @Nullable
    protected List<HtmlValue> getValues() {
        // A parent id equal to the default marks a parameter that depends on no other, so all of
        // its values are listed.
        boolean isInDependent = mParameter.getParentId() == Parameter.DEFAULT_PARENT_ID;
        List<HtmlValue> values = new ArrayList<>();
        final HtmlValue value = new HtmlValue("", getString(R.string.layout_search_all_values), "", "", "", null, null);
        values.add(0, value);
        if (isInDependent) {
            values.addAll(mParameter.getHtmlValuesDescriptor().getHtmlValues());
        } else if (mState != null) {
            if (mParameter.getHtmlValuesDescriptor().hasHtmlValues()) {
                for (final HtmlValue htmlValue : mParameter.getHtmlValues()) {
                    if (mState.equals(htmlValue.getParentId())) {
                        values.add(htmlValue);
                    }
                }
            }
        } else {
            // A dependent parameter without state returns null, which makes onCreate show the
            // not-found placeholder instead.
            values = null;
        }
        return values;
    }

    /**
     * Pairs a value with its position in mValues so a selection survives adapter filtering.
     */
    private static class IndexedValue {

        final int index;
        final HtmlValue value;

        IndexedValue(final int index, final HtmlValue value) {
            this.index = index;
            this.value = value;
        }

        /**
         * The adapter both renders and filters by toString(), so this text is what is shown and
         * what the search field matches.
         */
        @Override
        public String toString() {
            return value.getValue();
        }

        public String getValue() {
            return value.getValue();
        }
    }

}
