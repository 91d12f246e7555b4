/*
 * Shows the page at a URL passed in the intent in a WebView with JavaScript enabled, with the
 * passed title on the toolbar. A WebViewClient keeps followed links inside the WebView and tracks
 * whether the current load hit an error. When a page finishes, either the WebView or the
 * no-connection view is shown. The retry button restarts the load of the saved URL.
 */
package kz.dalteto.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kz.dalteto.R;

/**
 * Activity for open any web page in WebView.
 */
public class WebAboutActivity extends BaseActivity implements View.OnClickListener {
    private static final String TITLE_KEY = "title";
    private static final String URL_KEY = "url";

    private WebView mWebView;

    /**
     * Kept so the retry button can load the same page again.
     */
    private String mUrl;

    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, WebAboutActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar supportActionBar = initToolbar(R.id.layout_toolbar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(getStringExtraFromIntent(TITLE_KEY,
                "You have to add title to intent extras"));
        mUrl = getStringExtraFromIntent(URL_KEY, "You have to add url to intent extras");
        setupWebView(mUrl);
        findViewById(R.id.activity_web_about_retry).setOnClickListener(this);
    }

    private String getStringExtraFromIntent(String key, String errorMessage) {
        String extra = getIntent().getStringExtra(key);

        if (extra == null) {
            new IllegalStateException(errorMessage);
        }

        return extra;
    }

    private void setupWebView(@NonNull String url) {
        mWebView = (WebView) findViewById(R.id.activity_web_about_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            // Per-load error flag: cleared in onPageStarted, set in onReceivedError and read in
            // onPageFinished. A failed load followed by a successful one therefore shows the page
            // again.
            boolean mIsError;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mIsError = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mIsError = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Exactly one of the WebView and the no-connection view is visible after each
                // finished load.
                mWebView.setVisibility(mIsError ? View.INVISIBLE : View.VISIBLE);
                findViewById(R.id.activity_web_about_no_inet).setVisibility(mIsError ? View.VISIBLE : View.INVISIBLE);
            }
        });
        mWebView.loadUrl(url);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_web_about;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_web_about_retry:
                // Loading about:blank first and then the saved URL starts a fresh load, which
                // passes through onPageStarted and resets the error flag.
                mWebView.loadUrl("about:blank");
                mWebView.loadUrl(mUrl);
                break;
            default:
                break;
        }
    }

}
