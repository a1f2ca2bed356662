package com.belsaro.android.lib.db;

import android.database.Cursor;

import com.belsaro.android.lib.GulliverLib;
import com.belsaro.android.lib.log.GulliverLibLog;
import com.belsaro.android.lib.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for table DAOs. Each instance owns one reusable statement for massive insert-or-replace,
 * built in the constructor and released by close().
 */
public abstract class DAO2 {
	
	private static final String TAG = "DAO2";
	
	private static long queryStartTime;
	private static long listStartTime;

	private DAOStatement pstmtMI = null;

	private SQLiteDatabase db = null;

	private DAOTableDesc table = null;

	protected abstract StringBuilder getSqlStatementForMassiveInsertOrReplace();

	protected abstract Object getRecordFromResultSet(DAOResultset rs) throws Exception;

	protected abstract List getRecord() throws Exception;

	public abstract int insertRecord(Object obj, boolean localDB) throws Exception;

	public abstract int updateRecord(Object obj, boolean localDB) throws Exception;

	public abstract int massiveInsertOrReplaceRecord(Object obj, boolean localDB) throws Exception;

	public abstract int deleteRecord(Object obj) throws Exception;
	
	//***************** COSTRUTTORE ****************************
	protected DAO2(SQLiteDatabase db, DAOTableDesc table) {
		// Runs before the subclass constructor body, so getSqlStatementForMassiveInsertOrReplace()
		// must not rely on subclass instance fields, which are still unset here.
		if (GulliverLib.DEBUG) GulliverLibLog.d(TAG, "DB : " + db);

		this.db=db;
		this.table = table;
		//Inizializzo il PreparedStatement per modifiche massive (Nelle classi derivate valorizzo la stringa che preparo per il Prepared Statement)
		pstmtMI = DAOStatement.prepareStatement(getSqlStatementForMassiveInsertOrReplace().toString(), db);
	}

	protected DAOResultset executeRawQuery(DAOStatement pstmt) throws Exception{
		DAOResultset rs = new DAOResultset(db.rawQuery(pstmt.getQuery(), pstmt.getStrParams()));
		return rs;
	}

	/**
	 * Interroga db e restituisce il primo oggetto campionato
	 * 
	 * @param pstmt
	 * @return
	 * @throws Exception
	 */
	protected Object executeOneQuerySQL(DAOStatement pstmt) throws Exception{
		return executeOneQuerySQL(pstmt, GulliverLib.DEBUG);
	}
	
	/**
	 * Interroga db e restituisce il primo oggetto campionato
	 * 
	 * @param pstmt
	 * @param debug
	 * @return
	 * @throws Exception
	 */
	private Object executeOneQuerySQL(DAOStatement pstmt, boolean debug) throws Exception{
		Object obj = null;
        Cursor cursor = null;
		DAOResultset rs = null;
		if(debug) GulliverLibLog.d(TAG, pstmt.toString());
		try{
			cursor = db.rawQuery(pstmt.getQuery(), pstmt.getStrParams());
			rs = new DAOResultset(cursor);
			// Only the first row is mapped; any further rows are ignored.
			if(rs.first()) obj = getRecordFromResultSet(rs);
		}catch(Exception e){
			GulliverLibLog.e(TAG, this, e);
			throw new Exception(e);
		}finally{
			IOUtils.closeSilently(cursor);		
			IOUtils.closeSilently(rs);
		}
		return obj;
	}

	/**
	 * Interroga db e restituisce la lista degli oggetti campionati
	 * 
	 * @param pstmt
	 * @return
	 * @throws Exception
	 */
	protected List executeQuerySQL(DAOStatement pstmt) throws Exception{
		return executeQuerySQL(pstmt, GulliverLib.DEBUG);
	}
	
	/**
	 * Interroga db e restituisce la lista degli oggetti campionati
	 * 
	 * @param pstmt
	 * @param debug
	 * @return
	 * @throws Exception
	 */
	private List executeQuerySQL(DAOStatement pstmt, boolean debug) throws Exception{
		List objArray = new ArrayList();
        Cursor cursor = null;
		DAOResultset rs = null;

		if (GulliverLib.DEBUG) queryStartTime = System.currentTimeMillis();
		if(debug) GulliverLibLog.d(TAG, pstmt.toString());

		try {
			cursor = db.rawQuery(pstmt.getQuery(), pstmt.getStrParams());
			rs = new DAOResultset(cursor);
			
			if (GulliverLib.DEBUG) {
				GulliverLibLog.d(TAG, "Query time : " + (System.currentTimeMillis() - queryStartTime));
				queryStartTime = System.currentTimeMillis();
			}

			while (rs.next()) {
				Object obj = getRecordFromResultSet(rs);
				// Rows mapped to null by getRecordFromResultSet are dropped, so the list size can
				// be smaller than the row count.
				if(obj != null) objArray.add(obj);
			}
			
			if (GulliverLib.DEBUG) GulliverLibLog.d(TAG, "Creating obj List time : " + (System.currentTimeMillis() - queryStartTime));
			
		} catch (Exception e) {
			GulliverLibLog.e(TAG, this, e);
			throw new Exception(e);
		} finally {
			IOUtils.closeSilently(cursor);		
			IOUtils.closeSilently(rs);
			IOUtils.closeSilently(pstmt);
		}
		return objArray;
	}

