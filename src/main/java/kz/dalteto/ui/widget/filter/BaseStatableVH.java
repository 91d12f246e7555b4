/*
 * Search field holder that keeps a state value of type S and reports changes through
 * FiltersOnHolderClickListener. saveState stores the state under the bound parameter's name,
 * removeState drops it, and query operations are forwarded to the listener unchanged.
 */
package kz.dalteto.ui.widget.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import kz.dalteto.data.QueryOp;

/**
 * Статабельный viewHolder для экрана поиска
 */
public abstract class BaseStatableVH<T, S> extends
        BaseSearchVH<T, FiltersOnHolderClickListener> {
    protected S mState;

    public BaseStatableVH(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        mState = null;
    }

    public abstract void onBindState(S state);

    protected void performQueryOperation(QueryOp op) {
        mListener.performQueryOperation(op);
    }

    public void saveState(S state) {
        // Needs mParameter to be bound, since its name is the storage key, and it is null after
        // onRecycle.
        mListener.saveViewHolderState(this, mParameter.getName(), state);
        mState = state;
    }

    public void saveState(S state, QueryOp op) {
        // The query operation is sent before the state is saved.
        mListener.performQueryOperation(op);
        saveState(state);
    }

    public void removeState() {
        mListener.removeViewHolderState(this, mParameter);
        mState = null;
    }

    public void setEnabled(@Nullable String s) {

    }
}
