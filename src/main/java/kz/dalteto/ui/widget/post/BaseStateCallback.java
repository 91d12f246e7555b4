/*
 * Contract a host implements for post form holders: it stores state per holder under string keys,
 * keeps adapter references by key, answers subscription and category queries, and handles holder
 * clicks.
 */
package kz.dalteto.ui.widget.post;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;

import java.lang.ref.Reference;

import kz.dalteto.ui.widget.BaseViewHolder;

public interface BaseStateCallback<S>
        extends BaseViewHolder.OnHolderClickListener {

    void saveViewHolderState(BaseViewHolder holder, String key, S state);

    void removeViewHolderState(BaseViewHolder holder, String key);

    @Nullable
    S getViewHolderState(BaseViewHolder holder, String key);

    void putAdapterReference(String key, @Nullable Reference<ArrayAdapter<String>> reference);

    @Nullable
    Reference<ArrayAdapter<String>> getAdapterReference(String key);

    /**
     * DependentSelectViewHolder calls this with the parent parameter's name and its own adapter
     * position.
     */
    void subscribeDependent(@NonNull String name, int position);

    boolean isNewAutoCategory();

    boolean isSubscribed(@NonNull String name);

}
