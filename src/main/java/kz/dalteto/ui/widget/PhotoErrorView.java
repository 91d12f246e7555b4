/*
 * Builds a vertical error panel of icon, message and button, either from an inflated custom layout
 * or from views created in code, and keeps references to those three children so later calls can
 * change them. Both constructors read their settings and pass them to the seven-argument init,
 * which fills the three fields. The icon, message and button setters write through those fields
 * and do nothing when a field is null. addErrorLayout can later swap in a different layout and
 * repoint the fields. setErrorViewState maps a PhotoError code to a preset icon, message and
 * button visibility.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kz.dalteto.R;

/**
 * Виджет, предназначенный для отображения ошибок загрузки фото.<br>
 * Состоит из <ul>
 * <li><b>Icon:</b> {@link ImageView} id="@+id/layout_item_advert_photo_error_view_icon"</li>
 * <li><b>Message:</b> {@link TextView} id="@+id/layout_item_advert_photo_error_view_text"</li>
 * <li><b>Button:</b> {@link Button} id="@+id/layout_item_advert_photo_error_view_button"</li>
 * </ul>
 * Для каждого ресурсного id необходимо использовать ресурс определенного типа
 * <ul>
 * <li><b>Icon:</b> {@link Drawable}</li>
 * <li><b>Message:</b> {@link String}</li>
 * <li><b>Button:</b> {@link String}</li>
 * </ul><br>
 */
public class PhotoErrorView extends LinearLayout {

    /**
     * Codes accepted by setErrorViewState through PhotoError; NO_ERROR has no case there, so
     * passing it leaves the view unchanged.
     */
    public static final int NO_ERROR = 0;
    public static final int NO_PHOTO_ERROR = 1;
    public static final int PHOTO_MODERATION_ERROR = 2;
    public static final int PHOTO_LOAD_ERROR = 3;

    /**
     * Child references are null when a custom layout lacks the matching id or a setter clears
     * them; each method that writes text, images, visibility or listeners through them checks for
     * null first.
     */
    @Nullable
    private Button mErrorButton;
    @Nullable
    private TextView mErrorMessage;
    @Nullable
    private ImageView mErrorIcon;

    /**
     * Code-only construction: init with all zeros and nulls builds the default layout with no
     * text, and icon resource 0 gives no image.
     */
    public PhotoErrorView(Context context) {
        super(context);
        init();
    }

