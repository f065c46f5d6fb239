package com.prilador.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.prilador.sdk.utils.SDKLog;

import org.json.JSONObject;

/**
 * The geo block of an ad request: the last known latitude (ltd) and longitude (lgd), "0" when none
 * is known or the app may not read it.
 */
public class GeoInfo {

	public static JSONObject loc;

	public static void initGeoInfo(Context context) throws Exception {
		Location location = null;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			SDKLog.e("GeoInfo", "no location permission");
		}
		JSONObject json = new JSONObject();
		json.put("ltd", location == null ? "0" : String.valueOf(location.getLatitude()));
		json.put("lgd", location == null ? "0" : String.valueOf(location.getLongitude()));
		loc = json;
	}
}
