/*
 * Binds one choice parameter to a filterable spinner in a form and saves the chosen key with
 * saveState under the parameter's name. onBind first builds mHtmlValues, then builds the string
 * adapter from it and wraps it so that row 0 means no choice, then restores any saved key through
 * onBindState. onItemSelected maps a row back to an HtmlValue and saves its key. For "auto-marka"
 * and "auto-model" in a new-auto category, the values are cut down to those with hasProduced, so
 * rows, labels and keys come from mHtmlValues rather than the full descriptor.
 */
package kz.dalteto.ui.widget.post;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.HtmlValuesDescriptor;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.ui.adapter.NonMultipleSelectableListAdapter;
import kz.dalteto.ui.adapter.NothingSelectedSpinnerAdapter;
import kz.dalteto.ui.widget.FilterableSpinner;

public class SelectViewHolder extends BaseStateVH<Parameter, Object> implements AdapterView.OnItemSelectedListener {
    private final static String TAG = Logger.makeLogTag(SelectViewHolder.class.getSimpleName());

    private TextView mLabelTextView;
    private ImageView mIconImageView;
    private TextView mErrorTextView;
    protected FilterableSpinner mSpinner;
    /**
     * Set in onBind and cleared in onRecycle; the selection callbacks read it, so they expect a
     * bound holder.
     */
    protected Parameter mParameter;

    // Значения, отображаемые в списке (для новых авто — только выпускаемые)
    @NonNull
    private List<HtmlValue> mHtmlValues;

    public SelectViewHolder(@NonNull View itemView) {
        super(itemView);
        mLabelTextView = (TextView) itemView.findViewById(R.id.layout_post_selector_label);
        mSpinner = (FilterableSpinner) itemView.findViewById(R.id.layout_post_selector_spinner);
        mErrorTextView = (TextView) itemView.findViewById(R.id.layout_post_selector_error_text_view);
        mIconImageView = (ImageView) itemView.findViewById(R.id.layout_post_selector_arrow_image_view);

        mHtmlValues = new ArrayList<>();
    }

    @Override
    public void onBind(@NonNull Parameter params) {
        super.onBind(params);
        mParameter = params;

        // Вызываем до создания адаптера, тк он строится по mHtmlValues
        mHtmlValues = getHtmlValues();

        // A required parameter gets "*" after its label, e.g. "Price" becomes "Price*".
        String labelText = params.getFormLabel() + (params.isRequired() ? "*" : "");
        mLabelTextView.setText(labelText);
        mLabelTextView.setOnClickListener(this);
        mIconImageView.setOnClickListener(this);

        // The adapter may be a cached instance shared through mListener for this parameter name,
        // so its items are not rebuilt on every bind.
        ArrayAdapter<String> adapter = createAdapter(params);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        mSpinner.setAdapter(new NothingSelectedSpinnerAdapter(params, adapter, R.layout.layout_spinner_nothing_selected));

        mSpinner.setListAdapter(new NonMultipleSelectableListAdapter(
                itemView.getContext(),
                android.R.layout.simple_list_item_single_choice,
                params));
        // This counts the inner adapter, without the nothing-selected row, so with one value or
        // none the spinner is disabled.
        mSpinner.setEnabled(adapter.getCount() > 1);
        mSpinner.setOnItemSelectedListener(this);

        // A non-string stored value is matched against keys by its String.valueOf form.
        Object stateValue = getState(mParameter.getName());
        onBindState(stateValue != null ? String.valueOf(stateValue) : null);
    }

    @Override
    public void onBindError(@Nullable String errorText) {
        mErrorTextView.setText(errorText);
        mErrorTextView.setVisibility(TextUtils.isEmpty(errorText) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_post_selector_label:
            case R.id.layout_post_selector_arrow_image_view:
                onClickSpinner();
                break;
        }
    }

