/*
 * Shows an advert's photos full screen in a swipeable pager, one page per photo, with a "current
 * of total" counter and an optional back button. newInstance packs the photos, start index and
 * own-cabinet flag into the arguments, onCreate reads them back, and onViewCreated wires the pager
 * to the inner adapter, which builds each page and loads its image. Each page sits in a
 * SwipeBackLayout that reports drag progress, which fades the surrounding controls, and reports a
 * finished vertical swipe, which closes the screen through the activity's back action. Page
 * changes refresh the counter and are passed on to an optional GalleryListener.
 */
package kz.dalteto.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.network.ImageLoader;
import kz.dalteto.R;
import kz.dalteto.ui.widget.SwipeBackLayout;
import kz.dalteto.ui.widget.TouchImageView;
import kz.dalteto.ui.widget.TouchViewPager;
import kz.dalteto.util.MarketLogger;

public class GalleryFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        SwipeBackLayout.SwipeBackListener, View.OnClickListener {

    /**
     * Error kinds passed to setErrorView; the IntDef below limits that argument to these two
     * values.
     */
    private static final int PHOTO_MODERATION_ERROR = 2;
    private static final int PHOTO_LOAD_ERROR = 3;

    @IntDef({PHOTO_MODERATION_ERROR, PHOTO_LOAD_ERROR})
    public @interface ErrorType {
    }

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String PHOTOS_KEY = "photos";
    private static final String POSITION_KEY = "position";
    private static final String IS_OWN_CABINET_KEY = "is_own_cabinet";

    /**
     * Photos from the arguments; the adapter's page count and the counter's total both come from
     * this list, treating null as zero.
     */
    private List<Photo> mPhotos;
    /**
     * Index of the page shown first; it is applied once in onViewCreated and is not updated as the
     * user swipes.
     */
    private int mPosition;
    private boolean mIsOwnCabinet;
    private TouchViewPager mViewPager;
    private ImageView mBackgroundView;
    private TextView mCounterTextView;
    private ImageButton mBackButton;
    /**
     * Optional; page selections are reported to it only once it has been set.
     */
    private GalleryListener mGalleryListener;

    public void setGalleryListener(GalleryListener galleryListener) {
        mGalleryListener = galleryListener;
    }

