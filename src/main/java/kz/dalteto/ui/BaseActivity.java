/*
 * Base screen that inflates a subclass-supplied layout and manages the shared behaviour of its
 * screens. It registers optional loading views by position, passes loader start and finish events
 * to an optional idling resource, and offers fragment transactions on a default container. Back
 * presses go to the current fragment first. Request errors enter handleException, which picks an
 * overridable hook by exception type; each hook shows a snackbar or dialog, and an expired session
 * for a signed-in user leads to logout and sign-in. onCreate builds mLoadersMap and
 * mLoaderIdlingResource, so the loader and idling-resource methods depend on it having run.
 */
package kz.dalteto.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.analytics.Measure;
import kz.dalteto.data.MarketApiErrorCodes;
import kz.dalteto.data.MarketSdkCodesHandler;
import kz.dalteto.data.handler.RequestHandleable;
import kz.dalteto.data.loader.LoaderIdlingResource;
import kz.dalteto.ui.callback.SnackbarHelper;
import kz.dalteto.ui.fragment.BaseFragment;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.LoadableView;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.MarketLogger;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Subclasses supply the layout through getContentView and may override the loading-view ids,
 * screen name, idling-resource name, default container and error hooks; everything else here is
 * built on those answers.
 */
public abstract class BaseActivity extends AppCompatActivity implements Loadable.TopLoadable, Loadable.BottomLoadable,
    Loadable.FullLoadable, RequestHandleable, SnackbarHelper {

  /**
   * Request code used by handleException(Throwable) when the caller has no distinct loader id, so
   * the hooks receive -1.
   */
  public static final int DEFAULT_LOADER_ID = -1;
  private static final String TAG = Logger.makeLogTag(BaseActivity.class.getSimpleName());
  private static final String UNKNOWN_ERROR_MESSAGE = "unknown error";
  /**
   * Holds one LoadableView per Loadable position (BOTTOM, TOP, FULL), and only for positions whose
   * id getter does not return -1; filled in initLoaders and read by the start, stop and loading
   * checks.
   */
  private SparseArray<LoadableView> mLoadersMap;
  /**
   * Cached by getRootView on first use so the content view is looked up once.
   */
  private View mRootView;
  /**
   * Stays null unless getLoaderIdlingResourceName returns a name, and then onLoaderStarted and
   * onLoaderFinished do nothing.
   */
  @Nullable private LoaderIdlingResource mLoaderIdlingResource;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must come before initLoaders, because initLoaders finds its views with findViewById and
    // would store nulls if the layout were not yet inflated.
    setContentView(getContentView());
    initLoaders();

    if (getLoaderIdlingResourceName() != null) {
      mLoaderIdlingResource =
          new LoaderIdlingResource(getLoaderIdlingResourceName(), getSupportLoaderManager());
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();

    // Releases whatever views initLoaders stored; the map is never null here because onCreate
    // always creates it.
    AppUtils.destroyLoaders(mLoadersMap);
  }

  @Override protected void onStart() {
    super.onStart();

    // Runs on every onStart, so a screen view is sent each time the activity becomes visible
    // again; the default null name sends nothing.
    if (getScreenName() != null) {
      Analytics.getInstance().sendScreenView(getScreenName().screenName);
    }
  }

  @LayoutRes protected abstract int getContentView();

  protected Measure.Screen getScreenName() {
    return null;
  }

  /**
   * Throws Resources.NotFoundException when the id is absent from the inflated layout, rather than
   * returning a null bar.
   */
  @NonNull public ActionBar initToolbar(@IdRes int toolbarId) {
    Toolbar toolbar = (Toolbar) findViewById(toolbarId);

    if (toolbar == null) {
      throw new Resources.NotFoundException("Toolbar not found");
    }

    return initToolbar(toolbar);
  }

  @NonNull public ActionBar initToolbar(@NonNull Toolbar toolbar) {
    // The back icon is set before setSupportActionBar so the installed bar shows it;
    // onOptionsItemSelected maps its home click to onBackPressed.
    toolbar.setNavigationIcon(R.drawable.ic_back);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();

    if (actionBar == null) {
      // Reached only if the support library did not install the toolbar, so callers may rely on a
      // non-null result.
      throw new IllegalStateException("Internal error: toolbar couldn't be settled.");
    }

    return actionBar;
  }

  /**
   * Returning a non-null name makes onCreate build a LoaderIdlingResource around the support
   * loader manager.
   */
  @Nullable protected String getLoaderIdlingResourceName() {
    return null;
  }

  @Nullable @VisibleForTesting public LoaderIdlingResource getLoaderIdlingResource() {
    return mLoaderIdlingResource;
  }

  /**
   * Overriders must call super, or the idling resource never hears that the loader started.
   */
  @CallSuper public void onLoaderStarted(@NonNull Loader loader) {
    if (mLoaderIdlingResource != null) {
      mLoaderIdlingResource.onLoaderStarted(loader);
    }
  }

  @CallSuper public void onLoaderFinished(@NonNull Loader loader) {
    if (mLoaderIdlingResource != null) {
      mLoaderIdlingResource.onLoaderFinished(loader);
    }
  }

  /**
   * Uses the default container, transition 0 and no tag.
   */
  public void replaceContent(BaseFragment fragment, boolean stackable) {
    replaceContent(getDefaultContentContainerResId(), fragment, stackable);
  }

  public void replaceContent(@IdRes int viewContainerResId, BaseFragment fragment,
      boolean stackable) {
    replaceContent(viewContainerResId, fragment, stackable, 0, null);
  }

  public void replaceContent(@IdRes int viewContainerResId, BaseFragment fragment,
      boolean stackable, @Transit int transition) {
    replaceContent(viewContainerResId, fragment, stackable, transition, null);
  }

  /**
   * Replaces the content in the given container.
   *
   * @param viewContainerResId ID of the container in which the content should be replaced
   * @param fragment The fragment to replace the content with
   * @param stackable Whether the content should be stackable
   * @param transition The transition to use for the replace
   * @param tag A tag to give this operation
   */
  public void replaceContent(@IdRes int viewContainerResId, BaseFragment fragment,
      boolean stackable, @Transit int transition, @Nullable String tag) {
    // Plain commit throws IllegalStateException if the activity state is already saved;
    // replaceContentAndAllowStateLoss is the variant for that case.
    FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
    fTransaction.replace(viewContainerResId, fragment, tag);
    fTransaction.setTransition(transition);

    if (stackable) {
      // The back-stack entry is named after the fragment's simple class name, which is what
      // popRetainedContent later looks up; two stacked fragments of the same class share one name.
      final String name = fragment.getClass().getSimpleName();
      fTransaction.addToBackStack(name);
    }

    fTransaction.commit();
  }

  /**
   * Replaces the fragment in the given container, allowing state loss.
   *
   * @param viewContainerResId ID of the container in which the content should be replaced
   * @param fragment The fragment to replace the content with
   */
  protected void replaceContentAndAllowStateLoss(@IdRes int viewContainerResId,
      @NonNull BaseFragment fragment) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(viewContainerResId, fragment);
    // Commits even after state is saved and adds no back-stack entry, so back will not return to
    // the replaced fragment.
    transaction.commitAllowingStateLoss();
  }

  /**
   * Adds on top of whatever is already in the default container instead of replacing it, and gives
   * no tag, so getContent cannot find it.
   */
  public void addContent(@NonNull BaseFragment fragment, boolean stackable) {
    FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();

    fTransaction.add(getDefaultContentContainerResId(), fragment);

    if (stackable) {
      final String name = fragment.getClass().getSimpleName();
      fTransaction.addToBackStack(name);
    }

    fTransaction.commit();
  }

  /**
   * Returns null when no fragment has the tag and throws ClassCastException when one exists but is
   * not a BaseFragment.
   */
  public BaseFragment getContent(String tag) {
    FragmentManager manager = getSupportFragmentManager();
    Fragment fragment = manager.findFragmentByTag(tag);

    if (fragment != null) {

      if (fragment instanceof BaseFragment) {
        fragment = (BaseFragment) fragment;
      } else {
        throw new ClassCastException(
            "Fragment " + fragment.getClass().getName() + " should work with BaseFragment");
      }
    } else {
      fragment = null;
    }

    return (BaseFragment) fragment;
  }

  /**
   * Unlike getContent, a fragment in the container that is not a BaseFragment yields null instead
   * of an exception.
   */
  public BaseFragment getDefaultContent() {
    FragmentManager manager = getSupportFragmentManager();
    Fragment fragment = manager.findFragmentById(getDefaultContentContainerResId());

    if (fragment instanceof BaseFragment) {
      fragment = (BaseFragment) fragment;
    } else {
      fragment = null;
    }

    return (BaseFragment) fragment;
  }

  public boolean popRetainedContent(Class<?> clazz) {
    final String name = clazz.getSimpleName();
    // With flags 0 this pops every entry above the newest entry with that name and keeps that
    // entry; with stack A, B, C and clazz B it pops C, leaving B shown, and returns false if no
    // entry has the name.
    return getSupportFragmentManager().popBackStackImmediate(name, 0);
  }

  @IdRes protected int getDefaultContentContainerResId() {
    return R.id.activity_container;
  }

  @Override protected void attachBaseContext(Context context) {
    // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
    // inflates.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    switch (item.getItemId()) {
      // The toolbar's up button behaves exactly like the system back key.
      case android.R.id.home:
        onBackPressed();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override public void onBackPressed() {
    BaseFragment fragment = getDefaultContent();
    // The current fragment in the default container is asked first; only a false answer or no
    // fragment falls through to the normal back handling.
    if (fragment == null || !fragment.onBackPressed()) {
      super.onBackPressed();
    }
  }

  public void popBackStack() {
    getSupportFragmentManager().popBackStack();
  }

  /**
   * -1 means this screen has no such loading view; subclasses return a view id, which is read once
   * by initLoaders during onCreate.
   */
  @Override public int getFullId() {
    return -1;
  }

  @Override public int getTopId() {
    return -1;
  }

  @Override public int getBottomId() {
    return -1;
  }

  /**
   * A loader already loading is left alone; otherwise the view change is done directly on the main
   * thread or posted to it from any other thread.
   */
  @Override public void startLoader(final int position) {
    if (!isLoaderLoading(position)) {
      // Compares the calling thread with the main looper's thread to decide whether the view may
      // be touched directly.
      boolean isOnUiThread = Thread.currentThread() == Looper.getMainLooper().getThread();

      if (isOnUiThread) {
        AppUtils.startLoader(mLoadersMap, position);
      } else {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            AppUtils.startLoader(mLoadersMap, position);
          }
        });
      }
    }
  }

  @Override public void stopLoader(final int position) {
    // Mirrors startLoader: only a loader currently loading is stopped, with the same main-thread
    // handoff.
    if (isLoaderLoading(position)) {
      boolean isOnUiThread = Thread.currentThread() == Looper.getMainLooper().getThread();

      if (isOnUiThread) {
        AppUtils.stopLoader(mLoadersMap, position);
      } else {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            AppUtils.stopLoader(mLoadersMap, position);
          }
        });
      }
    }
  }

  /**
   * The answer comes from AppUtils using the map filled in initLoaders.
   */
  @Override public boolean isLoaderLoading(int position) {
    return AppUtils.isLoading(mLoadersMap, position);
  }

  @UiThread public void showSnackbar(@StringRes int errorMessageResource) {
    // Shows the message on the activity's content view, which is how every error hook below
    // reports to the user.
    showSnackbar(getRootView(), getString(errorMessageResource));
  }

  @Override public void showSnackbar(View view, @StringRes int errorMessageResource) {
    showSnackbar(view, getString(errorMessageResource));
  }

  @UiThread @Override public void showSnackbar(View view, String errorMessage) {
    // Defaults to Snackbar.LENGTH_LONG.
    showSnackbar(view, errorMessage, Snackbar.LENGTH_LONG);
  }

  @UiThread @Override public void showSnackbar(View view, String errorMessage, int duration) {
    showSnackbar(view, errorMessage, duration, null, null);
  }

  @UiThread @Override
  public void showSnackbar(View view, String errorMessage, int duration, String actionText,
      @Nullable View.OnClickListener onClickListener) {
    showSnackbar(view, errorMessage, duration, actionText, onClickListener, null);
  }

  @UiThread @Override
  public void showSnackbar(View view, String errorMessage, int duration, String actionText,
      @Nullable View.OnClickListener onClickListener, Snackbar.Callback callback) {
    // A null view drops the message silently instead of failing.
    if (view != null) {
      Snackbar snackbar = Snackbar.make(view, errorMessage, duration);

      // The action text is used only when a listener is given; with a null listener the snackbar
      // has no action.
      if (onClickListener != null) {
        snackbar.setAction(actionText, onClickListener);
      }

      if (callback != null) {
        snackbar.setCallback(callback);
      }

      snackbar.show();
    }
  }

  /**
   * A button resource of 0 leaves that button out; this overload shows no title.
   */
  @UiThread public DialogInterface showDialog(@StringRes int message, @StringRes int positiveButton,
      @Nullable DialogInterface.OnClickListener positiveListener, @StringRes int negativeButton,
      @Nullable DialogInterface.OnClickListener negativeListener, boolean isCancelable,
      @StyleRes int style) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this, style).setMessage(message).setCancelable(isCancelable);

    if (positiveButton != 0) {
      builder = builder.setPositiveButton(positiveButton, positiveListener);
    }

    if (negativeButton != 0) {
      builder = builder.setNegativeButton(negativeButton, negativeListener);
    }

    return builder.show();
  }

  @UiThread public DialogInterface showDialog(@StringRes int title, @StringRes int message,
      @StringRes int positiveButton, @Nullable DialogInterface.OnClickListener positiveListener,
      @StringRes int negativeButton, @Nullable DialogInterface.OnClickListener negativeListener) {
    // Title and message must be real string resources since getString runs on them
    // unconditionally; only the button ids may be 0, which becomes null and omits the button.
    String titleString = getString(title);
    String messageString = getString(message);
    String positiveButtonString = positiveButton != 0 ? getString(positiveButton) : null;
    String negativeButtonString = negativeButton != 0 ? getString(negativeButton) : null;
    return showDialog(titleString, messageString, positiveButtonString, positiveListener,
        negativeButtonString, negativeListener);
  }

  @UiThread public DialogInterface showDialog(@NonNull CharSequence title,
      @Nullable CharSequence message, @Nullable String positiveButton,
      @Nullable DialogInterface.OnClickListener positiveListener,
      @Nullable String negativeButton,
      @Nullable DialogInterface.OnClickListener negativeListener, boolean isCancelable) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
        .setMessage(message)
        .setCancelable(isCancelable);

    // A null button label omits that button, which is how the session-expired dialog shows only a
    // positive button.
    if (positiveButton != null) {
      builder = builder.setPositiveButton(positiveButton, positiveListener);
    }

    if (negativeButton != null) {
      builder = builder.setNegativeButton(negativeButton, negativeListener);
    }

    return builder.show();
  }

  @UiThread public DialogInterface showDialog(@NonNull CharSequence title,
      @Nullable CharSequence message, @Nullable String positiveButton,
      @Nullable DialogInterface.OnClickListener positiveListener, @Nullable String negativeButton,
      @Nullable DialogInterface.OnClickListener negativeListener) {

    // Dialogs from this overload can be dismissed with back or an outside touch.
    return showDialog(title, message, positiveButton, positiveListener, negativeButton,
        negativeListener, true);
  }

  @NonNull protected View getRootView() {
    // android.R.id.content is the frame holding the inflated layout.
    if (mRootView == null) {
      mRootView = findViewById(android.R.id.content);
    }
    return mRootView;
  }

  @Override public void handleException(Throwable exception) {
    handleException(exception, DEFAULT_LOADER_ID);
  }

  /**
   * Handles exceptions from loaders and shows a matching error message.
   *
   * @param exception that should be handled.
   * @param requestCode request code defined by Loader which call this method. use {@link
   *                    #DEFAULT_LOADER_ID} if loader doesn't have unique ID.
   */
  @Override public void handleException(Throwable exception, int requestCode) {

    // Checks run in this order and the first match wins; anything else, null included since
    // instanceof is false for null, goes to onUndefinedException.
    if (exception instanceof NoConnectionException) {
      onNoConnection((NoConnectionException) exception, requestCode);
    } else if (exception instanceof ServerResponseException) {
      onServerResponse((ServerResponseException) exception, requestCode);
    } else if (exception instanceof AuthenticationException) {
      onAuthentication((AuthenticationException) exception, requestCode);
    } else if (exception instanceof MalformedURLException) {
      onMalformedUrl((MalformedURLException) exception, requestCode);
    } else if (exception instanceof Resources.NotFoundException) {
      onNotFound((Resources.NotFoundException) exception, requestCode);
    } else {
      onUndefinedException(exception, requestCode);
    }
  }

  /**
   * The server's API error code is turned into a string resource and shown.
   */
  @Override public void onServerResponse(final ServerResponseException e, int requestCode) {
    showSnackbar(
        MarketApiErrorCodes.getErrorCodeMessage(e.getApiErrorCode()));
  }

  @Override public void onAuthentication(AuthenticationException e, int requestCode) {
    int serverStatusCode = e.getServerStatusCode();

    // -1 means no status code; 401 and 403 mean the session is no longer valid
    if (serverStatusCode == -1
        || (serverStatusCode != MarketApiErrorCodes.CLIENT_UNAUTHORIZED
        && serverStatusCode != MarketApiErrorCodes.CLIENT_FORBIDDEN)) {
      int apiErrorCode = e.getApiErrorCode();
      showSnackbar(
          MarketApiErrorCodes.getErrorCodeMessage(apiErrorCode));
    } else {
      User user = User.getCurrentUser();

      // With no signed-in user there is no session to end, so the status code's message is shown
      // instead of the sign-in dialog.
      if (user == null) {
        showSnackbar(
            MarketApiErrorCodes.getErrorCodeMessage(serverStatusCode));
      } else {
        // The last argument false makes the dialog non-cancelable, and with the negative label
        // null the only way out is the sign-in button.
        showDialog(getString(R.string.error), getString(R.string.error_token_expired),
            getString(R.string.fragment_sign_in_title),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                // Logout runs before the sign-in screen starts, so that screen opens with the old
                // session already cleared.
                onLogout();

                Intent intent = AuthActivity.newInstance(BaseActivity.this,
                    AuthActivity.EXTRA_AUTH_TYPE_SIGN_IN);
                startActivity(intent);
              }
            }, null, null, false);
      }
    }
  }

  @Override public void onMalformedUrl(MalformedURLException e, int requestCode) {
    // Logged with its stack trace and shown to the user as the generic unknown-error message.
    Logger.e(TAG, UNKNOWN_ERROR_MESSAGE, e);
    showSnackbar(
        MarketApiErrorCodes.getErrorCodeMessage(MarketApiErrorCodes.ERROR_UNKNOWN));
  }

  @Override public void onNoConnection(NoConnectionException e, int requestCode) {
    // Connection errors carry SDK codes, so they go through MarketSdkCodesHandler rather than
    // MarketApiErrorCodes.
    showSnackbar(MarketSdkCodesHandler.getErrorCodeMessage(e.getCode()));
  }

  @Override public void onNotFound(Resources.NotFoundException e, int requestCode) {
    // The user sees the generic message while analytics gets a "404" event carrying the
    // exception's localized message under "error_message".
    showSnackbar(R.string.unknown_error);

    final Bundle bundle = new Bundle();
    bundle.putString("error_message", e.getLocalizedMessage());
    Analytics.getInstance().sendEvent("404", "stat",
        bundle);
  }

  @Override public void onUndefinedException(Throwable e, int requestCode) {
    Logger.e(TAG, UNKNOWN_ERROR_MESSAGE, e);
    showSnackbar(
        MarketApiErrorCodes.getErrorCodeMessage(MarketApiErrorCodes.ERROR_UNKNOWN));
  }

  /**
   * Overriders must call super so the stored session is cleared and MarketLogger is told about the
   * logout.
   */
  @CallSuper public void onLogout() {
    AppUtils.logout(this);
    MarketLogger.onUserLoggedOut();
  }

  /**
   * A positive id that is missing from the layout stores null, and a view that is not a
   * LoadableView makes the cast throw ClassCastException during onCreate.
   */
  private void initLoaders() {
    mLoadersMap = new SparseArray<>();

    if (getBottomId() != -1) {
      mLoadersMap.put(Loadable.BOTTOM, (LoadableView) findViewById(getBottomId()));
    }

    if (getTopId() != -1) {
      mLoadersMap.put(Loadable.TOP, (LoadableView) findViewById(getTopId()));
    }

    if (getFullId() != -1) {
      mLoadersMap.put(Loadable.FULL, (LoadableView) findViewById(getFullId()));
    }
  }

  /**
   * Source-only marker documenting that the transition argument is a fragment transition constant;
   * it lists no values, so it checks nothing.
   */
  @Retention(RetentionPolicy.SOURCE) private @interface Transit {}
}
