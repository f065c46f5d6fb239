package com.prilador.sdk;

interface InterstitialAdStateListener {

	void onInterstitialAdReady(String slotid);

	void onInterstitialAdFailed(String slotid,String error);

	void onInterstitialAdShow(String slotid);

	void onInterstitialAdClose(String slotid);

	void onInterstitialAdClick(String slotid);
}
