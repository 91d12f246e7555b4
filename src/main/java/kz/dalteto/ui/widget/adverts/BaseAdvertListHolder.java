/*
 * Base for advert list holders, holding the current advert and clearing it when the holder is
 * recycled. It shares helpers with subclasses: filling the photo error panel for a status,
 * building a photo download URL, scaling a photo's height to a width, and logging image load
 * failures. Subclasses may override getImagePathFromServer to fix the file format, and
 * OnHotClickListener is the callback through which the hot-advert holder reports clicks on adverts
 * and favorites.
 */
package kz.dalteto.ui.widget.adverts;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.widget.BaseItemViewHolder;
import kz.dalteto.ui.widget.BaseViewHolder;
import kz.dalteto.ui.widget.PhotoErrorView;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.MarketLogger;

public abstract class BaseAdvertListHolder<T, CL extends BaseAdvertListHolder.OnHotClickListener>
    extends BaseItemViewHolder<T, CL> {
  private static final String TAG = Logger.makeLogTag("BaseAdvertListHolder");

  /**
   * Set to null in onRecycle so a reused holder keeps no reference to its previous advert.
   */
  protected Advertisement mAdvertisement;

  public BaseAdvertListHolder(@NonNull View itemView) {
    super(itemView);
  }

  @Override
  public void onRecycle() {
    super.onRecycle();

    mAdvertisement = null;
  }


  /**
   * Handles on error or no image status
   * @param errorContainer View that keeps error container
   * @param errorStatus One of error statuses
   */
  void setErrorView(View errorContainer, @PhotoErrorView.PhotoError int errorStatus) {
    // The container must contain this title view, or the calls below fail.
    TextView errTextView =
        (TextView) errorContainer.findViewById(R.id.layout_item_advert_photo_error_title);

    switch (errorStatus) {
      case PhotoErrorView.NO_ERROR:
        // NO_ERROR hides the message so the loaded image shows on a white background.
        errorContainer.setBackgroundResource(R.color.app_white);
        errTextView.setVisibility(View.GONE);
        break;
      case PhotoErrorView.NO_PHOTO_ERROR:
        errorContainer.setBackgroundResource(R.color.layout_item_advert_photo_background);
        errTextView.setVisibility(View.VISIBLE);
        errTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_photo_blue, 0, 0);
        errTextView.setText(R.string.layout_item_advert_photo_no_photo);
        break;
      case PhotoErrorView.PHOTO_MODERATION_ERROR:
        errorContainer.setBackgroundResource(R.color.layout_item_advert_photo_background);
        errTextView.setVisibility(View.VISIBLE);
        errTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_photo_on_moderation_blue, 0, 0);
        errTextView.setText(R.string.layout_item_advert_photo_on_moderation);
        break;
      case PhotoErrorView.PHOTO_LOAD_ERROR:
        errorContainer.setBackgroundResource(R.color.layout_item_advert_photo_background);
        errTextView.setVisibility(View.VISIBLE);
        errTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_photo_load_error_blue, 0, 0);
        errTextView.setText(R.string.layout_item_advert_photo_load_error);
        break;
      // Unknown statuses leave the container as it was.
      default:
        break;
    }
  }

  /**
   * Gets url for the specified photo for further downloading
   * @param context A context to pick the photo format
   * @param photo The photo to download
   * @return A downloading url
   */
  @NonNull
  protected String getImagePathFromServer(Context context, @NonNull Photo photo) {
    // The format depends on the given context; subclasses may return a fixed suffix instead.
    String photoFormat = AppUtils.getPhotoFormat(context);

    return AppUtils.getPathFromPhoto(photo, photoFormat);
  }

  int getResizedHeight(int imageWidth, @NonNull Photo photo) {
    // Integer percent truncates: width 336 for a 1000x750 photo gives 33 percent, so the height is
    // 247 instead of 252.
    int percent = (int) (100 * imageWidth / photo.getWidth());
    return (int) (percent * photo.getHeight() / 100);
  }

  void onImageLoadingError(Exception e, String path) {
    // Missing resources and I/O failures go to MarketLogger as image-not-loaded reports; any other
    // exception is logged as an error.
    if (e instanceof Resources.NotFoundException
        || e instanceof IOException) {
      MarketLogger.sendImageNotLoadedLog(TAG, path, e);
    } else {
      Logger.e(TAG, "Error loading image " + path, e);
    }
  }

  /**
   * Click callbacks for the hot-advert row: a tap on an advert passes its index, item and view,
   * and a favorite tap passes only the advert.
   */
  public interface OnHotClickListener extends BaseViewHolder.OnHolderClickListener {
    void onHotAdvertClicked(int position, MarketAdvertisement item, View itemView);
    void onFavoriteClick(@NonNull Advertisement advert);
  }
}
