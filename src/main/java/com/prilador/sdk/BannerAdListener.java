package com.prilador.sdk;

public interface BannerAdListener {

	/**
	 * @param options 广告加载信息
	 */
	void onAdShow(Object options);

	/**
	 * 广告点击
	 */
	void onAdClick();
	
	/**
	 * 加载失败
	 */
	void onAdError(String message);

}
