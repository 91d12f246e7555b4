/*
 * Binds a free-text filter Parameter to an edit field whose edits become query operations. The
 * constructor finds the views and creates the input watcher and a one-slot state array.
 * onBindState fills the field from the state, then attaches the watcher, which calls updateState
 * with the text and its slot. updateState notifies the listener and saves changed text with a SET
 * or REMOVE query operation. It also updates the validation error and the clear button, and
 * onRecycle detaches the watcher.
 */
package kz.dalteto.ui.widget.filter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.R;
import kz.dalteto.data.QueryOp;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.InputTextWatcher;

public class TextSearchViewHolder extends BaseStatableVH<Parameter, String[]> implements InputTextWatcher.StateListener {

    private static final String HARDCODED_PARAMETER_TEXT = "text";
    /**
     * Delay passed with SET while multiline text does not end in a space.
     */
    protected static final long SEARCH_LONG_DELAY_MILLIS = 1500;

    protected EditText mEditText;
    protected InputTextWatcher mInputWatcher;
    protected boolean mIsMultiline;
    /**
     * One slot per input; slot 0 feeds the edit field.
     */
    protected String[] mState;

    public TextSearchViewHolder(@NonNull final View itemView) {
        super(itemView);
        setUpUI();
        initWatchers();
        // Runs after the views and watcher are set up; it gives mState a one-element array if none
        // was set.
        createState();
    }

    @Override
    public void onBind(@NonNull final Parameter item) {
        mParameter = item;
        mClear.setOnClickListener(this);
        final Context context = mClear.getContext();
        final int color = ContextCompat.getColor(context, R.color.app_grey_500);
        mClear.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onBindState(final String[] state) {
        // setUpData runs before setUpWatchers, so the watcher attached afterwards does not treat
        // the bound text as a user edit.
        mState = state;
        setUpData();
        setUpWatchers();
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        // Pairs with setUpWatchers, which adds the watcher again on each bind; without this, a
        // reused holder would stack watchers.
        if (mInputWatcher != null) {
            mInputWatcher.setStateListener(null);
            mEditText.removeTextChangedListener(mInputWatcher);
        }
    }

    @Override
    public void updateState(String text, int position) {
        String paramName = mParameter.getName();
        if (mListener != null) {
            // The listener hears of every text change, even when the slot check below returns
            // early.
            mListener.onHeaderClicked(TextSearchViewHolder.this, getAdapterPosition(), text, mEditText);
        }
        if (mState == null || mState.length <= position) {
            return;
        }
        // Cleared text removes the slot's value. Text equal to the stored value fails both
        // branches and saves nothing.
        if (mState[position] != null && text.length() == 0) {
            mState[position] = null;
            saveState(mState, makeRemoveQueryOp(paramName, null));
            updateClearButtonVisibility();
        } else if (text.length() > 0 && !text.equals(mState[position])) {
            mState[position] = text;
            if (mIsMultiline) {
                // For multiline input, a trailing space saves with no delay, so "red " saves at
                // once while "red" waits 1500 ms; single-line input uses the overload's -1 delay.
                if (text.charAt(text.length() - 1) == ' ') {
                    saveState(mState, makeSaveQueryOp(paramName, text, 0));
                } else {
                    saveState(mState, makeSaveQueryOp(paramName, text, SEARCH_LONG_DELAY_MILLIS));
                }
            } else {
                saveState(mState, makeSaveQueryOp(paramName, text));
            }
            updateClearButtonVisibility();
            mEditText.setError(validate(text));
        }
    }

    @Override
    public void createState() {
        if (mState == null) {
            mState = new String[1];
        }
    }

    protected void setUpUI() {
        mEditText = (EditText) itemView.findViewById(R.id.layout_search_text_edittext);
        mClear = (ImageView) itemView.findViewById(R.id.filter_parameter_button_clear_id);
    }

    /**
     * The clear button shows if any slot holds non-empty text.
     */
    protected void updateClearButtonVisibility() {
        int visibility = View.GONE;
        int length = 0;
        if (mState != null) {
            length = mState.length;
        }
        for (int i = 0; i < length; i++) {
            if (!TextUtils.isEmpty(mState[i])) {
                visibility = View.VISIBLE;
                break;
            }
        }
        mClear.setVisibility(visibility);
    }

    protected void setUpData() {
        String text = "";
        if (mState != null && mState.length > 0) {
            text = mState[0];
        }
        mEditText.setText(text);
        // Only non-empty text is validated; empty or null text clears any error.
        mEditText.setError(text != null && text.length() > 0 ? validate(text) : null);
        updateClearButtonVisibility();
    }

    protected void initWatchers() {
        mInputWatcher = new InputTextWatcher(0);
    }

    protected void setUpWatchers() {
        mInputWatcher.setStateListener(this);
        mEditText.addTextChangedListener(mInputWatcher);
    }

    @Override
    public void onClearClicked() {
        super.onClearClicked();
        mEditText.setText(null);
    }

    protected QueryOp makeSaveQueryOp(final String paramName, final String text) {
        return makeSaveQueryOp(paramName, text, -1);
    }

    protected QueryOp makeSaveQueryOp(final String paramName, final String text, long delayMillis) {
        // The last flag is true only for the parameter named "text".
        return new QueryOp(QueryOp.SET, paramName, text, delayMillis, HARDCODED_PARAMETER_TEXT.equals(paramName));
    }

    protected QueryOp makeRemoveQueryOp(final String paramName, final String text) {
        return new QueryOp(QueryOp.REMOVE, paramName, text, -1, HARDCODED_PARAMETER_TEXT.equals(paramName));
    }

    protected String validate(final String value) {
        return AppUtils.validate(mParameter, value, itemView.getContext());
    }

    @Nullable
    static String[] convertToState(@Nullable final Object value) {
        return value == null ? null : new String[] {String.valueOf(value)};
    }

}
