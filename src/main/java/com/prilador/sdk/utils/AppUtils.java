/*
 * Helpers for app packages and images. One encodes a Drawable as Base64 PNG text. Another builds a
 * per-package map of traffic counters and the APK's MD5. Two others check whether a package is
 * installed, either by a direct PackageManager lookup or by scanning the sorted list of installed
 * applications. The methods are static and independent of each other. The keys of getPackageInfo's
 * map (pkg, del, md5, rxb, txb) are the ones BuildUrl.buildStayParams reads.
 */
package com.prilador.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppUtils {
	/**
	 * Returns 0 when the path does not exist, and the file length otherwise.
	 */
	private static long getFileSize(String strPath){
		long size=0;
		File file = new File(strPath);
		if(file.exists()){
			size = file.length();
		}
		return size;
	}

	/**
	 * drawable 转换为 PNG 的 Base64 字符串
	 * 
	 */
	public synchronized static String drawableToByte(Drawable drawable) {
		if (drawable != null) {
			// Opaque drawables use RGB_565 and all others ARGB_8888, so transparency survives.
			// Bitmap.createBitmap throws when the intrinsic width or height is not positive, as
			// with drawables that report -1.
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawable.draw(canvas);
			// Only the initial buffer capacity, at 4 bytes per pixel. PNG is lossless, so the
			// quality value 80 has no effect, and Base64.DEFAULT wraps the output with line
			// breaks.
			int size = bitmap.getWidth() * bitmap.getHeight() * 4;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
			byte[] imagedata = baos.toByteArray();
			String icon = android.util.Base64.encodeToString(imagedata, android.util.Base64.DEFAULT);
			return icon;
		}
		return null;
	}

	/**
	 * 获取包基本信息
	 */
	public static HashMap<String, String> getPackageInfo(Context context, String pkgName) {
		// Both paths fill the same five keys, so callers can read any of them. A failure such as
		// an unknown package yields del=1, zero traffic and an empty md5.
		HashMap<String, String> installedInfo = new HashMap<String, String>();
		PackageManager manager;
		try {
			manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(pkgName, 0);
			int UID = info.applicationInfo.uid;
			// Per-UID byte counters since boot; TrafficStats returns UNSUPPORTED (-1) on devices
			// without per-UID accounting.
			long RxBytes = TrafficStats.getUidRxBytes(UID);
			long TxBytes = TrafficStats.getUidTxBytes(UID);

			installedInfo.put("rxb", String.valueOf(RxBytes));
			installedInfo.put("txb", String.valueOf(TxBytes));
			installedInfo.put("del", String.valueOf(0));
			installedInfo.put("md5", MD5FileUtil.getFileMD5String(info.applicationInfo.publicSourceDir));
			installedInfo.put("pkg", pkgName);
		} catch (Exception e) {
			installedInfo.put("del", String.valueOf(1));
			installedInfo.put("rxb", String.valueOf(0));
			installedInfo.put("txb", String.valueOf(0));
			installedInfo.put("md5", "");
			installedInfo.put("pkg", pkgName);
		}
		return installedInfo;
	}

	/**
	 * 判断包名为pkgname的应用程序安装还是未安装
	 * 
	 * @param context
	 *            activity的context
	 * @param pkgname
	 *            获取应用程序的包名
	 * @return 安装了返回true, 未安装返回fasle
	 */
	public static boolean isPkgInstalled(Context context, String pkgname) {
		try {
			// A NameNotFoundException means the package is not installed and gives false.
			PackageInfo pi = context.getPackageManager().getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return false;
	}

	/**
	 * Returns every installed application, including packages uninstalled with their data kept
	 * (GET_UNINSTALLED_PACKAGES), sorted by display label.
	 */
	public static List<ApplicationInfo> getPackagename(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ApplicationInfo> appInfos = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		Collections.sort(appInfos, new ApplicationInfo.DisplayNameComparator(pm));
		return appInfos;
	}

	/**
	 * 判断包名为pkgname的应用程序安装还是未安装
	 * 
	 * @param context
	 *            activity的context
	 * @param pkgname
	 *            获取应用程序的包名
	 * @return 安装了返回true, 未安装返回fasle
	 */
	public static boolean hasPkg(Context context, String pkgname) {
		// A linear scan over the full sorted list; a null pkgname throws at equals.
		List<ApplicationInfo> appInfos = getPackagename(context);
		boolean has = false;
		for (ApplicationInfo appInfo : appInfos) {
			String pkg = appInfo.packageName;
			if (pkgname.equals(pkg)) {
				has = true;
				break;
			}
		}
		return has;
	}

}
