/*
 * Inserts one account row through the provider's literal content URI, reads it back by its seq
 * through FinanceDatabase.URI_ACCOUNT, then counts the table through a path that holds a SELECT
 * statement.
 */
package com.kevin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider that the app and its widgets share, reached through its authority. */
@RunWith(RobolectricTestRunner.class)
public class FinanceContentProviderTest {

	@Test
	public void accountRowGoesInAndComesBackThroughTheAuthority() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("name", "Wallet");
		cv.put("type", 0);
		cv.put("initial_amount", 125000L);
		cv.put("seq", 7);
		// The literal path and FinanceDatabase.URI_ACCOUNT must reach the same table, or the query
		// below finds no row with seq 7.
		Uri row = cr.insert(Uri.parse("content://com.kevin.finance.provider/finance_account"), cv);
		assertNotNull(row);

		Cursor c = cr.query(FinanceDatabase.URI_ACCOUNT, null, "seq=?", new String[] { "7" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Wallet", c.getString(c.getColumnIndex("name")));
		assertEquals(125000L, c.getLong(c.getColumnIndex("initial_amount")));
		c.close();

		// A path that names no table is taken as SQL by the provider.
		Cursor raw = cr.query(Uri.parse("content://com.kevin.finance.provider/select count(*) from finance_account"), null, null, null, null);
		assertTrue(raw.moveToFirst());
		// The count of 1 expects the Wallet row inserted above to be the table's only row.
		assertEquals(1, raw.getInt(0));
		raw.close();
	}
}
