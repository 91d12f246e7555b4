/*
 * Header holder for the product category: it shows the chosen Category's name or an everywhere
 * placeholder, and forwards taps to the search screen listener.
 */
package kz.dalteto.ui.widget.filter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import kz.albevo.sdk.api.models.Category;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.data.QueryOp;
import kz.dalteto.util.CategoryHelper;

/**
 * Холдер для выбора категории товара на экране поиска
 */
public class CategorySearchViewHolder extends BaseHeaderSearchVH<Category, FiltersOnHolderClickListener> {

    public static final String CATEGORY = "category";

    public CategorySearchViewHolder(@NonNull View itemView) {
        super(itemView);
        // The label text never changes, so it is set once here rather than in onBind.
        TextView label = (TextView) itemView.findViewById(R.id.layout_search_header_label);
        label.setText(R.string.fragment_filters_category_name_label);
    }

    @Override
    public void onClearClicked(View v) {
        super.onClearClicked(v);
        // Both calls are skipped when no listener is attached, while the saved sections list below
        // is cleared in either case.
        if (mListener != null) {
            mListener.onHeaderClicked(this, getAdapterPosition(), null, v); // clear fields and set null
            mListener.performQueryOperation(new QueryOp(QueryOp.REMOVE, CATEGORY, null)); // clear query
        }
        AppSettings.saveSectionsList(null, null);
    }

    @Override
    protected int getEmptyValue() {
        return R.string.fragment_filters_category_everywhere;
    }

    @Override
    protected String getFieldValueText(@NonNull Category item) {
        return CategoryHelper.getCategoryValidName(item, mFieldValue.getContext());
    }

    @Override
    protected void onChooseValue(View v) {
        if (mListener != null) {
            // Passes the currently bound category, which is null when nothing has been chosen.
            mListener.onHeaderClicked(this, getAdapterPosition(), mItem, v); // choose values
        }
    }
}
