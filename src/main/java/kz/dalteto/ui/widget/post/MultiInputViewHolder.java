/*
 * Multi-line form of the input row. After the base bind, it forces multi-line capitalised text for
 * any parameter type and turns on the length counter for each LengthMaxValidator; the last one
 * sets the limit.
 */
package kz.dalteto.ui.widget.post;

import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.View;

import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.validators.LengthMaxValidator;
import kz.albevo.sdk.api.models.validators.Validator;
import kz.dalteto.R;

public class MultiInputViewHolder extends InputViewHolder {

    public MultiInputViewHolder(@NonNull View v) {
        super(v);

        mInputEditText.setContentDescription(v.getContext().getString(R.string.layout_post_multi_line_description));
    }

    @Override
    public void onBind(@NonNull Parameter parameter) {
        super.onBind(parameter);

        mInputEditText.setSingleLine(false);
        mInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Unlike the base setValidator, this loop doesn't check the parameter type and adds no
        // length filter of its own.
        for (Validator validator : parameter.getValidators()) {
            if (validator instanceof LengthMaxValidator) {
                int length = (int) ((LengthMaxValidator) validator).getValue();
                mTextInputLayout.setCounterEnabled(true);
                mTextInputLayout.setCounterMaxLength(length);
            }
        }
    }

}