    /**
     * Label and arrow clicks both come here, so they open the same dropdown as tapping the
     * spinner; subclasses can override it.
     */
    protected void onClickSpinner() {
        mSpinner.performClick();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        HtmlValuesDescriptor values = mParameter.getHtmlValuesDescriptor();
        HtmlValue htmlValue = getSelectedHtmlValue(values, position);
        if (htmlValue != null) {
            String value = htmlValue.getKey();
            saveState(mParameter.getName(), value);
            onBindError(null);
            // The selected row view is restyled in place with two leading spaces and 14sp text,
            // then measured again so the new text and size take effect.
            TextView textView = (TextView) view;
            String textContent = "  " + htmlValue.getValue();
            textView.setText(textContent, TextView.BufferType.SPANNABLE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST);
            textView.measure(spec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        // Runs for every selection, row 0 included, so the filterable popup closes either way.
        mSpinner.dismiss();
    }

    @Nullable
    protected HtmlValue getSelectedHtmlValue(@NonNull HtmlValuesDescriptor values, int position) {
        // Row n maps to index n - 1 because row 0 is the no-choice row, e.g. row 3 gives index 2.
        // New-auto lists read the filtered mHtmlValues, other lists read the descriptor's full
        // list, and a descriptor with no values gives null.
        return isNewProducer() ? getSelectedAutoCarHtmlValue(position) :
                position > 0 && values.hasHtmlValues() ? values.getHtmlValues().get(position - 1) : null;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onRecycle() {
        // While the filterable popup is open, the holder keeps its adapters, listener and
        // parameter, so a choice made there still reaches onItemSelected.
        if (!mSpinner.isFilterablePopupShown()) {
            super.onRecycle();
            mSpinner.setOnItemSelectedListener(null);
            mSpinner.setAdapter(null);
            mSpinner.setListAdapter(null);
            itemView.setOnClickListener(null);
            mIconImageView.setOnClickListener(null);
            mParameter = null;
        }
    }

    @Nullable
    private HtmlValue getSelectedAutoCarHtmlValue(int position) {
        if (mHtmlValues == null) {
            mHtmlValues = getHtmlValues();
        }
        return position > 0 && mHtmlValues != null ? mHtmlValues.get(position - 1) : null;
    }

    /**
     * Reuses the weakly held adapter that mListener keeps per parameter name. When there is none,
     * or it has been collected, it builds one from getValues and stores a new weak reference.
     * Without mListener, a new adapter is built on each bind.
     */
    private ArrayAdapter<String> createAdapter(@NonNull Parameter params) {
        Reference<ArrayAdapter<String>> reference = null;
        if (mListener != null) {
            reference = mListener.getAdapterReference(params.getName());
        }
        ArrayAdapter<String> adapter;
        if (reference == null || reference.get() == null) {
            List<String> parameters = getValues(params);

            if (parameters == null) {
                adapter = new ArrayAdapter<>(itemView.getContext(), R.layout.layout_post_select_dropdown_item, new String[]{""});
            } else {
                adapter = new ArrayAdapter<>(itemView.getContext(), R.layout.layout_post_select_dropdown_item, parameters);
            }

            reference = new WeakReference<>(adapter);
            if (mListener != null) {
                mListener.putAdapterReference(params.getName(), reference);
            }

        } else {
            adapter = reference.get();
        }
        return adapter;
    }

    @NonNull
    private List<HtmlValue> getHtmlValues() {
        // A descriptor without a value list yields an empty list, so later size and index calls
        // need no null checks.
        List<HtmlValue> htmlValues = mParameter.getHtmlValuesDescriptor().getHtmlValues();
        if (htmlValues == null) {
            htmlValues = new ArrayList<>();
        }
        // Filtering keeps the original order, so index i here lines up with adapter item i.
        if (isNewProducer() && mParameter.getHtmlValuesDescriptor().hasHtmlValues()) {
            List<HtmlValue> newValues = new ArrayList<>();
            // Кладем только с hasProduced
            for (int i = 0; i < htmlValues.size(); ++i) {
                HtmlValue htmlValue = htmlValues.get(i);
                if (htmlValue.hasProduced()) {
                    newValues.add(htmlValue);
                }
            }
            htmlValues = newValues;
        }
        return htmlValues;
    }

    boolean isNewProducer() {
        // True only for the two car parameters named here, and only while mListener reports a
        // new-auto category. With no listener or no parameter it is false.
        return mParameter != null
                && ("auto-marka".equals(mParameter.getName()) || "auto-model".equals(mParameter.getName()))
                && mListener != null && mListener.isNewAutoCategory();
    }

    @NonNull
    protected List<String> getValues(Parameter params) {
        List<String> value = new ArrayList<>();
        for (int i = 0; i < mHtmlValues.size(); ++i) {
            HtmlValue htmlValue = mHtmlValues.get(i);
            if (isNewProducer() && params.getHtmlValuesDescriptor().hasHtmlValues()) {
                if (htmlValue.hasProduced()) {
                    value.add(htmlValue.getValue());
                }
            } else {
                value.add(htmlValue.getValue());
            }
        }
        return value;
    }

    /**
     * Selects the spinner row whose key equals the saved value. A null value leaves the spinner on
     * its current row.
     */
    protected void onBindState(@Nullable String stateValue) {
        SpinnerAdapter spinnerAdapter = mSpinner.getAdapter();
        if (stateValue != null) {
            List<String> keys = new ArrayList<>();

            // Если новое авто
            if (isNewProducer()) {
                keys = new ArrayList<>();
                for (int i = 0; i < mHtmlValues.size(); ++i) {
                    HtmlValue htmlValue = mHtmlValues.get(i);
                    if (htmlValue.hasProduced()) {
                        keys.add(htmlValue.getKey());
                    }
                }
            } else if (mParameter.getHtmlValuesDescriptor().getKeys() != null) {
                keys = mParameter.getHtmlValuesDescriptor().getKeys();
            }

            // An unknown key gives indexOf -1 and so position 0, the no-choice row. For example,
            // keys [a, b, c] with state "b" give position 2.
            int position = keys.indexOf(stateValue) + 1; // +1 drop 0 indexes, what is NothingSelected
            // A position past the adapter's rows is only logged and leaves the selection
            // unchanged.
            if (position >= 0 && position < spinnerAdapter.getCount()) {
                mSpinner.setSelection(position);
                mSpinner.setChecked(position);
            } else {
                Logger.e(TAG, "IndexOutOfBound in parameter: " + mParameter.getName() + ", position: " + position + ", state: " + stateValue);
            }
        }
    }
}
