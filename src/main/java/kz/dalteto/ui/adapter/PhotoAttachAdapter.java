/*
 * Shows attachable photos that mix local uploads with photos that already have a path to load,
 * each with a tinted delete button. Uploads are drawn from a thumbnail cache keyed by file path.
 * On a miss, the listener is asked to build a thumbnail, and appendThumbnailPhoto stores the
 * result and rebinds that position. Other photos are loaded by path through ImageLoader,
 * preferring their first thumbnail. Each holder reports delete-button taps to this adapter, which
 * passes them on to the listener as onPhotoClicked calls.
 */
package kz.dalteto.ui.adapter;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.network.ImageLoader;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.model.PhotoUpload;
import kz.dalteto.ui.callback.OnPhotoAttachListener;
import kz.dalteto.ui.widget.BaseItemViewHolder;
import kz.dalteto.ui.widget.BaseViewHolder;

public class PhotoAttachAdapter extends BaseRecycleViewAdapter<Photo, OnPhotoAttachListener, Photo, PhotoAttachAdapter.PhotoAttachmentViewHolder>
        implements BaseViewHolder.OnHolderClickListener {
    private static final String TAG = Logger.makeLogTag(PhotoAttachAdapter.class.getSimpleName());
    /**
     * Holds the thumbnails built for uploads, keyed by path. The keys are weak, so an entry can
     * disappear, and a later bind then requests that thumbnail again through onCreateThumbnail.
     */
    private Map<String, Bitmap> mThumbnails = new WeakHashMap<>();

    @Override
    protected void onBindItemViewHolderPosition(PhotoAttachmentViewHolder holder, int position) {
        Photo photo = getItem(position);
        if (photo != null) {
            // An upload with no cached thumbnail is bound with an empty image. The listener builds the
            // thumbnail and hands it back through appendThumbnailPhoto, which rebinds that
            // position.
            if (photo instanceof PhotoUpload) {
                // A path stored with a null thumbnail also counts as a miss here, so a failed
                // build is requested again on every bind of that row.
                Bitmap thumbnail = mThumbnails.get(photo.getPath());
                // The row is bound before the request, so it shows an empty image rather than a
                // recycled row's bitmap while the thumbnail is being built.
                holder.onBind(thumbnail);
                if (thumbnail == null && mItemClickListener != null) {
                    mItemClickListener.onCreateThumbnail(((PhotoUpload) photo), position);
                }
            } else {
                holder.onBind(photo);
            }
        }
    }

    @Override
    protected Photo convertTo(Photo object) {
        return object;
    }

    @Override
    protected PhotoAttachmentViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new PhotoAttachmentViewHolder(inflater.inflate(R.layout.layout_item_photo_attach, parent, false));
    }

    @Override
    protected void onBindItemViewHolderListener(PhotoAttachmentViewHolder holder, int position) {
        holder.onBindListener(this);
    }

    public void appendThumbnailPhoto(String path, @Nullable Bitmap thumbnail, int position) {
        // The thumbnail is stored before notifying, because notifyItemChanged leads to a rebind
        // that reads this map.
        mThumbnails.put(path, thumbnail);
        // The position is the one passed to onCreateThumbnail. If rows have moved since then, the
        // rebind hits whatever now sits there, and that item's own path decides its image.
        notifyItemChanged(position);
    }

    @Override
    public void onHolderClicked(int position, @NonNull View viewClicked) {
        // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) for a row no longer bound to
        // the adapter, so such taps are dropped.
        if (mItemClickListener != null && position >= 0) {
            mItemClickListener.onPhotoClicked(getItem(position), position, viewClicked);
        }
    }

    /**
     * The holder is static because it needs nothing from the adapter beyond the listener it is
     * given.
     */
    public static class PhotoAttachmentViewHolder extends BaseItemViewHolder<Photo, BaseViewHolder.OnHolderClickListener> {
        private ImageView mImageView;
        private ImageButton mDeleteButton;

        public PhotoAttachmentViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.layout_item_photo_attach_image_view);
            mDeleteButton = (ImageButton) itemView.findViewById(R.id.layout_item_photo_attach_button_delete);
            // The icon is wrapped and tinted with a color state list, so its color follows the
            // button's state.
            Drawable  deleteDrawable = DrawableCompat.wrap(mDeleteButton.getDrawable());
            ColorStateList stateList = ContextCompat.getColorStateList(itemView.getContext(), R.color.fragment_photo_attach_delete);
            DrawableCompat.setTintList(deleteDrawable, stateList);
            mDeleteButton.setImageDrawable(deleteDrawable);
        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            mDeleteButton.setOnClickListener(null);
        }

        @Override
        public void onBind(@NonNull Photo item) {
            // Both bind variants set the delete listener again, because onRecycle clears it.
            mDeleteButton.setOnClickListener(this);
            String path = item.getPath();
            if (item.hasThumbnails()) {
                // When thumbnails exist, the first one's path is loaded instead of the photo's own
                // path. A failed load shows ic_no_photo.
                path = item.getThumbnails().get(0).getPath();
            }
            ImageLoader.with(itemView.getContext())
                    .load(path)
                    .errorResource(R.drawable.ic_no_photo)
                    .into(mImageView);
        }

        public void onBind(Bitmap thumbnail) {
            mDeleteButton.setOnClickListener(this);
            // A null bitmap clears the image.
            mImageView.setImageBitmap(thumbnail);
        }

        @Override
        public void onClick(View v) {
            // Only the delete button is handled. Its tap goes to the adapter, which reports it to
            // the listener as onPhotoClicked.
            if (mListener != null) {
                switch (v.getId()) {
                    case R.id.layout_item_photo_attach_button_delete:
                        mListener.onHolderClicked(getAdapterPosition(), v);
                        break;
                }
            }
        }
    }
}
