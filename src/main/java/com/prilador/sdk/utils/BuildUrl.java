/*
 * Assembles the query strings for the config, channel-config, stay-report and sign-in requests.
 * Each joins key=value pairs with "&" through formatParam. Values come from the device, app, geo,
 * cache and configuration helpers. Only BuildSignIn URL-encodes some of its values; everything
 * else is inserted as given.
 */
package com.prilador.sdk.utils;

import android.content.Context;

import com.prilador.sdk.AppInfo;
import com.prilador.sdk.ConfigureModule;
import com.prilador.sdk.DeviceInfo;
import com.prilador.sdk.GeoInfo;

import java.net.URLEncoder;
import java.util.HashMap;

public class BuildUrl {
	private static final String PARAM_SEPARATOR = "&";
	/**
	 * Joins as k=v with no encoding; StringBuffer appends a null value as the text "null".
	 */
	private static String formatParam( String k, String v ){		
		return new StringBuffer().append(k).append("=").append(v).toString();
	}

	// config.php?c=xxx&appid=xxx&pkg=xxx&ext=xxx
	public static String buildConfig(String c, String appid, String pkg,String ext ){		
		// Parameters appear in the fixed order c, appid, pkg, ext.
		return new StringBuffer().append("http://api.adsdk.example/phone/config.php?").append(formatParam("c", c)).
			            append(PARAM_SEPARATOR).append(formatParam("appid", appid)).
			            append(PARAM_SEPARATOR).append(formatParam("pkg", pkg)).
			            append(PARAM_SEPARATOR).append(formatParam("ext", ext)).toString();
	}
	
	public static String buildMiChnConfig(String pkg){
		return new StringBuffer().append("http://api.adsdk.example/phone/mi.php?").append(formatParam("pkg", pkg)).toString();
	}
	
	/**
	 * Reads the map from AppUtils.getPackageInfo, renaming rxb to ixb and txb to oxb. sec and pay
	 * are always empty, and src is the decimal value of from.
	 */
	public static String buildStayParams(Context context,int from,HashMap<String, String> installedInfo ){
		return 
			new StringBuffer()
			.append(formatParam("did", DeviceInfo.getDid(context))).append(PARAM_SEPARATOR)
			.append(formatParam("pkg", installedInfo.get("pkg"))).append(PARAM_SEPARATOR)
			.append(formatParam("pid", AdCacheStore.getInstance(context).getAppid())).append(PARAM_SEPARATOR)
			.append(formatParam("del", installedInfo.get("del"))).append(PARAM_SEPARATOR)
			.append(formatParam("md5", installedInfo.get("md5"))).append(PARAM_SEPARATOR)
			.append(formatParam("ixb", installedInfo.get("rxb"))).append(PARAM_SEPARATOR)
			.append(formatParam("oxb", installedInfo.get("txb"))).append(PARAM_SEPARATOR)
			.append(formatParam("sec","")).append(PARAM_SEPARATOR)
			.append(formatParam("pay","")).append(PARAM_SEPARATOR)
			.append(formatParam("src", String.valueOf(from))).append(PARAM_SEPARATOR)
			.append(formatParam("chn", ConfigureModule.getConfigureData("", "c").toString())).toString();
	}

	/**
	 * The result starts with "&", so it can be appended directly after an existing query.
	 */
	public static String BuildSignIn(Context context, String pid){
		StringBuffer buffer = new StringBuffer();
		buffer.append(PARAM_SEPARATOR);
		buffer.append(formatParam("vsdk", "60002"));
		buffer.append(PARAM_SEPARATOR);
		buffer.append(formatParam("plt","1"));
		buffer.append(PARAM_SEPARATOR);
		// Appending "" turns a null value into "null" before encoding, and the one-argument
		// URLEncoder.encode uses the platform default charset.
		buffer.append(formatParam("net", URLEncoder.encode(DeviceInfo.getNetWorkState(context)+"")));
		buffer.append(PARAM_SEPARATOR);
		buffer.append(formatParam("opt", URLEncoder.encode(DeviceInfo.getOperator(context)+"")));
		buffer.append(PARAM_SEPARATOR);
		buffer.append(formatParam("pid", pid));
		buffer.append(PARAM_SEPARATOR);
		buffer.append(formatParam("pkg", AppInfo.packageName));
		buffer.append(PARAM_SEPARATOR);
		// Device and location fields share one try. If any read throws, the remaining fields are
		// dropped silently and the string ends with the "&" appended after pkg.
		try{
			
			buffer.append(formatParam("ime", URLEncoder.encode(DeviceInfo.device.get("ime") +"")));
			buffer.append(PARAM_SEPARATOR);
			buffer.append(formatParam("mdl", URLEncoder.encode(DeviceInfo.device.get("mdl") +"")));
			buffer.append(PARAM_SEPARATOR);
			buffer.append(formatParam("brd", URLEncoder.encode(DeviceInfo.device.get("brd") +"")));
			buffer.append(PARAM_SEPARATOR);
			buffer.append(formatParam("osv", URLEncoder.encode(DeviceInfo.device.get("ov") +"")));
			buffer.append(PARAM_SEPARATOR);
			// Latitude and longitude go in without URL encoding.
			buffer.append(formatParam("ltd",GeoInfo.loc.getString("ltd")));
			buffer.append(PARAM_SEPARATOR);
			buffer.append(formatParam("lgd",GeoInfo.loc.getString("lgd")));
		}catch(Throwable e){
			
		}
		return buffer.toString();
	}
}
