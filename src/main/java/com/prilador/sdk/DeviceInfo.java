/*
 * Gathers device facts for ad requests. initDeviceInfo caches the screen density and a JSON block
 * holding the ANDROID_ID, model, brand and OS release in static fields, which stay null or 0 until
 * it runs. The other methods read the network state and the operator name fresh on each call.
 */
package com.prilador.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

/**
 * The device block of an ad request.
 */
public class DeviceInfo {

	public static JSONObject device;

	public static int densityDpi;

	public static void initDeviceInfo(Context context) throws Exception {
		densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		JSONObject json = new JSONObject();
		json.put("ime", getDid(context));
		json.put("mdl", Build.MODEL);
		json.put("brd", Build.BRAND);
		json.put("ov", Build.VERSION.RELEASE);
		device = json;
	}

	/** The ANDROID_ID, "" when the device has none. */
	public static String getDid(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** ConnectivityManager's type of the active network (TYPE_WIFI, TYPE_MOBILE...), -1 without one. */
	public static int getNetWorkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected also counts as none and gives -1.
		return info == null || !info.isConnected() ? -1 : info.getType();
	}

	public static String getOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Gives an empty string when the telephony service is unavailable.
		return tm == null ? "" : tm.getNetworkOperatorName();
	}
}
