/*
 * Runs each download request on its own thread. The thread reads the record's url, package and
 * three tracking lists from the database, fetches the file, stores its path back in the record and
 * opens the install screen. When the record names a package, a receiver registered before the
 * installer opens waits for that package's added broadcast. It then unregisters itself, reports,
 * and launches the app. Errors during a download are only logged, and the database is closed in
 * every case.
 */
package com.prilador.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.prilador.sdk.report.ReportRule;
import com.prilador.sdk.utils.DatabaseHelper;
import com.prilador.sdk.utils.DownLoadUtil;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.SDKLog;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads the APK of a DatabaseHelper record (action "b", extra "id") into DL_PATH, reports its
 * downsucc list and hands the file to the package installer; once that package is added, reports
 * installsucc, opens the app and reports appactive.
 */
public class DownloadService extends Service {

	/**
	 * Computed once when the class loads. Files under it are named by the MD5 of their url, with
	 * .apk added for downloads; InterstitialAdActivity reads cached videos from the same folder.
	 */
	public static String DL_PATH = Environment.getExternalStorageDirectory().toString() + File.separator + "Uniplay/Download/";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or any action other than "b", starts nothing.
		if (intent != null && "b".equals(intent.getStringExtra("action"))) {
			final long id = intent.getLongExtra("id", -1);
			// The download runs off the main thread, so onStartCommand returns at once.
			new Thread("download-" + id) {
				@Override
				public void run() {
					download(id);
				}
			}.start();
		}
		// If the system kills the service, it is not recreated, and an unfinished download is
		// dropped.
		return START_NOT_STICKY;
	}

	void download(long id) {
		SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
		try {
			String[] args = {String.valueOf(id)};
			Cursor c = db.query(DatabaseHelper.TABLE_RECORDS, new String[]{DatabaseHelper.COLUMN_URL, DatabaseHelper.COLUMN_PKGNAME,
					DatabaseHelper.COLUMN_DOWNSUCC, DatabaseHelper.COLUMN_INSTALLSUCC, DatabaseHelper.COLUMN_APPACTIVE},
					DatabaseHelper.COLUMN_ID + "=?", args, null, null, null);
			// No row has this id, so there is nothing to download.
			if (!c.moveToFirst()) {
				c.close();
				return;
			}
			String url = c.getString(0);
			final String pkg = c.getString(1);
			// Each column holds a JSON array of URLs. Malformed JSON throws, which ends this
			// download in the catch.
			ArrayList<String> downsucc = tracks(c.getString(2));
			final ArrayList<String> installsucc = tracks(c.getString(3));
			final ArrayList<String> appactive = tracks(c.getString(4));
			c.close();

			// The url's MD5 plus ".apk" names the file, so the same url always maps to the same
			// path.
			File file = new File(DL_PATH + MD5.getMD5(url) + ".apk");
			DownLoadUtil.download(url, file);
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.COLUMN_FILEPATH, file.getPath());
			// Stores where the file was saved, so the record points at it.
			db.update(DatabaseHelper.TABLE_RECORDS, values, DatabaseHelper.COLUMN_ID + "=?", args);
			new ReportRule.Builder().arrayList(downsucc).sendTypeId(530).build().sendReportTrack();

			// Without a package name, no added broadcast can be matched, so only the installer is
			// opened.
			if (pkg != null && !pkg.isEmpty()) {
				IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
				filter.addDataScheme("package");
				// Registered on the application context before the installer starts, so the
				// broadcast cannot arrive before the receiver exists and the receiver outlives
				// this call.
				getApplicationContext().registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Other packages being added are ignored, and the receiver stays
						// registered until its own package arrives.
						if (!pkg.equals(intent.getData().getSchemeSpecificPart())) {
							return;
						}
						// Unregistered first, so the install is reported and the app opened only
						// once.
						context.unregisterReceiver(this);
						new ReportRule.Builder().arrayList(installsucc).sendTypeId(532).build().sendReportTrack();
						Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
						// An app with no launcher activity is reported as installed, but it is
						// neither opened nor reported as active.
						if (launch != null) {
							context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							new ReportRule.Builder().arrayList(appactive).sendTypeId(531).build().sendReportTrack();
						}
					}
				}, filter);
			}
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Started from a service, so FLAG_ACTIVITY_NEW_TASK is needed; the read grant lets the
			// installer open the file.
			startActivity(install);
		} catch (Throwable e) {
			SDKLog.e("DownloadService", "download " + id + " failed: " + e);
		} finally {
			db.close();
		}
	}

	private static ArrayList<String> tracks(String json) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		// A null column is read as an empty array.
		JSONArray array = new JSONArray(json == null ? "[]" : json);
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}
}
