/*
 * Extends the range row into a price filter with a from field, a to field and a switch that stores
 * a deal type. The state holds three slots: from, to, and the deal type at index 2. Typing a price
 * unchecks the switch, while turning the switch on or off empties any filled price field and sets
 * or removes the "deal-type" query. setUpData restores all three slots with the switch listener
 * detached, and convertToState builds the same three-slot array from a saved price map and
 * deal-type value.
 */
package kz.dalteto.ui.widget.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import kz.dalteto.R;
import kz.dalteto.data.QueryOp;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.DecimalSpacesTextWatcher;
import kz.dalteto.util.PriceInputFilter;

public class PriceInputViewHolder extends RangeInputViewHolder implements CompoundButton.OnCheckedChangeListener {

    /**
     * Index of the deal-type slot, after FROM_POSITION 0 and TO_POSITION 1.
     */
    private static final int DEAL_TYPE_POSITION = 2;
    private static final String DEAL_TYPE_FREE = "2";

    /**
     * Has no initializer, so the switch found by setUpUI during the parent constructor is not
     * overwritten afterwards.
     */
    private SwitchCompat mFreeSwitch;

    public PriceInputViewHolder(@NonNull View itemView) {
        super(itemView);
        // Assigned after the parent constructor, and setUpListeners reassigns it on each bind;
        // getEditViewText here strips spaces whatever its value.
        mIsDecimal = true;
    }


