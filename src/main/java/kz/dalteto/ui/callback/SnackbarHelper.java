/*
 * Snackbar display contract with overloads: message only, message with duration, message with
 * action, or full control with an action and a Snackbar callback.
 */
package kz.dalteto.ui.callback;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.design.widget.Snackbar;
import android.view.View;

public interface SnackbarHelper {

    /**
     * The action listener is nullable, which allows a snackbar with no action.
     */
    @UiThread
    void showSnackbar(final View parentView, String message, int length,
                      String actionText, @Nullable View.OnClickListener action,
                      Snackbar.Callback callback);

    @UiThread
    void showSnackbar(View parentView, @StringRes int resId);

    @UiThread
    void showSnackbar(View parentView, String text);

    @UiThread
    void showSnackbar(View parentView, String text, int length);

    @UiThread
    void showSnackbar(View parentView, String messageId, int length,
                      String actionTextRes, @Nullable View.OnClickListener action);

}
