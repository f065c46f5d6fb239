/*
 * Public splash ad callbacks for request failure, show, dismiss and click.
 */
package com.prilador.sdk;

public interface SplashAdListener {

	/**
	 * 广告请求失败
	 */
	public void onSplashAdFailed(String error);

	/**
	 * 广告将要展示
	 */
	public void onSplashAdShow();

	/**
	 * 广告关闭
	 */
	public void onSplashAdDismiss();

	/**
	 * 广告被点击
	 */
	public void onSplashAdClick();
}
