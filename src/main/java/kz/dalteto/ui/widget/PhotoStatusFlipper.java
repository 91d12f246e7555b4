/*
 * Switches a photo slot between a success child (image plus spinner) at index 0 and an error child
 * at index 1. The constructors create or inflate both children in init and keep typed references
 * to them; showSuccessState and showErrorState only change which child is displayed. loadPhoto
 * returns to the success child, shows the spinner and hands an ImageLoader request the success
 * view's image holder. In the one-argument overload the built-in callback hides the spinner and,
 * on failure, flips to the error child with a retry button that calls loadPhoto again.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewSwitcher;

import java.io.IOException;

import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.network.ImageLoader;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.util.MarketLogger;

/**
 * Виджет, предназначенный для переключения состояния отображения фото между успешным и ошибочным.<br>
 * <h3>Children Views</h3>
 * <ul>
 * <li><b>SuccessView:</b> {@link PhotoProgressiveView}, отображается для успешного случая загрузки фото, по умолчанию</li>
 * <li><b>ErrorView:</b> {@link PhotoErrorView}, отображается для случая ошибки во время загрузки фото</li>
 * </ul><br>
 * <h3>OnClickListener for ErrorView</h3>
 * Для возможны ошибки во время загрузки фото можно назначить собственный обработчик события нажатия кнопки, используя метод<br>
 * <pre>errorView.setErrorButtonClickListener(errorButtonListener)</pre> где
 * errorView - {@link PhotoErrorView}<br>
 * errorButtonListener - {@link OnClickListener}<br><br>
 *
 * <h3>Custom Success / Error Views</h3>
 *
 * Custom ResourceID for success / error layouts:
 * <ul>
 * <li><b>id = @+id/layout_item_advert_photo_progressive_view</b>, родительский вью для SuccessLayout</li>
 * <li><b>id = @+id/layout_item_advert_photo_progressive_view_image</b>, контейнер для рендера фото</li>
 * <li><b>id = @+id/layout_item_advert_photo_progressive_view_loader</b>, контейнер для лоадера (спинера)</li>
 * <li><b>id = @+id/layout_item_advert_photo_error_view</b>, родительский вью для ErrorLayout</li>
 * <li><b>id = @+id/layout_item_advert_photo_error_view_icon</b>, иконка ошибки</li>
 * <li><b>id = @+id/layout_item_advert_photo_error_view_text</b>, описание ошибки</li>
 * <li><b>id = @+id/layout_item_advert_photo_error_view_button</b>, кнопка для повторной/контекстной инициации ошибки</li>
 * </ul><br>
 *
 * Example usage in code:
 * <pre><kz.dalteto.ui.widget.PhotoStatusFlipper
 * android:id = "@+id/layout_item_advert_photo_status_flipper"
 * android:layout_width="match_parent"
 * android:layout_height="@dimen/layout_item_gallery_height"
 * app:layout_success="@layout/layout_item_advert_photo_progressive_view"
 * app:layout_error="@layout/layout_item_advert_photo_error_view">
 * </kz.dalteto.ui.widget.PhotoStatusFlipper></pre>
 */
public class PhotoStatusFlipper extends ViewSwitcher {

    private static final String TAG = Logger.makeLogTag(PhotoStatusFlipper.class.getSimpleName());

    /**
     * Child positions fixed by the order in which init adds the views.
     */
    private static final int SUCCESS_VIEW_INDEX = 0;
    private static final int ERROR_VIEW_INDEX = 1;

    /**
     * Both are set by init in every constructor; the null checks below still guard each use.
     */
    @Nullable
    private PhotoProgressiveView mPhotoProgressiveView;
    @Nullable
    private PhotoErrorView mPhotoErrorView;

    public PhotoStatusFlipper(Context context) {
        super(context);
        init();
    }

