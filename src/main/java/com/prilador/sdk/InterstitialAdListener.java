/*
 * Public callbacks for an interstitial ad's life: ready, failure, show, click and close.
 */
package com.prilador.sdk;

public interface InterstitialAdListener {

	/**
	 * 广告加载完成
	 */
	public void onInterstitialAdReady();

	/**
	 * 广告数据请求失败
	 */
	public void onInterstitialAdFailed(String error);

	/**
	 * 广告将要展示
	 */
	public void onInterstitialAdShow();

	/**
	 * 广告被点击
	 */
	public void onInterstitialAdClick();

	/**
	 * 广告被关闭
	 */
	public void onInterstitialAdClose();
}
