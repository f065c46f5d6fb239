/*
 * Wraps one private SharedPreferences file per application. Slot failure counts and times are
 * written through the per-letter setters and read back through getSlotCont and getSlotTime, which
 * derive the same key from the slot id; RuleManage combines them with getNoadnum and getNoadwait
 * to decide whether a slot may request. It also keeps the list of cached video MD5s, each video's
 * play time, the last native time and the app id. Every write uses apply, so it reaches disk
 * asynchronously.
 */
package com.prilador.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Per-app stored counters and times. Each slot keeps a failure count (*cont) and the time of its
 * last failure (*time): I = interstitial, S = splash, N = native, V = video.
 */
public class AdCacheStore {

	private static AdCacheStore instance;

	private final Context app;

	private final SharedPreferences prefs;

	private AdCacheStore(Context context) {
		app = context.getApplicationContext();
		prefs = app.getSharedPreferences("uniplay_ad_cache", Context.MODE_PRIVATE);
	}

	public static synchronized AdCacheStore getInstance(Context context) {
		// Rebuilt when called with a different application context, so the store never holds
		// preferences of a replaced application.
		if (instance == null || instance.app != context.getApplicationContext()) {
			instance = new AdCacheStore(context);
		}
		return instance;
	}

	/**
	 * Any id other than the first three, null included, maps to "V": "video" gives the key
	 * "Vcont".
	 */
	private static String slotPrefix(String slotId) {
		if ("interst".equals(slotId)) return "I";
		if ("splash".equals(slotId)) return "S";
		if ("feed".equals(slotId)) return "N";
		return "V";
	}

	/** The failure count of a slot ("interst", "splash", "feed" or "video"). */
	public int getSlotCont(String slotId) {
		return prefs.getInt(slotPrefix(slotId) + "cont", 0);
	}

	/** The time of a slot's last failure, "" when it has none. */
	public String getSlotTime(String slotId) {
		return prefs.getString(slotPrefix(slotId) + "time", "");
	}

	private void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	private void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/**
	 * Writes the very key getIcont reads back: "I" + "cont".
	 */
	public void saveIcont(int cont) { putInt("Icont", cont); }

	public int getIcont() { return getSlotCont("interst"); }

	public void saveItime(String time) { putString("Itime", time); }

	public void saveScont(int cont) { putInt("Scont", cont); }

	public int getScont() { return getSlotCont("splash"); }

	public void saveStime(String time) { putString("Stime", time); }

	public void saveNcont(int cont) { putInt("Ncont", cont); }

	public int getNcont() { return getSlotCont("feed"); }

	public void saveNtime(String time) { putString("Ntime", time); }

	public void saveVcont(int cont) { putInt("Vcont", cont); }

	public int getVcont() { return getSlotCont("video"); }

	public void saveVtime(String time) { putString("Vtime", time); }

	/**
	 * These keys use the raw slot id rather than its letter: "feed" gives "feednoadnum".
	 */
	public void savaNoadnum(String slotId, int noadnum) { putInt(slotId + "noadnum", noadnum); }

	public int getNoadnum(String slotId, int def) { return prefs.getInt(slotId + "noadnum", def); }

	public void savaNoadwait(String slotId, int noadwait) { putInt(slotId + "noadwait", noadwait); }

	public int getNoadwait(String slotId, int def) { return prefs.getInt(slotId + "noadwait", def); }

	public long getNativeTime() { return prefs.getLong("nativeTime", 0); }

	public void saveNativeTime() { prefs.edit().putLong("nativeTime", System.currentTimeMillis()).apply(); }

	public void savaPlayVurlTime(String vurlMd5, long millis) { prefs.edit().putLong("play_" + vurlMd5, millis).apply(); }

	/**
	 * 0 when no play time was ever recorded for that video.
	 */
	public long getPlayVurlTime(String vurlMd5) { return prefs.getLong("play_" + vurlMd5, 0); }

	/** The MD5 names of the cached videos, or null when there are none. */
	public String[] getVurlMd5Array() {
		String names = prefs.getString("vurlMd5", "");
		// "a,b" gives ["a","b"]; null rather than an empty array when nothing is stored.
		return TextUtils.isEmpty(names) ? null : names.split(",");
	}

	public void saveVurlMd5(String md5) {
		String names = prefs.getString("vurlMd5", "");
		// Wrapping both sides in commas matches whole names only: with "ab,cd" stored, ",b," is
		// not found in ",ab,cd," and "b" is appended.
		if (!("," + names + ",").contains("," + md5 + ",")) {
			putString("vurlMd5", TextUtils.isEmpty(names) ? md5 : names + "," + md5);
		}
	}

	public void saveAppid(String appid) { putString("appid", appid); }

	/**
	 * "" until saveAppid has been called.
	 */
	public String getAppid() { return prefs.getString("appid", ""); }
}
