package com.prilador.sdk.macro;

/**
 * Fills the macros of a tracking URL.
 */
public interface UrlMacroReplacer {

	String replacePlayMsec(String url, String playMsec);

	String replaceClickXY(String url, float downX, float downY, float upX, float upY);

	String replaceTMS(String url);
}
