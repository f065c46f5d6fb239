/*
 * Mixed helpers: the DatabaseHelper download-record table (insertDownloadRecord writes a row with
 * today's day of year, DeleteDownLoadContentFileByTimeInterval later removes rows and files past
 * their day limit), file deletion, URL macro filling and checks, track deduplication and small
 * Android queries.
 */
package com.prilador.sdk.utils;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.prilador.sdk.AdEntity;
import com.prilador.sdk.report.ReportRule;

import org.json.JSONArray;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Utils {

	/** The macro that a click id fills in tracking URLs. */
	public static final String CLICK_ID_MACRO = "__CLICK_ID__";

	/**
	 * Deletes the downloaded files of records older than their deltimes days, and those records.
	 */
	public static void DeleteDownLoadContentFileByTimeInterval(Context context) {
		try {
			SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
			int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			// The projection order fixes the cursor indices used below: 0 id, 1 file path, 2 del
			// times, 3 day of year.
			Cursor c = db.query(DatabaseHelper.TABLE_RECORDS, new String[]{DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_FILEPATH,
					DatabaseHelper.COLUMN_DEL_TIMES, DatabaseHelper.COLUMN_DAYOFYEAR}, null, null, null, null, null);
			while (c.moveToNext()) {
				// Day-of-year difference wrapped past the year's end: stored 360, today 10 gives
				// (10 - 360 + 365) % 365 = 15.
				int days = (today - c.getInt(3) + 365) % 365;
				// A del times of 0 or less keeps the row forever.
				if (c.getInt(2) > 0 && days >= c.getInt(2)) {
					if (!c.isNull(1)) {
						deleteFile(new File(c.getString(1)));
					}
					db.delete(DatabaseHelper.TABLE_RECORDS, DatabaseHelper.COLUMN_ID + "=?", new String[]{c.getString(0)});
				}
			}
			c.close();
			db.close();
		} catch (Throwable e) {
			SDKLog.e("Utils", "DeleteDownLoadContentFileByTimeInterval " + e);
		}
	}

	public static String getDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Deletes what dir holds, and dir itself when deleteSelf is true. */
	public static void deleteDirWihtFile(File dir, boolean deleteSelf) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Children are emptied first because File.delete fails on a non-empty directory.
				deleteDirWihtFile(file, true);
			}
		}
		if (deleteSelf) {
			dir.delete();
		}
	}

	/** True for null, "" and "null" (an absent value turned into text). */
	public static boolean stringIsEmpty(String s) {
		return TextUtils.isEmpty(s) || "null".equals(s);
	}

	public static ArrayList<String> replaceClickId(ArrayList<String> urls, String clickId) {
		if (urls == null) {
			return null;
		}
		ArrayList<String> replaced = new ArrayList<String>();
		for (String url : urls) {
			// The caller's list stays unchanged; "u?c=__CLICK_ID__" with click id "42" becomes
			// "u?c=42".
			replaced.add(url.replace(CLICK_ID_MACRO, clickId));
		}
		return replaced;
	}

	/** Fills the click coordinate macros of a landing URL; tag names the caller in the log. */
	public static String replaceXY(String url, float downX, float downY, float upX, float upY, String tag) {
		SDKLog.e(tag, "replaceXY " + url);
		// Logs the unfilled URL at error level under tag, then delegates the filling to a
		// default-built ReportRule.
		return new ReportRule.Builder().build().replaceClickXY(url, downX, downY, upX, upY);
	}

	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** Whether the URL's path names an .apk file, whatever its query says. */
	public static boolean isAPK(String url) {
		String path = url == null ? null : Uri.parse(url).getPath();
		return path != null && path.toLowerCase().endsWith(".apk");
	}

	/** Stores the ad's download in DatabaseHelper's table and returns the row's _id. */
	public static long insertDownloadRecord(Context context, AdEntity ad) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_URL, ad.lpg);
		values.put(DatabaseHelper.COLUMN_PKGNAME, ad.pkg);
		values.put(DatabaseHelper.COLUMN_CNAME, ad.cname);
		values.put(DatabaseHelper.COLUMN_DEL_TIMES, ad.dtimes);
		// The three track lists are stored as JSON array text.
		values.put(DatabaseHelper.COLUMN_DOWNSUCC, new JSONArray(ad.downsucc).toString());
		values.put(DatabaseHelper.COLUMN_INSTALLSUCC, new JSONArray(ad.installsucc).toString());
		values.put(DatabaseHelper.COLUMN_APPACTIVE, new JSONArray(ad.appactive).toString());
		values.put(DatabaseHelper.COLUMN_SIN, ad.sin);
		values.put(DatabaseHelper.COLUMN_MD5, ad.md5);
		values.put(DatabaseHelper.COLUMN_APPICON, ad.appicon);
		values.put(DatabaseHelper.COLUMN_APPNAME, ad.appname);
		values.put(DatabaseHelper.COLUMN_RPT, ad.rpt);
		// Read back by DeleteDownLoadContentFileByTimeInterval as the day the record's age counts
		// from.
		values.put(DatabaseHelper.COLUMN_DAYOFYEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		long id = db.insert(DatabaseHelper.TABLE_RECORDS, null, values);
		db.close();
		return id;
	}

	@SuppressWarnings("deprecation")
	public static boolean isServiceExisted(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; on recent Android versions the list
		// holds only the caller's own services.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	/** The tracks not sent yet; they are added to sent. */
	public static ArrayList<String> filterClickData(ArrayList<String> track, ArrayList<String> sent) {
		ArrayList<String> fresh = new ArrayList<String>();
		if (track != null) {
			for (String url : track) {
				// Repeats within track are dropped too: track [a,b,a] with sent [b] returns [a]
				// and leaves sent as [b,a]; sent must be non-null whenever track has entries.
				if (!sent.contains(url)) {
					sent.add(url);
					fresh.add(url);
				}
			}
		}
		return fresh;
	}
}
