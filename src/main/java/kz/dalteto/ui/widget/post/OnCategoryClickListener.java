/*
 * Item click listener for category lists that also reports header taps with the adapter, position,
 * header item and view.
 */
package kz.dalteto.ui.widget.post;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import kz.dalteto.ui.adapter.BaseRecycleViewAdapter;

public interface OnCategoryClickListener<T, HT> extends BaseRecycleViewAdapter.OnItemClickListener<T> {

    void onHeaderClicked(RecyclerView.Adapter adapter, int position, HT headerItem, View view);

}