	/**
	 * Esegue istruzione di aggiornamento dati
	 * 
	 * @param pstmt
	 */
	protected int executeUpdateSQL(DAOStatement pstmt) throws Exception  {
		return executeUpdateSQL(pstmt, GulliverLib.DEBUG);
	}
	
	/**
	 * Esegue istruzione di aggiornamento dati
	 * 
	 * @param pstmt
	 * @param debug
	 * @return 0
	 * @throws Exception 
	 */
	private int executeUpdateSQL(DAOStatement pstmt, boolean debug) throws Exception {
		if(debug) GulliverLibLog.d(TAG, pstmt.toString());
    	try{
    		db.execSQL(pstmt.getQuery(), pstmt.getStrParams());
		}catch(Exception e){
			GulliverLibLog.d(TAG, e.getMessage());	
			throw new Exception(e);
		}finally{
			IOUtils.closeSilently(pstmt);		
		}
		return 0;
	}

	/**
	 * Esegue massiveInsertOrReplaceStatement una volta inizializzato con getMassiveInsertOrReplaceStatement().
	 * 
	 * @return int
	 * @throws Exception
	 */
	protected int executeMassiveInsertOrReplaceSQL() throws Exception {
		return executeMassiveInsertOrReplaceSQL(false);
	}
	
	/**
	 * Esegue massiveInsertOrReplaceStatement una volta inizializzato con getMassiveInsertOrReplaceStatement().
	 * 
	 * @param debug
	 * @return int
	 * @throws Exception
	 */
	private int executeMassiveInsertOrReplaceSQL(boolean debug) throws Exception {
		if(debug) GulliverLibLog.d(TAG, pstmtMI.toString());

		int newuid = 0;
		SQLiteStatement stmt = pstmtMI.getSQLiteStatement();
		if(stmt != null){
			// executeInsert returns the new rowid as a long; the cast keeps only the low 32 bits.
			// The execSQL fallback returns 0.
			newuid = (int) stmt.executeInsert();
		}else{
			db.execSQL(pstmtMI.getQuery(), pstmtMI.getStrParams());
		}
		return newuid;
	}
	
	
	/**
	 * Ritorna lo statement con il valore dei parametri pulito per eseguire un ciclo di massiveInsertOrReplaceStatement
	 * 
	 * @return
	 */
	protected DAOStatement getMassiveInsertOrReplaceStatement(){
		pstmtMI.clearParams();
		return pstmtMI;
	}
	
	/**
	 * Ottiene lista degli oggetti con modified="1"
	 * 
	 * @return List
	 */
	public List getModifiedRecord(){
		List recList = new ArrayList();
		try{
			String strSQL = "SELECT "+table.getColumns()+" FROM  "+table.getName()+" WHERE modified = 1";
			DAOStatement pstmt = DAOStatement.prepareStatement(strSQL);
			recList = executeQuerySQL(pstmt);
		}catch(Exception e){
			GulliverLibLog.e(TAG, this, e);
		}
		return recList;
	}


	/**
	 * Returns 0 both for an empty table and when the query fails. The loop keeps the value from
	 * the last row; COUNT(*) gives exactly one.
	 */
	public int getRecordCount(){
		int recCount = 0 ;
		DAOResultset rs = null;
		DAOStatement pstmt = null;
		try {
			pstmt = DAOStatement.prepareStatement("SELECT COUNT(*) AS nreccount FROM  " + table.getName());
        	Cursor cursor = db.rawQuery(pstmt.getQuery(), pstmt.getStrParams());
			rs = new DAOResultset(cursor);
			while (rs.next()){
				recCount = rs.getInt("nreccount");
			}
		} catch (Exception e) {
			GulliverLibLog.e(TAG, this, e);
		}finally{
			IOUtils.closeSilently(rs);		
			IOUtils.closeSilently(pstmt);
		}
		return recCount;
	}

	/**
	 * Cancella tutti gli oggetti della tabella
	 * 
	 * @throws Exception
	 */
	public void deleteAll() throws Exception {
		StringBuilder strSQL = new StringBuilder();    
    	strSQL.append("DELETE");
		strSQL.append(" FROM  ");
		strSQL.append(table.getName());
		DAOStatement pstmt = null;
		try{
			pstmt = DAOStatement.prepareStatement(strSQL.toString());
			executeUpdateSQL(pstmt);
		}catch(Exception e){
			GulliverLibLog.e(TAG, this, e);
			// Rethrows wrapped, so the caller sees the failure after it has been logged here.
			throw new Exception(e); 
		}finally{
			IOUtils.closeSilently(pstmt);		
		}
	}
	
	/**
	 * Chiude tutti gli Statement PreparedStatement associati.
	 */
	public void close() {
		IOUtils.closeSilently(pstmtMI);
	}
}
