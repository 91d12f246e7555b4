/*
 * A FrameLayout overlay that inflates the progress layout into itself and implements LoadableView
 * through its own visibility.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import kz.dalteto.R;

/**
 * Main progress bar view
 */
public class MarketProgressBar extends FrameLayout implements LoadableView {

    public MarketProgressBar(Context context) {
        super(context);
        initView();
    }

    public MarketProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    public void startLoading() {
        setVisibility(View.VISIBLE);
        // Being clickable while visible makes the overlay consume touches, so views beneath it
        // cannot be tapped during loading.
        setClickable(true);
    }

    @Override
    public void stopLoading() {
        // INVISIBLE rather than GONE keeps the view's layout space.
        setVisibility(View.INVISIBLE);
        setClickable(false);
    }

    @Override
    public boolean isLoading() {
        return getVisibility() == View.VISIBLE;
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_progress_bar, this);
    }
}
