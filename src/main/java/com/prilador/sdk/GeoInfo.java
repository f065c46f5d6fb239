package com.prilador.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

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
			for (String provider : lm.getProviders(true)) {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		} catch (SecurityException e) {
			location = null;
		}
		JSONObject json = new JSONObject();
		json.put("ltd", location == null ? "0" : String.valueOf(location.getLatitude()));
		json.put("lgd", location == null ? "0" : String.valueOf(location.getLongitude()));
		loc = json;
	}
}
