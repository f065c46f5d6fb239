package com.prilador.sdk;

import java.util.ArrayList;

/**
 * Settings shared by every ad shown.
 */
public class Constants {

	/** The close control's size in dp; 38 is the big one. */
	public static int CLOSE_BUTTON = 28;

	/** 0: a landscape interstitial fills the screen. */
	public static int video_interstitia_full = 0;

	/** The last impression list sent. */
	public static ArrayList<String> imp_send = new ArrayList<String>();

	/** Click URLs already sent, so that a click is reported once. */
	public static ArrayList<String> click_send = new ArrayList<String>();
}
