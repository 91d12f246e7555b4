/*
 * Base for message list holders, adding an onBindProfile hook that takes a possibly null image
 * string. The default does nothing; the subclasses shown override it to load profile images.
 */
package kz.dalteto.ui.widget.messages;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import kz.dalteto.ui.widget.BaseItemViewHolder;
import kz.dalteto.ui.widget.BaseViewHolder;

public abstract class MessagesBaseViewHolder<T, L extends BaseViewHolder.OnHolderClickListener> extends BaseItemViewHolder<T, L> {

    public MessagesBaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void onBindProfile(@Nullable String image){
    }



}
