/*
 * Native ad callbacks: success with the ad id and its data, or a failure message.
 */
package com.prilador.sdk;

public interface NativeAdListener {

	/**
	 * 广告成功获取
	 */
	public void onAdRecieved(String adId,NativeAdInfo nativeAdInfo);

	public void onAdFailed(String failed);

}
