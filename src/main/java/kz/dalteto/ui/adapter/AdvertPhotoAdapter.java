package kz.dalteto.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.files.Photo;
import kz.dalteto.R;
import kz.dalteto.ui.widget.PhotoErrorView;
import kz.dalteto.ui.widget.PhotoStatusFlipper;

/**
 * AdvertPhotoAdapter - адаптер для фоторгафий объявлений.
 * Фотографии, чей статус модерации не позволяет отобразить,
 * получают специальное состояние.
 * В случае, когда фотографий нет,
 * на их месте отображается состояние ошибки.
 */
public class AdvertPhotoAdapter extends PagerAdapter implements View.OnClickListener {
    public interface OnImageClickListener {
        void onImageClick(int position);
    }
    private OnImageClickListener mListener;
    private List<Photo> mPhotoList;

    public AdvertPhotoAdapter(Advertisement advert, OnImageClickListener listener) {
        mListener = listener;
        mPhotoList = advert.getPhotos();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page is inflated from the application context.
        PhotoStatusFlipper view = (PhotoStatusFlipper) LayoutInflater
                .from(container.getContext().getApplicationContext())
                .inflate(R.layout.layout_item_advert_photo, container, false);
        // The page position is stored under this tag key so onClick can report it. The image
        // holder of a loaded photo gets the same tag.
        view.setTag(R.id.layout_item_advert_photo, position);
        view.setOnClickListener(this);
        container.addView(view);

        // A null list or a position past its end shows NO_PHOTO_ERROR. A photo that is not
        // moderated shows PHOTO_MODERATION_ERROR instead of loading.
        if (mPhotoList != null && position < mPhotoList.size()) {
            Photo photo = mPhotoList.get(position);
            if (photo.isModerated()) {
                view.getSuccessView().getImageHolder()
                        .setTag(R.id.layout_item_advert_photo, position);
                view.loadPhoto(photo);
            } else {
                view.getErrorView()
                        .setErrorViewState(PhotoErrorView.PHOTO_MODERATION_ERROR);
                view.showErrorState();
            }
        } else {
            view.getErrorView()
                    .setErrorViewState(PhotoErrorView.NO_PHOTO_ERROR);
            view.showErrorState();
        }

        return view;
    }

    @Override
    public int getCount() {
        // A null or empty list still yields one page, so NO_PHOTO_ERROR has a page to appear on.
        if (mPhotoList != null && !mPhotoList.isEmpty()) {
            return mPhotoList.size();
        } else {
            return 1;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag(R.id.layout_item_advert_photo);
        if (tag != null) {
            // Views without an Integer tag under this key are ignored.
            if (tag instanceof Integer) {
                mListener.onImageClick((int) tag);
            }
        }
    }
}
