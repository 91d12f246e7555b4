/*
 * A LinearLayout that inflates a label/value layout into itself and exposes setters for the two
 * TextViews. Styleable index 0 gives the initial label text, and index 1 gives the layout
 * resource, which defaults to layout_label_view.
 */
package kz.dalteto.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import kz.dalteto.R;

public class LabelLayoutView extends LinearLayout {
    private TextView labelTextView;
    private TextView valueTextView;

    public LabelLayoutView(Context context) {
        // Passes a null AttributeSet on, so initView gets no label text and uses the default
        // layout.
        this(context, null);
    }

    public LabelLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LabelLayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.LabelLayoutView, defStyle, 0);

        String textFromArray = a.getString(0);
        // A replacement layout must contain both layout_label_view id TextViews, or the setters
        // below will find null views.
        int layoutResId = a.getResourceId(1, R.layout.layout_label_view);
        a.recycle();

        inflate(getContext(), layoutResId, this);
        labelTextView = (TextView) findViewById(R.id.layout_label_view_label_text);
        valueTextView = (TextView) findViewById(R.id.layout_label_view_value_text);
        // An empty or missing label attribute leaves whatever text the inflated layout already
        // has.
        if (!TextUtils.isEmpty(textFromArray)) {
            setLabelText(textFromArray);
        }
    }

    public void setLabelText(CharSequence labelText) {
        labelTextView.setText(labelText);
    }

    public void setText(CharSequence labelText) {
        valueTextView.setText(labelText);
    }
}
