/*
 * Callback that hands over an Advertisement whose entry has been updated.
 */
package kz.dalteto.ui.callback;

import android.support.annotation.NonNull;

import kz.albevo.sdk.api.models.Advertisement;

public interface OnClickServiceListener {
    void onAdvertUpdated(@NonNull Advertisement serviceEntry);
}
