package kz.dalteto.ui.adapter;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import kz.dalteto.R;

/**
 * List adapter of a BasePopUpWindow. Rows are layout_item_sort views; subclasses fill them in
 * getView after calling super for a new row.
 */
public abstract class BasePopUpAdapter<T> extends BaseAdapter {

    /**
     * Null until setData is called.
     */
    @Nullable
    protected List<T> mItems;

    /**
     * Marks the selected row. Subclasses decide what the value stands for.
     */
    protected int mSelectedPosition = -1;

    /**
     * Keeps a copy, so subclasses may change mItems without touching the caller's list.
     */
    public void setData(@Nullable List<T> items) {
        mItems = items != null ? new ArrayList<>(items) : null;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when there is one, otherwise inflates a new layout_item_sort row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_sort, parent, false);
        }
        return convertView;
    }
}
