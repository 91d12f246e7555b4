/*
 * Binds a select-type filter Parameter to a row showing its label, the current choice and a clear
 * button. onBind sets the label and click listeners. onBindState shows either the capitalised
 * state or the choose prompt and switches the selected-text style. onClearClicked resets the row,
 * drops the stored state and issues a REMOVE query operation for the parameter name.
 * convertToState maps a stored value to a position in the select dialog's list.
 */
package kz.dalteto.ui.widget.filter;

import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.R;
import kz.dalteto.data.QueryOp;
import kz.dalteto.util.AppUtils;

public class SelectViewHolder extends BaseStatableVH<Parameter, String> {

    /**
     * Returned by convertToState when the value is null or matches no entry.
     */
    protected static final int DEFAULT_VALUE = -1;

    protected TextView mTextView;
    private TextView mSelectedText;

    /**
     * Font and colour pairs that switchTextViewStyle swaps between the selected and unselected
     * looks.
     */
    private Typeface mTypeFaceNormal;
    private Typeface mTypeFaceMedium;

    @ColorInt
    private int mDefaultTextColor;
    @ColorInt
    private int mSelectedTextColor;

    public SelectViewHolder(@NonNull final View itemView) {
        super(itemView);

        mLabel = (TextView) itemView.findViewById(R.id.layout_search_select_title);
        mSelectedText = (TextView) itemView.findViewById(R.id.layout_search_selected_item_text);
        mTextView = (TextView) itemView.findViewById(R.id.layout_search_select_spinner);
        mTypeFaceNormal = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Roboto-Regular.ttf");
        mTypeFaceMedium = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Roboto-Medium.ttf");
        mDefaultTextColor = ContextCompat.getColor(itemView.getContext(), R.color.layout_search_text);
        mSelectedTextColor = ContextCompat.getColor(itemView.getContext(), R.color.layout_search_text_selected);
        mTextView.setOnClickListener(this);

    }

    @Override
    public void onBind(@NonNull final Parameter item) {
        mParameter = item;
        mLabel.setText(item.getFormLabel());
        // Listeners are set again on every bind, so a reused holder still routes its clicks to
        // itself.
        mTextView.setOnClickListener(this);
        mClear.setOnClickListener(this);
    }

    @Override
    public void onBindState(@Nullable final String state) {
        // A non-null state shows the chosen text with the clear button; null resets the row to the
        // choose prompt and hides the button.
        if (state != null) {
            mState = state;
            mTextView.setText(getCapitalizedValue(state));
            mClear.setVisibility(View.VISIBLE);
            switchTextViewStyle(true);
        } else {
            mTextView.setText(R.string.action_choose);
            mClear.setVisibility(View.GONE);
            switchTextViewStyle(false);
        }
    }

    @Override
    public void onClearClicked() {
        super.onClearClicked();
        mTextView.setText(R.string.action_choose);
        removeState();
        // The REMOVE operation carries only the parameter name; no value goes with it.
        performQueryOperation(new QueryOp(QueryOp.REMOVE, mParameter.getName(), null));
        switchTextViewStyle(false);
    }

    private void switchTextViewStyle(boolean isSelected) {
        if (isSelected) {
            mSelectedText.setTextColor(mSelectedTextColor);
            mSelectedText.setTypeface(mTypeFaceMedium);
        } else {
            mSelectedText.setTextColor(mDefaultTextColor);
            mSelectedText.setTypeface(mTypeFaceNormal);
        }
    }

    @Nullable
    private String getCapitalizedValue(@Nullable String item) {
        // Strings of one character, and ones AppUtils.isEmpty reports empty, come back unchanged;
        // "red" becomes "Red".
        if (!AppUtils.isEmpty(item) && item.length() != 1) {
            item = item.substring(0, 1).toUpperCase() + item.substring(1);
        }
        return item;
    }

    /**
     * Checks each entry's key, then its English value, and returns the first hit. For values [A,
     * B] with a value equal to B's key, the result is 1 + 1 = 2.
     */
    static int convertToState(@NonNull final Parameter parameter, @Nullable final Object value) {
        if (value == null) {
            return DEFAULT_VALUE;
        }
        List<HtmlValue> values = parameter.getHtmlValues();
        if (values != null) {
            final String valueString = String.valueOf(value);
            for (int i = 0; i < values.size(); i++) {
                HtmlValue htmlValue = values.get(i);
                String tempValue = htmlValue.getKey();
                if (tempValue.equals(valueString)) {
                    return i + 1; // shifted by one for the "all values" entry the select dialog puts first
                }
                tempValue = htmlValue.getValueEn();
                if (valueString.equals(tempValue)) {
                    return i + 1; // shifted by one for the "all values" entry the select dialog puts first
                }
            }
        }
        return DEFAULT_VALUE;
    }
}
