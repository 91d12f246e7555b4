/*
 * A Button that draws bitmap icons to the left and/or right of its centred text. init reads the
 * bitmaps, sizes and paddings from the IconButton styleable. onMeasure makes the view at least as
 * tall as the tallest icon bitmap. onDraw draws the text, then places each icon beside the
 * measured text width and centres it vertically.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import kz.dalteto.R;
import kz.dalteto.util.ResourceUtils;

/**
 * Custom button view with left and/or right icon
 */
public class IconButton extends Button {

    private Bitmap mIconLeft;
    private Bitmap mIconRight;

    private int mIconSizeLeft;
    private int mIconSizeRight;
    private int mIconPaddingLeft;
    private int mIconPaddingRight;

    private Rect mDestRectLeft;
    private Rect mDestRectRight;
    private Rect mSrcRectLeft;
    private Rect mSrcRectRight;

    private Paint mPaint;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.IconButton);
        Drawable iconDrawable;

        //get left drawable
        iconDrawable = attributes.getDrawable(3);
        if (iconDrawable != null) mIconLeft = ResourceUtils.getBitmap(iconDrawable);
        mIconSizeLeft = attributes.getDimensionPixelSize(4, 0);
        mIconPaddingLeft = attributes.getDimensionPixelSize(5, 0);

        if (mIconLeft != null) {
            mDestRectLeft = new Rect();
            // The source rect covers the whole bitmap, so drawBitmap scales it into the square
            // destination of side mIconSizeLeft.
            mSrcRectLeft = new Rect(0, 0, mIconLeft.getWidth(), mIconLeft.getHeight());
        }

        //get right drawable
        iconDrawable = attributes.getDrawable(0);
        if (iconDrawable != null) mIconRight = ResourceUtils.getBitmap(iconDrawable);
        mIconSizeRight = attributes.getDimensionPixelSize(1, 0);
        mIconPaddingRight = attributes.getDimensionPixelSize(2, 0);
        attributes.recycle();

        if (mIconRight != null) {
            mDestRectRight = new Rect();
            mSrcRectRight = new Rect(getWidth(), getHeight(), mIconRight.getWidth(), mIconRight.getHeight());
        }

        if (mIconRight != null || mIconLeft != null) {
            mPaint = new Paint();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height uses the bitmaps' native pixel heights, not mIconSize, and never drops below
        // the height measured by Button.
        int measuredHeight = -1;
        if (mIconLeft != null) {
            measuredHeight = mIconLeft.getHeight();
        }
        if (mIconRight != null) {
            measuredHeight = Math.max(measuredHeight, mIconRight.getHeight());
        }
        measuredHeight = Math.max(this.getMeasuredHeight(), measuredHeight);
        this.setMeasuredDimension(this.getMeasuredWidth(), measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With exactly one icon, the canvas is shifted by half of icon size plus padding so that
        // the icon and text together stay centred. For example, a left icon with size 24 and
        // padding 8 gives a shift of 16px to the right.
        boolean isNeedToShiftLeft = mIconLeft != null;
        boolean isNeedToShiftRight = mIconRight != null;
        if (isNeedToShiftLeft && !isNeedToShiftRight) {
            int shiftX = (mIconSizeLeft + mIconPaddingLeft) / 2;
            canvas.save();
            canvas.translate(shiftX, 0);
        } else if (!isNeedToShiftLeft && isNeedToShiftRight) {
            int shiftX = (mIconSizeRight + mIconPaddingRight) / 2;
            canvas.save();
            canvas.translate(-shiftX, 0);
        }
        super.onDraw(canvas); //draw text

        //draw left icon
        if (mIconLeft != null) {
            float textWidth = getPaint().measureText(getText() + "");
            // The icon's right edge sits a padding gap before the text. For example, width 200,
            // text width 80, size 24 and padding 8 give left = 100 - 40 - 24 - 8 = 28.
            int left = (int) (getWidth() / 2f - textWidth / 2f - mIconSizeLeft - mIconPaddingLeft);
            // Centres the icon square vertically, independent of the bitmap's native height.
            int top = getHeight() / 2 - mIconSizeLeft / 2;
            mDestRectLeft.set(left, top, left + mIconSizeLeft, top + mIconSizeLeft);

            canvas.drawBitmap(mIconLeft, mSrcRectLeft, mDestRectLeft, mPaint);
        }

        if (mIconRight != null) {
            float textWidth = getPaint().measureText(getText() + "");
            int left = (int) (getWidth() / 2f + textWidth / 2f + mIconPaddingRight);
            int top = getHeight() / 2 - mIconSizeRight / 2;
            mDestRectRight.set(left, top, left + mIconSizeRight, top + mIconSizeRight);

            canvas.drawBitmap(mIconRight, mSrcRectRight, mDestRectRight, mPaint);
        }

        // the canvas was saved only when exactly one icon is present
        if (isNeedToShiftLeft != isNeedToShiftRight) {
            canvas.restore();
        }
    }
}
