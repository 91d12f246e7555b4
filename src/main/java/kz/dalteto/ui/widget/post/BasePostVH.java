/*
 * Abstract base for post form row holders: onBind does nothing here, and each subclass must
 * implement onBindError to show or clear a validation message.
 */
package kz.dalteto.ui.widget.post;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import kz.dalteto.ui.widget.BaseItemViewHolder;

public abstract class BasePostVH<T, CL extends BaseStateCallback>
        extends BaseItemViewHolder<T, CL> {

    public BasePostVH(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(@NonNull T item) {
        // nothing
    }

    abstract public void onBindError(@Nullable String error);

}
