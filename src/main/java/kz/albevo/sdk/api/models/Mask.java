/*
 * Formats and checks text against a pattern in which `#` stands for one digit and every other
 * character is copied literally. `apply` fills the `#` slots from the digits of the input.
 * `isApplicable` tests whether a partly typed input still fits the pattern, and `isValid` tests a
 * complete one. The positions of " (", ") " and each dash are found once, at construction. Only
 * the pattern and the two parenthesis positions are parceled; the dash positions are recomputed
 * when the object is restored.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Mask implements Parcelable {
    public static final String FORMAT = "format";
    private static final char ZERO_SIGN = '0';
    private static final char NINE_SIGN = '9';
    private static final char NUMBER_SIGN = '#';
    private static final String UNDERSCORE = "_";

    /**
     * Searched with the spaces included, so a parenthesis without the neighbouring space is not
     * found and its position stays -1.
     */
    private static final String PARENTHESIS_OPEN = " (";
    private static final String PARENTHESIS_CLOSE = ") ";

    private final String mMask;
    private int mParenthesisOpen;
    private int mParenthesisClose;
    /**
     * Stays null, not empty, when the pattern has no dash.
     */
    private List<Integer> mDashes;

    public Mask(@NonNull String mask) {
        this.mMask = mask;
        mParenthesisOpen = mask.indexOf(PARENTHESIS_OPEN);
        mParenthesisClose = mask.indexOf(PARENTHESIS_CLOSE);
        initDashes();
    }

    /**
     * The dash list is not in the parcel, so it is rebuilt from the pattern.
     */
    protected Mask(Parcel in) {
        mMask = in.readString();
        mParenthesisOpen = in.readInt();
        mParenthesisClose = in.readInt();
        initDashes();
    }

    private void initDashes() {
        for (int i = 0; i < mMask.length(); i++) {
            if (mMask.charAt(i) == '-') {
                if (mDashes == null) {
                    mDashes = new ArrayList<>();
                }
                mDashes.add(i);
            }
        }
    }

    public int getParenthesisOpen() {
        return mParenthesisOpen;
    }

    public int getParenthesisClose() {
        return mParenthesisClose;
    }

    public List<Integer> getDashes() {
        return mDashes;
    }

    public @NonNull
    String getMask() {
        return mMask;
    }

    /**
     * Walks the pattern: literal characters are appended as-is, and each `#` consumes the next
     * digit of `phone` after `start`. Example: pattern "#-#" with "12" gives "1-2"; with "1" it
     * gives "1-", because literals are still appended after the digits run out. A digit at the
     * same index as an equal pattern character, or at an index past the pattern's end, is passed
     * over.
     */
    public @NonNull
    String apply(@NonNull String phone) {
        StringBuilder applied = new StringBuilder();
        int start = 0;

        for (int i = 0; i < mMask.length(); i++) {
            if (mMask.charAt(i) == NUMBER_SIGN) {
                for (int j = start; j < phone.length() && start < phone.length(); j++) {
                    if (phone.charAt(j) >= ZERO_SIGN && phone.charAt(j) <= NINE_SIGN) {
                        if (j < mMask.length() && phone.charAt(j) != mMask.charAt(j)) {
                            applied.append(phone.charAt(j));
                            start = j + 1;
                            break;
                        }
                    }
                }
            } else {
                applied.append(mMask.charAt(i));
            }
        }

        return applied.toString();
    }

    /**
     * Underscores are stripped first, then each remaining character must equal the pattern
     * character at its index unless that is `#`. Example: against "#-#", "1_" becomes "1" and
     * fits, while "12" fails because '2' meets '-'.
     */
    public boolean isApplicable(@NonNull String striped) {
        if (striped.replace(UNDERSCORE, "").length() > mMask.length()) {
            return false;
        }
        for (int i = 0; i < striped.replace(UNDERSCORE, "").length(); i++) {
            if (striped.replace(UNDERSCORE, "").charAt(i) != mMask.charAt(i) &&
                    mMask.charAt(i) != NUMBER_SIGN) {
                return false;
            }
        }

        return true;
    }

    /**
     * Requires the exact pattern length; a `#` slot accepts any character here, not only a digit,
     * so "1x2" fails "#-#" only because 'x' meets '-'.
     */
    public boolean isValid(@NonNull String phone) {
        if (mMask.length() != phone.length()) {
            return false;
        }

        for (int i = 0; i < mMask.length(); i++) {
            if (phone.charAt(i) != mMask.charAt(i) && mMask.charAt(i) != NUMBER_SIGN) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the parcel constructor: pattern, open position, close position.
        dest.writeString(mMask);
        dest.writeInt(mParenthesisOpen);
        dest.writeInt(mParenthesisClose);
    }

    @Override
    public String toString() {
        return "Mask{" +
                "mMask='" + mMask + '\'' +
                ", mParenthesisOpen=" + mParenthesisOpen +
                ", mParenthesisClose=" + mParenthesisClose +
                ", mDashes=" + mDashes +
                '}';
    }

    public static final Parcelable.Creator<Mask> CREATOR = new Creator<Mask>() {
        @Override
        public Mask createFromParcel(Parcel in) {
            return new Mask(in);
        }

        @Override
        public Mask[] newArray(int size) {
            return new Mask[size];
        }
    };
}
