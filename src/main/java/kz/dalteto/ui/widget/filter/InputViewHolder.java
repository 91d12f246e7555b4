/*
 * Binds one filter parameter to a single text field and turns each edit into a query operation.
 * The constructor runs setUpUI, initListeners and createState, which subclasses override. onBind
 * stores the parameter, then onBindState takes the state array, fills the field and only then
 * attaches a text watcher and a focus listener. Text reaches updateState through this holder's
 * StateListener role; updateState writes the state slot and calls saveState with a SET or REMOVE
 * operation. onRecycle detaches both watchers and the focus listener so a reused view stops
 * writing into the previous row's state.
 */
package kz.dalteto.ui.widget.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.R;
import kz.dalteto.data.QueryOp;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.DecimalSpacesTextWatcher;
import kz.dalteto.util.InputTextWatcher;
import kz.dalteto.util.ParameterUtils;

public class InputViewHolder extends BaseStatableVH<Parameter, String[]> implements InputTextWatcher.StateListener {

    /**
     * Delay passed with a multiline save whose text does not end in a space; text ending in a
     * space is sent with delay 0 instead.
     */
    protected static final long SEARCH_LONG_DELAY_MILLIS = 1500;
    protected EditText mEditText;
    protected InputTextWatcher mInputWatcher;
    protected InputTextWatcher mInputDecimalTextWatcher;
    /**
     * When true, updateState chooses the save delay from the last character of the text.
     */
    protected boolean mIsMultiline;
    /**
     * Set by setUpListeners to record which watcher is attached, so getEditViewText knows whether
     * to strip spaces.
     */
    protected boolean mIsDecimal = false;

