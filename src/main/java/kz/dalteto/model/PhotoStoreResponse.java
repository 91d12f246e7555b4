/*
 * Result of storing a photo: the constructor used sets either the file path on success or the
 * Throwable on failure, leaving the other null.
 */
package kz.dalteto.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class PhotoStoreResponse {

    @Nullable
    private final String mFilePath;

    @Nullable
    private final Throwable mThrowable;

    public PhotoStoreResponse(@NonNull String filePath) {
        mFilePath = filePath;
        mThrowable = null;
    }

    public PhotoStoreResponse(@NonNull Throwable throwable) {
        mThrowable = throwable;
        mFilePath = null;
    }

    /**
     * Judged only from the path, so an empty path counts as failure even though getThrowable
     * returns null.
     */
    public boolean isSuccess() {
        return !TextUtils.isEmpty(mFilePath);
    }

    @Nullable
    public Throwable getThrowable() {
        return mThrowable;
    }

    @Nullable
    public String getFilePath() {
        return mFilePath;
    }
}
