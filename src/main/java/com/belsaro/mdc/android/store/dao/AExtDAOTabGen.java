/*
 * Extends the generic TabGen data access with hand-built SQL reads and counts over the tabgen
 * table, optionally joined to segment rows and to a local sort-order table. Each query method
 * builds its SQL text with a StringBuilder, prepares a DAOStatement, and binds parameters in the
 * exact order their placeholders appear in the text. Execution goes through the inherited
 * executeQuerySQL or executeOneQuerySQL, which turn rows into TabGen objects via
 * getRecordFromResultSet. The count methods instead use executeRawQuery, read a single aliased
 * column, and close the result set and statement themselves. Field indexes are shared between
 * getFieldName and getReferenceValue, so 1 means val01 in both.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.util.IOUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenSegment;

import java.util.List;

/**
 * Every join clause below spells out the table names tabgen and tabgens1, so those literals must
 * match what AppDb.TABLE_TABGEN.getName() and AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() return.
 */
public class AExtDAOTabGen extends DAOTabGen {

	/**
	 * Package-private, so instances are created from within this package; the database handle is
	 * simply passed to the parent DAO.
	 */
	AExtDAOTabGen(AppDb db) {
		super(db);
	}
	
	// Maps a field index to its column: 0 -> reckey, n -> valNN
	private String getFieldName(int  field) {
		// Negative indexes are folded to their absolute value first, and numbers below 10 get a
		// leading zero: 3 gives val03, -5 gives val05, 12 gives val12, and 0 gives reckey.
		String fieldName = "reckey";
		int trueField    = Math.abs(field);
		if(trueField > 0) {
			fieldName = "val" + (trueField < 10 ? ("0" + String.valueOf(trueField)) : String.valueOf(trueField));
		}
		return fieldName;
	}
	
	/**
	 * Turns the search text into a contains pattern for LIKE: "abc" becomes "abc%" and then
	 * "%abc%", and "abc%" keeps its trailing wildcard and becomes "%abc%". An empty string becomes
	 * "%" and the length check stops it from growing to "%%", so an empty search matches every
	 * non-null value.
	 */
	private String normalizePartialVal(String partialVal) {
		partialVal = StringUtils.trim(partialVal);
		// Avoid % to be more than one
		if (!partialVal.endsWith("%")) {
			partialVal += "%";
		}
		if (partialVal.length() > 1) {
			partialVal = "%" + partialVal;
		}
		return partialVal;
	}
	
