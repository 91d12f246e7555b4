/*
 * A select row whose options depend on the value chosen in a parent parameter. On bind it finds
 * the parent through MarketApiClient, enables the spinner only when the parent has stored state,
 * and asks the host to subscribe it to the parent. Its options are the parameter's HTML values
 * whose parent id matches the parent's state, minus disabled ones. The code treats item i of that
 * list as spinner position i + 1.
 */
package kz.dalteto.ui.widget.post;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.HtmlValuesDescriptor;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.util.Utils;
import kz.dalteto.data.MarketApiClient;

public class DependentSelectViewHolder extends SelectViewHolder {

    private static final int SPINNER_MIN_COUNT = 0;

    /**
     * Raw key on an HtmlValue; an option whose flag converts to 1 is left out of the dependent
     * list.
     */
    private static final String IS_DISABLED = "isDisabled";

    public DependentSelectViewHolder(@NonNull View v) {
        super(v);
    }

    @Override
    public void onBind(@NonNull Parameter parameter) {
        super.onBind(parameter);

        if (parameter.getParentId() != Parameter.DEFAULT_PARENT_ID) {
            setDependency(parameter);
        }
    }

    @Override
    protected void onBindState(@Nullable String state) {
        // The saved state is an option key. A match at list index i selects position i + 1, but
        // only if the adapter has more than i + 1 items; for example, a match at index 2 needs at
        // least 4 items.
        if (state != null) {
            List<HtmlValue> dependentValues = getDependentHtmlValues(mParameter);
            for (int i = 0; i < dependentValues.size(); ++i) {
                if (state.equals(dependentValues.get(i).getKey())) {
                    if (mSpinner.getAdapter().getCount() > i + 1) {
                        mSpinner.setSelection(i + 1);
                        mSpinner.setChecked(i + 1);
                        break;
                    }
                }
            }
        }

        // The spinner is enabled only when the adapter is not empty and its first item prints as
        // non-empty text; String.valueOf turns a null item into "null", which counts as non-empty.
        SpinnerAdapter spinnerAdapter = mSpinner.getAdapter();
        if (spinnerAdapter.getCount() > SPINNER_MIN_COUNT && !TextUtils.isEmpty(String.valueOf(spinnerAdapter.getItem(0)))) {
            mSpinner.setEnabled(true);
        } else {
            mSpinner.setEnabled(false);
        }
    }

    @Override
    protected void onClickSpinner() {
        if (!mSpinner.isEnabled()) {
            return;
        }

        super.onClickSpinner();
    }

    @NonNull
    @Override
    protected List<String> getValues(Parameter aParameter) {
        List<HtmlValue> htmlValues = getDependentHtmlValues(aParameter);

        List<String> result;
        // With no parent state or no matching options, the list falls back to the base values.
        if (htmlValues.isEmpty()) {
            result = super.getValues(aParameter);
        } else {
            result = new ArrayList<>();
            for (HtmlValue htmlValue : htmlValues) {
                result.add(htmlValue.getValue());
            }
        }

        return result;
    }

    @Nullable
    @Override
    protected HtmlValue getSelectedHtmlValue(@NonNull HtmlValuesDescriptor htmlValuesDescriptor, int position) {
        HtmlValue selectedValue;
        List<HtmlValue> htmlValues = getDependentHtmlValues(mParameter);
        // Position 0 with a single dependent option picks that option and marks position 1
        // checked. A positive position maps to list index position - 1, so position 3 gives index
        // 2. Any other case uses the base lookup.
        if (position == 0 && htmlValues.size() == 1) {
            mSpinner.setChecked(position + 1);
            selectedValue = htmlValues.get(position);
        } else if (position > 0 && htmlValues.size() > 0) {
            selectedValue = htmlValues.get(position - 1);
        } else {
            selectedValue = super.getSelectedHtmlValue(htmlValuesDescriptor, position);
        }

        return selectedValue;
    }

    @Nullable
    private Object getParentState(@NonNull Parameter parameter) {
        // Returns this holder's stored state under the parent parameter's name, or null when there
        // is no parent id or the parent can't be found.
        if (parameter.getParentId() != Parameter.DEFAULT_PARENT_ID) {
            MarketApiClient api = MarketApiClient.getMarketInstance();
            Parameter parentParameter = api.getParameter(parameter.getParentId());
            if (parentParameter != null) {
                return getState(parentParameter.getName());
            }
        }
        return null;
    }

    private void setDependency(@NonNull Parameter parameter) {
        MarketApiClient api = MarketApiClient.getMarketInstance();
        Parameter parentParameter = api.getParameter(parameter.getParentId());
        if (parentParameter != null) {
            Object parenState = getState(parentParameter.getName());

            mSpinner.setEnabled(parenState != null);

            // Subscribes only when the host says this parent name is not yet subscribed.
            if (mListener != null && !mListener.isSubscribed(parentParameter.getName())) {
                mListener.subscribeDependent(parentParameter.getName(), getAdapterPosition());
            }
        }
    }

    @NonNull
    private List<HtmlValue> getDependentHtmlValues(@NonNull Parameter parameter) {
        List<HtmlValue> result = new ArrayList<>();

        Object parentState = getParentState(parameter);
        if (parentState != null && parameter.getHtmlValuesDescriptor().hasHtmlValues()) {
            // The parent state is compared as text, so an Integer state of 5 matches an option
            // parent id of "5".
            String selectedParentId = parentState + "";

            List<HtmlValue> values = parameter.getHtmlValues();

            for (HtmlValue htmlValue : values) {
                Object isDisabled = htmlValue.getRawValue(IS_DISABLED);
                if (isDisabled != null && Utils.convertToInt(isDisabled, -1) == 1) {
                    continue;
                }

                // When isNewProducer is true, an option must also report hasProduced to be kept.
                if (isNewProducer()) {
                    if (selectedParentId.equals(htmlValue.getParentId()) && htmlValue.hasProduced()) {
                        result.add(htmlValue);
                    }
                } else {
                    if (selectedParentId.equals(htmlValue.getParentId())) {
                        result.add(htmlValue);
                    }
                }
            }
        }

        return result;
    }

}
