/*
 * A price field with two deal-type radio buttons, where a typed price and a radio choice exclude
 * each other. Checking a radio clears the price and stores its code under "deal-type". Typing a
 * price clears the radios and stores code "1". A bound error is shown only while no radio is
 * checked.
 */
package kz.dalteto.ui.widget.post;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.R;

public class PriceDealViewHolder extends PriceInputViewHolder
        implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup mDealGroup;
    private RadioButton mDealFree;
    private RadioButton mDealNegotiate;

    /**
     * Set to false only around the clearCheck in updateState, so onCheckedChanged keeps the price
     * text that was typed.
     */
    private boolean mShouldClearText = true;

    public PriceDealViewHolder(@NonNull View v) {
        super(v);

        mDealGroup = (RadioGroup) v.findViewById(R.id.layout_post_price_deal_type_group);
        mDealFree = (RadioButton) v.findViewById(R.id.layout_post_price_deal_type_free);
        mDealNegotiate = (RadioButton) v.findViewById(R.id.layout_post_price_deal_type_negotiate);
    }

    @Override
    public void onBind(@NonNull Parameter parameter) {
        super.onBind(parameter);

        // Attached before the radios are restored, so restoring a checked button runs
        // onCheckedChanged, which clears the price and saves the same code again.
        mDealGroup.setOnCheckedChangeListener(this);

        // "2" checks free and "4" checks negotiate; any other code, such as "1", leaves both
        // buttons unchecked.
        Object state = getState("deal-type");
        if (state != null) {
            String dealState = String.valueOf(state);
            mDealFree.setChecked(dealState.equals("2"));
            mDealNegotiate.setChecked(dealState.equals("4"));
        } else {
            mDealGroup.clearCheck();
        }
    }

    @Override
    public void onBindError(@Nullable String error) {
        // A checked deal type replaces the price, so its error is cleared instead.
        if (mDealGroup.getCheckedRadioButtonId() != -1) {
            super.onBindError(null);
        } else {
            super.onBindError(error);
        }
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        mDealGroup.setOnCheckedChangeListener(null);
    }

    @Override
    public void updateState(String aText, int aDelemeter) {
        super.updateState(aText, aDelemeter);

        if (!TextUtils.isEmpty(aText)) {
            // keep the entered text while the radio selection is cleared
            mShouldClearText = false;
            mDealGroup.clearCheck();
            mShouldClearText = true;
            // force save state
            saveState("deal-type", "1");
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId != -1) {
            if (mShouldClearText) {
                setInputText(null);
            }

            // Any checked id other than the free button maps to "4".
            String dealType = checkedId == mDealFree.getId() ? "2" : "4";
            saveState("deal-type", dealType);
        }
    }
}
