/*
 * Binds a price field to a parameter, keeping the typed text in holder state through a
 * decimal-spaces watcher and validating it on each update. The constructor installs a
 * PriceInputFilter, and onBind replaces it with a length filter when the parameter has a
 * NumberMaxValidator. updateState reads mParameter, which is set only between onBind and
 * onRecycle.
 */
package kz.dalteto.ui.widget.post;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.util.List;

import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.validators.NumberMaxValidator;
import kz.albevo.sdk.api.models.validators.Validator;
import kz.dalteto.R;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.DecimalSpacesTextWatcher;
import kz.dalteto.util.InputTextWatcher;
import kz.dalteto.util.PriceInputFilter;

public class PriceInputViewHolder extends BaseStateVH<Parameter, Object>
        implements InputTextWatcher.StateListener {

    private static final int DEFAULT_POSITION = 0;

    protected Parameter mParameter;

    private DecimalSpacesTextWatcher mPriceWatcher;

    private EditText mInputEditText;

    public PriceInputViewHolder(@NonNull View v) {
        super(v);

        mInputEditText = (EditText) v.findViewById(R.id.layout_post_input_edit_text);
        mInputEditText.setFilters(new InputFilter[]{new PriceInputFilter()});
        mPriceWatcher = new DecimalSpacesTextWatcher(DEFAULT_POSITION);
    }

    @Override
    public void onBind(@NonNull Parameter parameter) {
        super.onBind(parameter);

        mParameter = parameter;

        mPriceWatcher.setStateListener(this);
        mInputEditText.addTextChangedListener(mPriceWatcher);

        Object savedState = getState(mParameter.getName());
        String savedText = savedState != null ? String.valueOf(savedState) : null;
        // The watcher is already attached, so it also sees the restored text.
        mInputEditText.setText(savedText);

        // When a limit is found, the length filter replaces the current filters; otherwise the
        // filters from construction or an earlier bind stay.
        int maxLength = getMaxLength(parameter);
        if (maxLength != -1) {
            mInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
    }

    private int getMaxLength(Parameter parameter) {
        int length = -1;
        List<Validator> validators = parameter.getValidators();

        for (int i = 0; i < validators.size(); i++) {
            Validator validator = validators.get(i);
            if (validator instanceof NumberMaxValidator) {
                double value = ((NumberMaxValidator) validator).getValue();
                // The length is the digit count of the maximum in the default locale's integer
                // format, grouping separators included; 1000000 formats as 1,000,000 in an English
                // locale, giving 9.
                length = DecimalFormat.getIntegerInstance().format(value).length();
                break;
            }
        }

        return length;
    }

    @Override
    public void onBindError(@Nullable String error) {
        mInputEditText.setError(error);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        mParameter = null;

        mPriceWatcher.setStateListener(null);
        mInputEditText.removeTextChangedListener(mPriceWatcher);
    }

    @Override
    public void updateState(String aText, int aDelemeter) {
        if (!TextUtils.isEmpty(aText)) {
            saveState(mParameter.getName(), aText);

            Context context = itemView.getContext();
            onBindError(AppUtils.validate(mParameter, aText, context));
        } else {
            // Unlike InputViewHolder, empty text removes the stored key instead of saving null.
            removeState(mParameter.getName());
        }
    }

    @Override
    public void createState() {
        // nothing
    }

    protected void setInputText(@Nullable String text) {
        mInputEditText.setText(text);
    }

}
