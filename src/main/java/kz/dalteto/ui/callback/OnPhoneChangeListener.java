/*
 * Item-click callback for Phone entries that also reports when the number of phones changes.
 */
package kz.dalteto.ui.callback;

import kz.dalteto.model.Phone;
import kz.dalteto.ui.adapter.BaseRecycleViewAdapter;

public interface OnPhoneChangeListener extends BaseRecycleViewAdapter.OnItemClickListener<Phone> {
    void onItemSizeChanged(int size);
}
