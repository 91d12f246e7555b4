package kz.dalteto.data.loader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.test.espresso.IdlingResource;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Espresso idling resource of one screen. It is idle while none of the loaders reported through
 * onLoaderStarted is still running and the screen's LoaderManager has no running loader.
 */
public class LoaderIdlingResource implements IdlingResource {

    @NonNull
    private final String mName;

    @NonNull
    private final LoaderManager mLoaderManager;

    /**
     * Loaders reported as started and not yet as finished.
     */
    private final Set<Loader> mRunningLoaders = new CopyOnWriteArraySet<>();

    @Nullable
    private volatile ResourceCallback mCallback;

    public LoaderIdlingResource(@NonNull String name, @NonNull LoaderManager loaderManager) {
        mName = name;
        mLoaderManager = loaderManager;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean isIdleNow() {
        // A loader abandoned by restartLoader never reports its finish, so it no longer counts.
        // The set iterates over a snapshot, so removing here is safe.
        for (Loader loader : mRunningLoaders) {
            if (loader.isAbandoned()) {
                mRunningLoaders.remove(loader);
            }
        }

        boolean isIdle = mRunningLoaders.isEmpty() && !mLoaderManager.hasRunningLoaders();
        if (isIdle) {
            notifyIdle();
        }
        return isIdle;
    }

    @Override
    public void registerIdleTransitionCallback(ResourceCallback callback) {
        mCallback = callback;
    }

    public void onLoaderStarted(@NonNull Loader loader) {
        mRunningLoaders.add(loader);
    }

    public void onLoaderFinished(@NonNull Loader loader) {
        mRunningLoaders.remove(loader);
        if (mRunningLoaders.isEmpty() && !mLoaderManager.hasRunningLoaders()) {
            notifyIdle();
        }
    }

    private void notifyIdle() {
        ResourceCallback callback = mCallback;
        if (callback != null) {
            callback.onTransitionToIdle();
        }
    }
}
