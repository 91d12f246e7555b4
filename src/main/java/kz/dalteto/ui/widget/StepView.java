/*
 * Draws a thin progress bar: a filled line covering progress over max of the view width, then an
 * unfilled line to the right edge. Colors, thickness, max and starting progress come from XML
 * attributes, and each setter requests a redraw. By default setProgress animates from 0 up to the
 * target by setting intermediate values without animation. The saved state holds only the
 * progress, wrapped with the superclass state in a Bundle.
 */
package kz.dalteto.ui.widget;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import kz.dalteto.R;

public class StepView extends View {
    private static final String SUPERSTATE_KEY = "superState";
    private static final String PROGRESS_KEY = "progress";

    private Paint mProgressPaint;

    @ColorInt
    private int mUnfilledSectionColor;

    @ColorInt
    private int mFillColor;

    /**
     * Value currently drawn; the filled length is mProgress / mMax of the width.
     */
    private int mProgress;
    private int mMax;
    private int mBarThickness;

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public StepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Reads attributes by index: 0 fill color, 1 unfilled color, 2 thickness in pixels (default
     * 4), 3 max (default 100), 4 progress (default 1). Max is set before progress, and the initial
     * progress goes through the animating setter.
     */
    private void init(final AttributeSet attrs) {
        mProgressPaint = new Paint();
        mProgressPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StepView);
        setUnfilledSectionColor(a.getColor(1, ContextCompat.getColor(getContext(), R.color.app_divider)));
        setFillColor(a.getColor(0, ContextCompat.getColor(getContext(), R.color.app_accent)));
        setBarThickness(a.getDimensionPixelOffset(2, 4));
        setMax(a.getInteger(3, 100));
        setProgress(a.getInteger(4, 1));
        a.recycle();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Progress is stored next to the superclass state so onRestoreInstanceState can unwrap
        // both.
        Bundle bundle = new Bundle();
        bundle.putInt(PROGRESS_KEY, mProgress);
        bundle.putParcelable(SUPERSTATE_KEY, super.onSaveInstanceState());

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable p) {
        if (p instanceof Bundle) {
            Bundle b = (Bundle) p;
            // Restoring goes through the animating setter, so the bar grows from 0 to the saved
            // value again; the superclass state is then unwrapped so super gets back the
            // parcelable it produced.
            setProgress(b.getInt(PROGRESS_KEY));
            p = b.getParcelable(SUPERSTATE_KEY);
        }

        super.onRestoreInstanceState(p);
    }

    public void setProgress(final int progress) {
        setProgress(progress, true);
    }

    @TargetApi(11)
    public void setProgress(final int progress, final boolean animate) {
        if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ValueAnimator progressBarAnimator = ValueAnimator.ofFloat(0f, 1f);
            progressBarAnimator.setDuration(700);
            progressBarAnimator.setInterpolator(new DecelerateInterpolator());
            progressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedFraction = (float) animation.getAnimatedValue();
                    // Each frame stores a scaled value without animating, e.g. a target of 50 at
                    // fraction 0.5 gives 25; at fraction 1 the cast lands exactly on the target.
                    StepView.this.setProgress((int) (progress * animatedFraction), false);
                }
            });
            startProgress(progressBarAnimator);
        } else {
            // Used directly and for every animation frame; postInvalidate schedules the redraw and
            // may be called off the UI thread.
            mProgress = progress;
            postInvalidate();
        }
    }

    @TargetApi(14)
    private void startProgress(final ValueAnimator progressBarAnimator) {
        // The animator is started only on API 14 and above, and only if it has not started yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !progressBarAnimator.isStarted()) {
            progressBarAnimator.start();
        }
    }

    public void setMax(final int max) {
        mMax = max;
        postInvalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int measuredWidth = getWidth();
        // Example: width 400, progress 25, max 100 gives 10000 / 100f = 100 px filled; dividing by
        // a float avoids integer division.
        final int width = (int) (measuredWidth * mProgress / (float) mMax);

        mProgressPaint.setStrokeWidth(mBarThickness);

        mProgressPaint.setColor(mFillColor);
        // Both lines run along y 0 with the stroke width set to the bar thickness, and the
        // unfilled line starts where the filled one ends.
        canvas.drawLine(0, 0, width, 0, mProgressPaint);
        mProgressPaint.setColor(mUnfilledSectionColor);
        canvas.drawLine(width, 0, getWidth(), 0, mProgressPaint);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Spec sizes are used as given whatever the mode, so wrap_content takes the full size the
        // parent offers.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setFillColor(@ColorInt final int color) {
        mFillColor = color;
        postInvalidate();
    }

    public void setUnfilledSectionColor(@ColorInt final int color) {
        mUnfilledSectionColor = color;
        postInvalidate();
    }

    public void setBarThickness(final int thickness) {
        mBarThickness = thickness;
        postInvalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public int getMax() {
        return mMax;
    }
}
