/*
 * Reports whether the device has a connected active network, keeping the application context so it
 * outlives the activity it was obtained from; the instance is rebuilt when the application context
 * changes.
 */
package com.prilador.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionMonitor {

	private static ConnectionMonitor instance;

	private final Context context;

	private ConnectionMonitor(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ConnectionMonitor getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new ConnectionMonitor(context);
		}
		return instance;
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing service and no active network both count as offline.
		return info != null && info.isConnected();
	}
}