	/**
	 * Called by the inherited execute methods once per row. The twenty-two tabgen columns are
	 * always read; the two segment reads are each wrapped in their own try, because queries that
	 * select only tabgen columns lack the s1_ and s2_s1_ columns. A missing column throws, and the
	 * segment is simply left unset on the returned TabGen.
	 */
	@Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
		TabGen tabGen = new TabGen(rs.getString("tabname"), rs.getString("reckey"), 
		                           rs.getString("val01"), rs.getString("val02"), rs.getString("val03"), rs.getString("val04"), rs.getString("val05"), 
		                           rs.getString("val06"), rs.getString("val07"), rs.getString("val08"), rs.getString("val09"), rs.getString("val10"),
		                           rs.getString("val11"), rs.getString("val12"), rs.getString("val13"), rs.getString("val14"), rs.getString("val15"), 
		                           rs.getString("val16"), rs.getString("val17"), rs.getString("val18"), rs.getString("val19"), rs.getString("val20"));
		try {
			TabGenSegment tabGenSegmentFirst = new TabGenSegment(rs.getString("s1_reckey"), rs.getString("s1_rectype"), rs.getString("s1_tabname"), rs.getInt("s1_isupdated"), 
					                                             rs.getString("s1_val01"),   rs.getString("s1_val02"),  rs.getString("s1_val03"),  rs.getString("s1_val04"),  rs.getString("s1_val05"), 
					                                             rs.getString("s1_val06"),   rs.getString("s1_val07"),  rs.getString("s1_val08"),  rs.getString("s1_val09"),  rs.getString("s1_val10"),
					                                             rs.getInt("s1_downloadsync"));
			tabGen.setTabGenFirstSegment(tabGenSegmentFirst);
		} catch (Exception e) {
			Logger.d("TabGenFirstSegment not found.");
		}
		try {
			// The second segment's columns carry the s2_ prefix added by getColumns("s2", "s2_")
			// in the query builders, so these names depend on that alias prefix staying the same.
			TabGenSegment tabGenSegmentSecond = new TabGenSegment(rs.getString("s2_s1_reckey"), rs.getString("s2_s1_rectype"), rs.getString("s2_s1_tabname"), rs.getInt("s2_s1_isupdated"), 
			                                                      rs.getString("s2_s1_val01"),   rs.getString("s2_s1_val02"),  rs.getString("s2_s1_val03"),  rs.getString("s2_s1_val04"),  rs.getString("s2_s1_val05"), 
			                                                      rs.getString("s2_s1_val06"),   rs.getString("s2_s1_val07"),  rs.getString("s2_s1_val08"),  rs.getString("s2_s1_val09"),  rs.getString("s2_s1_val10"),
				                                                  rs.getInt("s2_s1_downloadsync"));
			tabGen.setTabGenSecondSegment(tabGenSegmentSecond);
		} catch (Exception e) {
			Logger.d("TabGenSecondSegment not found.");
		}
		return tabGen;
	}

	/**
	 * Fetches one record by table name and key, with its first segment of the requested type. When
	 * that type is LIST or DETAIL, the opposite type is also joined as the second segment, so
	 * asking for LIST yields LIST first and DETAIL second, and asking for DETAIL yields the
	 * reverse.
	 */
	public TabGen getRecord(String tabname, String reckey, TabGenSegment.RecType firstSegmentRecType) throws Exception {
		// Determina se e' prevista anche la query per ottenere il secondo segmento
		boolean processSecondSegment = (firstSegmentRecType == TabGenSegment.RecType.LIST || firstSegmentRecType == TabGenSegment.RecType.DETAIL);
		// Prepara la query
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(AppDb.TABLE_TABGEN.getColumns(AppDb.TABLE_TABGEN.getName(), ""));
		query.append(",");
		query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName(), ""));
		if (processSecondSegment) {
			query.append(",");
			// The segment table is selected a second time under the alias s2, with its column
			// names prefixed s2_, so they do not collide with the first join's column names.
			query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns("s2", "s2_"));
		}
		query.append(" FROM  ");
		query.append(AppDb.TABLE_TABGEN.getName());
		query.append(" LEFT OUTER JOIN ");
		query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
		// A LEFT OUTER JOIN keeps the tabgen row even when no segment of the requested type
		// exists; the segment columns then come back null.
		query.append(" ON (tabgen.tabname=tabgens1.s1_tabname AND tabgen.reckey=tabgens1.s1_reckey AND tabgens1.s1_rectype=?)");
		if (processSecondSegment) {
			query.append(" LEFT OUTER JOIN ");
			query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
			query.append(" AS s2 ");
			query.append(" ON (tabgen.tabname=s2.s1_tabname AND tabgen.reckey=s2.s1_reckey AND s2.s1_rectype=?)");
		}
		query.append(" WHERE tabname = ? AND reckey = ?");
		// Parse statment
		int i = 1;
		DAOStatement st = DAOStatement.prepareStatement(query.toString());
		// Enable second segment if required
		if (processSecondSegment) {
			// Bind order must follow placeholder order in the text: the first join's rectype, then
			// the s2 join's rectype, then tabname and reckey. With DETAIL, positions 1 to 4 get
			// DETAIL, LIST, tabname and reckey.
			if (firstSegmentRecType == TabGenSegment.RecType.LIST) {
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));	
			} else {
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));	
			}
		} else {
			// Without a second join there is just one rectype placeholder, so tabname lands at
			// position 2 and reckey at position 3.
			st.setString(i++, TabGenSegment.getRecTypeString(firstSegmentRecType));	
		}
		st.setString(i++, tabname);
		st.setString(i++, reckey);
		// Execute query
		return (TabGen) executeOneQuerySQL(st);
	}
	
	/**
	 * Simplest search, over a single field with a contains match. Only tabgen columns are
	 * selected, so the returned records never carry segments. For example, whichField 2 and "ab"
	 * run val02 LIKE '%ab%'.
	 */
	public List<TabGen> search(String tabname, int whichField, String valToFind) throws  Exception {
		String fieldName = getFieldName(whichField);
		// Prepara la query
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(AppDb.TABLE_TABGEN.getColumns());
		query.append(" FROM  ");
		query.append(AppDb.TABLE_TABGEN.getName());
		query.append(" WHERE tabname = ? AND " + fieldName + " LIKE ?");
		// To fit search condition, characters like '%' will be added to the original valToFind
		valToFind = normalizePartialVal(valToFind);
		DAOStatement st = DAOStatement.prepareStatement(query.toString());
		st.setString(1, tabname);
		st.setString(2, valToFind);
		// Execute query
		return (List<TabGen>) executeQuerySQL(st);
	}
	
	/**
	 * Same as the full reckey-prefix search below, with no extra where text.
	 */
	public List<TabGen> search(String tabname, String reckey, int whichField, String valToFind, int whichOrder, 
			                   SearchOrderType stOrder, int limit, TabGenSegment.RecType firstSegmentRecType, int idq, int idd) throws Exception {
		return search(tabname, reckey, whichField, valToFind, "", whichOrder, stOrder, limit, firstSegmentRecType, idq, idd);
	}
	
	/**
	 * Lists records whose key starts with reckey and whose chosen field contains valToFind,
	 * optionally joined to segments and to a per-(idq, idd) sort order. whichOrder picks the sort
	 * column through the same index mapping, so 0 sorts by reckey. The where text is added
	 * verbatim after AND, so it may hold no ? placeholders, since nothing binds them.
	 */
	public List<TabGen> search(String tabname, String reckey, int whichField, String valToFind, String where, int whichOrder, 
			                   SearchOrderType stOrder, int limit, TabGenSegment.RecType firstSegmentRecType, int idq, int idd) throws Exception {
		// Set field names
		String fieldName = getFieldName(whichField);
		String orderName = getFieldName(whichOrder);
		// Determina se e' prevista anche la query per ottenere l'ordinamento locale
		boolean processLocalSortOrder = (idq > 0 && idd > 0);
		// Determina se e' prevista anche la query per ottenere il secondo segmento
		boolean processSecondSegment = (firstSegmentRecType == TabGenSegment.RecType.LIST || firstSegmentRecType == TabGenSegment.RecType.DETAIL);
		// Prepara la query
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(AppDb.TABLE_TABGEN.getColumns(AppDb.TABLE_TABGEN.getName(), ""));
		query.append(",");
		query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName(), ""));
		if (processLocalSortOrder) {
			query.append(",");
			query.append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName(), ""));			
		}
		if (processSecondSegment) {
			query.append(",");
			query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns("s2", "s2_"));
		}
		query.append(" FROM  ");
		query.append(AppDb.TABLE_TABGEN.getName());
		query.append(" LEFT OUTER JOIN ");
		query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
		query.append(" ON (tabgen.tabname=tabgens1.s1_tabname AND tabgen.reckey=tabgens1.s1_reckey AND tabgens1.s1_rectype=?)");
		if (processLocalSortOrder) {
			query.append(" LEFT OUTER JOIN ");
			query.append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName());
			// idq and idd are ints and are placed directly into the SQL text, so this join adds no
			// bind parameters.
			query.append(" ON (tabgen.tabname=ls_tabname AND tabgen.reckey=ls_reckey AND ls_idq=" + idq + " AND ls_idd=" + idd + ")");
		}
		if (processSecondSegment) {
			query.append(" LEFT OUTER JOIN ");
			query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
			query.append(" AS s2 ");
			query.append(" ON (tabgen.tabname=s2.s1_tabname AND tabgen.reckey=s2.s1_reckey AND s2.s1_rectype=?)");
		}
		query.append(" WHERE tabname = ? AND reckey LIKE ? AND " + fieldName + " LIKE ? ");
		where = StringUtils.trim(where);
		if (!where.isEmpty()) {
			query.append(" AND ");
			query.append(where);
			query.append(" ");
		}
		// Set sort order preferences
		if (processLocalSortOrder) {
			// With the local sort order, rows are grouped by ls_sortorder first. The direction
			// added on the next line applies only to orderName, so ls_sortorder always stays
			// ascending.
			query.append(" ORDER BY ls_sortorder, " + orderName);
		} else {
			query.append(" ORDER BY " + orderName);
		}
		// Any stOrder value other than DESC gives ascending order.
		query.append((stOrder == SearchOrderType.DESC) ? " DESC" : " ASC");
		// Apply Limit
		if (limit > 0) {
			// A limit of zero or less leaves the result unbounded.
			query.append(" LIMIT " + limit);
		}
		// Prepare valToFind. To fit search condition, characters like '%' will be added to the original valToFind 
		valToFind = normalizePartialVal(valToFind);
		// Parse statement
		int i = 1;
		DAOStatement st = DAOStatement.prepareStatement(query.toString());
		// Enable second segment if required
		if (processSecondSegment) {
			if (firstSegmentRecType == TabGenSegment.RecType.LIST) {
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));	
			} else {
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));	
			}
		} else {
			st.setString(i++, TabGenSegment.getRecTypeString(firstSegmentRecType));	
		}
		st.setString(i++, tabname);
		// Only a trailing wildcard is added, so this is a prefix match on the key: "A1" matches
		// "A1", "A10" and "A1X".
		st.setString(i++, reckey + "%");
		st.setString(i++, valToFind);
		Logger.d("Statement 1: " + String.valueOf(st));
		return (List<TabGen>) executeQuerySQL(st);
	}

	/**
	 * Same as the full field search below, with no extra where text.
	 */
	public List<TabGen> search(String tabname, int whichField, String valToFind, int whichOrder, 
							   SearchOrderType stOrder, int limit, TabGenSegment.RecType firstSegmentRecType, int idq, int idd) throws Exception {
		return search(tabname, whichField, valToFind, "", whichOrder, stOrder, limit, firstSegmentRecType, idq, idd);
	}
		
	/**
	 * Same query shape as the reckey-prefix search, minus the reckey condition, so binding ends
	 * with tabname followed by the value pattern.
	 */
	public List<TabGen> search(String tabname, int whichField, String valToFind, String where, int whichOrder, 
			                   SearchOrderType stOrder, int limit, TabGenSegment.RecType firstSegmentRecType, int idq, int idd) throws Exception {
		// Set field names
		String fieldName = getFieldName(whichField);
		String orderName = getFieldName(whichOrder);
		// Determina se e' prevista anche la query per ottenere l'ordinamento locale
		boolean processLocalSortOrder = (idq > 0 && idd > 0);
		// Determina se e' prevista anche la query per ottenere il secondo segmento
		boolean processSecondSegment = (firstSegmentRecType == TabGenSegment.RecType.LIST || firstSegmentRecType == TabGenSegment.RecType.DETAIL);
		// Prepara la query
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(AppDb.TABLE_TABGEN.getColumns(AppDb.TABLE_TABGEN.getName(), ""));
		query.append(",");
		query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName(), ""));
		if (processLocalSortOrder) {
			query.append(",");
			query.append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName(), ""));			
		}
		if (processSecondSegment) {
			query.append(",");
			query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns("s2", "s2_"));
		}
		query.append(" FROM  ");
		query.append(AppDb.TABLE_TABGEN.getName());
		query.append(" LEFT OUTER JOIN ");
		query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
		query.append(" ON (tabgen.tabname=tabgens1.s1_tabname AND tabgen.reckey=tabgens1.s1_reckey AND tabgens1.s1_rectype=?)");
		if (processLocalSortOrder) {
			query.append(" LEFT OUTER JOIN ");
			query.append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName());
			query.append(" ON (tabgen.tabname=ls_tabname AND tabgen.reckey=ls_reckey AND ls_idq=" + idq + " AND ls_idd=" + idd + ")");
		}
		if (processSecondSegment) {
			query.append(" LEFT OUTER JOIN ");
			query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
			query.append(" AS s2 ");
			query.append(" ON (tabgen.tabname=s2.s1_tabname AND tabgen.reckey=s2.s1_reckey AND s2.s1_rectype=?)");
		}
		// As above, the caller's where text follows AND unwrapped, directly after the LIKE
		// condition.
		query.append(" WHERE tabname = ? AND " + fieldName + " LIKE ? ");
		where = StringUtils.trim(where);
		if (!where.isEmpty()) {
			query.append(" AND ");
			query.append(where);
			query.append(" ");
		}
		// Set sort order preferences
		if (processLocalSortOrder) {
			query.append(" ORDER BY ls_sortorder, " + orderName);
		} else {
			query.append(" ORDER BY " + orderName);
		}
		query.append((stOrder == SearchOrderType.DESC) ? " DESC" : " ASC");
		// Apply Limit
		if (limit > 0) {
			query.append(" LIMIT " + limit);
		}
		// Prepare valToFind. To fit search condition, characters like '%' will be added to the original valToFind 
		valToFind = normalizePartialVal(valToFind);
		// Parse statement
		int i = 1;
		DAOStatement st = DAOStatement.prepareStatement(query.toString());
		// Enable second segment if required
		if (processSecondSegment) {
			if (firstSegmentRecType == TabGenSegment.RecType.LIST) {
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));	
			} else {
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));	
			}
		} else {
			st.setString(i++, TabGenSegment.getRecTypeString(firstSegmentRecType));	
		}
		st.setString(i++, tabname);
		st.setString(i++, valToFind);
		return (List<TabGen>) executeQuerySQL(st);
	}

	/**
	 * Lists all records of one table that match a caller-supplied where expression, with segments
	 * but with no field match and no local sort order. The expression is wrapped in parentheses,
	 * so an OR inside it cannot widen the tabname filter.
	 */
	public List<TabGen> search(String tabname, String where, int whichOrder, SearchOrderType stOrder, int limit, TabGenSegment.RecType firstSegmentRecType) throws Exception {
		// Set sort order field name
		String orderName = getFieldName(whichOrder);
		where = StringUtils.trim(where);
		// Determina se e' prevista anche la query per ottenere il secondo segmento
		boolean processSecondSegment = (firstSegmentRecType == TabGenSegment.RecType.LIST || firstSegmentRecType == TabGenSegment.RecType.DETAIL);
		// Prepara la query
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(AppDb.TABLE_TABGEN.getColumns(AppDb.TABLE_TABGEN.getName(), ""));
		query.append(",");
		query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName(), ""));
		if (processSecondSegment) {
			query.append(",");
			query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns("s2", "s2_"));
		}
		query.append(" FROM  ");
		query.append(AppDb.TABLE_TABGEN.getName());
		query.append(" LEFT OUTER JOIN ");
		query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
		query.append(" ON (tabgen.tabname=tabgens1.s1_tabname AND tabgen.reckey=tabgens1.s1_reckey AND tabgens1.s1_rectype=?)");
		if (processSecondSegment) {
			query.append(" LEFT OUTER JOIN ");
			query.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
			query.append(" AS s2 ");
			query.append(" ON (tabgen.tabname=s2.s1_tabname AND tabgen.reckey=s2.s1_reckey AND s2.s1_rectype=?)");
		}
		// An empty or blank where, after trimming, adds nothing, and all records of the table are
		// returned.
		query.append(" WHERE tabname = ? " + ((!where.isEmpty()) ? (" AND ( " + where + " ) ") : ""));
		query.append(" ORDER BY " + orderName);
		query.append((stOrder == SearchOrderType.DESC) ? " DESC" : " ASC");
		// Apply Limit
		if (limit > 0) {
			query.append(" LIMIT " + limit);
		}
		// Parse statement
		int i = 1;
		DAOStatement st = DAOStatement.prepareStatement(query.toString());
		// Enable second segment if required
		if (processSecondSegment) {
			if (firstSegmentRecType == TabGenSegment.RecType.LIST) {
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));	
			} else {
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
				st.setString(i++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));	
			}
		} else {
			st.setString(i++, TabGenSegment.getRecTypeString(firstSegmentRecType));	
		}
		// After the rectype bindings, tabname is the only remaining placeholder: position 2, or
		// position 3 when a second segment is joined.
		st.setString(i++, tabname);
		return (List<TabGen>) executeQuerySQL(st);
	}

	/**
	 * Counts the records of one table that match an optional where expression, wrapped in
	 * parentheses as in the search above. Any failure is logged and yields 0, so a caller cannot
	 * tell a failed query from an empty table.
	 */
	public int getRecordCount(String tabname, String where) {
		int num = 0;
		DAOResultset rs = null;
		DAOStatement st = null;
		where = StringUtils.trim(where);
		try {
			// Prepara la query
			StringBuilder query = new StringBuilder();
			query.append("SELECT COUNT(*) AS nreccount");
			query.append(" FROM  ");
			query.append(AppDb.TABLE_TABGEN.getName());
			query.append(" WHERE ");
			query.append("tabname = ?" + (!where.isEmpty() ? (" AND ( " + where + " ) ") : ""));
			st = DAOStatement.prepareStatement(query.toString());
			st.setString(1, tabname);
			rs = executeRawQuery(st);
			// COUNT(*) yields exactly one row; the loop keeps whatever value the last row holds.
			while (rs.next()) {
				num = rs.getInt("nreccount");
			}
		} catch (Exception e) {
			Logger.e(e);
		} finally {
			// Both handles are closed in finally even when preparing or running the query throws;
			// either may still be null at that point.
			IOUtils.closeSilently(rs);
			IOUtils.closeSilently(st);
		}
		return num;
	}
	
	/**
	 * Counts the records of one table whose key equals reckey or, with useLike, starts with it:
	 * "A1" with useLike counts "A1" and "A10". Errors are logged and give 0, as in the other
	 * count.
	 */
	public int getRecordCount(String tabname, String reckey, boolean useLike) {
		int num = 0;
		DAOResultset rs = null;
		DAOStatement st = null;
		try {
			// Prepara la query
			StringBuilder query = new StringBuilder();
			query.append("SELECT COUNT(*) AS nreccount");
			query.append(" FROM  ");
			query.append(AppDb.TABLE_TABGEN.getName());
			query.append(" WHERE ");
			query.append("tabname = ?");
			if (useLike) {
				query.append(" AND ");
				query.append("reckey LIKE ?");	
			} else {
				query.append(" AND ");
				query.append("reckey = ?");
			}
			st = DAOStatement.prepareStatement(query.toString());
			st.setString(1, tabname);
			// The same second placeholder serves both forms; only the appended wildcard differs.
			st.setString(2, reckey + (useLike ? "%" : ""));
			rs = executeRawQuery(st);
			while (rs.next()) {
				num = rs.getInt("nreccount");
			}
		} catch (Exception e) {
			Logger.e(e);
		} finally {
			IOUtils.closeSilently(rs);
			IOUtils.closeSilently(st);	
		}
		return num;
	}
	
	/**
	 * Returns the value column for a 1-based index, matching getFieldName's numbering, so 3 gives
	 * val03. Unlike getFieldName, 0, negative numbers and anything above 20 give an empty string
	 * rather than reckey or a folded index.
	 */
	public String getReferenceValue(int idxVal, TabGen tg) {
		String catePos;
		switch (idxVal) {
		case 1: {
			catePos = tg.getVal01();
			break;
		}
		case 2: {
			catePos = tg.getVal02();
			break;
		}
		case 3: {
			catePos = tg.getVal03();
			break;
		}
		case 4: {
			catePos = tg.getVal04();
			break;
		}
		case 5: {
			catePos = tg.getVal05();
			break;
		}
		case 6: {
			catePos = tg.getVal06();
			break;
		}
		case 7: {
			catePos = tg.getVal07();
			break;
		}
		case 8: {
			catePos = tg.getVal08();
			break;
		}
		case 9: {
			catePos = tg.getVal09();
			break;
		}
		case 10: {
			catePos = tg.getVal10();
			break;
		}
		case 11: {
			catePos = tg.getVal11();
			break;
		}
		case 12: {
			catePos = tg.getVal12();
			break;
		}
		case 13: {
			catePos = tg.getVal13();
			break;
		}
		case 14: {
			catePos = tg.getVal14();
			break;
		}
		case 15: {
			catePos = tg.getVal15();
			break;
		}
		case 16: {
			catePos = tg.getVal16();
			break;
		}
		case 17: {
			catePos = tg.getVal17();
			break;
		}
		case 18: {
			catePos = tg.getVal18();
			break;
		}
		case 19: {
			catePos = tg.getVal19();
			break;
		}
		case 20: {
			catePos = tg.getVal20();
			break;
		}
		default:
			// The empty default means a caller cannot tell an out-of-range index from a column
			// that holds an empty string.
			catePos = "";
		}
		return catePos;
	}


}
