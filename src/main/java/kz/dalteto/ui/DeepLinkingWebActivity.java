package kz.dalteto.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kz.dalteto.R;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.deeplinking.DeepLinkUriParser;
import kz.dalteto.util.AppUtils;

/**
 * Web screen for the url and title extras. Both are required, and a missing one throws in
 * onCreate.
 */
public class DeepLinkingWebActivity extends BaseNavigationActivity {

	private static final String URL_KEY = "url";
	private static final String TITLE_KEY = "title";

	private WebView mWebView;

	public static Intent createIntent(@NonNull Context context, @NonNull String url, @NonNull String title) {
		Intent intent = new Intent(context, DeepLinkingWebActivity.class);
		intent.putExtra(URL_KEY, url);
		intent.putExtra(TITLE_KEY, title);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = initToolbar(R.id.layout_toolbar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getStringExtraFromIntent(TITLE_KEY, "You have to add title to intent extras"));

		String url = getStringExtraFromIntent(URL_KEY, "You have to add url to intent extras");
		mWebView = (WebView) findViewById(R.id.activity_web_webview);

		// Enable Javascript
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Handle the url inside the app, so the browser won't be opened
				loadUrl(view, url);
				// Returning true keeps the WebView from navigating on its own; loadUrl decides
				// between this WebView, another screen and the browser.
				return true;
			}
		});

		loadUrl(mWebView, url);
	}

	@Override
	public void onUnreadCountLoaded(MessageEvent.UnreadCountLoadEvent event) {
		if (event.isSuccess()) {
			setUnreadCount(event.getResponse().getUnread());
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_web;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the BACK key and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		// If it wasn't the BACK key or there's no webView history, act normally
		return super.onKeyDown(keyCode, event);
	}

	private String getStringExtraFromIntent(@NonNull String extraKey, @NonNull String errorMessage) {
		String extra = getIntent().getStringExtra(extraKey);
		if (extra == null) {
			throw new IllegalStateException(errorMessage);
		}
		return extra;
	}

	private void loadUrl(@NonNull WebView webView, @NonNull String url) {
		// URLs on the market host go through the deep-link parser; everything else opens in an
		// external browser.
		String host = Uri.parse(url).getHost();

		if (host != null && DeepLinkUriParser.isMarketHost(host)) {
			DeepLinkUriParser parser = new DeepLinkUriParser();
			// The whole URL becomes the encoded path of an otherwise empty Uri.
			Uri deepLinkUri = new Uri.Builder().encodedPath(url).build();
			Intent intent = parser.dispatchUri(this, deepLinkUri);
			// This relies on dispatchUri returning an explicit intent with a component.
			String className = intent.getComponent().getClassName();

			// if it is still this activity - in this host, don't open activity, just open it in webview.
			if (DeepLinkingWebActivity.class.getName().equals(className)) {
				webView.loadUrl(url);
			} else {
				startActivity(intent);
			}

		} else {
			startActivity(AppUtils.getBrowserIntent(url));
		}
	}

}
