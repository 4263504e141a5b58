/*
 * Opens one SQLite database with three tables and offers raw query, insert and update calls on it,
 * plus two call-log helpers. The constructor builds an open helper whose onCreate creates the
 * tables on first use, then opens a writable handle into the shared database field. insertCallLog
 * and getNoOfTimes reopen that handle before each use.
 */
package com.selsafen.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store: the call log (contacts_log), the opcodes used (opcode) and the
 * presence state (phone_book).
 */
public class CallLogDatabase {
	public String sql;
	public SQLiteDatabase database;
	public final SQLiteOpenHelper helper;

	public CallLogDatabase(Context context) {
		// The schema is version 1 and onUpgrade is empty, so raising the version number leaves the
		// existing tables as they are.
		helper = new SQLiteOpenHelper(context, "calllog.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				// flag and noOfTimes are integer columns but insertCallLog stores strings;
				// SQLite's type affinity stores numeric text such as "3" as the integer 3.
				d.execSQL("create table contacts_log (_id integer primary key autoincrement, contact_id text,"
						+ " flag integer, noOfTimes integer, contactName text, spoketime text, time integer, loggedHost text)");
				d.execSQL("create table opcode (opcode text, userName text, serverSent text, time integer)");
				d.execSQL("create table phone_book (status text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
			}
		};
		open();
	}

	/**
	 * getWritableDatabase creates the file and runs onCreate on its first call; later calls return
	 * the handle already open.
	 */
	public void open() {
		database = helper.getWritableDatabase();
	}

	/**
	 * Runs the SQL text as given, with no bound arguments; the caller must close the returned
	 * cursor.
	 */
	public Cursor query(String sql) {
		return database.rawQuery(sql, null);
	}

	public long insert(String table, ContentValues values) {
		return database.insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		return database.update(table, values, where, args);
	}

	public void insertCallLog(String number, String flag, String noOfTimes, String name, String host, String spokeTime) {
		ContentValues values = new ContentValues();
		values.put("contact_id", number);
		values.put("flag", flag);
		values.put("noOfTimes", noOfTimes);
		values.put("contactName", name);
		values.put("loggedHost", host);
		values.put("spoketime", spokeTime);
		// The insert moment in epoch milliseconds is taken here, not from the caller.
		values.put("time", System.currentTimeMillis());
		open();
		insert("contacts_log", values);
	}

	/** How often the number was logged with this flag on this host, or -1 when never. */
	public int getNoOfTimes(String number, String flag, String host) {
		open();
		Cursor cursor = database.rawQuery("select noOfTimes from contacts_log where contact_id=? and flag=? and loggedHost=?",
				new String[] { number, flag, host });
		try {
			// Only the first matching row is read; several rows for the same number, flag and host
			// come back in no fixed order, since the query has no order by.
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}
}
