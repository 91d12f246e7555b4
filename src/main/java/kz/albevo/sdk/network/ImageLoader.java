/*
 * Deprecated process-wide image loader. with() keeps one instance bound to the application
 * context, and load() builds a Glide bitmap request for a path. The returned ImageLoaderRequest
 * collects placeholder, error and size options until into() starts the load. A callback passed to
 * into() is wrapped in a Glide listener that sets the bitmap itself and reports success or
 * failure.
 */
package kz.albevo.sdk.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.regex.Pattern;

import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

/**
 * Singleton image loader backed by Glide.
 * Paths without protocol are loaded over https.
 */

@Deprecated
public class ImageLoader {
    private static final String TAG = Logger.makeLogTag(ImageLoader.class.getSimpleName());
    private static final String PROTOCOL_HTTPS = "https:";
    private static final Pattern PROTOCOL_PATTERN = Pattern.compile("^(http|https)");
    private static ImageLoader sInstance = null;
    private Context mContext;

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls ignore
     * their context and return the instance bound to the first caller's application context, so
     * the static field never holds an activity.
     */
    public static synchronized ImageLoader with(final Context context) {
        if (sInstance == null) {
            sInstance = new ImageLoader(context.getApplicationContext());
        }
        return sInstance;
    }

    private ImageLoader(final Context context) {
        mContext = context;
    }

    public ImageLoaderRequest load(final String path) {
        return new ImageLoaderRequest(Glide.with(mContext).load(getValidPath(path)).asBitmap());
    }

    private String getValidPath(final String path) {
        return PROTOCOL_PATTERN.matcher(path).find() ? path : PROTOCOL_HTTPS + path;
    }

    public interface ImageLoaderCallback {
        void onSuccess(Bitmap bitmap);

        void onError(Exception exception);
    }

    public static final class ImageLoaderRequest {
        private final BitmapTypeRequest<String> mRequest;

        public ImageLoaderRequest(final BitmapTypeRequest<String> request) {
            mRequest = request;
        }

        public ImageLoaderRequest placeholder(@DrawableRes final int placeholderResId) {
            mRequest.placeholder(placeholderResId);
            return this;
        }

        public ImageLoaderRequest errorResource(@DrawableRes final int errorResId) {
            mRequest.error(errorResId);
            return this;
        }

        public ImageLoaderRequest resize(final int width, final int height) {
            // A size override is applied only when both sizes are positive. Zero or negative
            // values leave Glide's own target sizing in place.
            if (width > 0 && height > 0) {
                mRequest.override(width, height);
            }
            return this;
        }

        public void into(@NonNull final ImageView imageView) {
            into(imageView, null);
        }

        public void into(@NonNull final ImageView imageView, @Nullable final ImageLoaderCallback callback) {
            if (callback == null) {
                mRequest.into(imageView);
            } else {
                mRequest.listener(new CallbackWrapper(callback, imageView)).into(imageView);
            }
        }
    }

    private static class CallbackWrapper implements RequestListener<String, Bitmap> {
        final ImageLoaderCallback callback;
        final ImageView imageView;

        CallbackWrapper(final ImageLoaderCallback callback, final ImageView imageView) {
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
            // Returning false lets Glide continue its normal failure handling, such as showing the
            // error resource, after the callback has been told.
            return false;
        }

        @Override
        public boolean onResourceReady(final Bitmap resource, final String model, final Target<Bitmap> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
            // The bitmap is set on the view here, and returning true tells Glide the result is
            // handled, so Glide does not set the resource on the target itself.
            imageView.setImageBitmap(resource);

            callback.onSuccess(resource);
            return true;
        }
    }
}
