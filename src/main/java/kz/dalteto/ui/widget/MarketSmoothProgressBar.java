/*
 * Adapts SmoothProgressBar to LoadableView. Starting makes the bar visible and begins the
 * progressive animation, stopping hides it and stops the animation, and visibility alone reports
 * the loading state.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * {@link SmoothProgressBar} wrapper
 */
public class MarketSmoothProgressBar extends SmoothProgressBar implements LoadableView {

	public MarketSmoothProgressBar(Context context) {
		super(context);
	}

	public MarketSmoothProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarketSmoothProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void startLoading() {
		setVisibility(View.VISIBLE);
		progressiveStart();
	}

	@Override
	public void stopLoading() {
		setVisibility(View.INVISIBLE);
		progressiveStop();
	}

	@Override
	public boolean isLoading() {
		return getVisibility() == View.VISIBLE;
	}
}
