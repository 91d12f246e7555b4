/*
 * Binds a yes/no parameter to a switch and saves each toggle as a Boolean under the parameter's
 * name. onBind attaches the listener before restoring the stored value. When that value differs
 * from the switch's current state, setChecked calls onCheckedChanged, which saves it again.
 * onRecycle removes the listener so a recycled switch does not write through the cleared
 * mParameter.
 */
package kz.dalteto.ui.widget.post;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.R;

public class SwitchBoxViewHolder extends BaseStateVH<Parameter, Object> implements CompoundButton.OnCheckedChangeListener {
    protected SwitchCompat mSwitchCompat;
    private Parameter mParameter;

    public SwitchBoxViewHolder(@NonNull View itemView) {
        super(itemView);
        mSwitchCompat = (SwitchCompat) itemView.findViewById(R.id.layout_post_switch_compat);
    }

    @Override
    public void onBind(@NonNull Parameter item) {
        super.onBind(item);
        mParameter = item;
        mSwitchCompat.setOnCheckedChangeListener(this);
        mSwitchCompat.setText(mParameter.getFormLabel());
        Object stateValue = getState(mParameter.getName());
        boolean value = false;
        if (stateValue != null) {
            // Boolean.valueOf is true only for "true" in any letter case, so any other stored text
            // leaves the switch off.
            value = Boolean.valueOf(String.valueOf(stateValue));
        }
        mSwitchCompat.setChecked(value);
    }

    @Override
    public void onBindError(@Nullable String errorText) {
        mSwitchCompat.setError(errorText);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        mParameter = null;
        mSwitchCompat.setOnCheckedChangeListener(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        saveState(mParameter.getName(), b);
    }
}
