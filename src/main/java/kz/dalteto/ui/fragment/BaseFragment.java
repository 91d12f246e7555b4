/*
 * Base for fragments hosted by a BaseActivity: it registers the fragment on the event bus when its
 * view is created, builds a map of loading views from the ids returned by getTopId, getBottomId
 * and getFullId, and undoes both in onDestroyView. Request failures enter through handleException,
 * which picks a handler by exception type; each handler shows a Snackbar, or a sign-in dialog when
 * a signed-in user gets an auth failure. The Snackbar and dialog helpers check isAdded, so they do
 * nothing once the fragment is detached. startLoader and stopLoader accept calls from any thread
 * and move the work to the UI thread through ThreadSafeRunnable. Loader start and finish events
 * are passed on to the hosting BaseActivity.
 */
package kz.dalteto.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiErrorCodes;
import kz.dalteto.data.MarketSdkCodesHandler;
import kz.dalteto.data.handler.RequestHandleable;
import kz.dalteto.ui.AuthActivity;
import kz.dalteto.ui.BaseActivity;
import kz.dalteto.ui.callback.SnackbarHelper;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.LoadableView;
import kz.dalteto.util.AppUtils;

public abstract class BaseFragment extends Fragment implements Loadable.TopLoadable, Loadable.BottomLoadable, Loadable.FullLoadable, RequestHandleable, SnackbarHelper {
    public static final String TAG = Logger.makeLogTag(BaseFragment.class.getSimpleName());

    /**
     * Sentinel meaning "no loading view at this position"; all three id getters return it by
     * default, so initLoaders adds an entry only for the getters a subclass overrides.
     */
    public static final int DEFAULT_LOADER_ID = -1;
    private static final String UNKNOWN_ERROR_MESSAGE = "unknown error";

