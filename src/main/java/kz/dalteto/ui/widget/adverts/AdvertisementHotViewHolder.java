/*
 * Shows a list of market adverts as one full-width row of a staggered grid, with each advert
 * inflated as a child of a horizontal scroll container. onBind matches the existing child views to
 * the new list by index, reusing, adding or removing children, and setUpView fills each child's
 * photo, price, title, favorite icon and badges. Clicks on a child or on its favorite button come
 * back to onClick, which finds the advert through the index stored in the view's tag and passes it
 * to the listener. A favorite click saves the horizontal scroll offset in app settings, the next
 * onBind restores it once and clears it, and onRecycle also clears it.
 */
package kz.dalteto.ui.widget.adverts;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.network.ImageLoader;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Settings;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.widget.PhotoErrorView;
import kz.dalteto.util.AppUtils;

/**
 * Holder to display special adverts in horizontal list
 */
public class AdvertisementHotViewHolder
    extends BaseAdvertListHolder<List<MarketAdvertisement>, BaseAdvertListHolder.OnHotClickListener>
    implements View.OnClickListener {
  private static final String TAG = Logger.makeLogTag("AdvertisementHotViewHolder");
  /**
   * Settings key that keeps the horizontal scroll offset from a favorite click until the next
   * bind.
   */
  private static final String HOT_ADVERT_SCROLL_POSITION = "hot_adverts_scroll_pos";

  protected LinearLayout mContainer;
  protected List<MarketAdvertisement> mList;
  private HorizontalScrollView mScrollView;
  /**
   * Built once in the constructor and given to every child thumbnail that has a moderated photo.
   */
  private FrameLayout.LayoutParams mPhotoParams;
  private RelativeLayout.LayoutParams mErrorContainerParams;

  public AdvertisementHotViewHolder(View itemView) {
    super(itemView);

    initView(itemView);
    // Starts empty until the first onBind replaces it with the bound list.
    mList = new ArrayList<>();

    Context context = itemView.getContext();

    int imageWidth = (int) context.getResources().getDimension(R.dimen.layout_item_advert_hot_image_width);
    int imageHeight = (int) context.getResources().getDimension(R.dimen.layout_item_advert_hot_image_height);
    // Both params use the same width and height, so the thumbnail and its error container fill the
    // same box.
    mPhotoParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
    mErrorContainerParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
  }

  public void initView(View itemView) {
    mContainer = (LinearLayout) itemView.findViewById(R.id.layout_item_advert_container);
    mScrollView = (HorizontalScrollView) itemView.findViewById(R.id.layout_item_advert_hot_scroll_view);

    // The cast requires the holder to sit in a StaggeredGridLayoutManager, and full span stretches
    // this row across all columns.
    StaggeredGridLayoutManager.LayoutParams layoutParams
        = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
    layoutParams.setFullSpan(true);
    itemView.setLayoutParams(layoutParams);
  }

  @Override
  public void onClick(View v) {
    // The tag holds the child's index in mList; getView sets it on the whole child and setUpView
    // sets it on the favorite button.
    int itemPosition = (Integer) v.getTag();
    MarketAdvertisement advertItem = mList.get(itemPosition);
    if (advertItem != null && mListener != null) {
      if (v.getId() == R.id.layout_item_advert_favorite) {
        // The offset is saved before the listener runs, so the onBind that follows can scroll the
        // row back to where the user was.
        AppSettings.getEditor().putInt(HOT_ADVERT_SCROLL_POSITION, mScrollView.getScrollX());
        mListener.onFavoriteClick(advertItem);
      } else {
        // Any other clicked view is a whole child, since only children and favorite buttons get
        // this listener.
        mListener.onHotAdvertClicked(itemPosition, advertItem, v);
      }
    }
  }

  @Override
  public void onBind(@NonNull List<MarketAdvertisement> list) {
    // The given list becomes the one onClick indexes into.
    mList = list;

    int existedItemsCount = mContainer.getChildCount();
    int newItemsCount = mList.size();

    if (existedItemsCount > 0) {
      if (newItemsCount == 0) {
        mContainer.removeAllViews();
      } else if (newItemsCount > existedItemsCount) {
        for (int i = 0; i < newItemsCount; i++) {
          if (i < existedItemsCount) {
            View existedView = mContainer.getChildAt(i);
            updateView(mList.get(i), existedView, i);
          } else {
            View childView = getView(itemView.getContext(), mList.get(i), i);
            mContainer.addView(childView);
          }
        }
      } else {
        // Equal or smaller list: walking backwards keeps removeViewAt from shifting children not
        // yet visited; with 5 existing and 2 new it removes 4, 3 and 2, then refills 1 and 0.
        for (int i = existedItemsCount - 1; i >= 0; i--) {
          if (i < newItemsCount) {
            View existedView = mContainer.getChildAt(i);
            updateView(mList.get(i), existedView, i);
          } else {
            mContainer.removeViewAt(i);
          }
        }
      }
    } else {
      // Empty container: one inflated child is added for each advert.
      for (int i = 0; i < newItemsCount; i++) {
        View childView = getView(itemView.getContext(), mList.get(i), i);
        mContainer.addView(childView);
      }
    }

    Settings.Editor editor = AppSettings.getEditor();
    final int scrollPosition = editor.getInt(HOT_ADVERT_SCROLL_POSITION, 0);
    // Zero doubles as the "nothing saved" default, so a saved offset of zero is never restored.
    if (scrollPosition != 0) {
      // Posted so the scroll runs after the new children are laid out, because the scroll view
      // limits scrollX to its content width.
      mScrollView.post(new Runnable() {
        @Override
        public void run() {
          mScrollView.scrollTo(scrollPosition, mScrollView.getScrollY());
        }
      });
      // Removed at once, so the saved offset is applied only on the first bind after it was
      // stored.
      editor.remove(HOT_ADVERT_SCROLL_POSITION);
    }
  }

  @Override
  public void onRecycle() {
    super.onRecycle();
    // Drops any saved offset, so a recycled row does not restore it later.
    AppSettings.getEditor().remove(HOT_ADVERT_SCROLL_POSITION);
  }

  private View getView(Context context, @NonNull Advertisement advertItem, int position) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent; onBind adds the view to the container.
    View itemView = inflater.inflate(R.layout.layout_item_advert_hot_item, null);

    setUpView(itemView, advertItem, position);

    // Whole-child index read back in onClick.
    itemView.setTag(position);
    itemView.setOnClickListener(this);

    return itemView;
  }

  private View updateView(@NonNull Advertisement advertItem, @NonNull View itemView, int position) {
    setUpView(itemView, advertItem, position);

    return itemView;
  }

  private void setUpView(View itemView, Advertisement advertItem, int position) {
    final View errorContainer = itemView.findViewById(R.id.layout_item_adv_image_container);

    MarketAdvertisement marketAdvertisement = new MarketAdvertisement(advertItem);
    String price = marketAdvertisement.getPriceCurrency(true, itemView.getContext().getString(R.string.fragment_filters_tenge_sign));

    ImageView itemImageView = (ImageView) itemView.findViewById(R.id.layout_item_adv_image_view_thumbnail);

    // Cleared first, so a reused child does not show the previous advert's image while the new one
    // loads.
    itemImageView.setImageDrawable(null);
    if (marketAdvertisement.hasPhotos()) {

      // Only the first photo is used as the thumbnail.
      Photo photo = marketAdvertisement.getPhotos().get(0);

      if (photo.isModerated()) {
        final Context context = itemImageView.getContext().getApplicationContext();

        itemImageView.setLayoutParams(mPhotoParams);

        final String path = getImagePathFromServer(context, photo);
        // The callbacks run after loading finishes, which is why errorContainer is captured as
        // final.
        ImageLoader.with(context).load(path).into(itemImageView, new ImageLoader.ImageLoaderCallback() {

          @Override
          public void onSuccess(Bitmap bitmap) {
            setErrorView(errorContainer, PhotoErrorView.NO_ERROR);
          }

          @Override
          public void onError(Exception e) {
            onImageLoadingError(e, path);
            setUpErrorView(PhotoErrorView.PHOTO_LOAD_ERROR, errorContainer);
          }
        });
      } else {
        // An unmoderated photo is never requested; the moderation message is shown instead.
        setUpErrorView(PhotoErrorView.PHOTO_MODERATION_ERROR, errorContainer);
      }
    } else {
      setUpErrorView(PhotoErrorView.NO_PHOTO_ERROR, errorContainer);
    }

    TextView priceTextView = (TextView) itemView.findViewById(R.id.layout_item_advert_list_price);
    priceTextView.setText(price);

    TextView titleTextView = (TextView) itemView.findViewById(R.id.layout_item_adv_text_view_title);
    titleTextView.setText(marketAdvertisement.getTitle());

    ImageButton favoriteImageView = (ImageButton) itemView.findViewById(R.id.layout_item_advert_favorite);
    // Same index as the child's tag, so onClick resolves the same advert for both views.
    favoriteImageView.setTag(position);
    favoriteImageView.setImageResource(
        advertItem.isFavorite() ? R.drawable.ic_favorites_search_result_36
            : R.drawable.ic_favorites_empty_search_result_36);
    favoriteImageView.setOnClickListener(this);

    View torgView = itemView.findViewById(R.id.layout_item_adv_layout_torg);
    torgView.setVisibility(advertItem.isTorg() ? View.VISIBLE : View.GONE);
    View hotView = itemView.findViewById(R.id.layout_item_adv_hot);
    Date hotTime = marketAdvertisement.isHot();
    // The hot badge shows only when isHot returns a date earlier than now; INVISIBLE keeps its
    // space in the layout.
    if (hotTime != null && hotTime.before(new Date())) {
      hotView.setVisibility(View.VISIBLE);
    } else {
      hotView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Besides showing the message, this sizes the error container to the thumbnail box.
   */
  private void setUpErrorView(@PhotoErrorView.PhotoError int errorStatus, View errorContainer) {
    setErrorView(errorContainer, errorStatus);
    errorContainer.setLayoutParams(mErrorContainerParams);
  }

  @NonNull
  @Override
  protected String getImagePathFromServer(Context context, @NonNull Photo photo) {
    // Uses a fixed file suffix instead of the context-based format from the base class.
    return AppUtils.getPathFromPhoto(photo, "-336x0.jpg");
  }
}
