/*
 * Holds the number checks the validators share. One parses any text Java accepts as a double. The
 * other scans character by character for an optional minus, digits and, when allowed, a single
 * decimal point.
 */
package kz.albevo.sdk.api.models.validators;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class ValidatorHelper {
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one; callers compare
     * against it to detect a failed parse.
     */
    static final double INVALID_RESULT = Double.MIN_VALUE;

    static double signedNumeric(@NonNull String rawValue) {
        double result = INVALID_RESULT;
        try {
            // A null argument makes parseDouble throw a NullPointerException, which is not caught
            // here, hence the non-null contract.
            result = Double.parseDouble(rawValue);
        } catch (NumberFormatException e) {
            // Should silently fail
        }
        return result;
    }

    static boolean isNumber(@Nullable String value, boolean unsigned, boolean floating) {
        boolean valid = false;
        if (value == null) {
            return valid;
        }
        int length = value.length();
        if (length < 1) {
            return valid;
        }

        int index = 0;
        if (value.charAt(0) == '-') {
            // Rejects a lone "-" and "-.", which contain no digit, and any minus at all when
            // unsigned is requested.
            if (unsigned || length == 1 || (length == 2 && value.charAt(1) == '.')) {
                return valid;
            }
            index = 1;
        } else if (length == 1 && value.charAt(0) == '.') {
            return valid;
        }

        int floatingPoints = 0;
        while (index < length) {
            char c = value.charAt(index);
            if (!(c >= '0' && c <= '9')) {
                // if is a floating number and current symbol is floating point
                if (floating && c == '.') {
                    floatingPoints++;
                    // A second point ends the scan, so "1.2.3" fails at its second '.'.
                    if (floatingPoints > 1) {
                        return valid;
                    }
                } else {
                    return valid;
                }
            }
            index++;
        }

        valid = true;
        return valid;
    }
}
