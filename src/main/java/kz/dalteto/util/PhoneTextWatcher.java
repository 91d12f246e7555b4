/*
 * Formats a phone number in editable text while the user types, driven by a Mask looked up in the
 * database for the current text. beforeTextChanged records the old length in mLength, and
 * afterTextChanged compares it with the new length to tell typing from deleting. Most steps in
 * afterTextChanged make a single change and return, because every change to the Editable triggers
 * the watcher again, so the text settles over several nested calls. The chosen mask persists in
 * mLastSelectedMask between edits and is reported through the optional Callback.
 */
package kz.dalteto.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.List;

import kz.albevo.sdk.api.models.Mask;
import kz.albevo.sdk.database.DatabaseManager;

/**
 * Watcher маски телефона. Применяет к строке заданную в фильтре маску.
 *
 * TODO провести рефакторинг этого класса
 */
public class PhoneTextWatcher implements TextWatcher {

    /**
     * Text length before the current edit, written by beforeTextChanged.
     */
    private int mLength;

    @NonNull
    private Mask mDefaultMask;

    @Nullable
    private Callback mCallback;

    /**
     * Mask in effect; it is replaced only when the database lookup returns something, by the
     * default-mask fallback, or through setLastSelectedMask, so a failed lookup keeps the previous
     * mask.
     */
    private Mask mLastSelectedMask;

    public PhoneTextWatcher(@NonNull Mask phoneMask) {
        mDefaultMask = phoneMask;
    }

    public void setCallback(@Nullable Callback callback) {
        mCallback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        mLength = s.length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String stringValue = s.toString();
        //отвергаем всё что не имеет отношение к цифрам и разрешённым знакам
        for (int i = 1; i < stringValue.length(); i++) {
            // Index 0 is not checked, which leaves room for the leading plus; the first disallowed
            // character is removed and the nested call rechecks the rest.
            char c = stringValue.charAt(i);
            if (((c < '0') || (c > '9')) && c != '(' && c != ')' && c != ' ' && c != '-') {
                s.delete(i, i + 1);
                return;
            }
        }
        /*мы ищем номер в базе и не важно сколько цифр введено лишь бы совпадение до тех пор пока не ошибемся*/
        List<Mask> masks = DatabaseManager.getInstance().getMasks(stringValue);
        // The first mask returned wins; an empty result keeps whichever mask was chosen before.
        if (!masks.isEmpty()) {
            mLastSelectedMask = masks.get(0);
        }

        // With no mask chosen yet, the text is left unformatted and the callback gets a null mask.
        if (mLastSelectedMask == null) {
            if (mCallback != null) {
                mCallback.afterTextChanged(s, null);
            }
            return;
        }

        // Equal first and last plus positions mean zero or one plus; a second plus is removed, and
        // a missing one is inserted at the start.
        int positionOfPlusOne = stringValue.indexOf('+');
        int positionOfPlusTwo = stringValue.lastIndexOf('+');
        //отвергаем введение больше 1 числа +
        if (positionOfPlusOne != positionOfPlusTwo) {
            s.delete(positionOfPlusTwo, positionOfPlusTwo + 1);
            return;
        } else if (positionOfPlusOne < 0) {
            s.insert(0, "+");
            return;
        }

        //если плюс не 0 первый знак удаляем предыдущий ввод
        if (positionOfPlusOne != 0) {
            // Anything typed before the plus is dropped, e.g. "7+7" becomes "+7".
            s.delete(0, positionOfPlusOne);
            return;
        }

        //обрабатываем главный функционал маски
        for (int i = 0; i < stringValue.length(); i++) {
            char c = stringValue.charAt(i);

            // Separators must sit where the insertion step below puts them: '(' at
            // getParenthesisOpen() + 1, ')' at getParenthesisClose() and '-' at one of
            // getDashes(); any stray one is deleted.
            if (c == '(' && i != mLastSelectedMask.getParenthesisOpen() + 1) {
                s.delete(i, i + 1);
                return;
            }

            if (c == ')' && i != mLastSelectedMask.getParenthesisClose()) {
                s.delete(i, i + 1);
                return;
            }

            if (c == '-') {
                if (mLastSelectedMask.getDashes() == null) {
                    s.delete(i, i + 1);
                    return;
                } else {
                    boolean flag = false;
                    List<Integer> dashes = mLastSelectedMask.getDashes();
                    for (Integer index : dashes) {
                        if (i == index) {
                            flag = true;
                        }
                    }

                    if (!flag) {
                        s.delete(i, i + 1);
                        return;
                    }
                }
            }
        }

        // Growth means typing. When the new length reaches a separator slot, the separator goes in
        // before the just-typed character: if getParenthesisOpen() returned 3, typing the fourth
        // character of "+777" yields "+77 (7", putting '(' at index 4 as checked above.
        if (mLength < s.length()) {
            if (s.length() == mLastSelectedMask.getParenthesisOpen() + 1) {
                s.replace(s.length() - 1, s.length() - 1, " (");
                return;
            }

            if (s.length() == mLastSelectedMask.getParenthesisClose() + 1) {
                s.replace(s.length() - 1, s.length() - 1, ") ");
                return;
            }

            if (mLastSelectedMask.getDashes() != null) {
                List<Integer> dashes = mLastSelectedMask.getDashes();
                for (Integer index : dashes) {
                    if (s.length() == index + 1) {
                        s.replace(s.length() - 1, s.length() - 1, "-");
                        return;
                    }
                }
            }
        } else if (s.length() != 0) {
            // On deletion, a trailing '-' is removed, and a trailing ')' or space is removed
            // together with the character before it; e.g. deleting the 4 from "+7 (123) 4" leaves
            // "+7 (123".
            if (mLength > s.length()) {
                int lastPosition = s.length() - 1;

                if (s.charAt(lastPosition) == '-'){
                    s.delete(lastPosition, s.length());
                    return;
                }

                if ((lastPosition - 1) >= 0 &&(s.charAt(lastPosition) == ')' || s.charAt(lastPosition) == ' ')) {
                    s.delete(lastPosition - 1, s.length());
                    return;
                }
            }
        } else if (s.length() == 0) {
            s.append('+');
            return;
        }

        // Text that no longer fits the mask is cut to the mask's length if it is longer; otherwise
        // it is reformatted with the default mask, which becomes the current mask.
        if (!mLastSelectedMask.isApplicable(stringValue)) {
            // строка длиннее маски — обрезаем лишнее
            if (stringValue.length() > mLastSelectedMask.getMask().length()) {
                s.delete(mLastSelectedMask.getMask().length(), stringValue.length());
            } else {
                String after = mDefaultMask.apply(stringValue);
                mLastSelectedMask = mDefaultMask;
                s.replace(0, s.length(), after);
            }
        } else if (mCallback != null) {
            mCallback.setError(null);
        }

      // Every pass that reaches this point reports the current mask, even after the trimming or
      // reformatting above.
      if (mCallback != null) {
            mCallback.afterTextChanged(s, mLastSelectedMask);
        }
    }

    public void setLastSelectedMask(@Nullable Mask lastSelectedMask) {
        mLastSelectedMask = lastSelectedMask;
    }

    public Mask getLastSelectedMask() {
        return mLastSelectedMask;
    }

    /**
     * Колбэк для прокидывния наружу изменений.
     */
    public interface Callback {

        /**
         * Receives the text after a pass, with null when no mask has been chosen yet.
         */
        void afterTextChanged(Editable s, @Nullable Mask applicableMask);

        /**
         * Called with null when the text fits the current mask.
         */
        void setError(@Nullable String error);
    }


}
