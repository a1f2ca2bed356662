/*
 * Drives a DAO2 subclass against a database opened through the package's SQLiteOpenHelper. It
 * checks insert, update, single and list queries, the reusable insert-or-replace statement,
 * counts, deletes, transactions and error reporting. Each test gets a fresh database from open and
 * releases it in close, and the calls list records which helper callbacks ran. DAOItems maps every
 * row to text of the form code/descr/qty/modified, so results compare as plain strings.
 */
package com.belsaro.android.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The db layer the way the app's DAOs (store.dao) and AppDb use it, on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DAO2Test {

	static final DAOTableDesc TABLE_ITEMS = new DAOTableDesc(1, "items", "code,descr,qty,modified", "modified");

	/** A DAO written like the app's DAOX classes. */
	static class DAOItems extends DAO2 {
		DAOItems(SQLiteDatabase db) {
			super(db, TABLE_ITEMS);
		}

		@Override
		protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
			// There are four placeholders in the table's column order, and
			// massiveInsertOrReplaceRecord binds positions 1 to 4 against this text. INSERT OR
			// REPLACE overwrites a row whose code key already exists.
			return new StringBuilder("INSERT OR REPLACE INTO ").append(TABLE_ITEMS.getName())
					.append(" ( ").append(TABLE_ITEMS.getColumns()).append(" ) VALUES ( ?,?,?,? ) ");
		}

		@Override
		protected Object getRecordFromResultSet(DAOResultset rs) {
			// A NULL descr is expected to come back as empty text, so row b renders as b//2/1.
			return rs.getString("code") + "/" + rs.getString("descr") + "/" + rs.getInt("qty") + "/" + rs.getInt("modified");
		}

		@Override
		protected List getRecord() throws Exception {
			// Ordering by code keeps the list in a fixed order for the comparison in the first
			// test.
			return executeQuerySQL(DAOStatement.prepareStatement("SELECT " + TABLE_ITEMS.getColumns() + " FROM items ORDER BY code"));
		}

		Object getRecord(String code) throws Exception {
			DAOStatement stm = DAOStatement.prepareStatement("SELECT " + TABLE_ITEMS.getColumns() + " FROM items WHERE code = ?");
			stm.setString(1, code);
			// This yields null when no row matches, as the lookup of zz expects.
			return executeOneQuerySQL(stm);
		}

		@Override
		public int insertRecord(Object obj, boolean modified) throws Exception {
			// The record is a String array of code, descr and qty as text; a qty that is not an
			// integer makes parseInt throw before any SQL runs.
			String[] v = (String[]) obj;
			DAOStatement stm = DAOStatement.prepareStatement("INSERT INTO items ( " + TABLE_ITEMS.getColumns() + " ) VALUES ( ?,?,?,? )");
			stm.setString(1, v[0]);
			stm.setString(2, v[1]);
			stm.setInt(3, Integer.parseInt(v[2]));
			// The modified flag is stored as 1 or 0, and getModifiedRecord later counts the two
			// rows stored with 1.
			stm.setInt(4, modified ? 1 : 0);
			return executeUpdateSQL(stm);
		}

		@Override
		public int updateRecord(Object obj, boolean modified) throws Exception {
			String[] v = (String[]) obj;
			DAOStatement stm = DAOStatement.prepareStatement("UPDATE items SET descr = ?, qty = ?, modified = ? WHERE code = ?");
			stm.setString(1, v[1]);
			// qty is bound as a long here and as an int on insert; both land in the INT column.
			stm.setLong(2, Long.parseLong(v[2]));
			stm.setInt(3, modified ? 1 : 0);
			stm.setString(4, v[0]);
			return executeUpdateSQL(stm);
		}

		@Override
		public int massiveInsertOrReplaceRecord(Object obj, boolean modified) throws Exception {
			String[] v = (String[]) obj;
			DAOStatement stm = getMassiveInsertOrReplaceStatement();
			stm.setString(1, v[0]);
			stm.setString(2, v[1]);
			// qty goes in as a double, and the INT column affinity stores 4.0 as the integer 4,
			// which is why the row reads back as c/again/4/0.
			stm.setDouble(3, Double.parseDouble(v[2]));
			stm.setInt(4, modified ? 1 : 0);
			return executeMassiveInsertOrReplaceSQL();
		}

		@Override
		public int deleteRecord(Object obj) throws Exception {
			DAOStatement stm = DAOStatement.prepareStatement("DELETE FROM items WHERE code = ?");
			stm.setString(1, ((String[]) obj)[0]);
			return executeUpdateSQL(stm);
		}

		int count(String sql) throws Exception {
			try (DAOResultset rs = executeRawQuery(DAOStatement.prepareStatement(sql))) {
				// Returns -1 when the query yields no row; the query must name its count column n.
				return rs.next() ? rs.getInt("n") : -1;
			}
		}
	}

	private SQLiteOpenHelper helper;
	private SQLiteDatabase db;
	private DAOItems dao;
	private final List<String> calls = new ArrayList<>();

	@Before
	public void open() {
		// Each test opens test.db at version 1, and onCreate, onUpgrade and onOpen append to calls
		// so the first test can check which ran.
		helper = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "test.db", " ", 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				calls.add("create");
				// code is the primary key, which makes the second insert of a fail and lets INSERT
				// OR REPLACE replace by code.
				db.execSQL("CREATE TABLE items (code TEXT PRIMARY KEY, descr TEXT, qty INT, modified INT DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				calls.add("upgrade");
			}

			@Override
			public void onOpen(SQLiteDatabase db) {
				calls.add("open");
			}
		};
		db = helper.getWritableDatabase();
		dao = new DAOItems(db);
	}

	@After
	public void close() {
		// The DAO is closed before the helper that owns the database.
		dao.close();
		helper.close();
	}

	@Test
	public void insertUpdateSelectDelete() throws Exception {
		// A new database runs onCreate and then onOpen, never onUpgrade.
		assertEquals("[create, open]", calls.toString());
		dao.insertRecord(new String[]{"a", "first", "1"}, false);
		dao.insertRecord(new String[]{"b", null, "2"}, true);
		dao.updateRecord(new String[]{"a", "changed", "5"}, true);
		assertEquals("a/changed/5/1", dao.getRecord("a"));
		assertEquals("b//2/1", dao.getRecord("b"));
		assertNull(dao.getRecord("zz"));

		// the compiled statement is bound anew for each row and replaces by key
		assertEquals(3, dao.massiveInsertOrReplaceRecord(new String[]{"c", "mass", "3"}, false));
		dao.massiveInsertOrReplaceRecord(new String[]{"c", "again", "4"}, false);
		assertEquals("[a/changed/5/1, b//2/1, c/again/4/0]", dao.getRecord().toString());
		assertEquals(2, dao.getModifiedRecord().size());
		assertEquals(3, dao.getRecordCount());

		dao.deleteRecord(new String[]{"a"});
		assertEquals(2, dao.getRecordCount());
		dao.deleteAll();
		assertEquals(0, dao.getRecordCount());
	}

	@Test
	public void transactionRollbackAndBadSql() throws Exception {
		dao.insertRecord(new String[]{"a", "kept", "1"}, false);
		db.beginTransaction();
		dao.insertRecord(new String[]{"b", "dropped", "2"}, false);
		// Ending without setTransactionSuccessful rolls back the insert of b, so one row remains.
		db.endTransaction();
		assertEquals(1, dao.count("SELECT COUNT(*) AS n FROM items"));

		db.beginTransaction();
		dao.insertRecord(new String[]{"b", "kept", "2"}, false);
		db.setTransactionSuccessful();
		db.endTransaction();
		assertEquals(2, dao.count("SELECT COUNT(*) AS n FROM items"));

		try {
			dao.insertRecord(new String[]{"a", "duplicate key", "1"}, false);
			fail();
		} catch (Exception e) {
			// The duplicate key error arrives wrapped, with the Android SQLException as its cause.
			assertTrue(e.getCause() instanceof android.database.SQLException);
		}
		try {
			// A bad table name surfaces unwrapped as an SQLiteException whose message names the
			// table.
			dao.count("SELECT COUNT(*) AS n FROM no_such_table");
			fail();
		} catch (android.database.sqlite.SQLiteException e) {
			assertTrue(e.getMessage().contains("no_such_table"));
		}
	}
}
