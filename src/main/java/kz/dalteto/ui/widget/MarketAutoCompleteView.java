/*
 * An AutoCompleteTextView that offers suggestions even for empty input and keeps the keyboard's
 * action button. It tells a Listener when Back is released, which is typically when the IME is
 * closing.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;

public class MarketAutoCompleteView extends AutoCompleteTextView {

	public interface Listener {
		void onHideKeyboard();
	}

	public Listener mListener;

	public MarketAutoCompleteView(Context context) {
		super(context);
	}

	public MarketAutoCompleteView(Context context,
	                        AttributeSet attrs) {
		super(context, attrs);
	}

	public MarketAutoCompleteView(Context context,
	                        AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// On a Back key release, super's result is ignored and true is returned, so the event is
		// consumed and not passed on. All other keys keep super's result.
		boolean imeVisible = true;

		if (keyCode == KeyEvent.KEYCODE_BACK &&
		    event.getAction() == KeyEvent.ACTION_UP) {
			super.onKeyPreIme(keyCode, event);
			if (mListener != null) {
				mListener.onHideKeyboard();
			}
		} else {
			imeVisible = super.onKeyPreIme(keyCode, event);
		}

		return imeVisible;
	}

	@Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection conn = super.onCreateInputConnection(outAttrs);
		// Clearing IME_FLAG_NO_ENTER_ACTION lets the keyboard show the editor action instead of a
		// plain newline key.
		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return conn;
	}

	@Override
	public boolean enoughToFilter() {
		// Returning true makes filtering, and so the dropdown, run regardless of text length.
		return true;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}
}
