/*
 * Maps a size type to a fixed width and height by indexing SIZES: interstitial (0) is 600 by 500
 * px, splash (1) is 720 by 1280 px.
 */
package com.prilador.sdk;

/**
 * Ad size types and their sizes in px.
 */
public class AdSize {

	static final int FIX_INTERSTITIAL = 0;
	static final int FIX_SPLASH = 1;

	private static final int[][] SIZES = {{600, 500}, {720, 1280}};

	public static int getFixInterstitial() {
		return FIX_INTERSTITIAL;
	}

	public static int getFixSplash() {
		return FIX_SPLASH;
	}

	/**
	 * Any type other than 0 or 1 throws ArrayIndexOutOfBoundsException.
	 */
	public static int getAdWidth(int sizeType) {
		return SIZES[sizeType][0];
	}

	public static int getAdHeight(int sizeType) {
		return SIZES[sizeType][1];
	}
}
