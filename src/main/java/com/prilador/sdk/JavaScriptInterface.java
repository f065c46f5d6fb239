/*
 * Each bridge call from the page is posted to the main thread through mainHandler, because
 * JavaScript calls arrive off the main thread and the listeners work with views. Setters supply
 * the ad and whichever listeners the ad kind uses. click notifies every listener that is set,
 * while close broadcasts CLOSE_ACTION restricted to this app's package.
 */
package com.prilador.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The ad page's bridge, window.wzad: wzad.click() reports the ad's clicks and tells the listener
 * that was set; wzad.close() closes the ad.
 */
public class JavaScriptInterface {

	private final Context context;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private WebViewClickCallback clickCallback;

	private AdEntity ad;

	/**
	 * -999 marks coordinates that are not set yet; setTouchCoordinate replaces all four together.
	 */
	private float downX = -999, downY = -999, upX = -999, upY = -999;

	private BannerAdListener bannerListener;

	private InterstitialAdListener interstitialAdListener;

	private SplashAdListener splashAdListener;

	private String key;

	private InterstitialAdStateListener interstitialAdStateListener;

	public JavaScriptInterface(Context context) {
		this.context = context;
	}

	public void setWebViewOnClickCallBack(WebViewClickCallback callback) {
		this.clickCallback = callback;
	}

	public void setTouchCoordinate(float downX, float downY, float upX, float upY) {
		this.downX = downX;
		this.downY = downY;
		this.upX = upX;
		this.upY = upY;
	}

	public void setBannerListener(BannerAdListener listener) {
		this.bannerListener = listener;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.interstitialAdListener = listener;
	}

	public void setSplashAdListener(SplashAdListener listener) {
		this.splashAdListener = listener;
	}

	/**
	 * The key is passed back with each call to the state listener.
	 */
	void setInterstitialAdStateListener(String key, InterstitialAdStateListener listener) {
		this.key = key;
		this.interstitialAdStateListener = listener;
	}

	public void setAd(AdEntity ad) {
		this.ad = ad;
	}

	@JavascriptInterface
	public void click() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The click callback also needs the ad, because it receives the ad's click list.
				if (clickCallback != null && ad != null) {
					clickCallback.onWebViewClick(ad.click);
				}
				if (interstitialAdListener != null) interstitialAdListener.onInterstitialAdClick();
				if (interstitialAdStateListener != null) interstitialAdStateListener.onInterstitialAdClick(key);
				if (splashAdListener != null) splashAdListener.onSplashAdClick();
				if (bannerListener != null) bannerListener.onAdClick();
			}
		});
	}

	/** Closes the interstitial screen showing the page, whose teardown tells its listener; a splash is dismissed. */
	@JavascriptInterface
	public void close() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Every open InterstitialAdActivity receives this and closes; setPackage keeps the
				// broadcast within this app.
				context.sendBroadcast(new Intent(InterstitialAdActivity.CLOSE_ACTION).setPackage(context.getPackageName()));
				if (splashAdListener != null) splashAdListener.onSplashAdDismiss();
			}
		});
	}
}
