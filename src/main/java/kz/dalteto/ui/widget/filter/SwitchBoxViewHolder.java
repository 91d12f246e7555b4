/*
 * Binds a boolean filter Parameter to a switch and turns its toggles into query operations. onBind
 * picks the label and registers the holder as the change listener, and onBindState checks or
 * unchecks the switch. onCheckedChanged saves or removes the state and issues SET with 1 or REMOVE
 * for the parameter name. convertToState turns a stored value back into a checked flag.
 */
package kz.dalteto.ui.widget.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import java.util.List;

import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.data.QueryOp;

public class SwitchBoxViewHolder extends BaseStatableVH<Parameter, Boolean>
        implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = Logger.makeLogTag("SwitchBoxViewHolder");

    protected SwitchCompat mSwitchCompat;

    /**
     * Value sent with SET, and the one convertToState recognises as checked.
     */
    private static final int CHECKED_STATE = 1;

    public SwitchBoxViewHolder(@NonNull final View itemView) {
        super(itemView);
        mSwitchCompat = (SwitchCompat) itemView.findViewById(R.id.layout_search_switch_compat);
    }

    @Override
    public void onBind(@NonNull final Parameter item) {
        mParameter = item;
        // Two parameter names get app strings instead of their form label.
        if ("hasphoto".equals(item.getName())) {
            mSwitchCompat.setText(mSwitchCompat.getContext().getString(R.string.fragment_filters_with_photo_only));
        } else if ("interested-in-exchange".equals(item.getName())) {
            mSwitchCompat.setText(mSwitchCompat.getContext().getString(R.string.fragment_filters_exchange));
        } else {
            mSwitchCompat.setText(item.getFormLabel());
        }
        mSwitchCompat.setOnCheckedChangeListener(this);
    }


    @Override
    public void onBindState(final Boolean state) {
        // mState is assigned before setChecked, so the change listener finds it already TRUE and
        // sends no second SET.
        if (state != null) {
            mState = state;
            mSwitchCompat.setChecked(mState);
        } else {
            mSwitchCompat.setChecked(false);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        String paramName = mParameter.getName();
        // Unchecking always removes the state and sends REMOVE; checking sends SET only when the
        // state is not already TRUE.
        if (!isChecked) {
            removeState();
            performQueryOperation(new QueryOp(QueryOp.REMOVE, paramName, null));
        } else if (!Boolean.TRUE.equals(mState)){
            saveState(true);
            performQueryOperation(new QueryOp(QueryOp.SET, paramName, CHECKED_STATE));
        }
    }

    /**
     * Returns true for "1". Any other number, or a non-number, falls back to matching an entry's
     * English value, so "0" is true only if some entry's getValueEn() is "0". A non-numeric value
     * also logs the parse error.
     */
    static boolean convertToState(@NonNull final Parameter parameter, @Nullable final Object value) {
        if (value == null) {
            return false;
        }
        List<HtmlValue> htmlValues = parameter.getHtmlValues();
        String element = String.valueOf(value);
        try {
            int checked = Integer.parseInt(element);
            if (checked == CHECKED_STATE) {
                return true;
            }
        } catch (NumberFormatException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
        }
        if (htmlValues != null) {
            for (int i = 0; i < htmlValues.size(); i++) {
                HtmlValue htmlValue = htmlValues.get(i);
                String tempValue = htmlValue.getValueEn();
                if (element.equals(tempValue)) {
                    return true;
                }
            }
        }
        return false;
    }

}
