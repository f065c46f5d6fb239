/*
 * Thin wrapper over android.util.Log at error, debug and info levels; the one-argument forms log
 * under the fixed tag PriladorSDK.
 */
package com.prilador.sdk.utils;

import android.util.Log;

/**
 * The SDK's logger; a null message is logged as "null".
 */
public class SDKLog {

	private static final String TAG = "PriladorSDK";

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}
}
