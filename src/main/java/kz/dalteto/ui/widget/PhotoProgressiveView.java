/*
 * Shows an image with a centered loading spinner stacked over it in a FrameLayout. Both
 * constructors end in init, which creates the image view first and the progress bar second so the
 * bar is drawn above the image; the bar's starting visibility comes from the loading flag. Callers
 * then toggle the spinner with showLoader and hideLoader and reach the image view through
 * getImageHolder to put content into it.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import kz.dalteto.R;

public class PhotoProgressiveView extends FrameLayout {

    /**
     * Nullable because setProgressHolder can replace or clear it; every method that uses it checks
     * for null.
     */
    @Nullable
    private ProgressBar mProgressHolder;
    /**
     * Set in init, which every constructor calls, so it is non-null after construction.
     */
    @NonNull
    private ImageView mImageHolder;

    public PhotoProgressiveView(Context context) {
        super(context);
        init(null, 0, ImageView.ScaleType.CENTER_CROP, false, false);
    }

    public PhotoProgressiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PhotoProgressiveView, 0, 0);
        try {
            Drawable imgDrawable = a.getDrawable(0);
            boolean isLoading = a.getBoolean(1, false);
            boolean adjustBounds = a.getBoolean(2, false);
            int drawableResId = a.getResourceId(0, 0);
            // The integer is an ordinal into ImageView.ScaleType, so it must be 0 to 7; the
            // default 6 is CENTER_CROP, the same scale type the code-only constructor uses.
            ImageView.ScaleType scaleType = ImageView.ScaleType.values()[a.getInteger(4, 6)];

            init(imgDrawable, drawableResId, scaleType, isLoading, adjustBounds);
        } finally {
            a.recycle();
        }
    }

    @NonNull
    public ImageView getImageHolder() {
        return mImageHolder;
    }

    public void showLoader() {
        if (mProgressHolder != null) {
            mProgressHolder.setVisibility(VISIBLE);
        }
    }

    public void hideLoader() {
        if (mProgressHolder != null) {
            mProgressHolder.setVisibility(GONE);
        }
    }

    /**
     * Swaps the reference only: the given bar is not added to this layout, and the bar created in
     * init stays a child.
     */
    public void setProgressHolder(@Nullable ProgressBar progressHolder) {
        mProgressHolder = progressHolder;
    }

    /**
     * Tints whichever drawable matches the current mode, so call setProgressIndeterminate first;
     * mutate keeps the tint from reaching other bars that share the same drawable state.
     */
    public void setProgressIndicatorColor(int color) {
        Drawable ld = getProgressDrawable();
        if (ld != null) {
            ld.mutate();
            ld.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setProgressIndeterminate(boolean indeterminate) {
        if (mProgressHolder != null) {
            mProgressHolder.setIndeterminate(indeterminate);
        }
    }

    private Drawable getProgressDrawable() {
        if (mProgressHolder == null) {
            return null;
        }
        return mProgressHolder.isIndeterminate() ? mProgressHolder.getIndeterminateDrawable() : mProgressHolder.getProgressDrawable();
    }

    /**
     * A non-null drawable wins over the resource id; id 0 leaves the image empty.
     */
    private void init(@Nullable Drawable mainDrawable, int drawableResId, ImageView.ScaleType scaleType, boolean isLoading, boolean adjustBounds) {
        setId(R.id.layout_item_advert_photo_progressive_view);

        // Image container
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mImageHolder = new ImageView(getContext());
        mImageHolder.setLayoutParams(imageLayoutParams);
        if (mainDrawable != null) {
            mImageHolder.setImageDrawable(mainDrawable);
        } else {
            mImageHolder.setImageResource(drawableResId);
        }
        mImageHolder.setScaleType(scaleType);
        mImageHolder.setId(R.id.layout_item_advert_photo_progressive_view_image);
        mImageHolder.setAdjustViewBounds(adjustBounds);
        // Add image container to view
        addView(mImageHolder);

        // Progress bar container
        FrameLayout.LayoutParams progressLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.gravity = Gravity.CENTER;
        mProgressHolder = new ProgressBar(getContext());
        // Starts indeterminate, so setProgressIndicatorColor tints the indeterminate drawable
        // unless the mode is changed first.
        mProgressHolder.setIndeterminate(true);
        mProgressHolder.setLayoutParams(progressLayoutParams);
        mProgressHolder.setVisibility(isLoading ? VISIBLE : GONE);
        mProgressHolder.setId(R.id.layout_item_advert_photo_progressive_view_loader);
        // Add progressbar holder to view
        addView(mProgressHolder);
    }

    /**
     * A progress bar whose loading state is its visibility: startLoading shows it and makes it
     * clickable, stopLoading sets it INVISIBLE so it keeps its space, and isLoading is true only
     * while it is VISIBLE.
     */
    private static class PhotoProgressbar extends ProgressBar implements LoadableView {

        public PhotoProgressbar(Context context) {
            super(context);
        }

        public PhotoProgressbar(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void startLoading() {
            setVisibility(VISIBLE);
            setClickable(true);
        }

        @Override
        public void stopLoading() {
            setVisibility(INVISIBLE);
            setClickable(false);
        }

        @Override
        public boolean isLoading() {
            return getVisibility() == VISIBLE;
        }
    }
}
