/*
 * Gives JavaScriptInterface a way to pass click tracking URLs back to WZAdWebView.
 */
package com.prilador.sdk;

import java.util.ArrayList;

public interface WebViewClickCallback {

	public abstract void onWebViewClick(ArrayList<String> result);

}
