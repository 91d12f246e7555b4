/*
 * Binds a text or number field in a post form to a parameter and keeps the typed text in holder
 * state. On bind it attaches one of two text watchers, restores the saved text, and sets the hint,
 * keyboard type and validators. The watcher reports back through updateState, which saves the text
 * and shows the validation error. onRecycle detaches both watchers and their listeners. For the
 * year field in a new-auto category, it replaces any minimum validator with a minimum year.
 */
package kz.dalteto.ui.widget.post;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.HtmlValuesDescriptor;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.validators.LengthMaxValidator;
import kz.albevo.sdk.api.models.validators.NumberMinValidator;
import kz.albevo.sdk.api.models.validators.Validator;
import kz.dalteto.R;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.DecimalSpacesTextWatcher;
import kz.dalteto.util.InputTextWatcher;
import kz.dalteto.util.ParameterUtils;

public class InputViewHolder extends BaseStateVH
        <Parameter, Object>
        implements InputTextWatcher.StateListener {

    /**
     * Lowest year the new-car year validator accepts.
     */
    private static final double NEW_CAR_YEAR_MIN_VALUE = 2014.0;

    /**
     * Parameter name of the year field; only this field can get the new-car minimum.
     */
    private static final String PARAM_NEW_AUTO_YEAR = "auto-god";

    protected Parameter mParameter;

    /**
     * Both watchers are built once per holder and reused across binds; onBind attaches one of
     * them, chosen by parameter name.
     */
    private InputTextWatcher mInputTextWatcher;
    private InputTextWatcher mInputDecimalTextWatcher;

    protected TextInputLayout mTextInputLayout;
    protected MaterialEditText mInputEditText;

    /**
     * Set again on each bind, before setValidator reads it.
     */
    private boolean mIsAutoNewCar;

    /**
     * Created on the first new-car bind and then reused, so later binds add this same instance.
     */
    private NumberMinValidator mNewAutoCarYearValidator;

    public InputViewHolder(@NonNull View v) {
        super(v);

        mTextInputLayout = (TextInputLayout) v.findViewById(R.id.layout_post_input_layout);
        mInputEditText = (MaterialEditText) v.findViewById(R.id.layout_post_input_edit_text);
        mInputTextWatcher = new InputTextWatcher(0);
        mInputDecimalTextWatcher = new DecimalSpacesTextWatcher(0);
    }

    @Override
    public void onBind(@NonNull Parameter parameter) {
        super.onBind(parameter);

        mParameter = parameter;

        // Parameters named in ParameterUtils.sIncludedDecimalSpaces get the decimal-spaces
        // watcher; all others get the plain one.
        if (ParameterUtils.sIncludedDecimalSpaces.contains(mParameter.getName())) {
            mInputDecimalTextWatcher.setStateListener(this);
            mInputEditText.addTextChangedListener(mInputDecimalTextWatcher);
        } else {
            mInputTextWatcher.setStateListener(this);
            mInputEditText.addTextChangedListener(mInputTextWatcher);
        }

        String label = parameter.getFormLabel();
        if (parameter.isRequired()) {
            // A required parameter gets a trailing asterisk, so the label Price becomes Price*.
            label += "*";
        }

        mTextInputLayout.setHint(label);
        // A length filter left by the previous parameter goes before the text is set, so it cuts
        // neither the restored value nor new input.
        mInputEditText.setFilters(new InputFilter[0]);
        Object state = getState(mParameter.getName());
        // A watcher is already attached at this point, so it also sees the restored text.
        mInputEditText.setText(state != null ? String.valueOf(state) : null);
        // Starts off; setValidator turns it on only for a length limit on a STRING parameter.
        mTextInputLayout.setCounterEnabled(false);

        setInputType(parameter);

        // This must come after mParameter is set, because isForNewCar reads it, and before
        // setValidator, which reads the flag.
        mIsAutoNewCar = isForNewCar();

        if (mIsAutoNewCar && mNewAutoCarYearValidator == null) {
            mNewAutoCarYearValidator = new NumberMinValidator(NEW_CAR_YEAR_MIN_VALUE);
        }

        setValidator(parameter);
    }

    @Override
    public void onBindError(@Nullable String error) {
        mInputEditText.setError(error);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The clear goes through the attached watcher; updateState stores null for empty text.
        mInputEditText.setText(null);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        // The listeners are cleared as well, so this holder stops writing state under the old
        // parameter's name.
        mInputTextWatcher.setStateListener(null);
        mInputDecimalTextWatcher.setStateListener(null);
        mInputEditText.removeTextChangedListener(mInputTextWatcher);
        mInputEditText.removeTextChangedListener(mInputDecimalTextWatcher);
    }

    @Override
    public void updateState(String aText, int aDelemeter) {
        // Non-empty text is saved and validated at once, which sets or clears the field error.
        // Empty text stores null instead of removing the key.
        if (!TextUtils.isEmpty(aText)) {
            saveState(mParameter.getName(), aText);

            Context context = itemView.getContext();
            mInputEditText.setError(AppUtils.validate(mParameter, aText, context));
        } else {
            saveState(mParameter.getName(), null);
        }
    }

    @Override
    public void createState() {
        // nothing
    }

    /**
     * Picks the keyboard from the element and value type: INTEGER gets the phone pad, FLOAT the
     * phone pad plus the decimal flag, and STRING capitalised text. TEXTAREA is multi-line text
     * for any type. Any other combination keeps the previous input type.
     */
    private void setInputType(@NonNull Parameter parameter) {
        HtmlValuesDescriptor.ElementType elementType = parameter.getHtmlValuesDescriptor().getElement();
        Parameter.ParameterType parameterType = parameter.getType();

        switch (elementType) {
            case TEXT:
            case INPUT: {
                switch (parameterType) {
                    case STRING:
                        mInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;

                    case INTEGER:
                        mInputEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;

                    case FLOAT:
                        mInputEditText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        break;

                    default:
                        break;
                }
                break;
            }

            case TEXTAREA: {
                mInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                mInputEditText.setSingleLine(false);
                break;
            }

            default:
                break;
        }
    }

    /**
     * True only for the auto-god parameter while the host reports a new-auto category; false
     * before the first bind or when there is no host.
     */
    private boolean isForNewCar() {
        return mParameter != null && PARAM_NEW_AUTO_YEAR.equals(mParameter.getName()) && mListener != null && mListener.isNewAutoCategory();
    }

    /**
     * The first LengthMaxValidator on a STRING parameter enables the counter, replaces all input
     * filters with a length filter and ends the loop. The index tracks the last NumberMinValidator
     * seen before that point and defaults to -1.
     */
    protected void setValidator(@NonNull Parameter parameter) {
        int numberMinValidatorIndex = -1;
        List<Validator> validators = parameter.getValidators();

        for (int i = 0; i < validators.size(); i++) {
            Validator validator = validators.get(i);

            if (validator instanceof LengthMaxValidator && parameter.getType() == Parameter.ParameterType.STRING) {
                // The limit is cast to int, so 255.0 gives 255 for both the counter and the
                // filter.
                int length = (int) ((LengthMaxValidator) validator).getValue();
                mTextInputLayout.setCounterEnabled(true);
                mTextInputLayout.setCounterMaxLength(length);

                InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(length);
                InputFilter[] filterArray = new InputFilter[]{lengthFilter};
                mInputEditText.setFilters(filterArray);
                break;
            }

            if (validator instanceof NumberMinValidator) {
                numberMinValidatorIndex = i;
            }
        }

        // For a new-car year, removes the entry at the recorded index, if any, and adds the 2014 minimum.
        // The added validator is itself a NumberMinValidator, so a later pass over the same list
        // swaps it instead of adding a second one.
        if (mIsAutoNewCar) {
            if (numberMinValidatorIndex >= 0) {
                validators.remove(numberMinValidatorIndex);
            }

            validators.add(mNewAutoCarYearValidator);
            parameter.setValidators(new ArrayList<Validator>(validators));
        }
    }

}