    /**
     * Keyed by Loadable.BOTTOM, TOP and FULL. It is null until the first onViewCreated, and
     * onDestroyView hands it to AppUtils.destroyLoaders.
     */
    private SparseArray<LoadableView> mLoadersMap;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on any other host, because onLoaderStarted, onLoaderFinished and onLogout
        // later cast getActivity() to BaseActivity.
        if (!(getActivity() instanceof BaseActivity)) {
            throw new RuntimeException(getClass().getSimpleName() + " is used to work in BaseActivity");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // register event bus
        TorvilioBus.getBus().register(this);
        // init loaders
        mLoadersMap = initLoaders(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // unregister event bus
        TorvilioBus.getBus().unregister(this);
        AppUtils.destroyLoaders(mLoadersMap);
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean onBackPressed() {
        return false;
    }

    @WorkerThread
    public void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            // The Up button in the action bar is routed to the activity's back handling.
            // getActivity() is not null-checked on this path.
            case android.R.id.home:
                getActivity().onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    @UiThread
    public void showSnackbar(View view, @StringRes int messageId) {
        // getString needs an attached fragment and throws IllegalStateException when detached,
        // hence the isAdded guard.
        if (isAdded()) {
            showSnackbar(view, getString(messageId));
        }
    }

    @Override
    @UiThread
    public void showSnackbar(View view, String message) {
        showSnackbar(view, message, Snackbar.LENGTH_LONG);
    }

    @Override
    @UiThread
    public void showSnackbar(View view, String message, int duration) {
        showSnackbar(view, message, duration, null, null);
    }

    @Override
    @UiThread
    public void showSnackbar(View view, String message, int duration, String actionTitle, @Nullable View.OnClickListener listener) {
        // Error handlers pass getView(), which is null before onCreateView and after the view is
        // destroyed. Errors that arrive then are silently not shown.
        if (view == null || !isAdded()) {
            return;
        }
        Snackbar snackbar = Snackbar.make(view, message, duration);
        // The action is added only when a listener is given; without one, actionTitle is ignored.
        if (listener != null) {
            snackbar.setAction(actionTitle, listener);
        }
        snackbar.show();
    }

    @Override
    public void showSnackbar(View view, String message, int duration, String actionTitle, @Nullable View.OnClickListener listener, Snackbar.Callback callback) {
        if (view == null || !isAdded()) {
            return;
        }
        Snackbar snackbar = Snackbar.make(view, message, duration);
        if (listener != null) {
            snackbar.setAction(actionTitle, listener);
        }
        if (callback != null) {
            snackbar.setCallback(callback);
        }
        snackbar.show();
    }

    @UiThread
    protected DialogInterface showDialog(@StringRes int title, @StringRes int message,
                                         @StringRes int positive, DialogInterface.OnClickListener listener,
                                         @StringRes int negative, DialogInterface.OnClickListener close) {
        // Returns null when detached, so callers must accept a null DialogInterface.
        if (!isAdded()) {
            return null;
        }
        return showDialog(getString(title), getString(message), positive, listener, negative, close);
    }

    @UiThread
    protected DialogInterface showDialog(@NonNull String title, @NonNull String message,
                                         @StringRes int positive, DialogInterface.OnClickListener listener,
                                         @StringRes int negative, DialogInterface.OnClickListener close) {
        // makeDialog repeats the isAdded check and returns null when detached, so this overload
        // then shows nothing and returns null.
        AlertDialog dialog = makeDialog(title, message, positive, listener, negative, close);
        if (dialog != null) {
            dialog.show();
        }
        return dialog;
    }

    @UiThread
    protected AlertDialog makeDialog(@StringRes int title, @StringRes int message,
                                     @StringRes int positive, DialogInterface.OnClickListener listener,
                                     @StringRes int negative, DialogInterface.OnClickListener close) {
        if (!isAdded()) {
            return null;
        }
        return makeDialog(getString(title), getString(message), positive, listener, negative, close);
    }

    @UiThread
    protected AlertDialog makeDialog(String title, String message,
                                     @StringRes int positive, DialogInterface.OnClickListener listener,
                                     @StringRes int negative, DialogInterface.OnClickListener close) {
        if (!isAdded()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message);
        // A string resource id of 0 means "omit this button". Example: onAuthentication passes
        // negative = 0, so only the sign-in button appears. Adding a positive button also makes
        // the dialog non-cancelable, so back or an outside touch cannot dismiss it.
        if (positive != 0) {
            builder = builder.setPositiveButton(positive, listener);
            builder.setCancelable(false);
        }
        if (negative != 0) {
            builder = builder.setNegativeButton(negative, close);
        }
        // Only creates the dialog; the String overload of showDialog is the one that shows it.
        return builder.create();
    }

    @Override
    public void handleException(Throwable throwable) {
        // Uses DEFAULT_REQUEST_CODE as the requestId.
        handleException(throwable, DEFAULT_REQUEST_CODE);
    }

    @Override
    public void handleException(Throwable throwable, int requestId) {

        // The first matching instanceof wins, so a subtype of a listed type must come before it.
        // Anything unmatched, including null, goes to onUndefinedException.
        if (throwable instanceof NoConnectionException) {
            onNoConnection((NoConnectionException) throwable, requestId);
        } else if (throwable instanceof ServerResponseException) {
            onServerResponse((ServerResponseException) throwable, requestId);
        } else if (throwable instanceof AuthenticationException) {
            onAuthentication((AuthenticationException) throwable, requestId);
        } else if (throwable instanceof MalformedURLException) {
            onMalformedUrl((MalformedURLException) throwable, requestId);
        } else if (throwable instanceof Resources.NotFoundException) {
            onNotFound((Resources.NotFoundException) throwable, requestId);
        } else {
            onUndefinedException(throwable, requestId);
        }
    }

    @Override
    public void onServerResponse(final ServerResponseException exception, int requestId) {
        // The API error code carried by the exception selects the message text.
        final int errorCode = exception.getApiErrorCode();
        showSnackbar(getView(), MarketApiErrorCodes.getErrorCodeMessage(errorCode));
    }

    @Override
    public void onAuthentication(final AuthenticationException exception, int requestId) {
        int serverStatusCode = exception.getServerStatusCode();
        // Only 401, 403 or CLIENT_ACCOUNT_NOT_ACTIVATED take the session path. Any other status,
        // including -1, shows the message for the API error code instead. Example: a 401 for a
        // signed-in user opens the dialog, while a 500 shows a Snackbar built from
        // getApiErrorCode().
        if (serverStatusCode != -1
                && (serverStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                || serverStatusCode == HttpURLConnection.HTTP_FORBIDDEN
                || serverStatusCode == MarketApiErrorCodes.CLIENT_ACCOUNT_NOT_ACTIVATED)) {
            final User currentUser = User.getCurrentUser();
            // With no current user, the message is looked up by the HTTP status itself rather than
            // by the API code.
            if (currentUser == null) {
                showSnackbar(getView(), MarketApiErrorCodes.getErrorCodeMessage(serverStatusCode));
            } else {
                // Signed in: the dialog has only a sign-in button and cannot be cancelled (see
                // makeDialog), so the user must go through sign-in.
                showDialog(
                        R.string.error,
                        R.string.error_token_expired,
                        R.string.fragment_sign_in_title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logs out through the activity before opening AuthActivity in
                                // sign-in mode.
                                onLogout();
                                Intent intent = AuthActivity.newInstance(getContext(), AuthActivity.EXTRA_AUTH_TYPE_SIGN_IN);
                                startActivity(intent);
                            }
                        }, 0, null);
            }
        } else {
            int apiErrorCode = exception.getApiErrorCode();
            showSnackbar(getView(), MarketApiErrorCodes.getErrorCodeMessage(apiErrorCode));
        }
    }

