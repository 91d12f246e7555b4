package kz.dalteto.ui.adapter;

import android.database.DataSetObserver;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import kz.albevo.sdk.api.models.Parameter;

/**
 * Wraps a spinner adapter and puts a "nothing selected" row in front of its rows, so spinner
 * position 0 is the placeholder and position i + 1 is row i of the wrapped adapter. The
 * placeholder item is null, so it cannot be chosen.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    /**
     * The placeholder row in front of the wrapped rows.
     */
    protected static final int EXTRA = 1;

    @NonNull
    protected final SpinnerAdapter mAdapter;
    @NonNull
    protected final Parameter mParameter;
    @LayoutRes
    protected final int mNothingSelectedLayout;

    /**
     * @param parameter             the select parameter; its form label is the placeholder's hint
     * @param adapter               the values of the parameter
     * @param nothingSelectedLayout layout of the placeholder shown while nothing is selected
     */
    public NothingSelectedSpinnerAdapter(@NonNull Parameter parameter, @NonNull SpinnerAdapter adapter,
                                         @LayoutRes int nothingSelectedLayout) {
        mParameter = parameter;
        mAdapter = adapter;
        mNothingSelectedLayout = nothingSelectedLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, since the placeholder and the wrapped rows are different
        // views.
        if (position == 0) {
            return getNothingSelectedView(parent);
        }
        return mAdapter.getView(position - EXTRA, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The placeholder gets an empty row in the dropdown, so it is never offered there.
        if (position == 0) {
            return new View(parent.getContext());
        }
        return mAdapter.getDropDownView(position - EXTRA, null, parent);
    }

    @Override
    public int getCount() {
        int count = mAdapter.getCount();
        // An empty adapter gets no placeholder either.
        return count == 0 ? 0 : count + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : mAdapter.getItem(position - EXTRA);
    }

    @Override
    public long getItemId(int position) {
        return position >= EXTRA ? mAdapter.getItemId(position - EXTRA) : position - EXTRA;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    private View getNothingSelectedView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mNothingSelectedLayout, parent, false);
        if (view instanceof TextView) {
            ((TextView) view).setHint(mParameter.getFormLabel());
        }
        return view;
    }
}
