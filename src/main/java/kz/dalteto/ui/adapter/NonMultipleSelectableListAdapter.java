package kz.dalteto.ui.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import java.util.List;

import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.ui.widget.FilterableSpinner;

/**
 * Single-choice list of a FilterableSpinner dialog for one select parameter. The spinner fills
 * the rows; each row keeps its spinner position, where position 0 is the "nothing selected"
 * placeholder and position i stands for the parameter's value i - 1.
 */
public class NonMultipleSelectableListAdapter extends ArrayAdapter<FilterableSpinner.IndexedValue> {

    @NonNull
    private final Parameter mParameter;

    public NonMultipleSelectableListAdapter(@NonNull Context context, @LayoutRes int resource,
                                            @NonNull Parameter parameter) {
        super(context, resource);
        mParameter = parameter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only a row that stands for one of the parameter's values can be chosen, so neither the
     * placeholder nor a row past the values is selectable.
     */
    @Override
    public boolean isEnabled(int position) {
        List<HtmlValue> values = mParameter.getHtmlValues();
        int index = getItem(position).getIndex();
        return values != null && index > 0 && index <= values.size();
    }
}
