/*
 * Checks that DBHelper stores values encrypted on insert, yet still lets query, update and delete
 * match rows with plain where-arguments, and that a number comes back as encrypted text.
 */
package com.valriza.db;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	@Test
	public void storesEncryptedAndMatchesPlainWhereArgs() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		ContentValues values = new ContentValues();
		values.put("app_id", "APP1");
		values.put("package_name", "p");
		values.put("sdk_type", 103);
		assertTrue(db.insert("app_info", null, values) > 0);

		// Here query runs only between openDb and closeDb, while insert, update and delete are
		// called without them; the finally closes the database even when an assertion fails.
		db.openDb();
		try (Cursor c = db.query("app_info", null, "app_id=? AND sdk_type=?", new String[] { "APP1", "103" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			String stored = c.getString(c.getColumnIndex("app_id"));
			assertNotEquals("APP1", stored);
			assertEquals("APP1", db.decrypt(stored));
			// sdk_type was put as the int 103 but decrypts to the string 103, so numbers are
			// stored as encrypted text.
			assertEquals("103", db.decrypt(c.getString(c.getColumnIndex("sdk_type"))));
		} finally {
			db.closeDb();
		}

		values = new ContentValues();
		values.put("sdk_type", 1);
		// APP2 matches no row, so 0 comes back; the plain APP1 still matches the encrypted row,
		// and the delete then finds the updated row by the string 1.
		assertEquals(0, db.update("app_info", values, "app_id=?", new String[] { "APP2" }));
		assertEquals(1, db.update("app_info", values, "app_id=?", new String[] { "APP1" }));
		assertEquals(1, db.delete("app_info", "package_name=? AND sdk_type=?", new String[] { "p", "1" }));
	}
}
