/*
 * Header row that shows the chosen region and hands clicks to a FiltersOnHolderClickListener.
 * Choosing a value reports a header click with the current item, while clearing shows the default
 * value, removes the "region" query and reports a click with no item.
 */
package kz.dalteto.ui.widget.filter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import kz.dalteto.R;
import kz.dalteto.data.QueryOp;

public class RegionSearchViewHolder extends BaseHeaderSearchVH<String, FiltersOnHolderClickListener> {

    public static final String REGION = "region";

    public RegionSearchViewHolder(@NonNull View itemView) {
        super(itemView);
        TextView label = itemView.findViewById(R.id.layout_search_header_label);
        label.setText(R.string.activity_search_region);
    }

    @Override
    public void onClearClicked(View view) {
        // Resets the label to the default text, removes the "region" query, and then
        // reports a header click with a null item.
        super.onClearClicked(view);
        mFieldValue.setText(getEmptyValue());
        if (mListener != null) {
            mListener.performQueryOperation(new QueryOp(QueryOp.REMOVE, REGION, null));
            mListener.onHeaderClicked(this, getAdapterPosition(), null, view);
        }
    }

    @Override
    public void onBind(@Nullable String region) {
        super.onBind(region);
        // A null region, or one equal to the header's own title text, counts as unset: the clear
        // button is hidden and the default value is shown.
        Context context = mClear.getContext();

        if (region == null || region.equals(context.getString(R.string.activity_search_region))) {
            mClear.setVisibility(View.GONE);
            mFieldValue.setText(getEmptyValue());
        }
        // The selected text color is applied whether or not a region is set.
        mFieldValue.setTextColor(ContextCompat.getColor(context, R.color.layout_search_text_selected));
    }

    @Override
    protected int getEmptyValue() {
        // A string resource id, shown whenever no region is set.
        return R.string.activity_region_chooser_kazahstan;
    }

    @Override
    protected String getFieldValueText(@NonNull String item) {
        return item;
    }

    @Override
    protected void onChooseValue(View v) {
        if (mListener != null) {
            mListener.onHeaderClicked(this, getAdapterPosition(), mItem, v);
        }
    }
}
