/*
 * Item-click callback for attached photos, with extra hooks for thumbnail creation and for photo
 * taps.
 */
package kz.dalteto.ui.callback;

import android.support.annotation.NonNull;
import android.view.View;

import kz.albevo.sdk.api.models.files.Photo;
import kz.dalteto.model.PhotoUpload;
import kz.dalteto.ui.adapter.BaseRecycleViewAdapter;

public interface OnPhotoAttachListener extends BaseRecycleViewAdapter.OnItemClickListener<Photo> {

    void onCreateThumbnail(@NonNull PhotoUpload photoUpload, int position);

    /**
     * Also passes the tapped view, for callers that need the on-screen element itself.
     */
    void onPhotoClicked(Photo photo, int position, View view);
}
