package kz.albevo.sdk.network;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

/**
 * Wraps a Glide RequestManager taken from a Context or Fragment, so loads follow that owner's
 * lifecycle.
 */
public class ImageLoadManager {

    private static final String TAG = Logger.makeLogTag(ImageLoadManager.class.getSimpleName());
    private static final String PROTOCOL_HTTPS = "https:";
    /**
     * Only a lowercase "http" at the very start counts as a protocol. Any other path gets the
     * https prefix.
     */
    private static final Pattern PROTOCOL_PATTERN = Pattern.compile("^(http|https)");
    @NonNull
    private RequestManager mGlideRequestManager;
    @Nullable
    private ExecutorService mExecutorService;
    @Nullable
    private Handler mHandler;

    public ImageLoadManager(@NonNull final Context context) {
        mGlideRequestManager = Glide.with(context);
    }

    public ImageLoadManager(@NonNull final Fragment fragment) {
        mGlideRequestManager = Glide.with(fragment);
    }

    public ImageLoadManager(@NonNull final android.support.v4.app.Fragment fragment) {
        mGlideRequestManager = Glide.with(fragment);
    }

    /**
     * Loads a bitmap on a background queue and delivers the result on the main thread
     *
     * @param path     - path on Network Resource. URL, URI
     * @param width    - width of result image
     * @param height   - height of result image
     * @param callback - receives the bitmap or the loading exception
     */
    public void loadInQueue(final String path, final int width, final int height, @Nullable final ImageLoaderCallback callback) {

        // The single-thread executor runs queued loads one at a time in submission order. It is
        // created on first use and again after clearLoadingQueue.
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        final ExecutorService executor = mExecutorService;

        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // get() blocks until Glide finishes, which is why this runs on the executor
                    // and not on the caller's thread.
                    final Bitmap bitmap = mGlideRequestManager
                            .load(path)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .priority(Priority.IMMEDIATE)
                            .fitCenter()
                            .into(width, height)
                            .get();

                    if (callback != null && !executor.isShutdown()) {
                        publishSuccessfulResult(callback, bitmap);
                    }
                } catch (final InterruptedException | ExecutionException exception) {
                    Logger.e(TAG, exception.getLocalizedMessage());
                    if (callback != null && !executor.isShutdown()) {
                        publishFailedResult(callback, exception);
                    }
                }
            }
        });
    }

    /**
     * Stops the loading queue and drops pending results
     */
    public void clearLoadingQueue() {

        if (mExecutorService != null) {
            // shutdownNow() refuses new tasks, drops queued ones and interrupts the running one.
            // The next loadInQueue call creates a fresh executor.
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }

        if (mHandler != null) {
            // Drops results already posted to the main thread but not yet delivered, so their
            // callbacks never fire.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Delivers the loaded bitmap to the callback on the main thread.
     *
     * @param callback - result callback
     */
    private void publishSuccessfulResult(@NonNull final ImageLoaderCallback callback, @Nullable final Bitmap bitmap) {

        // The handler is bound to the main looper, so callbacks run on the main thread whichever
        // thread loaded the bitmap.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(bitmap);
            }
        });
    }

    /**
     * Delivers the loading exception to the callback on the main thread.
     *
     * @param callback - result callback
     */
    private void publishFailedResult(@NonNull final ImageLoaderCallback callback, @Nullable final Exception exception) {

        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(exception);
            }
        });
    }

    /**
     * Cancels request with passed target view
     * Use it for recycling - {@link android.support.v7.widget.RecyclerView}, {@link android.widget.ListView}, etc.
     */
    public void cancelRequest(@NonNull final View imageView) {
        // Cancels any pending load for the view and releases its resource, so a recycled row does
        // not show a stale image.
        Glide.clear(imageView);
    }

    /**
     * Creates request builder for the image; paths without protocol are loaded over https
     *
     * @param url - URL or URI of image
     * @return request builder
     */
    @NonNull
    public ImageLoaderRequest load(@NonNull final String url) {
        // The ImageLoaderRequest constructor sets disk caching to ALL.
        return new ImageLoaderRequest(mGlideRequestManager.load(getValidPath(url)).asBitmap());
    }

    /**
     * Creates request builder allowing loading image only from cache
     *
     * @param url - URL or URI of image
     * @return request builder
     */
    @NonNull
    public ImageLoaderRequest loadCachedOnly(@NonNull final String url) {
        // The custom loader always fails to fetch, so the image can only come from Glide's caches.
        // getOriginalOnly switches disk caching to SOURCE.
        return new ImageLoaderRequest(mGlideRequestManager.using(new NetworkDisablingLoader()).load(getValidPath(url))
                .asBitmap()).getOriginalOnly();
    }

    /**
     * Preloads the image at its original size.
     *
     * @param url - URL or URI of image to preload
     */
    public void preload(@NonNull final String url) {
        // Zero sizes mean the original size, and MATRIX applies no transformation.
        preload(url, 0, 0, ImageView.ScaleType.MATRIX, null);
    }

    public void preload(@NonNull final String url, final int width, final int height) {
        preload(url, width, height, ImageView.ScaleType.MATRIX, null);
    }

    /**
     * Preloads the image with the passed dimensions and scale type.
     * Non-positive dimensions mean the original size.
     *
     * @param url       - URL or URI of image to preload
     * @param width     - target width in pixels
     * @param height    - target height in pixels
     * @param scaleType - target scale type
     * @param callback  - result callback
     */
    public void preload(@NonNull final String url, final int width, final int height, @NonNull final ImageView.ScaleType scaleType, @Nullable final ImageLoaderCallback callback) {

        // Non-positive sizes become Target.SIZE_ORIGINAL, so a 0 x 0 request loads the full-size
        // bitmap.
        final int sWidth = width <= 0 ? Target.SIZE_ORIGINAL : width;
        final int sHeight = height <= 0 ? Target.SIZE_ORIGINAL : height;

        // These callbacks are delivered by Glide, not through mHandler, so clearLoadingQueue does
        // not cancel them.
        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>(sWidth, sHeight) {
            @Override
            public void onResourceReady(final Bitmap resource, final GlideAnimation<? super Bitmap> glideAnimation) {
                if (callback != null) {
                    callback.onSuccess(resource);
                }
            }

            @Override
            public void onLoadFailed(final Exception e, final Drawable errorDrawable) {
                // Keeps SimpleTarget's own failure handling before notifying the callback.
                super.onLoadFailed(e, errorDrawable);
                if (callback != null) {
                    callback.onError(e);
                }
            }
        };

        // FIT_START and FIT_END both use fitCenter. CENTER, FIT_XY, MATRIX and any other type get
        // no transformation.
        switch (scaleType) {
            case CENTER_CROP:
                mGlideRequestManager.load(url).asBitmap().centerCrop().into(target);
                break;
            case FIT_CENTER:
            case FIT_START:
            case FIT_END:
                mGlideRequestManager.load(url).asBitmap().fitCenter().into(target);
                break;
            case CENTER:
            case FIT_XY:
            case MATRIX:
            default:
                mGlideRequestManager.load(url).asBitmap().into(target);
                break;
        }
    }

    @NonNull
    private static String getValidPath(@NonNull final String path) {
        return PROTOCOL_PATTERN.matcher(path).find() ? path : PROTOCOL_HTTPS + path;
    }

    public interface ImageLoaderCallback {
        void onSuccess(Bitmap bitmap);

        void onError(Exception exception);
    }

    /**
     * Builder over one Glide bitmap request. Every setter changes that same request and returns
     * this, and nothing loads until into().
     */
    public static final class ImageLoaderRequest {
        @NonNull
        private final BitmapTypeRequest<String> mRequest;

        public ImageLoaderRequest(@NonNull final BitmapTypeRequest<String> request) {
            mRequest = request;
            // ALL is the default for every request built here; getOriginalOnly overrides it with
            // SOURCE.
            mRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
        }

        @NonNull
        public ImageLoaderRequest placeholder(@DrawableRes final int placeholderResId) {
            mRequest.placeholder(placeholderResId);
            return this;
        }

        @NonNull
        public ImageLoaderRequest placeholder(@Nullable final Drawable placeholderDrawable) {
            mRequest.placeholder(placeholderDrawable);
            return this;
        }

        @NonNull
        public ImageLoaderRequest errorResource(@NonNull final Drawable drawable) {
            mRequest.error(drawable);
            return this;
        }

        @NonNull
        public ImageLoaderRequest errorResource(@DrawableRes final int errorResId) {
            mRequest.error(errorResId);
            return this;
        }

        /**
         * Method configured Glide loader to load HQ image
         *
         * @return self request object for chaining
         */
        @NonNull
        public ImageLoaderRequest highQuality() {
            // ARGB_8888 stores 4 bytes per pixel, so a 1000 x 1000 bitmap takes about 4 MB.
            mRequest.format(DecodeFormat.PREFER_ARGB_8888);
            return this;
        }

        @NonNull
        public ImageLoaderRequest getOriginalOnly() {
            mRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            mRequest.priority(Priority.IMMEDIATE);
            return this;
        }

        @NonNull
        public ImageLoaderRequest resize(final int width, final int height) {
            // Both sizes must be positive. Otherwise the call is ignored and any earlier size
            // stays.
            if (width > 0 && height > 0) {
                mRequest.override(width, height);
            }
            return this;
        }

        /**
         * Each value maps to the Glide Priority of the same name. A value outside 0..3 leaves the
         * priority unchanged.
         */
        @IntDef({RequestPriority.IMMEDIATE, RequestPriority.HIGH, RequestPriority.NORMAL, RequestPriority.LOW})
        public @interface RequestPriority {
            int IMMEDIATE = 0;
            int HIGH = 1;
            int NORMAL = 2;
            int LOW = 3;
        }

        @NonNull
        public ImageLoaderRequest priority(@RequestPriority final int priority) {
            switch (priority) {
                case RequestPriority.IMMEDIATE:
                    mRequest.priority(Priority.IMMEDIATE);
                    break;
                case RequestPriority.HIGH:
                    mRequest.priority(Priority.HIGH);
                    break;
                case RequestPriority.NORMAL:
                    mRequest.priority(Priority.NORMAL);
                    break;
                case RequestPriority.LOW:
                    mRequest.priority(Priority.LOW);
                    break;
            }
            return this;
        }

        @NonNull
        public ImageLoaderRequest scale(@NonNull final ImageView.ScaleType scaleType) {
            // Same mapping as preload. Other scale types leave the transformation unchanged.
            switch (scaleType) {
                case CENTER_CROP:
                    mRequest.centerCrop();
                    break;
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                    mRequest.fitCenter();
                    break;
                default:
                    break;
            }
            return this;
        }

        /**
         * Force image loading into a target view using current configurations.
         * To be notified of success or failure, see {@link #into(ImageView, ImageLoaderCallback)}
         *
         * @param imageView - target view
         */
        public void into(@NonNull final ImageView imageView) {
            into(imageView, null);
        }

        /**
         * Force image loading into a target view using current configurations.
         *
         * @param imageView - target view
         * @param callback  - result callback
         */
        public void into(@NonNull final ImageView imageView, @Nullable final ImageLoaderCallback callback) {
            // With a callback, the wrapper sets the bitmap on the view itself before reporting
            // success.
            if (callback == null) {
                mRequest.into(imageView);
            } else {
                mRequest.listener(new CallbackWrapper(callback, imageView)).into(imageView);
            }
        }
    }

    /**
     * Returning false from onException lets Glide apply the error drawable. Returning true from
     * onResourceReady stops Glide from setting the resource, so the wrapper must set it.
     */
    private static class CallbackWrapper implements RequestListener<String, Bitmap> {
        @NonNull
        final ImageLoaderCallback callback;
        @NonNull
        final ImageView imageView;

        CallbackWrapper(@NonNull final ImageLoaderCallback callback, @NonNull final ImageView imageView) {
            this.callback = callback;
            this.imageView = imageView;
        }

        @Override
        public boolean onException(final Exception e, final String model, final Target<Bitmap> target, final boolean isFirstResource) {
            // Logs the device IP address to help diagnose loading failures
            final String ipAddress = Utils.getIPAddress(true);
            if (ipAddress != null) {
                Logger.e(TAG, ipAddress);
            }
            callback.onError(e);
            return false;
        }

        @Override
        public boolean onResourceReady(final Bitmap resource, final String model, final Target<Bitmap> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
            imageView.setImageBitmap(resource);

            callback.onSuccess(resource);
            return true;
        }
    }

    /**
     * Fails every fetch, so a request using it is satisfied only from cache.
     */
    private static class NetworkDisablingLoader implements StreamModelLoader<String> {
        @Override
        public DataFetcher<InputStream> getResourceFetcher(final String model, final int width, final int height) {
            return new DataFetcher<InputStream>() {
                @Override
                public InputStream loadData(final Priority priority) throws Exception {
                    throw new IOException("Forced Glide network failure");
                }

                @Override
                public void cleanup() {

                }

                @Override
                public String getId() {
                    // Glide builds the cache key from this id, so it must equal the id used when
                    // the image was cached for a lookup to hit.
                    return model;
                }

                @Override
                public void cancel() {

                }
            };
        }
    }
}
