/*
 * Callbacks from a phone-entry row: messenger toggles, edits checked against the current mask, and
 * clearing. Each is identified by the row position.
 */
package kz.dalteto.ui.callback;

import android.support.annotation.NonNull;
import android.text.Editable;

import kz.albevo.sdk.api.models.Mask;
import kz.dalteto.model.Phone;
import kz.dalteto.ui.widget.BaseViewHolder;

public interface OnPhoneClickListener extends BaseViewHolder.OnHolderClickListener {
    void onClickViber(int position, boolean isViber);

    void onClickWhatsapp(int position, boolean isWhatsapp);

    void afterTextChanged(int position, Editable editable, Mask currentMask);

    /**
     * Called before clearing to decide whether this phone may be cleared.
     */
    boolean isClearAvailable(@NonNull Phone phone);

    void onClearPhone(int position);
}
