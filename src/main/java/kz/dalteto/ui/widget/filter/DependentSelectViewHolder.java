/*
 * Select field whose choices depend on a parent field. setEnabled receives the parent's value, and
 * an empty or null value resets the selection and disables the field. convertToState maps a stored
 * value to its position among the values that share its parent.
 */
package kz.dalteto.ui.widget.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.Parameter;

/**
 * Поле выбора параметра товара, зависящее от родительского поля
 * Без значения родительского поля сбрасывается и отключается
 */
public class DependentSelectViewHolder extends SelectViewHolder {

    public DependentSelectViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void setEnabled(@Nullable String s) {
        if (TextUtils.isEmpty(s)) {
            onBindState(null);
            mTextView.setEnabled(false);
        } else {
            mTextView.setEnabled(true);
        }
    }

    /**
     * Returns the 1-based position of the stored value among values with the same parent id, or -1
     * for a null state or a null value list. Both loops stop at the first value with no parent id.
     * Example: parents A,B,A with valueEn x,y,z and state "z": the first loop sets lastParent to
     * A, and the second loop counts x and then z, returning 2.
     */
    public static int convertToState(@NonNull Parameter p, @Nullable Object stateObject) {
        int position = -1;
        if (stateObject != null) {
            List<HtmlValue> values = p.getHtmlValues();
            if (values != null) {
                String value = String.valueOf(stateObject);

                String lastParent = "";
                for (int i = 0; i < values.size(); i++) {
                    HtmlValue htmlValue = values.get(i);
                    String parent = htmlValue.getParentId();
                    if (parent == null) {
                        break;
                    }
                    String val = htmlValue.getValueEn();
                    // A later match overwrites lastParent, so the last occurrence decides the
                    // parent.
                    if (value.equals(val)) {
                        lastParent = parent;
                    }
                }

                for (int i = 0; i < values.size(); i++) {
                    HtmlValue htmlValue = values.get(i);
                    String parent = htmlValue.getParentId();
                    if (parent == null) {
                        return position;
                    }
                    String val = htmlValue.getValueEn();
                    if (parent.equals(lastParent)) {
                        position++;
                        if (value.equals(val)) {
                            return ++position;
                        }
                    }
                }
            }
        }
        return position;
    }
}
