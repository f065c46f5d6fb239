/*
 * The interstitial callbacks again, each also given the key string that was passed with the
 * listener.
 */
package com.prilador.sdk;

interface InterstitialAdStateListener {

	void onInterstitialAdReady(String key);

	void onInterstitialAdFailed(String error, String key);

	void onInterstitialAdShow(String key);

	void onInterstitialAdClose(String key);

	void onInterstitialAdClick(String key);
}