    @Override
    protected void setUpUI() {
        // One PriceInputFilter instance is shared by both fields.
        InputFilter[] mInputFilter = new InputFilter[]{new PriceInputFilter()};
        mLabel = itemView.findViewById(R.id.layout_search_input_price_tv_title);
        mEditText = itemView.findViewById(R.id.layout_search_input_price_et_from);
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mEditText.setFilters(mInputFilter);
        mRangeToEditText = itemView.findViewById(R.id.layout_search_input_price_et_to);
        mRangeToEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mRangeToEditText.setFilters(mInputFilter);
        mClear = itemView.findViewById(R.id.filter_parameter_button_clear_id);
        mFreeSwitch = itemView.findViewById(R.id.layout_search_input_price_switch_compat);
        mFreeSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void createState() {
        if (mState == null) {
            // Three slots; a shorter array is grown with Arrays.copyOf, which keeps existing
            // values and pads with null, e.g. ["100", "200"] becomes ["100", "200", null].
            mState = new String[3];
        } else if (mState.length < 3) {
            mState = Arrays.copyOf(mState, 3);
        }
    }


    @Override
    public void updateState(String text, int position) {
        if (mState == null || mState.length <= position) {
            return;
        }
        String paramName = mParameter.getName();
        int textLen = text.length();
        // Unlike the parent, non-empty text is saved again even when it equals the stored value.
        if (mState[position] != null && textLen == 0) {
            mState[position] = null;
            // Position 0 uses the range-from codes, any other position the range-to codes.
            saveState(mState, position == FROM_POSITION ? makeRemoveQueryOp(paramName, null) : makeRangeToRemoveQueryOp(paramName, null));
        } else if (textLen > 0) {
            // If the switch was on, unchecking it runs onCheckedChanged, which removes the deal
            // type before this slot is written.
            mFreeSwitch.setChecked(false);
            mState[position] = text;
            saveState(mState, position == FROM_POSITION ? makeSaveQueryOp(paramName, text)
                    : makeRangeToSaveQueryOp(paramName, text));
        }
        // Runs on every call, including empty text over an already empty slot.
        updateClearButtonVisibility();
        if (!text.isEmpty()) {
            if (position == FROM_POSITION) {
                mEditText.setError(validate(text, true));
            } else {
                mRangeToEditText.setError(validate(text, true));
            }
        }
    }

    @Override
    protected void initListeners() {
        // Does not call the parent, so both fields use DecimalSpacesTextWatcher and the separate
        // decimal watchers stay null; onRecycle's null checks skip them.
        mInputWatcher = new DecimalSpacesTextWatcher(FROM_POSITION);
        mToTextWatcher = new DecimalSpacesTextWatcher(TO_POSITION);
    }

    @Override
    protected void setUpData() {
        String fromText = "";
        mLabel.setText(mParameter.getFormLabel());
        if (mState != null && mState.length > 0) {
            fromText = mState[FROM_POSITION];
        }
        // Stored digits are formatted for display with AppUtils.formatDigits, while the raw slot
        // value is what gets validated.
        mEditText.setText(AppUtils.formatDigits(fromText));
        mEditText.setError(fromText != null && fromText.length() > 0 ? validate(fromText, false) : null);

        String toText = "";
        if (mState != null && mState.length > 1) {
            toText = mState[TO_POSITION];
        }
        mRangeToEditText.setText(AppUtils.formatDigits(toText));
        mRangeToEditText.setError(toText != null && toText.length() > 0 ? validate(toText, false) : null);

        updateClearButtonVisibility();
        // Replaces the input type set in setUpUI on every bind.
        mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        mRangeToEditText.setInputType(InputType.TYPE_CLASS_PHONE);

        // Detaching the listener keeps the restore from firing onCheckedChanged, which would empty
        // fields and save a deal-type query.
        mFreeSwitch.setOnCheckedChangeListener(null);
        if (mState != null && mState[DEAL_TYPE_POSITION] != null) {
            boolean isChecked = DEAL_TYPE_FREE.equals(mState[DEAL_TYPE_POSITION]);
            mFreeSwitch.setChecked(isChecked);
            // Example: deal type "2" checks the switch and hides the clear button, any other
            // stored value leaves it visible, and a null slot only unchecks the switch.
            mClear.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        } else {
            mFreeSwitch.setChecked(false);
        }
        mFreeSwitch.setOnCheckedChangeListener(this);
    }


    /**
     * These codes match RangeInputViewHolder's.
     */
    @Override
    protected QueryOp makeSaveQueryOp(String paramName, @Nullable String value) {
        return new QueryOp(QueryOp.ADD_RANGE_FROM, paramName, value);
    }

    @Override
    protected QueryOp makeRemoveQueryOp(String paramName, @Nullable String value) {
        return new QueryOp(QueryOp.REMOVE_RANGE_FROM, paramName, value);
    }

    @Override
    protected QueryOp makeRangeToSaveQueryOp(String paramName, @Nullable String value) {
        return new QueryOp(QueryOp.ADD_RANGE_TO, paramName, value);
    }

    @Override
    protected QueryOp makeRangeToRemoveQueryOp(String paramName, @Nullable String value) {
        return new QueryOp(QueryOp.REMOVE_RANGE_TO, paramName, value);
    }

    /**
     * Each field is emptied only when its slot holds a value. The deal type is then stored as "2"
     * or removed, using the same save/remove codes as InputViewHolder.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final String paramName = "deal-type";
        if (mState == null) {
            createState();
        }
        if (mState[FROM_POSITION] != null) {
            mEditText.setText("");
        }
        if (mState[TO_POSITION] != null) {
            mRangeToEditText.setText("");
        }
        // Slot 2 is updated before saveState so the saved array already holds the new deal type.
        mState[DEAL_TYPE_POSITION] = isChecked ? DEAL_TYPE_FREE : null;

        if (isChecked) {
            saveState(mState, new QueryOp(QueryOp.SET, paramName, DEAL_TYPE_FREE));
        } else {
            saveState(mState, new QueryOp(QueryOp.REMOVE, paramName, null));
        }
    }

    @Override
    protected String getEditViewText(EditText editView) {
        // Price text is always stripped of spaces, whatever mIsDecimal holds.
        return editView.getText().toString().replaceAll(" ", "");
    }

    @Nullable
    static String[] convertToState(@Nullable Object priceValue, @Nullable Object dealTypeValue) {
        String[] state = new String[3];
        if (priceValue instanceof Map) {
            Map priceMap = (Map) priceValue;
            if (priceMap.containsKey("from")) {
                state[FROM_POSITION] = priceMap.get("from").toString();
            }
            if (priceMap.containsKey("to")) {
                state[TO_POSITION] = priceMap.get("to").toString();
            }
            if (dealTypeValue != null) {
                state[DEAL_TYPE_POSITION] = dealTypeValue.toString();
            }
        } else {
            return null;
        }
        return state;
    }
}
