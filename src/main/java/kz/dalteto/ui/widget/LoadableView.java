package kz.dalteto.ui.widget;

/**
 * Base view interface for loading
 */
public interface LoadableView {

	/**
	 * Contract for loading indicators: start, stop and query state.
	 */
	void startLoading();

	void stopLoading();

	boolean isLoading();
}
