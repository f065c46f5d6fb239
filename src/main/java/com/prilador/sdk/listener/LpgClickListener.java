package com.prilador.sdk.listener;

/**
 * Told when the video ad's landing page is opened.
 */
public interface LpgClickListener {

	void onLpgClick(String lpg);
}