    @Override
    public void onMalformedUrl(MalformedURLException exception, int requestId) {
        // A malformed URL shows the generic unknown-error message without logging.
        showSnackbar(getView(), MarketApiErrorCodes.getErrorCodeMessage(MarketApiErrorCodes.ERROR_UNKNOWN));
    }

    @Override
    public void onNoConnection(final NoConnectionException exception, int requestId) {
        // Connection failures use the SDK code table in MarketSdkCodesHandler, not
        // MarketApiErrorCodes.
        showSnackbar(getView(), MarketSdkCodesHandler.getErrorCodeMessage(exception.getCode()));
    }

    @Override
    public void onNotFound(final Resources.NotFoundException exception, int requestId) {
        // Logged with its stack trace, then shown as the generic unknown error, the same as
        // onUndefinedException.
        Logger.e(TAG, UNKNOWN_ERROR_MESSAGE, exception);
        showSnackbar(getView(), MarketApiErrorCodes.getErrorCodeMessage(MarketApiErrorCodes.ERROR_UNKNOWN));
    }

    @Override
    public void onUndefinedException(Throwable exception, int requestId) {
        Logger.e(TAG, UNKNOWN_ERROR_MESSAGE, exception);
        showSnackbar(getView(), MarketApiErrorCodes.getErrorCodeMessage(MarketApiErrorCodes.ERROR_UNKNOWN));
    }

    @Override
    public int getBottomId() {
        return DEFAULT_LOADER_ID;
    }

    @Override
    public int getFullId() {
        return DEFAULT_LOADER_ID;
    }

    @Override
    public int getTopId() {
        return DEFAULT_LOADER_ID;
    }

    @Override
    public void startLoader(int position) {
        // A start request for a position that is already loading is ignored; this check runs on
        // the calling thread.
        if (isLoaderLoading(position)) {
            return;
        }
        // On the main thread it runs directly. Otherwise it is posted through runOnUiThread, and
        // ThreadSafeRunnable drops it if the fragment is no longer added when it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppUtils.startLoader(mLoadersMap, position);
        } else {
            runOnUiThread(new ThreadSafeRunnable() {
                @Override
                protected void runSafe() {
                    AppUtils.startLoader(mLoadersMap, position);
                }
            });
        }
    }

    @Override
    public void stopLoader(int position) {
        // Unlike startLoader there is no isLoaderLoading guard, so every stop request reaches
        // AppUtils.stopLoader.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppUtils.stopLoader(mLoadersMap, position);
        } else {
            runOnUiThread(new ThreadSafeRunnable() {
                @Override
                protected void runSafe() {
                    AppUtils.stopLoader(mLoadersMap, position);
                }
            });
        }
    }

    protected void onLoaderStarted(@NonNull Loader loader) {
        // The cast relies on the BaseActivity check in onAttach. A null activity is only logged;
        // the NullPointerException is created for its stack trace and never thrown.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.onLoaderStarted(loader);
        } else {
            Logger.w(TAG, "loader started but activity is null", new NullPointerException("getActivity is null on loader started. Loader: " + loader.toString()));
        }
    }

    protected void onLoaderFinished(@NonNull Loader loader) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.onLoaderFinished(loader);
        } else {
            Logger.w(TAG, "loader finished but activity is null", new NullPointerException("getActivity is null on loader finished. Loader: " + loader.toString()));
        }
    }

    @Override
    public boolean isLoaderLoading(int position) {
        // Answers from the same position-keyed map that startLoader and stopLoader use.
        return AppUtils.isLoading(mLoadersMap, position);
    }

    @CallSuper
    protected void onLogout() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.onLogout();
        }
    }

    protected SparseArray<LoadableView> initLoaders(View view) {
        // findViewById's result is cast to LoadableView, so an overridden id must name a
        // LoadableView in this view (otherwise ClassCastException). An id missing from the view
        // stores null for that position.
        SparseArray<LoadableView> map = new SparseArray<>();
        if (getBottomId() != DEFAULT_LOADER_ID) {
            map.put(Loadable.BOTTOM, (LoadableView) view.findViewById(getBottomId()));
        }
        if (getTopId() != DEFAULT_LOADER_ID) {
            map.put(Loadable.TOP, (LoadableView) view.findViewById(getTopId()));
        }
        if (getFullId() != DEFAULT_LOADER_ID) {
            map.put(Loadable.FULL, (LoadableView) view.findViewById(getFullId()));
        }
        return map;
    }

    /**
     * An inner class so it can check the enclosing fragment's isAdded at the moment the UI thread
     * runs it. runSafe is skipped when the fragment is no longer added.
     */
    protected abstract class ThreadSafeRunnable implements Runnable {
        @Override
        public final void run() {
            if (isAdded()) {
                runSafe();
            }
        }

        protected abstract void runSafe();
    }
}
