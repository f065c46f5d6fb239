/*
 * Page-start, click and load-finish events. SplashAdView shows its ad on load finish.
 */
package com.prilador.sdk;

import android.webkit.WebView;

public interface WebViewListener {

	void onPageStarted();

	void onWebViewClick(WebView webView, boolean status);

	void onWebViewLoadFinish(WebView webView);

}
