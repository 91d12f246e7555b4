package kz.dalteto.ui.adapter;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kz.albevo.sdk.util.Logger;
import kz.dalteto.ui.widget.BaseItemViewHolder;
import kz.dalteto.ui.widget.BaseViewHolder;

/**
 * This class implements the basic features and methods for the adapter.
 * RecyclerView Adapter 
 * 1. Get the reference to a RecyclerView from, for example, a list fragment in the onCreateView(). 
 * 2. Create an instance of the adapter and pass in the data set. 
 * 3. Set the adapter on the RecyclerView 
 * 4. Call setAdapter() 
 * 5. Create view holder class
 *
 * @param <T>:  inserted object
 * @param <VH>: view holder class
 */
public abstract class BaseRecycleViewAdapter<T, CL extends BaseRecycleViewAdapter.OnItemClickListener<T>,
        VT, VH extends BaseItemViewHolder<?, ? extends BaseViewHolder.OnHolderClickListener>> extends RecyclerView.Adapter<VH> {

    /**
     * Listener for clicks on item views
     *
     * @param <T> data object
     */
    public interface OnItemClickListener<T> {

        /**
         * This method fired when item view is clicked
         *
         * @param adapter      reference to a current adapter instance from which click has occurred
         * @param position     position of a view in list
         * @param value        converted view object
         * @param view         view that was initially clicked
         */
        void onItemClicked(RecyclerView.Adapter adapter, @IntRange(from = 0) int position, @NonNull T value, @NonNull View view);
    }


    /**
     * Listener for clicks on a user photo inside an item view.
     */
    public interface OnUserPhotoClickListener<T> {
        void onUserPhotoClicked(RecyclerView.Adapter adapter, @IntRange(from = 0) int position, @NonNull T value, @NonNull View view);
    }


    /**
     * Contract for adapters that place header items before their list items.
     */
    public interface HeadersAvailable<HT, HVH extends BaseViewHolder> {

        List<HT> getHeaders();

        HT getHeaderItems(int position);

        void addHeader(@NonNull HT header);

        void setHeaders(@Nullable Collection<HT> c);

        void setHeader(@Nullable HT header);

        int getHeadersCount();

        boolean isHeaderPosition(int position);

        /**
         * return true if view type is header
         *
         * @param viewType
         */
        boolean isHeaderViewType(int viewType);

        int getHeaderViewType(int position);

        HVH onCreateHeaderViewHolder(ViewGroup parent, int viewType);

        void onBindHeaders(HVH holder, int position);

        void onBindHeadersListener(HVH holder, int position);
    }


    private static final String TAG = Logger.makeLogTag(BaseRecycleViewAdapter.class.getSimpleName());

    /**
     * Internal copy of the data; setList and the add methods copy items in, never the caller's
     * list.
     */
    @NonNull
    private List<T> mList = new ArrayList<>();
    @Nullable
    protected CL mItemClickListener;

    abstract protected VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemViewHolder(parent, viewType);
    }


    abstract protected void onBindItemViewHolderPosition(VH holder, int position);

    abstract protected void onBindItemViewHolderListener(VH holder, int position);


    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The listener is bound before the data.
        onBindItemViewHolderListener(holder, position);
        onBindItemViewHolderPosition(holder, position);
    }

    @Override
    public void onViewRecycled(VH holder) {
        // Lets the holder release whatever it held before reuse.
        holder.onRecycle();
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The click listener is dropped on detach and must be set again if the adapter is
        // reattached.
        mItemClickListener = null;
    }


    public boolean isEmpty() {
        return mList.isEmpty();
    }

    /**
     * Add item to adapter
     *
     * @param location position to insert
     * @param object   a data object to add to list
     */
    @UiThread
    public void add(@IntRange(from = 0) int location, @NonNull T object) {
        mList.add(location, object);
        notifyItemInserted(getListStart() + location);
    }

    /**
     * Add new data object
     *
     * @param object data object
     * @return true if the list was changed
     */
    @UiThread
    public boolean add(@NonNull T object) {
        boolean retVal = mList.add(object);
        // Reports the insertion at the position of the new last item.
        notifyItemInserted(getListStart() + mList.size() - 1);
        return retVal;
    }


    /**
     * Add the list of data object
     *
     * @param collection
     */
    @UiThread
    public boolean addAll(@NonNull Collection<? extends T> collection) {
        // Captured before adding so the inserted range starts at the old end.
        int startPos = mList.size();
        boolean retVal = mList.addAll(collection);
        notifyItemRangeInserted(getListStart() + startPos, collection.size());
        return retVal;
    }

    @UiThread
    public boolean addAll(@IntRange(from = 0) int position, @NonNull Collection<? extends T> collection) {
        boolean retVal = mList.addAll(position, collection);
        notifyItemRangeInserted(getListStart() + position, collection.size());
        return retVal;
    }


    /**
     * Method removes all data objects from list
     */
    @UiThread
    public void clear() {
        // Captured before clearing so the removed range covers every old item.
        int size = mList.size();
        mList.clear();
        notifyItemRangeRemoved(getListStart(), size);
    }


    /**
     * Adapter position of list index 0: the headers of an adapter that has them come first.
     */
    private int getListStart() {
        return this instanceof HeadersAvailable ? ((HeadersAvailable<?, ?>) this).getHeadersCount() : 0;
    }

    /**
     * Get the object from list. Could return null
     *
     * @param position  position of the object in list
     * @return          data object
     */
    @Nullable
    protected T getItem(@IntRange(from = 0) int position) {
        // Throws rather than returning null. Null comes back only if null was stored.
        if (position < 0 || position >= mList.size()) {
            throw new IndexOutOfBoundsException("You are trying to get item at position: "
                    + position + " but list size is: " + mList.size());
        }
        return mList.get(position);
    }

    /**
     * Remove data object from adapter
     *
     * @param index      to delete
     * @return           deleted object, or null if index is out of range
     */
    @UiThread
    @Nullable
    public T remove(@IntRange(from = 0) int index) {
        T removedObject = null;
        if (index >= 0 && index < mList.size()) {
            removedObject = mList.remove(index);
            notifyItemRemoved(getListStart() + index);
        } else {
            // An out-of-range index only logs: no removal, no notification, and null is returned.
            Logger.e(TAG, "mList size is " + mList.size() + " but position is " + index);
        }
        return removedObject;
    }

    /**
     * Move data object from one position to another position
     * @param fromIndex
     * @param toIndex
     */
    public void move(@IntRange(from = 0) int fromIndex, @IntRange(from = 0) int toIndex) {
        // Removal and insertion each notify. If toIndex is above the count after removal, the
        // item stays removed.
        T removed = remove(fromIndex);
        if (removed != null && toIndex <= getItemCount()) {
            add(toIndex, removed);
        }
    }



    /**
     * Set the whole list of data objects
     *
     * @param list to set
     */
    @UiThread
    public void setList(@Nullable List<T> list) {
        // A null list leaves the adapter empty.
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Get the list of data objects
     *
     * @return List of T items
     */
    @Nullable
    public List<T> getList() {
        // Never null; a copy that callers may change without affecting the adapter.
        return new ArrayList<T>(mList);
    }



    /**
     * Set the click listener
     *
     * @param itemClickListener
     */
    public void setItemClickListener(@Nullable CL itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * Converts a data object to its view type VT
     */
    abstract protected VT convertTo(T object);


    /**
     * Contract for adapters that place footer items after their list items.
     */
    public interface FooterAvailable<FT, FVH extends BaseViewHolder> {

        List<FT> getFooters();

        FT getFooter(int position);

        void addFooter(FT footer);

        void setFooters(Collection<FT> c);

        int getFooterCount();

        boolean isFooterPosition(int position);

        /**
         * return true if view type is footer
         *
         * @param viewType
         */
        boolean isFooterViewType(int viewType);

        int getFooterViewType(int position);

        FVH onCreateFooterViewHolder(ViewGroup parent, int viewType);

        void onBindFooters(FVH holder, int position);

    }
}
