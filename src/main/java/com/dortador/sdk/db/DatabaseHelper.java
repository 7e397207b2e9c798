/*
 * Opens one process-wide SQLite database, dortador.db at version 1, through a lazily made
 * singleton. The database has a single table, sip, with three text columns. getDomainSn looks up a
 * code by device name, and verifySip checks that a site and device-name pair exists.
 */
package com.dortador.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 门口机底库：站点、蓝牙名、分区号
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static DatabaseHelper instance;

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null)
			instance = new DatabaseHelper(context.getApplicationContext());
		return instance;
	}

	private DatabaseHelper(Context context) {
		super(context, "dortador.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table sip (db_url text, blue_name text, domain_sn text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getDomainSn(String blueName) {
		Cursor c = getReadableDatabase().rawQuery("select domain_sn from sip where blue_name=?", new String[] { blueName });
		try {
			// Only the first matching row counts; no match gives null.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 该站点底库中是否有此门口机
	 */
	public boolean verifySip(String dbUrlKey, String blueName) {
		Cursor c = getReadableDatabase().rawQuery("select 1 from sip where db_url=? and blue_name=?",
				new String[] { String.valueOf(dbUrlKey), String.valueOf(blueName) });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
}
