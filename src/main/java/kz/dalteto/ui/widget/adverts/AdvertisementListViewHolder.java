/*
 * Turns the grid advert holder into a list row that adds a publication date and, in the user's own
 * cabinet, the advert ID. onBind lets the parent fill the shared fields first, then sets the date
 * and switches the ID, favorite and note views using the flag from setOwnCabinet, which must be
 * set before onBind to affect that bind. Thumbnails use a fixed file suffix and take their size
 * from list dimension resources, with the image container matched to the same size.
 */
package kz.dalteto.ui.widget.adverts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kz.albevo.sdk.api.models.files.Photo;
import kz.dalteto.R;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.widget.PhotoErrorView;
import kz.dalteto.util.AppUtils;

public class AdvertisementListViewHolder extends AdvertisementGridViewHolder implements View.OnClickListener {

  protected TextView mDateTextView;
  protected TextView mIdView;
  /**
   * False by default, which keeps the ID hidden.
   */
  private boolean mIsOwnCabinet;

  public AdvertisementListViewHolder(View itemView) {
    super(itemView);

    initView(itemView);
  }

  @Override
  protected void initView(View itemView) {
    super.initView(itemView);

    mDateTextView = (TextView) itemView.findViewById(R.id.layout_item_advert_list_date);
    mIdView = (TextView) itemView.findViewById(R.id.layout_item_advert_list_id);
  }

  @Override
  public void onBind(@NonNull MarketAdvertisement item) {
    super.onBind(item);

    populatePlaceRegion(item);
    // In the own cabinet the ID replaces the favorite button and the note.
    if (mIsOwnCabinet) {
      mIdView.setVisibility(View.VISIBLE);
      mIdView.setText(mIdView.getContext().getString(R.string.layout_item_advert_list_id_fmt, item.getId()));
      mFavoriteImageView.setVisibility(View.GONE);
      mNoteTextView.setVisibility(View.GONE);
    } else {
      // This branch only hides the ID; favorite and note visibility stay as the parent's onBind
      // leaves them.
      mIdView.setVisibility(View.GONE);
    }
  }

  /**
   * Sets publication date info
   */
  private void populatePlaceRegion(MarketAdvertisement item) {
    mDateTextView.setText(item.getAddOrUpdatedDate());
    // The color is set again on each bind along with the date text.
    mDateTextView.setTextColor(
        ContextCompat.getColor(mDateTextView.getContext(), R.color.layout_advert_item_date));
  }

  public void setOwnCabinet(boolean ownCabinet) {
    mIsOwnCabinet = ownCabinet;
  }

  @NonNull
  @Override
  protected String getImagePathFromServer(Context context, @NonNull Photo photo) {
    return AppUtils.getPathFromPhoto(photo, "-336x0.jpg");
  }

  @Override
  protected void setUpPhotoParams(Context context, @NonNull Photo photo) {
    int width = (int) context.getResources().getDimension(R.dimen.layout_item_advert_list_thumbnail_width);
    int height = (int) context.getResources().getDimension(R.dimen.layout_item_advert_list_thumbnail_height);

    FrameLayout.LayoutParams thumbnailParam = new FrameLayout.LayoutParams(width, height);
    mThumbnailImageView.setLayoutParams(thumbnailParam);
    // CENTER_CROP fills the fixed box and crops whatever overflows it.
    mThumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    // The container gets the same size, so an error panel covers exactly the thumbnail area.
    mImageContainer.setLayoutParams(
        new RelativeLayout.LayoutParams(width, height));
  }

  @Override
  protected void setUpErrorView(@PhotoErrorView.PhotoError int errorStatus) {
    // Only the message and background change here; the container is sized in setUpPhotoParams.
    setErrorView(mImageContainer, errorStatus);
  }
}
