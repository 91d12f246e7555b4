/*
 * Binds a MarketAdvertisement to one grid cell: paid background colour, price, title, first photo,
 * hot badge, up and torg markers, favorite icon and note. The photo step either sizes the image
 * container from the photo and loads it through ImageLoader, or shows a PhotoErrorView state and
 * resets the container to the default height kept in mContainerParams. onBind sets the click
 * handlers and onRecycle removes them, so a cell handles clicks only while bound. Favorite-icon
 * clicks go to the listener's onFavoriteClick and other clicks go to the base class.
 */
package kz.dalteto.ui.widget.adverts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.network.ImageLoader;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.widget.PhotoErrorView;
import kz.dalteto.util.ResourceUtils;

public class AdvertisementGridViewHolder extends BaseAdvertListHolder<MarketAdvertisement, BaseAdvertListHolder.OnHotClickListener>
        implements View.OnClickListener {

    protected static final String TAG = Logger.makeLogTag("AdvertisementViewHolder");
    private TextView mPriceTextView;
    private TextView mTitleTextView;
    private View mTorgView;
    private View mHotView;
    View mImageContainer;
    ImageView mThumbnailImageView;
    protected ImageView mFavoriteImageView;
    protected TextView mNoteTextView;
    private ImageView mUpImage;
    private View mPaidColoringView;
    /**
     * Default-height container params, built once and reused by setUpErrorView for every cell that
     * shows an error state instead of a photo.
     */
    private RelativeLayout.LayoutParams mContainerParams;

    public AdvertisementGridViewHolder(View itemView) {
        super(itemView);
        initView(itemView);
        // getDimension returns pixels as a float, which the cast truncates to an int.
        final int defaultHeight = (int) itemView.getContext().getResources().getDimension(R.dimen.layout_item_advert_hot_image_height);
        mContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
    }

    protected void initView(View itemView) {
        mImageContainer = itemView.findViewById(R.id.layout_item_adv_image_view_image);
        mThumbnailImageView = (ImageView) itemView.findViewById(R.id.layout_item_adv_image_view_thumbnail);
        mUpImage = (ImageView) itemView.findViewById(R.id.layout_item_advert_up_image);
        mPaidColoringView = itemView.findViewById(R.id.layout_item_adv_view_paid_coloring);
        mPriceTextView = (TextView) itemView.findViewById(R.id.layout_item_advert_list_price);
        mTitleTextView = (TextView) itemView.findViewById(R.id.layout_item_adv_text_view_title);
        mTorgView = itemView.findViewById(R.id.layout_item_adv_layout_torg);
        mHotView = itemView.findViewById(R.id.layout_item_adv_hot);
        mFavoriteImageView = (ImageView) itemView.findViewById(R.id.layout_item_advert_favorite);
        mNoteTextView = (TextView) itemView.findViewById(R.id.layout_item_advert_note);
    }

    @Override
    public void onBind(@NonNull MarketAdvertisement item) {
        // The item is stored before the handlers are attached so clicks report the advertisement
        // currently shown.
        mAdvertisement = item;
        // Handlers are reattached on every bind because onRecycle clears them.
        itemView.setOnClickListener(this);
        populateAdPaidColor(item);
        populatePrice(item);
        populatePhoto(item);
        populateTitle(item);
        populateHot(item);
        // The markers use GONE, so an absent marker frees its space.
        mUpImage.setVisibility(item.getUpDate() ? View.VISIBLE : View.GONE);
        mTorgView.setVisibility(item.isTorg() ? View.VISIBLE : View.GONE);
        mFavoriteImageView.setImageResource(item.isFavorite() ? R.drawable.ic_favorites_search_result_36 :
                R.drawable.ic_favorites_empty_search_result_36);
        mFavoriteImageView.setOnClickListener(this);
        mNoteTextView.setVisibility(TextUtils.isEmpty(item.getNote()) ? View.GONE : View.VISIBLE);
        mNoteTextView.setText(item.getNote());
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        itemView.setOnClickListener(null);
        mFavoriteImageView.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        // The favorite icon and the whole cell both use this holder as their click handler.
        switch (v.getId()) {
            case R.id.layout_item_advert_favorite:
                if (mListener != null) {
                    mListener.onFavoriteClick(mAdvertisement);
                    break;
                }
                // without a listener the click is handled as a plain item click
            default:
                super.onClick(v);
                break;
        }
    }

    private void populateTitle(@NonNull MarketAdvertisement marketAdvertisement) {
        // Skipped when the inflated layout has no title view; the price and paid-colour steps use
        // the same null guard.
        if (mTitleTextView != null) {
            mTitleTextView.setTextColor(ContextCompat.getColor(mTitleTextView.getContext(),
                    R.color.layout_advert_item_text));
            mTitleTextView.setText(marketAdvertisement.getTitle());
        }
    }

    private void populateAdPaidColor(@NonNull MarketAdvertisement marketAdvertisement) {
        final int advColor = marketAdvertisement.getColor();
        if (mPaidColoringView != null) {
            // White is passed as the fallback colour, and the lookup goes through getPaidColor so
            // that a subclass can change it.
            final int paidColor = getPaidColor(advColor, Color.WHITE,
                    mPaidColoringView.getContext());
            mPaidColoringView.setBackgroundColor(paidColor);
        }
    }

    protected int getPaidColor(int color, int defaultValue, Context context) {
        return ResourceUtils.getPaidColor(context, color, defaultValue);
    }

    protected void populatePrice(@NonNull MarketAdvertisement marketAdvertisement) {
        if (mPriceTextView != null) {
            String priceCurrency = marketAdvertisement.getPriceCurrency(true,
                    mPriceTextView.getContext().getString(R.string.fragment_filters_tenge_sign));

            mPriceTextView.setTextColor(ContextCompat.getColor(mPriceTextView.getContext(),
                    R.color.layout_advert_item_text_price));
            mPriceTextView.setText(priceCurrency);
        }
    }

    protected void populatePhoto(@NonNull MarketAdvertisement advertisement) {
        // The previous image is cleared first so a reused cell does not show another advert's
        // photo while loading or in an error state.
        mThumbnailImageView.setImageDrawable(null);
        // The application context is used for the resource and path lookups that size and locate
        // the photo.
        final Context context = mThumbnailImageView.getContext().getApplicationContext();
        if (advertisement.hasPhotos()) {
            // Only the first photo is used, and only if it is moderated.
            Photo photo = advertisement.getPhotos().get(0);
            // An unmoderated first photo is never loaded; the cell shows the moderation error
            // state instead.
            if (photo.isModerated()) {
                setUpPhotoParams(context, photo);
                final String path = getImagePathFromServer(context, photo);
                ImageLoader.with(mThumbnailImageView.getContext())
                        .load(path)
                        .into(mThumbnailImageView, new ImageLoader.ImageLoaderCallback() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                // On success the image is fitted and the error overlay is removed
                                // with NO_ERROR; the container keeps the height from
                                // setUpPhotoParams.
                                mThumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                setErrorView(mImageContainer, PhotoErrorView.NO_ERROR);
                            }

                            @Override
                            public void onError(Exception e) {
                                // On failure the image is cleared, the error is reported with its
                                // path and the container falls back to the default height.
                                mThumbnailImageView.setImageDrawable(null);
                                onImageLoadingError(e, path);
                                setUpErrorView(PhotoErrorView.PHOTO_LOAD_ERROR);
                            }
                        });
            } else {
                setUpErrorView(PhotoErrorView.PHOTO_MODERATION_ERROR);
            }
        } else {
            setUpErrorView(PhotoErrorView.NO_PHOTO_ERROR);
        }
    }

    private void populateHot(@NonNull MarketAdvertisement item) {
        final Date hotDate = item.isHot();
        // The badge shows only when the date exists and is already past; a missing or future date
        // leaves it INVISIBLE, which keeps its space.
        if (hotDate != null && hotDate.before(new Date())) {
            mHotView.setVisibility(View.VISIBLE);
        } else {
            mHotView.setVisibility(View.INVISIBLE);
        }
    }

    protected void setUpPhotoParams(Context context, @NonNull Photo photo) {
        // The width comes from an integer resource and the height from getResizedHeight for this
        // photo; the thumbnail and container both take that height.
        final int width = context.getResources().getInteger(R.integer.layout_item_advert_grid_photo_width);
        final int height = getResizedHeight(width, photo);
        mThumbnailImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        mImageContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    protected void setUpErrorView(@PhotoErrorView.PhotoError int status) {
        setErrorView(mImageContainer, status);
        // This resets any height that setUpPhotoParams set for an earlier item, since the holder
        // is reused across items.
        mImageContainer.setLayoutParams(mContainerParams);
    }

}