    public PhotoErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Indices 0 to 3 are positions within the PhotoErrorView styleable array, passed on to
        // init as the layout, icon, message and button values.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PhotoErrorView, 0, 0);
        try {
            int layoutResId = a.getResourceId(0, 0);
            // Both the resolved value and its resource id are read for the same index so init can
            // choose between them; getResourceId returns 0 when the attribute is absent or is not
            // a reference.
            Drawable errorDrawable = a.getDrawable(1);
            int errorDrawableResId = a.getResourceId(1, 0);
            int messageResId = a.getResourceId(2, 0);
            String messageStr = a.getString(2);
            int buttonResId = a.getResourceId(3, 0);
            String buttonTitle = a.getString(3);

            init(layoutResId, errorDrawableResId, errorDrawable, messageResId, messageStr, buttonResId, buttonTitle);
        } finally {
            // Recycling in finally releases the TypedArray even if reading or init throws; it must
            // not be touched after this.
            a.recycle();
        }
    }

    /**
     * Codes not listed, including NO_ERROR, match no case and change nothing.
     */
    public void setErrorViewState(@PhotoError int photoError) {
        switch (photoError) {
            case NO_PHOTO_ERROR:
                setErrorIcon(R.drawable.ic_no_photo_90);
                setErrorMessage(R.string.layout_item_advert_photo_no_photo);
                // The no-photo and moderation states hide the button; the load-error state never
                // touches its visibility, so it shows there only if nothing hid it earlier.
                if (mErrorButton != null) {
                    mErrorButton.setVisibility(GONE);
                }
                break;
            case PHOTO_MODERATION_ERROR:
                setErrorIcon(R.drawable.ic_photo_on_moderation_90);
                setErrorMessage(R.string.layout_item_advert_photo_on_moderation);
                if (mErrorButton != null) {
                    mErrorButton.setVisibility(GONE);
                }
                break;
            case PHOTO_LOAD_ERROR:
                setErrorIcon(R.drawable.ic_photo_load_error_90);
                // Without a message view the load-error state changes only the icon.
                if (mErrorMessage != null) {
                    Resources res = getResources();
                    String mainMessage = res.getString(R.string.layout_item_advert_photo_load_error);
                    String additionalMessage = res.getString(R.string.layout_item_advert_photo_load_error_slow_connection);
                    String fullMessage = mainMessage + "\n" + additionalMessage;
                    SpannableString ss = new SpannableString(fullMessage);
                    // The second line is drawn at 75% size because the span starts at the end of
                    // the main text and so covers the newline and the extra text; e.g. main length
                    // 10 and extra length 15 give a 26-char string with the span over 10..26.
                    ss.setSpan(new RelativeSizeSpan(0.75f), mainMessage.length(), fullMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mErrorMessage.setText(ss);
                }
                break;
        }
    }

    /**
     * These setters only repoint a field and do not add the view to this layout; addErrorLayout
     * uses them to rewire the references.
     */
    public void setErrorIconView(@Nullable ImageView errorIconView) {
        mErrorIcon = errorIconView;
    }

    public void setErrorMessageView(@Nullable TextView errorMessageView) {
        mErrorMessage = errorMessageView;
    }

    public void setErrorButton(@Nullable Button errorButton) {
        mErrorButton = errorButton;
    }

    /**
     * Passing null clears the image.
     */
    public void setErrorIcon(@Nullable Drawable iconDrawable) {
        if (mErrorIcon != null) {
            mErrorIcon.setImageDrawable(iconDrawable);
        }
    }

    public void setErrorIcon(int iconDrawableResource) {
        if (mErrorIcon != null) {
            mErrorIcon.setImageResource(iconDrawableResource);
        }
    }

    /**
     * A null layout leaves everything as is. Children are looked up inside the new layout by fixed
     * ids: a view with one of these ids but another type makes the cast throw, and a missing id
     * leaves that field null. All previous children are removed, the new layout is added filling
     * this view with weight 1, and only then are the references replaced.
     */
    public void addErrorLayout(@Nullable View errorLayout) {
        if (errorLayout != null) {
            ImageView errorIcon = (ImageView) errorLayout.findViewById(R.id.layout_item_advert_photo_error_view_icon);
            TextView errorMessage = (TextView) errorLayout.findViewById(R.id.layout_item_advert_photo_error_view_text);
            Button errorButton = (Button) errorLayout.findViewById(R.id.layout_item_advert_photo_error_view_button);
            removeAllViews();
            addView(errorLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
            setErrorIconView(errorIcon);
            setErrorMessageView(errorMessage);
            setErrorButton(errorButton);
        }
    }

    /**
     * Null when no icon view is set or it holds no drawable.
     */
    @Nullable
    public Drawable getErrorIconDrawable() {
        return (mErrorIcon != null) ? mErrorIcon.getDrawable() : null;
    }

    public void setErrorMessage(@Nullable String errorMessage) {
        if (mErrorMessage != null) {
            mErrorMessage.setText(errorMessage);
        }
    }

    /**
     * The int is taken as a string resource id by TextView.setText(int).
     */
    public void setErrorMessage(int errorMessage) {
        if (mErrorMessage != null) {
            mErrorMessage.setText(errorMessage);
        }
    }

    public void setErrorButtonTitle(@Nullable String errorButtonTitle) {
        if (mErrorButton != null) {
            mErrorButton.setText(errorButtonTitle);
        }
    }

    public void setErrorButtonTitle(int errorButtonTitle) {
        if (mErrorButton != null) {
            mErrorButton.setText(errorButtonTitle);
        }
    }

    public void setErrorButtonClickListener(@Nullable OnClickListener errorButtonListener) {
        if (mErrorButton != null) {
            mErrorButton.setOnClickListener(errorButtonListener);
        }
    }

    private void init() {
        init(0, 0, null, 0, null, 0, null);
    }

    /**
     * Reapplies vertical orientation and sets a fixed id, replacing any id given in XML.
     */
    private void init(int layoutResId, int errorDrawableResId, @Nullable Drawable errorDrawable,
                      int messageResId, @Nullable String messageStr, int buttonResId, @Nullable String buttonTitle) {
        setOrientation(VERTICAL);
        setId(R.id.layout_item_advert_photo_error_view);

        // A positive layout id wins over every other argument: the layout is inflated into this
        // view and the children are found by id, while the icon, message and button arguments are
        // ignored.
        if (layoutResId > 0) {
            // Add custom layout
            inflate(getContext(), layoutResId, this);
            mErrorIcon = (ImageView) findViewById(R.id.layout_item_advert_photo_error_view_icon);
            mErrorMessage = (TextView) findViewById(R.id.layout_item_advert_photo_error_view_text);
            mErrorButton = (Button) findViewById(R.id.layout_item_advert_photo_error_view_button);
        } else {
            // Create base layout
            setGravity(Gravity.CENTER);
            setBackgroundResource(R.color.layout_item_advert_photo_error_view);

            mErrorIcon = new ImageView(getContext());
            mErrorIcon.setId(R.id.layout_item_advert_photo_error_view_icon);
            mErrorIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // A drawable value wins over its resource id; with neither, resource 0 leaves the icon
            // empty.
            if (errorDrawable != null) {
                mErrorIcon.setImageDrawable(errorDrawable);
            } else {
                mErrorIcon.setImageResource(errorDrawableResId);
            }
            RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(mErrorIcon, iconLayoutParams);

            mErrorMessage = new TextView(getContext());
            mErrorMessage.setId(R.id.layout_item_advert_photo_error_view_text);
            mErrorMessage.setGravity(Gravity.CENTER);
            // 8dp converted to pixels for the current density, e.g. 16 px at density 2.0, applied
            // above and below the text.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            mErrorMessage.setPadding(0, padding, 0, padding);
            // Unlike the icon, the message prefers the resource id over the raw string; a null or
            // empty string leaves the text unset.
            if (messageResId > 0) {
                mErrorMessage.setText(messageResId);
            } else if (!TextUtils.isEmpty(messageStr)) {
                mErrorMessage.setText(messageStr);
            }
            RelativeLayout.LayoutParams messageLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            messageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            messageLayoutParams.addRule(RelativeLayout.BELOW, mErrorIcon.getId());
            addView(mErrorMessage, messageLayoutParams);

            mErrorButton = new Button(getContext());
            mErrorButton.setId(R.id.layout_item_advert_photo_error_view_button);
            // Same choice as the message: resource id first, then a non-empty title.
            if (buttonResId > 0) {
                mErrorButton.setText(buttonResId);
            } else if (!TextUtils.isEmpty(buttonTitle)) {
                mErrorButton.setText(buttonTitle);
            }
            RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            btnLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            btnLayoutParams.addRule(RelativeLayout.BELOW, mErrorMessage.getId());
            addView(mErrorButton, btnLayoutParams);
        }
    }

    /**
     * Limits int parameters annotated with PhotoError to the four codes above for lint checks.
     */
    @IntDef({NO_ERROR, NO_PHOTO_ERROR, PHOTO_MODERATION_ERROR, PHOTO_LOAD_ERROR})
    public @interface PhotoError{}
}
