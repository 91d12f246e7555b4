/*
 * Gives post holders keyed state by forwarding save, remove and get to the host callback in
 * mListener. Save and remove also copy the latest value into mState, while getState reads from the
 * host, not from mState.
 */
package kz.dalteto.ui.widget.post;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public abstract class BaseStateVH<T, S>
        extends BasePostVH<T, BaseStateCallback<S>> {

    protected S mState;

    public BaseStateVH(@NonNull View itemView) {
        super(itemView);
    }

    public void saveState(@NonNull String aParamName, S aState) {
        mListener.saveViewHolderState(this, aParamName, aState);
        mState = aState;
    }

    public void removeState(@NonNull String aParamName) {
        mListener.removeViewHolderState(this, aParamName);
        mState = null;
    }

    @Nullable
    public S getState(@NonNull String aParamName) {
        return mListener.getViewHolderState(this, aParamName);
    }

}
