/*
 * Common base for search-screen fields: it finds the clear button, hides it when tapped, and drops
 * the bound Parameter on recycle so a reused holder does not keep the previous field's parameter.
 */
package kz.dalteto.ui.widget.filter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.R;
import kz.dalteto.ui.widget.BaseItemViewHolder;
import kz.dalteto.ui.widget.BaseViewHolder;

/**
 * Базовый класс для полей экрана поиска
 */
public abstract class BaseSearchVH<T, CL extends BaseViewHolder.OnHolderClickListener> extends BaseItemViewHolder<T, CL> {

    protected Parameter mParameter;
    protected TextView mLabel;
    protected ImageView mClear;

    public BaseSearchVH(@NonNull View itemView) {
        super(itemView);
        mClear = (ImageView) itemView.findViewById(R.id.filter_parameter_button_clear_id);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        mParameter = null;
    }

    public void onClearClicked() {
        mClear.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the clear button is handled here; any other view falls through to the parent
        // holder's click handling.
        if (v.getId() == R.id.filter_parameter_button_clear_id){
            onClearClicked();
        } else {
            super.onClick(v);
        }
    }

}
