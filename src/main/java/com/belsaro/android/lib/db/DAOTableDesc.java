/*
 * Describes one table from its name, a comma-separated column list and the name of its
 * modified-flag field. The constructor splits the list once to fix the column count and a
 * table-qualified column string, and both stay unchanged afterwards. getColumns(String, String)
 * re-splits the raw list on every call to build a SELECT list with an optional table alias and
 * result-name prefix. DAO2 reads getName and getColumns() to build its count, delete and
 * modified-record queries.
 */
package com.belsaro.android.lib.db;

import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;

public class DAOTableDesc {
	
	private int id;
	private String name;
	private String columns;
	private String modifiedFieldName;
	private String columnscompletename;
	private int columnsCount;
	
	public DAOTableDesc(int id, String name, String columns, String modifiedFieldName){
		this.id = id;
		this.name = name;
		this.columns = columns;
		this.modifiedFieldName = modifiedFieldName;
		
    	// The same tokenizer gives both the count and the qualified names, so they always agree on
    	// how the list was split.
    	StringTokenizerUtils t = new StringTokenizerUtils(columns,",");
    	columnsCount = t.size();
    	StringBuilder themecol=new StringBuilder();
    	String c = "";
    	boolean firstCol = true;
    	while (t.hasMoreElements()) {
    		c=t.nextString();
    		if (firstCol){
    			firstCol=false;
    			themecol.append(name);
    			themecol.append(".");
    			themecol.append(c);
    		}
	    	themecol.append(",");
	    	themecol.append(name);
			themecol.append(".");
			themecol.append(c);
    	}
    	columnscompletename=themecol.toString();
	}
	
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getColumns() {
		return columns;
	}
	/**
	 * Genera in modo dinamico l'insiemme delle colonne stile: "<tableAlias>.column AS <prefix>column" se presense tableAlias/prefix 
	 * 
	 * @param tableAlias
	 * @param prefixForAlias
	 * @return
	 */
	public String getColumns(String tableAlias, String prefixForAlias) {
		tableAlias = StringUtils.trim(tableAlias);
		prefixForAlias = StringUtils.trim(prefixForAlias);
    	// The list is parsed again on each call and nothing is cached, so every alias and prefix
    	// pair costs one pass over the columns.
    	StringTokenizerUtils t = new StringTokenizerUtils(columns,",");
    	StringBuilder columnscompleteAlias=new StringBuilder();
    	String c = "";
    	String cCompleteAlias = "";
    	while (t.hasMoreElements()) {
    		// Each name is trimmed, so a list such as "id, name" gives clean names between the
    		// separators.
    		c=StringUtils.trim(t.nextString());
    		/*Inizio costruzione tableAlias.column*/
    		if(tableAlias.length() > 0){
    			// Example with columns "id, name", alias "t" and prefix "p_": this gives "t.id",
    			// which the next step turns into "t.id AS p_id".
    			cCompleteAlias = tableAlias + "." + c;
    		}else{
    			cCompleteAlias = c;		
    		}
    		/*Fine costruzione tableAlias.column*/
    		/*Inizio costruzione AS prefix.column*/
    		if(prefixForAlias.length() > 0){
    			// The prefix is joined to the bare column name with no separator, so callers add
    			// any underscore themselves.
    			cCompleteAlias += " AS " + prefixForAlias + c;
    		}
    		/*Fine costruzione AS prefix.column*/
    		if(columnscompleteAlias.length() == 0){
    			// The builder is empty only before the first column, so commas go between entries
    			// and never at the front. The full example yields "t.id AS p_id,t.name AS p_name".
    			columnscompleteAlias.append(cCompleteAlias);
    		}else{
	    		columnscompleteAlias.append(",");
	    		columnscompleteAlias.append(cCompleteAlias);
    		}
	    	
    	}
    	return columnscompleteAlias.toString();
	}	
	public String getColumnscompletename() {
		return columnscompletename;
	}
	public String getModifiedFieldName() {
		return modifiedFieldName;
	}
	public int getColumnsCount() {
		return columnsCount;
	}
}
