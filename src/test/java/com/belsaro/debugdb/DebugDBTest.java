/*
 * Starts DebugDB on the loopback address with a database holding one config row, then reads its
 * pages over HTTP. The index lists the database, the database page lists its tables, and the table
 * page shows the row with HTML escaping. Two malformed requests must get 404, and after shutDown
 * the reported address is empty.
 */
package com.belsaro.debugdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugDBTest {

	@Test
	public void servesTableRowsOnLoopback() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The database is created in the app's database directory, and the index page is expected
		// to link to it by the name mdc.db.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mdc.db"), null);
		db.execSQL("CREATE TABLE configtable (paramname TEXT, paramvalue TEXT)");
		db.execSQL("INSERT INTO configtable VALUES ('synctype', '<1>')");
		DebugDB.initialize(context, "127.0.0.1", 0);
		DebugDB.start();
		try {
			String base = DebugDB.getAddressLog();
			assertTrue(base, base.startsWith("http://127.0.0.1:"));
			assertTrue(get(base + "/", 200).contains("/db?name=mdc.db"));
			assertTrue(get(base + "/db?name=mdc.db", 200).contains("configtable"));
			String rows = get(base + "/table?db=mdc.db&name=configtable", 200);
			// The value <1> must appear escaped as &lt;1&gt; inside its table cell.
			assertTrue(rows, rows.contains("<td>synctype</td><td>&lt;1&gt;</td>"));
			get(base + "/table?db=mdc.db&name=configtable%22%20--", 404);
			get(base + "/table?db=..%2Fother.db&name=configtable", 404);
		} finally {
			// This runs even when an assertion fails, so the server is shut down and the database
			// closed in every case.
			DebugDB.shutDown();
			db.close();
		}
		assertEquals("", DebugDB.getAddressLog());
	}

	private static String get(String url, int status) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, status, c.getResponseCode());
		// For an error status the body comes from getErrorStream, since getInputStream throws for
		// 4xx responses.
		try (InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
