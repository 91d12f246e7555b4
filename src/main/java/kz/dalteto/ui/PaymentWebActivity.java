/*
 * Opens a payment method's form page in a WebView, adding the service key, advertisement id,
 * platform and app version as query parameters, and lets the user tell the caller when they are
 * done. After each page loads, its URL is checked against the method's success and error URLs to
 * show the Done button; Done returns RESULT_OK. Load errors swap in a blank page and offer a
 * retry, a cancel that returns RESULT_CANCELED, or opening the form in an external browser. The
 * built URL and the WebView state are saved and restored across recreation.
 */
package kz.dalteto.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.PaymentMethod;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.util.AppUtils;

public class PaymentWebActivity extends BaseActivity
        implements View.OnClickListener, DialogInterface.OnClickListener {

    public static final String FILL_SERVICE = "fill";
    private static final String METHOD_KEY = "method_key";
    private static final String ID_KEY = "id_key";
    private static final String SERVICE_KEY = "service_key";
    private static final String URL_KEY = "url";

    /**
     * Query parameter prefixes that include "="; the value is appended directly. For service "x"
     * and id 42 the list becomes service=x, identifiers[0]=42, platform=android and version=
     * followed by the app version name.
     */
    private static final String SERVICE_PARAM = "service=";
    private static final String IDENTIFIERS_PARAM = "identifiers[0]=";
    private static final String PLATFORM_PARAM = "platform=";
    private static final String VERSION_PARAM = "version=";

    private static final String ANDROID = "android";

    private PaymentMethod mMethod;

    private WebView mWebView;
    private Button mSuccessButton;
    /**
     * The full form URL, built on first launch. Retry reloads it, the browser fallback opens it,
     * and it survives recreation through saved state.
     */
    private String mUrl;

    /**
     * Rejects an empty service key and an id of 0 or less before building the intent.
     */
    public static Intent createIntent(@NonNull Context context, @NonNull PaymentMethod paymentMethod,
                                      @NonNull String service, long id) {
        if (TextUtils.isEmpty(service)) {
            throw new IllegalArgumentException("Argument service cannot be an empty string");
        }

        if (id <= 0) {
            throw new IllegalArgumentException("Argument id cannot be equal or less than 0");
        }

        Intent intent = new Intent(context, PaymentWebActivity.class);
        intent.putExtra(METHOD_KEY, paymentMethod);
        intent.putExtra(SERVICE_KEY, service);
        intent.putExtra(ID_KEY, id);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMethod = getIntent().getParcelableExtra(METHOD_KEY);
        String service = getIntent().getStringExtra(SERVICE_KEY);
        // The -1 default cannot arrive through createIntent, which rejects ids of 0 or less.
        long id = getIntent().getLongExtra(ID_KEY, -1);

        mSuccessButton = (Button) findViewById(R.id.activity_payment_web_done);
        mSuccessButton.setOnClickListener(this);

        mWebView = (WebView) findViewById(R.id.activity_payment_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true); //enable controls for zooming
        mWebView.getSettings().setDisplayZoomControls(false); //but hide the on-screen zoom buttons

        mWebView.setWebViewClient(new PaymentWebViewClient());
        mWebView.setWebChromeClient(new PaymentWebChromeClient());

        // On recreation the URL is not rebuilt; onRestoreInstanceState reloads the saved one
        // instead.
        if (savedInstanceState == null) {
            //first launch: build the form url with payment parameters
            List<String> params = new ArrayList<>();
            params.add(SERVICE_PARAM + service);
            params.add(IDENTIFIERS_PARAM + id);
            params.add(PLATFORM_PARAM + ANDROID);
            params.add(VERSION_PARAM + AppUtils.getVersionName());

            StringBuilder formUrl = new StringBuilder(mMethod.getFormUrl());
            // A form URL without '?' gets '?' before the first parameter and '&' before the rest.
            // A URL that already has a query gets '&' before all four, so "pay?a=1" becomes
            // "pay?a=1&service=...".
            boolean isFirstParam = !mMethod.getFormUrl().contains("?");

            for (int i = 0; i < params.size(); i++) {
                if (i == 0 && isFirstParam) {
                    formUrl.append('?');
                } else {
                    formUrl.append('&');
                }

                String param = params.get(i);
                formUrl.append(param);
            }

            mUrl = formUrl.toString();
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarding pause and resume lets the page's work stop while the activity is not in
        // front.
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_payment_web;
    }

    @Override
    public int getTopId() {
        return R.id.layout_progress_bar_top;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restoreState is followed by loading the saved form URL again, so the WebView shows the
        // form and not the page the user had reached.
        mWebView.restoreState(savedInstanceState);
        mUrl = savedInstanceState.getString(URL_KEY);
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
        outState.putString(URL_KEY, mUrl);
    }

    @Override
    public void onClick(View v) {
        // Returns RESULT_OK whether or not success was detected; PaymentActivity finishes on that
        // result.
        if (v.getId() == R.id.activity_payment_web_done) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Serves the error dialogs. Positive reloads the form URL, and negative ends with
        // RESULT_CANCELED.
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                mWebView.loadUrl(mUrl);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getDefaultContentContainerResId() {
        return 0;
    }

    /**
     * Shows Done for both outcomes; the analytics event is sent only on success.
     */
    private void paymentProcessFinished(boolean success) {
        mSuccessButton.setVisibility(View.VISIBLE);
        if (success) {
            Analytics.getInstance().sendEvent("successful_refill", "cabinet");
        }
    }

    class PaymentWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Ignores progress once the activity is finishing. The top progress bar hides at 100
            // and shows for any lower value.
            if (!isFinishing()) {
                if (newProgress == 100) {
                    stopLoader(Loadable.TOP);
                } else {
                    startLoader(Loadable.TOP);
                }
            }
        }
    }

    class PaymentWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Without a success URL the end of the payment cannot be detected, so Done is offered
            // on every page except the blank page that replaces a failed load.
            if (mMethod.getSuccessUrl() == null) {
                //no success url to detect the end of payment, let the user finish manually
                mSuccessButton.setVisibility("about:blank".equals(url) ? View.GONE : View.VISIBLE);
            } else {
                String errorUrl = mMethod.getErrorUrl();
                String successUrl = mMethod.getSuccessUrl();

                // The error URL is matched by prefix and the success URL by exact,
                // case-insensitive equality. A success URL with extra query text therefore does
                // not match, and the two checks are independent.
                if (errorUrl != null && url.startsWith(errorUrl)) {
                    paymentProcessFinished(false);
                }
                if (url.equalsIgnoreCase(successUrl)) {
                    paymentProcessFinished(true);
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The super call cancels the load by default. The dialog has no positive listener, so
            // its only action is cancel, which onClick turns into RESULT_CANCELED.
            super.onReceivedSslError(view, handler, error);
            showDialog(R.string.activity_payment_web_error,
                    R.string.activity_payment_web_ssl_error,
                    0, null,
                    R.string.activity_payment_web_cancel,
                    PaymentWebActivity.this);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The blank page replaces the error page. When no success URL is set, onPageFinished
            // keeps Done hidden for this blank page.
            view.loadUrl("about:blank");
            mSuccessButton.setVisibility(View.GONE);

            switch (errorCode) {
                case ERROR_TIMEOUT:
                    // Timeout and connection errors offer a retry that reloads the form URL
                    // through onClick, or a cancel.
                    showDialog(getString(R.string.activity_payment_web_error),
                            getString(R.string.activity_payment_web_error),
                            getString(R.string.activity_payment_web_retry),
                            PaymentWebActivity.this, getString(R.string.activity_payment_web_cancel),
                            PaymentWebActivity.this, false);
                    break;
                // Connection errors
                case ERROR_IO:
                case ERROR_CONNECT:
                case ERROR_HOST_LOOKUP:
                    showDialog(getString(R.string.activity_payment_web_error),
                            getString(R.string.activity_payment_web_connection_error),
                            getString(R.string.activity_payment_web_retry),
                            PaymentWebActivity.this, getString(R.string.activity_payment_web_cancel),
                            PaymentWebActivity.this, false);
                    break;
                default:
                    // Other errors offer to open the form URL in an external browser. That choice
                    // finishes without calling setResult, so the caller gets the activity's
                    // default result.
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = AppUtils.getBrowserIntent(mUrl);
                                    startActivity(intent);
                                    finish();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    setResult(RESULT_CANCELED);
                                    finish();
                                    break;
                            }
                        }
                    };
                    showDialog(R.string.activity_payment_web_attention,
                            R.string.activity_payment_web_open_browser, R.string.activity_payment_web_open, onClickListener,
                            R.string.activity_payment_web_cancel, onClickListener);
                    break;
            }
        }
    }
}
