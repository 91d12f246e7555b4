package kz.dalteto.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one child that can be pulled up or down to close the screen. Released past a quarter of
 * the height, or flung, the child slides off and the listener's onSwipeFinished is called;
 * otherwise it slides back.
 */
public class SwipeBackLayout extends ViewGroup {

    /**
     * Drag edges, combinable as flags. TOP lets the child be pulled down from the top edge, BOTTOM
     * lets it be pulled up from the bottom edge.
     */
    public static final int TOP = 2;
    public static final int BOTTOM = 8;

    private static final float FINISH_FRACTION = 0.25f;
    private static final float FLING_VELOCITY_DP = 1000f;

    private final ViewDragHelper mDragHelper;
    private final float mFlingVelocity;
    private int mDragEdges;
    private boolean mEnablePullToBack = true;

    /**
     * Set once a release slides the child off; no new drag starts after that.
     */
    private boolean mIsFinishing;

    /**
     * How far the child is pulled from its place, kept so a new layout pass does not move it back.
     */
    private int mTargetOffset;

    @Nullable
    private SwipeBackListener mListener;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        mFlingVelocity = FLING_VELOCITY_DP * getResources().getDisplayMetrics().density;
    }

    public void addDragEdge(int edge) {
        mDragEdges |= edge;
    }

    /**
     * Only decides whether a new drag may start; a drag in progress goes on.
     */
    public void setEnablePullToBack(boolean enablePullToBack) {
        mEnablePullToBack = enablePullToBack;
    }

    public void setOnSwipeBackListener(@Nullable SwipeBackListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);

        View target = getTarget();
        if (target != null) {
            target.measure(
                    MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target != null) {
            int top = getPaddingTop() + mTargetOffset;
            target.layout(getPaddingLeft(), top,
                    getPaddingLeft() + target.getMeasuredWidth(), top + target.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A pinch belongs to the child, not to the swipe.
        if (ev.getPointerCount() > 1) {
            mDragHelper.cancel();
            return false;
        }
        // Every event goes to the helper, since whether a drag may start is decided only when it
        // captures the child.
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Nullable
    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private float getFinishAnchor() {
        return getHeight() * FINISH_FRACTION;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getTarget() && mEnablePullToBack && !mIsFinishing
                    && (mDragEdges & (TOP | BOTTOM)) != 0;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // The pager must not take over a drag that has started here.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return (mDragEdges & (TOP | BOTTOM)) != 0 ? getHeight() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            int minTop = getPaddingTop() - ((mDragEdges & BOTTOM) != 0 ? getHeight() : 0);
            int maxTop = getPaddingTop() + ((mDragEdges & TOP) != 0 ? getHeight() : 0);
            return Math.max(minTop, Math.min(top, maxTop));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mTargetOffset = top - getPaddingTop();
            if (mListener != null && getHeight() > 0) {
                float distance = Math.abs(mTargetOffset);
                mListener.onViewPositionChanged(Math.min(1f, distance / getFinishAnchor()),
                        Math.min(1f, distance / getHeight()));
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int offset = releasedChild.getTop() - getPaddingTop();
            // A fling counts only in the direction the child was pulled.
            boolean isFling = Math.abs(yvel) > mFlingVelocity && yvel * offset > 0;
            mIsFinishing = offset != 0 && (Math.abs(offset) > getFinishAnchor() || isFling);

            int finalTop = getPaddingTop();
            if (mIsFinishing) {
                finalTop += offset > 0 ? getHeight() : -getHeight();
            }
            if (mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), finalTop)) {
                ViewCompat.postInvalidateOnAnimation(SwipeBackLayout.this);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && mIsFinishing && mListener != null) {
                mListener.onSwipeFinished();
            }
        }
    }

    public interface SwipeBackListener {

        /**
         * @param fractionAnchor how far the child is pulled, relative to the distance that closes
         *                       the screen on release (0..1)
         * @param fractionScreen how far the child is pulled, relative to the height (0..1)
         */
        void onViewPositionChanged(float fractionAnchor, float fractionScreen);

        void onSwipeFinished();
    }
}