    /**
     * Returns null when the advert has no photos (null or empty list), so callers must check
     * before showing it. The list is copied into an ArrayList because the bundle stores parcelable
     * lists only as that type.
     */
    @Nullable
    public static GalleryFragment newInstance(@NonNull Advertisement advertisement, int position, boolean isOwnCabinet) {
        List<Photo> photos = advertisement.getPhotos();
        if (photos != null && !photos.isEmpty()) {
            GalleryFragment fragment = new GalleryFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(PHOTOS_KEY, new ArrayList<>(photos));
            bundle.putInt(POSITION_KEY, position);
            bundle.putBoolean(IS_OWN_CABINET_KEY, isOwnCabinet);
            fragment.setArguments(bundle);
            return fragment;
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments bundle set by newInstance, so mPhotos holds the photos that
        // newInstance found non-empty.
        mPhotos = getArguments().getParcelableArrayList(PHOTOS_KEY);
        mPosition = getArguments().getInt(POSITION_KEY);
        mIsOwnCabinet = getArguments().getBoolean(IS_OWN_CABINET_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GalleryAdapter adapter = new GalleryAdapter();
        mBackgroundView = (ImageView) view.findViewById(R.id.fragment_gallery_extended_background_image);
        mCounterTextView = (TextView) view.findViewById(R.id.fragment_gallery_text_view_photo_count);
        mViewPager = (TouchViewPager) view.findViewById(R.id.fragment_gallery_extended_view_pager);
        mBackButton = (ImageButton) view.findViewById(R.id.fragment_gallery_back_button);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setAdapter(adapter);
        // The start page is selected only after the adapter is set, because the pager has no pages
        // to move to before that.
        mViewPager.setCurrentItem(mPosition);
        // Gap of 20 pixels between neighbouring pages while swiping.
        mViewPager.setPageMargin(20);
        // Outside the own cabinet the back button is made INVISIBLE rather than GONE, so it keeps
        // its place in the layout but cannot be tapped.
        if (mIsOwnCabinet) {
            mBackButton.setOnClickListener(this);
        } else {
            mBackButton.setVisibility(View.INVISIBLE);
        }
        // Sets the counter for the initial page, since onPageSelected only fires when the
        // selection changes, which it does not for a start index of 0.
        updatePhotoCounter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_gallery_back_button:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updatePhotoCounter();
        if (mGalleryListener != null) {
            // Receives the same zero-based index the pager reports, after the counter has already
            // been refreshed.
            mGalleryListener.onPageChanged(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        // Fades the background, counter and back button as the page is dragged away: a
        // fractionScreen of 0.25 gives an alpha of 0.75, and a full drag of 1 makes them fully
        // transparent.
        ViewCompat.setAlpha(mBackgroundView, 1 - fractionScreen);
        ViewCompat.setAlpha(mCounterTextView, 1 - fractionScreen);
        ViewCompat.setAlpha(mBackButton, 1 - fractionScreen);
    }

    @Override
    public void onSwipeFinished() {
        // The fragment may already be detached when the swipe completes, so the back action is
        // skipped in that case.
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    private void updatePhotoCounter() {
        // Converts the zero-based pager index to a one-based label: on the third of five photos
        // the format string receives 3 and 5.
        int currentPosition = mViewPager.getCurrentItem() + 1;
        int photoCount = mPhotos != null ? mPhotos.size() : 0;
        String counter = getResources().getString(R.string.layout_item_advert_details_photo_counter_format, currentPosition, photoCount);
        mCounterTextView.setText(counter);
    }

    /**
     * Builds one page per photo. The page's root view is itself the key object returned by
     * instantiateItem, which is why isViewFromObject compares by identity and destroyItem removes
     * that same view.
     */
    private class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPhotos != null ? mPhotos.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every page gets its own swipe-back wrapper, error stub and image view, so the
            // callbacks below capture only this page's views.
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_item_gallery_photo, container, false);
            final ViewStub errorStub = (ViewStub) view.findViewById(R.id.layout_item_gallery_photo_error_stub);
            Photo photo = mPhotos.get(position);
            final SwipeBackLayout swipeBackLayout = (SwipeBackLayout) view.findViewById(R.id.layout_item_gallery_photo_swipe_back);
            // Pull-to-back starts enabled and reacts to drags from the top and bottom edges; the
            // touch listener below then switches it for each gesture.
            swipeBackLayout.setEnablePullToBack(true);
            swipeBackLayout.setOnSwipeBackListener(GalleryFragment.this);
            swipeBackLayout.addDragEdge(SwipeBackLayout.TOP);
            swipeBackLayout.addDragEdge(SwipeBackLayout.BOTTOM);
            // Photos still awaiting moderation are never loaded: the error stub is inflated at
            // once with the moderation message and no retry button.
            if (!photo.isModerated()) {
                setErrorView(errorStub.inflate(), PHOTO_MODERATION_ERROR);
            } else {
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.layout_item_gallery_photo_progress);
                final TouchImageView touchImageView = (TouchImageView) view.findViewById(R.id.layout_item_gallery_photo_touch_image);
                touchImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean result;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Swiping back is only allowed while the image is not zoomed
                                boolean isZoomed = touchImageView.isZoomed();
                                swipeBackLayout.setEnablePullToBack(!isZoomed);
                                // Returning true consumes the press, so the image view's own touch
                                // handling does not receive it. When the image is zoomed, the
                                // press passes through so the image can be panned.
                                result = !isZoomed;
                                break;
                            case MotionEvent.ACTION_UP:
                                // Each gesture ends with pull-to-back disabled, so the next press
                                // decides again from the current zoom state.
                                swipeBackLayout.setEnablePullToBack(false);
                                result = true;
                                break;
                            // Other actions, such as moves, are not consumed here.
                            default:
                                result = false;
                                break;
                        }
                        return result;
                    }
                });
                String path = photo.getImagePath();
                loadImage(photo, touchImageView, progressBar, errorStub, path);
            }
            container.addView(view);
            return view;
        }

        /**
         * Starts or restarts loading one page's image; the retry button calls it again with the
         * same arguments. The error stub also serves as a state flag: while it still has a parent,
         * it has not been inflated yet.
         */
        private void loadImage(@NonNull final Photo photo, @NonNull final TouchImageView imageView,
                               @NonNull final ProgressBar progressBar,
                               @NonNull final ViewStub errorStub,
                               @NonNull final String path) {
            showProgressBar(progressBar, true);
            // Hides the error view left by an earlier failure when retrying; on a stub that was
            // never inflated, GONE does not inflate it.
            errorStub.setVisibility(View.GONE);
            ImageLoader.ImageLoaderRequest imageLoaderRequest = ImageLoader.with(imageView.getContext()).load(path);
            // Requests the photo at its own reported width and height, each cast to int.
            imageLoaderRequest.resize((int) photo.getWidth(), (int) photo.getHeight());
            imageLoaderRequest.into(imageView, new ImageLoader.ImageLoaderCallback() {
                @Override
                public void onSuccess(Bitmap loadedBitmap) {
                    showProgressBar(progressBar, false);
                    // After inflation a ViewStub forwards setVisibility to the inflated view, so
                    // this hides an error view left by an earlier failure.
                    if (errorStub.getParent() == null) {
                        errorStub.setVisibility(View.INVISIBLE);
                    }
                    // Resets the zoom so the newly loaded image starts unzoomed.
                    imageView.setZoom(1.0f);
                }

                @Override
                public void onError(Exception e) {
                    showProgressBar(progressBar, false);
                    // The first failure inflates and fills the load-error view and attaches the
                    // retry click once; later failures only make that same view visible again.
                    if (errorStub.getParent() != null) {
                        View view = errorStub.inflate();
                        setErrorView(view, PHOTO_LOAD_ERROR);
                        view.findViewById(R.id.layout_item_photo_error_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadImage(photo, imageView, progressBar, errorStub, path);
                            }
                        });
                    } else {
                        errorStub.setVisibility(View.VISIBLE);
                    }
                    // Only missing-resource and I/O failures are logged; other exceptions still
                    // show the error view.
                    if (e instanceof Resources.NotFoundException || e instanceof IOException) {
                        MarketLogger.sendImageNotLoadedLog(TAG, path, e);
                    }
                }
            });
        }

        /**
         * Fills an inflated error layout with the icon and text for the given type. The moderation
         * case hides the retry button and leaves the message text as the layout defines it.
         */
        private void setErrorView(View container, @ErrorType int errorType) {
            TextView errorTitle = (TextView) container.findViewById(R.id.layout_item_advert_photo_error_title);
            TextView errorMessage = (TextView) container.findViewById(R.id.layout_item_advert_photo_error_message);
            Button button = (Button) container.findViewById(R.id.layout_item_photo_error_button);
            switch (errorType) {
                case PHOTO_MODERATION_ERROR: {
                    button.setVisibility(View.INVISIBLE);
                    errorTitle.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_photo_on_moderation_90, 0, 0);
                    errorTitle.setText(R.string.layout_item_advert_photo_on_moderation);
                    break;
                }
                case PHOTO_LOAD_ERROR: {
                    errorTitle.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_photo_load_error_90, 0, 0);
                    errorTitle.setText(R.string.layout_item_advert_photo_load_error);
                    errorMessage.setText(R.string.layout_item_advert_photo_load_error_slow_connection);
                    break;
                }
            }
        }

        /**
         * Changes visibility only when it differs from the wanted state; hiding uses INVISIBLE, so
         * the bar keeps its space in the layout.
         */
        private void showProgressBar(ProgressBar progressBar, boolean show) {
            if (show && progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            } else if (!show && progressBar.getVisibility() != View.INVISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Receives the zero-based index of each newly selected page.
     */
    public interface GalleryListener {
        void onPageChanged(int position);
    }

}
