/*
 * Extends the single-field row into a from/to range: slot FROM_POSITION is edited through the
 * parent's field and slot TO_POSITION through a second field with its own watchers and focus
 * listener. Each override calls the parent first and then repeats the step for the to field, so
 * both fields share one state array and one clear button. From-values are saved with the
 * range-from codes and to-values with the range-to codes. convertToState builds the two-slot array
 * from a saved map with "from" and "to" keys.
 */
package kz.dalteto.ui.widget.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import kz.dalteto.R;
import kz.dalteto.data.QueryOp;
import kz.dalteto.util.DecimalSpacesTextWatcher;
import kz.dalteto.util.InputTextWatcher;
import kz.dalteto.util.ParameterUtils;

public class RangeInputViewHolder extends InputViewHolder {
    public static final int FROM_POSITION = 0;
    public static final int TO_POSITION = 1;

    /**
     * These fields have no initializers, so the watchers built by initListeners during the parent
     * constructor survive.
     */
    protected InputTextWatcher mToTextWatcher;
    protected InputTextWatcher mToDecimalTextWatcher;

    protected EditText mRangeToEditText;

    protected boolean mIsToDecimal = false;

    /**
     * Like the parent's listener it validates only on focus loss with the full check, but sets the
     * error on the to field.
     */
    protected View.OnFocusChangeListener mToFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                String text = getEditViewText((EditText) v);
                mRangeToEditText.setError(validate(text, hasFocus));
            }

        }
    };

    public RangeInputViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void updateState(String text, int position) {
        // The from field goes through the parent, whose makeSaveQueryOp and makeRemoveQueryOp
        // calls dispatch to the range overrides below.
        if (position == FROM_POSITION) {
            super.updateState(text, position);
        } else {
            String paramName = mParameter.getName();
            // Same rules as the parent: empty text removes only a held value, and repeated text is
            // not saved again.
            if (mState[position] != null && text.length() == 0) {
                mState[position] = null;
                saveState(mState, makeRangeToRemoveQueryOp(paramName, null));
                updateClearButtonVisibility();
            } else if (text.length() > 0 && !(text.equals(mState[position]))) {
                mState[position] = text;
                saveState(mState, makeRangeToSaveQueryOp(paramName, text));
                updateClearButtonVisibility();
                mRangeToEditText.setError(validate(text, true));

            }
        }
    }

    @Override
    public void createState() {
        if (mState == null) {
            // Two slots; a one-slot array is widened with Arrays.copyOf, keeping its from value.
            mState = new String[2];
        } else if (mState.length < 2) {
            mState = Arrays.copyOf(mState, 2);
        }
    }

    @Override
    protected void setUpUI() {
        mLabel = itemView.findViewById(R.id.layout_search_input_range_tv_title);
        mEditText = itemView.findViewById(R.id.layout_search_input_range_et_from);
        mEditText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mRangeToEditText = itemView.findViewById(R.id.layout_search_input_range_et_to);
        mRangeToEditText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mClear = itemView.findViewById(R.id.filter_parameter_button_clear_id);
    }

    @Override
    protected void initListeners() {
        // The parent creates the from-field watchers (0); the to-field watchers are built with
        // TO_POSITION.
        super.initListeners();
        mToTextWatcher = new InputTextWatcher(TO_POSITION);
        mToDecimalTextWatcher = new DecimalSpacesTextWatcher(TO_POSITION);
    }

    @Override
    protected void setUpListeners() {
        super.setUpListeners();
        // Uses the same name test as the parent, so both fields get the same kind of watcher.
        if (ParameterUtils.sIncludedDecimalSpaces.contains(mParameter.getName())) {
            mToDecimalTextWatcher.setStateListener(this);
            mRangeToEditText.addTextChangedListener(mToDecimalTextWatcher);
        } else {
            mToTextWatcher.setStateListener(this);
            mRangeToEditText.addTextChangedListener(mToTextWatcher);
        }
        mRangeToEditText.setOnFocusChangeListener(mToFocusChangeListener);
    }

    @Override
    protected void setUpData() {
        // The parent fills the label and the from field. The to field comes from slot TO_POSITION,
        // and an empty value shows no error.
        super.setUpData();
        String toText = "";
        if (mState != null && mState.length > 1) {
            toText = mState[TO_POSITION];
        }
        mRangeToEditText.setText(toText);
        mRangeToEditText.setError(toText != null && toText.length() > 0 ? validate(toText, false) : null);
    }


    @Override
    public void onRecycle() {
        // The parent detaches the from-field listeners; this repeats it for the to field so a
        // reused view stops writing into the old state.
        super.onRecycle();
        if (mToTextWatcher != null) {
            mToTextWatcher.setStateListener(null);
            mRangeToEditText.removeTextChangedListener(mToTextWatcher);
        }
        if (mToDecimalTextWatcher != null) {
            mToDecimalTextWatcher.setStateListener(null);
            mRangeToEditText.removeTextChangedListener(mToDecimalTextWatcher);
        }
        mRangeToEditText.setOnFocusChangeListener(null);
        mIsToDecimal = false;
    }


    @Override
    public void onClearClicked() {
        super.onClearClicked();
        // Empties the to field after the parent has emptied the from field.
        mRangeToEditText.setText(null);
    }


    /**
     * Range rows use their own codes.
     */
    @Override
    protected QueryOp makeSaveQueryOp(String paramName, @Nullable String value) {
        return new QueryOp(QueryOp.ADD_RANGE_FROM, paramName, value);
    }

    @Override
    protected QueryOp makeRemoveQueryOp(String paramName, @Nullable String value) {
        return new QueryOp(QueryOp.REMOVE_RANGE_FROM, paramName, value);
    }

    protected QueryOp makeRangeToSaveQueryOp(String paramName, @Nullable String value) {
        return new QueryOp(QueryOp.ADD_RANGE_TO, paramName, value);
    }

    protected QueryOp makeRangeToRemoveQueryOp(String paramName, @Nullable String value) {
        return new QueryOp(QueryOp.REMOVE_RANGE_TO, paramName, value);
    }


    @Nullable
    static String[] convertToState(@Nullable Object value) {
        if (value != null && ((value instanceof Map))) {
            String[] state = new String[2];
            Map map = (Map) value;
            if (map.containsKey("from")) {
                state[FROM_POSITION] = map.get("from").toString();
            }
            if (map.containsKey("to")) {
                state[TO_POSITION] = map.get("to").toString();
            }
            return state;
        }
        return null;
    }

}
