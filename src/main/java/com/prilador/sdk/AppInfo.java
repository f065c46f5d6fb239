package com.prilador.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONObject;

/**
 * The app block of an ad request: the host app's package, name and version.
 */
public class AppInfo {

	public static JSONObject app;

	public static String packageName;

	public static void initAppInfo(Context context) throws Exception {
		packageName = context.getPackageName();
		PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
		JSONObject json = new JSONObject();
		json.put("pkg", packageName);
		json.put("name", String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
		json.put("ver", info.versionName);
		app = json;
	}
}
