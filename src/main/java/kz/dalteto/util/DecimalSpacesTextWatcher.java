/*
 * Once the text is longer than three characters, regroups the digits in a numeric field, and
 * reports the digits without spaces to the state listener.
 */
package kz.dalteto.util;

import android.text.Editable;

public class DecimalSpacesTextWatcher extends InputTextWatcher {
    boolean mSelfChanged = false;

    public DecimalSpacesTextWatcher(int position) {
        super(position);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: "1 23a4" becomes "1234", and only this cleaned text is passed to updateState.
        String clearText = s.toString().replaceAll("[^0-9 ]+", "").replaceAll(" ", "");
        if (s.length() > 3) {
            // the field is actually changed while adding the spaces
            // this is the way to avoid unnecessary recursive calls
            if (mSelfChanged) {
                return;
            }
            String formatted = AppUtils.formatDigits(clearText);
            // Set only around the replace; the nested call returns before updateState, so the
            // state is reported once, by the outer call.
            mSelfChanged = true;
            if (formatted != null) {
                s.replace(0, s.length(), formatted, 0, formatted.length());
            }
            mSelfChanged = false;
        }
        if (mStateHolder != null) {
            mStateHolder.updateState(clearText, mPosition);
        }
    }
}