    /**
     * Validates only when focus is lost, and passes hasFocus false so validate runs its full check
     * rather than the token-search rule.
     */
    protected View.OnFocusChangeListener mOnFocusChangeListener =  new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                String text = getEditViewText((EditText) v);
                mEditText.setError(validate(text, hasFocus));
            }
        }
    };

    public InputViewHolder(@NonNull View itemView) {
        super(itemView);
        // These three calls run before any subclass field initializers, so overrides keep only the
        // fields they assign that have no initializer of their own.
        setUpUI();
        initListeners();
        createState();
    }

    @Override
    public void createState() {
        // Keeps an existing array; a fresh row gets one slot for its single field.
        if (mState == null) {
            mState = new String[1];
        }
    }


    @Override
    public void onBind(@NonNull Parameter item) {
        mParameter = item;
        mClear.setOnClickListener(this);
    }

    @Override
    public void onBindState(String[] values) {
        // The array is kept by reference, so slot writes in updateState change the caller's array
        // too. setUpData fills the field before setUpListeners adds watchers, so writing the
        // stored text does not pass through them.
        mState = values;
        setUpData();
        setUpListeners();
    }


    @Override
    public void onRecycle() {
        super.onRecycle();
        if (mInputWatcher != null) {
            mInputWatcher.setStateListener(null);
            mEditText.removeTextChangedListener(mInputWatcher);
        }
        if (mInputDecimalTextWatcher != null) {
            mInputDecimalTextWatcher.setStateListener(null);
            mEditText.removeTextChangedListener(mInputDecimalTextWatcher);
        }
        mEditText.setOnFocusChangeListener(null);
    }


    @Override
    public void updateState(String text, int position) {
        String paramName = mParameter.getName();
        // Missing or too short state arrays are ignored rather than indexed.
        if (mState == null || mState.length <= position) {
            return;
        }
        // Emptying a field removes the parameter only when its slot held a value, and typing the
        // text already stored saves nothing again.
        if (mState[position] != null && text.length() == 0) {
            mState[position] = null;
            saveState(mState, makeRemoveQueryOp(paramName, null));
            updateClearButtonVisibility();
        } else if (text.length() > 0 && !(text.equals(mState[position]))) {
            mState[position] = text;
            if (mIsMultiline) {
                // Example: "red " saves with delay 0 and "red" with 1500 ms; single-line fields
                // use the default delay of -1.
                if (text.charAt(text.length() - 1) == ' ') {
                    saveState(mState, makeSaveQueryOp(paramName, text, 0));
                } else {
                    saveState(mState, makeSaveQueryOp(paramName, text, SEARCH_LONG_DELAY_MILLIS));
                }
            } else {
                saveState(mState, makeSaveQueryOp(paramName, text));
            }
            updateClearButtonVisibility();
            // Uses the token-search rule, so most parameters show no error while the user is
            // typing.
            mEditText.setError(validate(text, true));
        }
    }

    protected void setUpUI() {
        mLabel = itemView.findViewById(R.id.layout_search_input_title);
        mEditText = itemView.findViewById(R.id.layout_search_input_edittext);
        mEditText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }


    /**
     * The clear button is shown when any slot has non-empty text and hidden when every slot is
     * null or empty.
     */
    protected void updateClearButtonVisibility() {
        boolean hasData = false;
        if (mState != null) {
            int len = mState.length;
            for (int i = 0; i < len; i++) {
                if (!TextUtils.isEmpty(mState[i])) {
                    hasData = true;
                    break;
                }
            }
        }
        mClear.setVisibility(hasData ? View.VISIBLE : View.GONE);
    }


    protected void setUpData() {
        mLabel.setText(mParameter.getFormLabel());

        // A null slot 0 leaves fromText null; setText(null) then shows an empty field and the
        // error is cleared.
        String fromText = "";
        if (mState != null && mState.length > 0) {
            fromText = mState[0];
        }
        mEditText.setText(fromText);
        mEditText.setError(fromText != null && fromText.length() > 0 ? validate(fromText, false) : null);

        updateClearButtonVisibility();
    }

    protected void initListeners() {
        // Both watchers are built once per holder with position 0; setUpListeners attaches only
        // one of them on each bind.
        mInputWatcher = new InputTextWatcher(0);
        mInputDecimalTextWatcher = new DecimalSpacesTextWatcher(0);
    }

    protected void setUpListeners() {
        // Parameters whose names are in sIncludedDecimalSpaces get the decimal-spaces watcher, all
        // others the plain one.
        if (ParameterUtils.sIncludedDecimalSpaces.contains(mParameter.getName())) {
            mInputDecimalTextWatcher.setStateListener(this);
            mEditText.addTextChangedListener(mInputDecimalTextWatcher);
            mIsDecimal = true;
        } else {
            mInputWatcher.setStateListener(this);
            mEditText.addTextChangedListener(mInputWatcher);
            mIsDecimal = false;
        }
        mEditText.setOnFocusChangeListener(mOnFocusChangeListener);
    }

    @Override
    public void onClearClicked() {
        super.onClearClicked();
        // If the attached watcher passes the emptied text on, updateState removes the parameter
        // when its slot held a value.
        mEditText.setText(null);
    }


    protected QueryOp makeSaveQueryOp(String paramName, @Nullable String value) {
        // Plain saves carry a delay of -1, the same value removals use.
        return makeSaveQueryOp(paramName, value, -1);
    }

    protected QueryOp makeSaveQueryOp(String paramName, @Nullable String value, long delay) {
        return new QueryOp(QueryOp.SET, paramName, value, delay, false);
    }

    protected QueryOp makeRemoveQueryOp(String paramName, @Nullable String value) {
        return new QueryOp(QueryOp.REMOVE, paramName, value, -1L, false);
    }


    @Nullable
    protected String validate(@Nullable String text, boolean isTokenSearchEnable) {
        if (!AppUtils.isEmpty(text)) {
            if (isTokenSearchEnable) {
                if ("auto-god".equals(mParameter.getName()) && text.length() > 3) {
                    return AppUtils.validate(mParameter, text, itemView.getContext());
                }
            } else {
                return AppUtils.validate(mParameter, text, itemView.getContext());
            }
        }
        return null;
    }

    protected String getEditViewText(EditText editView) {
        String text;
        if (mIsDecimal) {
            // Spaces are removed for decimal fields, e.g. "1 500 000" becomes "1500000".
            text = editView.getText().toString().replaceAll(" ", "");
        } else {
            text = editView.getText().toString();
        }
        return text;
    }
}
