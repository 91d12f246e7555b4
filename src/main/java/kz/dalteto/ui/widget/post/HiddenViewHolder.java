/*
 * A post row that holds state but is never shown: the constructor hides its view, and onBindError
 * ignores errors.
 */
package kz.dalteto.ui.widget.post;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import kz.albevo.sdk.api.models.Parameter;

public class HiddenViewHolder extends BaseStateVH<Parameter, Object> {

    public HiddenViewHolder(@NonNull View itemView) {
        super(itemView);

        itemView.setVisibility(View.GONE);
    }

    @Override
    public void onBindError(@Nullable String error) {
        // nothing
    }

}
