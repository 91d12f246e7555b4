package kz.dalteto.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kz.dalteto.ui.widget.BaseItemViewHolder;
import kz.dalteto.ui.widget.BaseViewHolder;

/**
 * Headers occupy adapter positions 0 to header count minus 1, and list items follow them. getItem
 * shifts positions by the header count, so subclasses must read items through getItem.
 */
public abstract class BaseHeaderRecyclerViewAdapter<T,
        CL extends BaseRecycleViewAdapter.OnItemClickListener<T>,
        VT, VH extends BaseItemViewHolder<?,? extends BaseViewHolder.OnHolderClickListener>,
        HT, HVH extends VH>
        extends BaseRecycleViewAdapter<T, CL, VT, VH>
        implements BaseRecycleViewAdapter.HeadersAvailable<HT, HVH> {

    public interface OnHeaderClickListener<T, HT> extends BaseRecycleViewAdapter.OnItemClickListener<T> {
        /**
         * This method fired when header item view is clicked
         * @param adapter      reference to a current adapter instance from which click has occurred
         * @param headerPos    position of a view in headers list
         * @param headerValue  value of a header item view
         * @param holder       view that was initially clicked
         */
        void onHeaderClicked(RecyclerView.Adapter adapter, int headerPos, HT headerValue, View holder);
    }

    @NonNull
    protected List<HT> mHeaders = new ArrayList<>();


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The casts rely on HVH extending VH.
        if (isHeaderViewType(viewType)) {
            return (VH) onCreateHeaderViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Header positions bypass the base bind. Item positions go to super with the unshifted
        // adapter position.
        if (isHeaderPosition(position)) {
            onBindHeaders((HVH) holder, position);
            onBindHeadersListener((HVH) holder, position);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return getHeaderViewType(position);
        }
        return getListItemViewType(position);
    }

    abstract public int getListItemViewType(int position);

    @Override
    @Nullable
    protected T getItem(int position) {
        // For example, with 2 headers, position 5 reads list index 3.
        if (isHeaderPosition(position)) {
            return null;
        }
        return super.getItem(position - getHeadersCount());
    }

    @Override
    public int getItemCount() {
        int headersCount = mHeaders.size();
        // A list size is never negative, so this is always items plus headers.
        return (headersCount < 0 ? super.getItemCount() : super.getItemCount() + mHeaders.size());
    }

    /**
     * Get the list of all headers items
     *
     * @return List of HT items
     */
    @Override
    public List<HT> getHeaders() {
        return new ArrayList<>(mHeaders);
    }

    /**
     * Get the header item at the given position
     *
     * @param position
     */
    @Override
    public HT getHeaderItems(int position) {
        if (position < 0 || position >= mHeaders.size()) {
            throw new IndexOutOfBoundsException("You are trying to get header at position:" + position
                    + "but headers size is:" + mHeaders.size());
        }
        return mHeaders.get(position);
    }

    /**
     * Add header item to adapter
     *
     * @param header item
     */
    @Override
    public void addHeader(@NonNull HT header) {
        mHeaders.add(header);
        notifyDataSetChanged();
    }

    /**
     * Replace the header items of the adapter
     *
     * @param headers
     */
    @Override
    public void setHeaders(@Nullable Collection<HT> headers) {
        // Reports min(old, new) positions as changed, starting from 0, and the difference as
        // inserted or removed after them. For example, going from 1 header to 3 marks position 0
        // as changed and inserts 1 and 2. A null argument empties the headers and refreshes
        // everything.
        int oldSize = mHeaders.size();
        mHeaders.clear();
        if (headers != null) {
            mHeaders.addAll(headers);
            notifyItemRangeChanged(0, oldSize < headers.size() ? oldSize : headers.size());
            if (oldSize < headers.size()) {
                notifyItemRangeInserted(oldSize, headers.size() - oldSize);
            } else {
                notifyItemRangeRemoved(headers.size(), oldSize - headers.size());
            }
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Replace all header items with a single one
     *
     * @param header new header item, or null to remove all headers
     */
    @Override
    public void setHeader(@Nullable HT header) {
        // A header in place of others is reported as a change at position 0 and the removal of
        // the rest; a first one as an insertion there, which shifts the list items down.
        int oldSize = mHeaders.size();
        mHeaders.clear();
        if (header != null) {
            mHeaders.add(header);
            if (oldSize > 0) {
                notifyItemChanged(0);
                notifyItemRangeRemoved(1, oldSize - 1);
            } else {
                notifyItemInserted(0);
            }
        } else {
            notifyDataSetChanged();
        }
    }

    public void setHeaderAtPosition(int position, HT header) {
        // Replaces the header only if the position exists, but notifies that position either way.
        if (mHeaders.size() > position) {
            mHeaders.set(position, header);
        }
        notifyItemChanged(position);
    }

    /**
     * Number of headers at item list
     *
     * @return int of headers
     */
    @Override
    public int getHeadersCount() {
        return mHeaders.size();
    }

    /**
     * Determines if item in current position is headers
     *
     * @param position
     * @return true if item at postion is header else false
     */
    @Override
    public boolean isHeaderPosition(int position) {
        // Negative positions throw instead of returning false.
        if (position < 0) {
            throw new IndexOutOfBoundsException("position cannot be less than 0");
        }
        return position < mHeaders.size();
    }
}
