package com.prilador.sdk.listener;

/**
 * Video ad callbacks that carry the key the ad was loaded with.
 */
public interface VideoAdStateListener {

	void onVideoAdReadySuccess(String key);

	void onVideoAdFailed(String error, String key);

	void onVideoAdComplete(String key);

	void onVideoAdClose(String key);
}
