package com.prilador.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilador.sdk.report.ReportRule;

/**
 * Tells the ad's WebViewListener when its page starts and finishes; a link the creative follows
 * opens as the ad's landing page and reports the ad's clicks.
 */
public class AdWebClient extends WebViewClient {

	private final Context context;

	WebViewListener callback;

	private AdEntity ad;

	public AdWebClient(Context context) {
		this.context = context;
	}

	public void setAdEntity(AdEntity ad) {
		this.ad = ad;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (callback != null) {
			callback.onPageStarted();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (callback != null) {
			callback.onWebViewLoadFinish(view);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (ad == null) {
			return false;
		}
		ad.lpg = url;
		AdActivity.openLandingPage(context, ad);
		new ReportRule.Builder().arrayList(ad.click).sendTypeId(524).build().sendReportTrack();
		return true;
	}
}