    public PhotoStatusFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PhotoStatusFlipper, 0, 0);
        try {
            // Index 0 of the styleable is the success layout and index 1 the error layout; 0 means
            // none was given, so init builds default views.
            int successViewResId = a.getResourceId(0, 0);
            int errorViewResId = a.getResourceId(1, 0);

            init(successViewResId, errorViewResId);
        } finally {
            a.recycle();
        }
    }

    public void showErrorState() {
        // Switches only when the error child exists and is not already shown, so repeated calls do
        // nothing.
        if (getDisplayedChild() != ERROR_VIEW_INDEX && getChildCount() > 1) {
            setDisplayedChild(ERROR_VIEW_INDEX);
        }
    }

    public void showSuccessState() {
        // Same guard for the success child at index 0.
        if (getDisplayedChild() != SUCCESS_VIEW_INDEX && getChildCount() > 0) {
            setDisplayedChild(SUCCESS_VIEW_INDEX);
        }
    }

    @Nullable
    public PhotoProgressiveView getSuccessView() {
        return mPhotoProgressiveView;
    }

    @Nullable
    public PhotoErrorView getErrorView() {
        return mPhotoErrorView;
    }

    /**
     * Does nothing unless both children exist. Nothing here hides the spinner or shows the error
     * child, so the caller's callback has to do that.
     */
    public void loadPhoto(@NonNull Photo photo, @NonNull ImageLoader.ImageLoaderCallback callback) {
        if (mPhotoProgressiveView != null && mPhotoErrorView != null) {
            showSuccessState();
            mPhotoProgressiveView.showLoader();
            ImageLoader.ImageLoaderRequest request = ImageLoader
                    .with(mPhotoProgressiveView.getContext())
                    .load(photo.getImagePath());
            // Photo dimensions are cast to int before being passed as the resize target.
            request.resize((int)photo.getWidth(), (int)photo.getHeight());
            request.into(mPhotoProgressiveView.getImageHolder(), callback);
        }
    }

    public void loadPhoto(@NonNull final Photo photo) {
        if (mPhotoProgressiveView != null && mPhotoErrorView != null) {
            showSuccessState();
            mPhotoProgressiveView.showLoader();
            ImageLoader.ImageLoaderRequest request = ImageLoader
                    .with(mPhotoProgressiveView.getContext())
                    .load(photo.getImagePath());
            request.resize((int)photo.getWidth(), (int)photo.getHeight());
            // The callback reads the fields when it runs, so it acts on whichever views are
            // present at that time.
            request.into(mPhotoProgressiveView.getImageHolder(), new ImageLoader.ImageLoaderCallback() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (mPhotoProgressiveView != null) {
                                mPhotoProgressiveView.hideLoader();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            if (mPhotoProgressiveView != null && mPhotoErrorView != null) {
                                mPhotoProgressiveView.hideLoader();
                                showErrorState();
                                mPhotoErrorView.setErrorViewState(PhotoErrorView.PHOTO_LOAD_ERROR);
                                // Each failure installs a fresh listener that replaces the
                                // previous one; a retry switches back to the success child and
                                // restarts the load for the same photo.
                                mPhotoErrorView.setErrorButtonClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadPhoto(photo);
                                    }
                                });
                                // Only resource-not-found and I/O failures are logged; other
                                // exceptions still show the error state but send no log.
                                if (e instanceof Resources.NotFoundException || e instanceof IOException) {
                                    MarketLogger.sendImageNotLoadedLog(TAG, photo.getImagePath(), e);
                                }
                            }
                        }
                    });
        }
    }

    private void init() {
        init(0, 0);
    }

    /**
     * ViewSwitcher accepts at most two children, so these two addView calls fill it; the success
     * view must be added first to sit at index 0.
     */
    private void init(int successResId, int errorResId) {
        // Add base children views
        Context c = getContext();

        if (successResId > 0) {
            // The root of the success layout must be a PhotoProgressiveView or the cast throws;
            // with no parent passed, the root's XML layout attributes are dropped and addView
            // supplies default params.
            mPhotoProgressiveView = (PhotoProgressiveView) inflate(c, successResId, null);
        } else {
            mPhotoProgressiveView = new PhotoProgressiveView(c);
        }
        addView(mPhotoProgressiveView);

        if (errorResId > 0) {
            View tmpView = LayoutInflater.from(c).inflate(errorResId, null);
            // An error layout whose root is a PhotoErrorView is used directly; any other root is
            // wrapped in a default PhotoErrorView, whose own children addErrorLayout replaces with
            // it.
            if (tmpView instanceof PhotoErrorView) {
                mPhotoErrorView = (PhotoErrorView) tmpView;
            } else {
                mPhotoErrorView = new PhotoErrorView(c);
                mPhotoErrorView.addErrorLayout(tmpView);
            }
        } else {
            mPhotoErrorView = new PhotoErrorView(c);
        }
        addView(mPhotoErrorView);
    }
}
