/*
 * Forwards a text field's edits to an optional StateListener: createState before each change, and
 * updateState after it with the whole new text and the field's position. With no listener set,
 * each callback does nothing. Subclasses override afterTextChanged to change what is reported.
 */
package kz.dalteto.util;

import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;

public class InputTextWatcher implements TextWatcher {
    @Nullable
    protected StateListener mStateHolder;
    /**
     * Fixed at construction; it tells the listener which field the text belongs to.
     */
    protected int mPosition;

    public InputTextWatcher(int position) {
        mPosition = position;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        if (mStateHolder != null) {
            mStateHolder.createState();
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (mStateHolder != null) {
            mStateHolder.updateState(editable.toString(), mPosition);
        }
    }

    public void setStateListener(StateListener stateHolder) {
        mStateHolder = stateHolder;
    }

    public interface StateListener {
        void createState();

        void updateState(String text, int position);
    }
}
