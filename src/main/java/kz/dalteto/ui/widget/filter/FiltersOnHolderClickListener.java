/*
 * Callbacks a search screen implements for its holders: saving and removing a holder's state,
 * applying query operations, and header taps, where value is the header's item or null when it is
 * cleared.
 */
package kz.dalteto.ui.widget.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.data.QueryOp;
import kz.dalteto.ui.widget.BaseViewHolder;

/**
 * Обработчики нажатий на холдеры экрана поиска
 */
public interface FiltersOnHolderClickListener extends BaseViewHolder.OnHolderClickListener {
    void saveViewHolderState(BaseSearchVH holder, String key, Object state);

    void performQueryOperation(QueryOp op);

    void removeViewHolderState(BaseSearchVH holder, Parameter parameter);

    void onHeaderClicked(@NonNull BaseViewHolder holder, int pos, @Nullable Object value, @NonNull View v);
}
