/*
 * Keeps app info rows in a local SQLite table, encrypting each written value and each
 * where-argument with PBAESUtils before it reaches SQLite. Callers wrap their work in
 * openDb()/closeDb(). Those calls move a counter that is shared under the object's lock. Between
 * them, callers use query, insert, update or delete, and each of these opens the database when
 * needed through SQLiteOpenHelper. Rows come back still encrypted, so callers run each cursor
 * string through decrypt().
 */
package com.valriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valriza.LogTag;
import com.valriza.util.PBAESUtils;

import java.util.Map;

/**
 * @description 应用信息数据库. Every value is stored encrypted with PBAESUtils (as text), and
 *              the where-arguments are encrypted the same way; the encryption is deterministic,
 *              so "column=?" still matches. Values read back go through decrypt(). A null value
 *              or argument stays null.
 */

public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "app_info.db";

	private static final int DB_VERSION = 1;

	private static final String KEY = "APP_INFO_DB_KEY";

	/**
	 * Every column except _id is TEXT, because encrypt turns each value into a string whatever its
	 * original type.
	 */
	private static final String CREATE_APP_INFO = "CREATE TABLE IF NOT EXISTS app_info ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, package_name TEXT, "
			+ "app_channel TEXT, app_version TEXT, province TEXT, sdk_type TEXT, "
			+ "switch_interval TEXT)";

	/**
	 * Counts unmatched openDb calls; it never opens the database itself, since getReadableDatabase
	 * and getWritableDatabase do that on demand.
	 */
	private int mOpenCount;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_APP_INFO);
	}

	/**
	 * Left empty: with a single schema version there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Queries are wrapped in openDb()/closeDb(); the pairs nest, and the last closeDb() closes
	 * the database.
	 */
	public synchronized void openDb() {
		mOpenCount++;
	}

	public synchronized void closeDb() {
		// Closes only when the count returns to exactly zero; for example, open, open, close,
		// close closes on the second close.
		if (--mOpenCount == 0) {
			close();
		}
	}

	public synchronized Cursor query(String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		// Only the arguments are encrypted; selection text, column names and ordering pass through
		// unchanged, and the cursor holds ciphertext.
		return getReadableDatabase().query(table, columns, selection,
				encrypt(selectionArgs), groupBy, having, orderBy);
	}

	public synchronized long insert(String table, String nullColumnHack,
			ContentValues values) {
		return getWritableDatabase().insert(table, nullColumnHack,
				encrypt(values));
	}

	public synchronized int update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		// The new values and the where-arguments are both encrypted, so each ? compares ciphertext
		// against stored ciphertext.
		return getWritableDatabase().update(table, encrypt(values),
				whereClause, encrypt(whereArgs));
	}

	public synchronized int delete(String table, String whereClause,
			String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause,
				encrypt(whereArgs));
	}

	public String decrypt(String value) throws Exception {
		if (value == null) {
			return null;
		}
		return PBAESUtils.decrypt(KEY, value);
	}

	private String encrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			return PBAESUtils.encrypt(KEY, value);
		} catch (Exception e) {
			LogTag.error("[DBHelper] encrypt error: ", e);
			return null;
		}
	}

	private String[] encrypt(String[] args) {
		if (args == null) {
			return null;
		}
		// A new array is built, so the caller's arguments stay plain text.
		String[] result = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			result[i] = encrypt(args[i]);
		}
		return result;
	}

	private ContentValues encrypt(ContentValues values) {
		ContentValues result = new ContentValues();
		// Each non-null value, numbers included, goes through String.valueOf first; for example,
		// Integer 3 is stored as the ciphertext of "3".
		for (Map.Entry<String, Object> entry : values.valueSet()) {
			Object value = entry.getValue();
			if (value == null) {
				result.putNull(entry.getKey());
			} else {
				result.put(entry.getKey(), encrypt(String.valueOf(value)));
			}
		}
		return result;
	}
}
