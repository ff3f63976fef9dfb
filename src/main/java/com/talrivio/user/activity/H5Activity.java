/*
 * init runs once: it titles the screen, keeps the WebView in mWebView with JavaScript enabled, and
 * then calls onReload, which loads the intent's "url" extra. Any later onReload loads that same
 * url again into the same WebView.
 */
package com.talrivio.user.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrivio.user.R;

/**
 * Shows the page at the "url" extra under the title bar, titled by the "title" extra.
 */
public class H5Activity extends BasicActivity {

	private WebView mWebView;

	@Override
	public View onCreateView() {
		return getLayoutInflater().inflate(R.layout.activity_h5, null);
	}

	@Override
	protected void init() {
		setBasicTitle(getIntent().getStringExtra("title"));
		mWebView = (WebView) findViewById(R.id.webview);
		// Links open in this page rather than in a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		onReload();
	}

	@Override
	public void onReload() {
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}
}
