/*
 * Opens the SQLite database that holds one records table of per-URL download, install and
 * activation state. The public column constants are the names other code uses to query it.
 * onCreate builds the table from CREATE_TABLE_SQL the first time the database is opened.
 */
package com.prilador.sdk.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * "_id" follows the Android convention that cursor adapters expect for the row key.
	 */
	public final static String COLUMN_ID = "_id";

	public final static String TABLE_RECORDS = "table_records";
	public final static String COLUMN_URL = "url";
	public final static String COLUMN_PKGNAME = "pkgName";
	public final static String COLUMN_FILEPATH = "filePath";

	public final static String COLUMN_CNAME = "cname";
	public final static String COLUMN_IACTION = "iaction";

	public final static String COLUMN_RPT = "rpt";
	public final static String COLUMN_DEL_TIMES = "deltimes";

	public final static String COLUMN_DOWNSUCC = "downsucc";
	public final static String COLUMN_INSTALLSUCC = "installsucc";

	public final static String COLUMN_APPACTIVE = "appactive";
	public final static String COLUMN_SIN = "sin";

	public final static String COLUMN_MD5 = "md5";
	public final static String COLUMN_APPICON = "appicon";
	public final static String COLUMN_APPNAME = "appname";

	public final static String COLUMN_DAYOFYEAR = "dayOfYear";

	/**
	 * Only url is NOT NULL, so an insert without it fails. The other columns accept nulls.
	 */
	private final static String CREATE_TABLE_SQL = " create table "
			+ " " + TABLE_RECORDS + "" 
			+ "(" + COLUMN_ID
			+ " integer primary key autoincrement, " 
			+ COLUMN_URL + " text not null, "
			+ COLUMN_PKGNAME + " text, "
			+ COLUMN_FILEPATH + " text, "
			+ COLUMN_CNAME + " text, "
			+ COLUMN_IACTION + " text, "
			+ COLUMN_DEL_TIMES	+ " integer, "
			+ COLUMN_DOWNSUCC + " text, "
			+ COLUMN_INSTALLSUCC + " text, "
			+ COLUMN_APPACTIVE + " text, "
			+ COLUMN_SIN + " integer, "
			+ COLUMN_MD5 + " text, "
			+ COLUMN_APPICON + " text, "
			+ COLUMN_APPNAME + " text, "
			+ COLUMN_RPT + " integer, "
			+ COLUMN_DAYOFYEAR + " integer);";
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 6;
	/**
	 * A bare file name, which SQLiteOpenHelper resolves inside the app's databases directory.
	 */
	private static final String DATABASE_PATH = "uniplayad.db";

	/**
	 * No database is opened here; the first getWritableDatabase or getReadableDatabase call
	 * creates it or upgrades it.
	 */
	public DatabaseHelper(Context context) {

		super(context, DATABASE_PATH, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}

	/**
	 * Makes no changes, so on a version change the existing table stays as it was created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
