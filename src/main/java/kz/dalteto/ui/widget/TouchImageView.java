package kz.dalteto.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image view with pinch zoom. At zoom 1 the image fits the view and is centred. Zoomed in, it can
 * be dragged within its bounds, and it reports horizontal scrolling so a ViewPager leaves the drag
 * to it until an edge is reached.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];
    private final PointF mLastTouch = new PointF();
    private ScaleGestureDetector mScaleDetector;

    /**
     * Zoom relative to the fitted image, from MIN_ZOOM to MAX_ZOOM.
     */
    private float mZoom = MIN_ZOOM;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public boolean isZoomed() {
        return mZoom > MIN_ZOOM;
    }

    /**
     * Sets the zoom around the view centre; values outside 1..3 are clamped.
     */
    public void setZoom(float zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(zoom, MAX_ZOOM));
        fitImage();
        mMatrix.postScale(mZoom, mZoom, getWidth() / 2f, getHeight() / 2f);
        fixTranslation();
        setImageMatrix(mMatrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor sets the drawable before this class's fields exist.
        if (mScaleDetector != null) {
            setZoom(MIN_ZOOM);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setZoom(mZoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on with the pointer that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastTouch.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                if (isZoomed() && !mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastTouch.x, event.getY() - mLastTouch.y);
                    fixTranslation();
                    setImageMatrix(mMatrix);
                }
                mLastTouch.set(event.getX(), event.getY());
                break;
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        mMatrix.getValues(mMatrixValues);
        float x = mMatrixValues[Matrix.MTRANS_X];
        float imageWidth = getImageWidth();

        if (imageWidth <= getWidth()) {
            return false;
        }
        return direction < 0 ? x < 0 : x + imageWidth > getWidth();
    }

    /**
     * Scales the image to fit the view and centres it. Without a sized drawable nothing is
     * transformed.
     */
    private void fitImage() {
        mMatrix.reset();
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();
        float scale = Math.min(getWidth() / drawableWidth, getHeight() / drawableHeight);
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - drawableWidth * scale) / 2f,
                (getHeight() - drawableHeight * scale) / 2f);
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise keeps its
     * edges from moving inside the view.
     */
    private void fixTranslation() {
        mMatrix.getValues(mMatrixValues);
        float dx = getFixTranslation(mMatrixValues[Matrix.MTRANS_X], getWidth(), getImageWidth());
        float dy = getFixTranslation(mMatrixValues[Matrix.MTRANS_Y], getHeight(), getImageHeight());
        mMatrix.postTranslate(dx, dy);
    }

    private static float getFixTranslation(float translation, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f - translation;
        }

        float minTranslation = viewSize - contentSize;
        if (translation < minTranslation) {
            return minTranslation - translation;
        } else if (translation > 0) {
            return -translation;
        }
        return 0;
    }

    private float getImageWidth() {
        Drawable drawable = getDrawable();
        mMatrix.getValues(mMatrixValues);
        return drawable != null ? drawable.getIntrinsicWidth() * mMatrixValues[Matrix.MSCALE_X] : 0;
    }

    private float getImageHeight() {
        Drawable drawable = getDrawable();
        mMatrix.getValues(mMatrixValues);
        return drawable != null ? drawable.getIntrinsicHeight() * mMatrixValues[Matrix.MSCALE_Y] : 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float zoom = Math.max(MIN_ZOOM, Math.min(mZoom * detector.getScaleFactor(), MAX_ZOOM));
            float factor = zoom / mZoom;
            mZoom = zoom;

            if (isZoomed()) {
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            } else {
                // Back at zoom 1 the image is fitted again, so no rounding error is left over.
                fitImage();
            }
            fixTranslation();
            setImageMatrix(mMatrix);
            return true;
        }
    }
}
