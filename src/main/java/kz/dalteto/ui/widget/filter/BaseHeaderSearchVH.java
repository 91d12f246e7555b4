/*
 * Header row of the search screen that shows either a chosen value or a placeholder, plus a clear
 * button. onBind switches the text, typeface, color and clear-button visibility depending on
 * whether the item is null, and registers this holder as the click listener on both views. onClick
 * routes taps on the clear button to onClearClicked(View) and taps on the text to onChooseValue,
 * which subclasses implement; any other tap goes to the base class.
 */
package kz.dalteto.ui.widget.filter;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.dalteto.R;
import kz.dalteto.ui.widget.BaseViewHolder;

/**
 * Базовый класс заголовков экрана поиска
 */
public abstract class BaseHeaderSearchVH<T, CL extends BaseViewHolder.OnHolderClickListener> extends BaseSearchVH<T, CL> {
    /**
     * Looked up with the same id as the base class's mClear, so both fields refer to the same
     * view.
     */
    protected ImageView mClear;
    protected TextView mFieldValue;
    protected T mItem;

    protected Typeface mTypeFaceNormal;
    protected Typeface mTypeFaceMedium;
    protected int mColor;

    public BaseHeaderSearchVH(@NonNull View itemView) {
        super(itemView);

        mClear = (ImageView) itemView.findViewById(R.id.filter_parameter_button_clear_id);
        mFieldValue = (TextView) itemView.findViewById(R.id.layout_search_header_text);

        // Both typefaces are loaded from assets once per holder, here in the constructor, so
        // binding only switches between them.
        mTypeFaceNormal = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Roboto-Regular.ttf");
        mTypeFaceMedium = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Roboto-Medium.ttf");
    }

    @Override
    public void onBind(@Nullable T item) {
        // The item is kept so that subclasses can pass the current value on when the text is
        // tapped.
        mItem = item;
        if (item != null) {
            final String fieldValueString = getFieldValueText(item);
            mFieldValue.setText(fieldValueString);
            mFieldValue.setTypeface(mTypeFaceMedium);
            mClear.setVisibility(View.VISIBLE);
            mColor = ContextCompat.getColor(mFieldValue.getContext().getApplicationContext(), R.color.layout_search_text_selected);
        } else {
            mColor = ContextCompat.getColor(mFieldValue.getContext().getApplicationContext(), R.color.layout_search_text);
            mFieldValue.setText(getEmptyValue());
            mFieldValue.setTypeface(mTypeFaceNormal);
            mClear.setVisibility(View.GONE);
        }
        mFieldValue.setTextColor(mColor);
        // Listeners are set on every bind, and a null item still leaves the text clickable so that
        // a value can be chosen.
        mClear.setOnClickListener(this);
        mFieldValue.setOnClickListener(this);
    }

    @StringRes
    protected abstract int getEmptyValue();

    protected abstract String getFieldValueText(@NonNull T item);

    @Override
    public void onRecycle() {
        super.onRecycle();
        mParameter = null;
    }

    public void onClearClicked(View v) {
        mClear.setVisibility(View.GONE);
    }

    protected abstract void onChooseValue(View v);

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.filter_parameter_button_clear_id) {
            onClearClicked(v);
        } else if (v.getId() == R.id.layout_search_header_text) {
            onChooseValue(v);
        } else {
            super.onClick(v);
        }
    }
}
