/*
 * Rejects an insertion whose whole text appears in FILTER_CHARACTERS, such as a lone '.' or '+'.
 */
package kz.dalteto.util;

import android.text.InputFilter;
import android.text.Spanned;

public class PriceInputFilter implements InputFilter {

    private static final String FILTER_CHARACTERS = ".+-()/;,*#N";

    private static final String EMPTY_STRING = "";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Containment is tested on the whole source, so a paste like "1." is kept; null accepts
        // the input unchanged.
        if (source != null && FILTER_CHARACTERS.contains(source.toString())) {
            return EMPTY_STRING;
        }
        return null;
    }
}
