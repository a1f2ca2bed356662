/*
 * Connects JavaScript running in the app's WebView to the local TabGen tables. Each
 * @JavascriptInterface method takes plain strings, numbers and booleans, calls a DAO from the
 * AppDb singleton, and returns JSON text or an int to the script. Reads wrap TabGen rows in
 * JSTabGen and serialize them with Gson. Writes parse JSTabGen or JSTabGenDef JSON, check the
 * table name and key, then store the row and its first segment. Failures go to the JS console and
 * come back as "" or -1. The image helpers map segment values to local files, and fetchAndStore
 * reports its outcome to the script later, on the main thread.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.app.AppSyncFetchAndStoreProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncFetchAndStoreCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.os.MUiThread;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.JSTabGen;
import com.belsaro.mdc.android.script.model.JSTabGenDef;
import com.belsaro.mdc.android.store.dao.AExtDAOTabGen;
import com.belsaro.mdc.android.store.dao.AExtDAOTabGenDef;
import com.belsaro.mdc.android.store.dao.AExtDAOTabGenSegment;
import com.belsaro.mdc.android.store.dao.DAOTabGen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every public method can be called from JavaScript, so each one catches its own failures and
 * returns a sentinel: "" for JSON results, -1 for counters and write results. The private
 * underscore helpers throw instead and leave reporting to their public wrappers. The shorter
 * wrapper overloads fix tgCompleteVal to false, and the longer ones pass the caller's value
 * through.
 */
public class JSMTabGen extends AJSM{

    private static final boolean USE_DB_TRANSACTION = false;

    // Tag used for log
    private final static String TAG ="JSM_TG";

    /**
     * Only hands the evaluator, form and event listener to AJSM; no instance fields beyond
     * constants are declared in this class.
     */
    public JSMTabGen(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
        super(jsEvaluator, frmMdcApp, jsmEventListener);
    }

    /**
     * This method retrieve the list of TabGen records for the specified table.
     *
     * @param tabname (String) Name of the table to retrieve
     * @param tgCompleteVal (boolean) Passed to each JSTabGen to include the complete values
     * @return (String) A 'stringify' JSONArray containing all the objects of type JSTabGen extracted from the database
     */
    private String _getTgRecords(final String tabname, final boolean tgCompleteVal) throws Exception {
        // Start time in milliseconds, passed to printTimeSpent at the end together with a label
        // that carries the input parameters and the row count.
        long timeSpent = System.currentTimeMillis();

        // Input parameters, used in the timing log
        String inParams = tabname + "-" + tgCompleteVal;

        // The DAO result is cast to ArrayList. A null result skips serialization entirely and
        // leads to an empty string, not to "[]".
        ArrayList<TabGen> listTabGen = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabname);

        // Stays "" unless the DAO returned a list. An empty list still serializes, so zero rows
        // give "[]" while a null list gives "".
        String stringify_TabGen = "";
        if(listTabGen!=null){
            // Pre-sized to the row count; every row is wrapped in its own JSTabGen with the same
            // tgCompleteVal, keeping the DAO's row order.
            ArrayList<JSTabGen> newList = new ArrayList<JSTabGen>(listTabGen.size());
            for (TabGen tabGen : listTabGen) {
                newList.add(new JSTabGen(tabGen, tgCompleteVal));
            }

            // A new pretty-printing Gson is built on every call, so the text sent to the script is
            // an indented, multi-line JSON array of JSTabGen objects.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            stringify_TabGen = gson.toJson(newList);
        }

        // The count falls back to the text "0" when the list is null, so a missing list and an
        // empty one log alike, e.g. "_getTgRecords(items-false) count: 0".
        String printResult = "_getTgRecords("+inParams+") count: "+ (listTabGen!=null?listTabGen.size():"0");
        printTimeSpent(JSMTabGen.getName(), printResult, timeSpent);
        return stringify_TabGen ;
    }

    /**
     * This method retrieve the list of TabGen records for the specified table.
     *
     * @param tabname (String) Name of the table to retrieve
     * @return (String) A 'stringify' JSONArray containing all the objects of type JSTabGen extracted from the database
     */
    @JavascriptInterface
    public String getTgRecords(final String tabname){
        // Shorter overload, which always passes tgCompleteVal as false. Any exception from the DAO
        // or from serialization is printed to the JS console and logged, and the script receives
        // "".
        String stringify_TabGen = "";
        try {
            stringify_TabGen = _getTgRecords(tabname, false);
        } catch (Exception e) {
            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "getTgRecords(String tabname)", e);
            Logger.e(e);
        }
        return stringify_TabGen ;
    }

    /**
     * This method retrieve the list of TabGen records for the specified table.
     *
     * @param tabname (String) Name of the table to retrieve
     * @param tgCompleteVal (boolean) Passed to each JSTabGen to include the complete values
     * @return (String) A 'stringify' JSONArray containing all the objects of type JSTabGen extracted from the database
     */
    @JavascriptInterface
    public String getTgRecords(final String tabname, final boolean tgCompleteVal) {
        // Same as the one-argument overload but lets the script choose tgCompleteVal; on error the
        // result is likewise "".
        String stringify_TabGen = "";
        try {
            stringify_TabGen = _getTgRecords(tabname, tgCompleteVal);
        } catch (Exception e) {
            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "getTgRecords(String tabname, boolean tgCompleteVal)", e);
            Logger.e(e);
        }
        return stringify_TabGen ;
    }

    /**
     * This method search a TabGen record with the specified recKey in the specified 'tabname'.
     *
     * @param tabname (String) A name of table
     * @param recKey (String) A record key reference
     * @param tgCompleteVal (boolean) Passed to the JSTabGen to include the complete values
     * @return (String) A 'stringify' JSON object of type JSTabGen, empty string if not found
     */
    private String _getTgRecord(final String tabname, final String recKey, final boolean tgCompleteVal) throws Exception {

        // Default result for a missing row, so a miss yields "" and never the JSON text "null".
        String stringify_TabGen = "";

        // Exact lookup by table name and record key. Unlike the list methods, the result is a
        // single TabGen, serialized as one JSON object rather than an array.
        TabGen tabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabname, recKey);

        if(tabGen!=null){
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // The single object is serialized directly, so a hit gives "{...}" and a miss keeps
            // "".
            stringify_TabGen = gson.toJson(new JSTabGen(tabGen, tgCompleteVal));
        }
        return stringify_TabGen ;

    }

    /**
     * This method search a TabGen record with the specified recKey in the specified 'tabname'.
     *
     * @param tabname (String) A name of table
     * @param recKey (String) A record key reference
     * @return (String) A 'stringify' JSON object of type JSTabGen, empty string if not found
     */
    @JavascriptInterface
    public String getTgRecord(final String tabname, final String recKey) {
        // Errors are only printed to the JS console; this wrapper does not call Logger.e. The
        // script cannot tell "not found" from an error by the return value, because both are "".
        String stringify_TabGen = "";
        try {
            stringify_TabGen = _getTgRecord(tabname, recKey, false);
        } catch (Exception e) {
            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "getTgRecord(String tableName, String key)", e);
        }
        return stringify_TabGen ;
    }

    /**
     * This method search a TabGen record with the specified recKey in the specified 'tabname'.
     *
     * @param tabname (String) A name of table
     * @param recKey (String) A record key reference
     * @param tgCompleteVal (boolean) Passed to the JSTabGen to include the complete values
     * @return (String) A 'stringify' JSON object of type JSTabGen, empty string if not found
     */
    @JavascriptInterface
    public String getTgRecord(String tabname, String recKey, boolean tgCompleteVal) {
        // Three-argument form with the caller's tgCompleteVal; same "" result for both a miss and
        // an exception.
        String stringify_TabGen = "";
        try {
            stringify_TabGen = _getTgRecord(tabname, recKey, tgCompleteVal);
        } catch (Exception e) {
            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "getTgRecord(String tableName, String key, boolean tgCompleteVal)", e);
        }
        return stringify_TabGen ;
    }

    /**
     * This method is used for counting the general amount of records in the specified 'tabname'.
     * Used when there is no need to use filters.
     *
     * @param tabname (String) Name of the table to use
     * @return (int) The number of records counted, -1 if an error occurred
     */
    @JavascriptInterface
    public int getRecordCountSimple(final String tabname){
        // -1 is kept only when obtaining the DAO or counting throws; any value the DAO returns is
        // passed through unchanged.
        int count = -1;

        try {
            // Counts with an empty where clause
            AExtDAOTabGen dao = AppDb.getInstance().getDAOFactory().getDAOTabGen();
            // The two-argument DAO count takes a where clause. Here it gets "", which is the same
            // call getRecordCountWhere makes with a script-supplied clause.
            count = dao.getRecordCount(tabname, "");

        }catch(Exception e){
            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "getRecordCountSimple(String tableName)", e);
            Logger.e(e);
        }

        return count;
    }

    /**
     * This method is used for counting the amount of records in the specified 'tabname', filtering
     * also using the index 'key'.
     *
     * @param tabname (String) Name of the table to use
     * @param recKey (String) The Key of the field we want to use as filtering index
     * @param partialRecKey (boolean) TRUE if 'recKey' is a partial key
     * @return (int) The number of records counted, -1 if an error occurred
     */
    @JavascriptInterface
    public int getRecordCount(final String tabname, final String recKey, boolean partialRecKey) {
        // Same -1 convention: it survives only if the DAO lookup or the count throws.
        int count = -1;

        try {
            AExtDAOTabGen dao = AppDb.getInstance().getDAOFactory().getDAOTabGen();
            // The three-argument DAO overload filters by record key. partialRecKey is forwarded
            // unchanged and tells the DAO whether recKey is a partial key.
            count = dao.getRecordCount(tabname, recKey, partialRecKey);

        }catch(Exception e){
            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "getRecordCount(String tableName, String recKey, boolean partialRecKey)", e);
            Logger.e(e);
        }

        return count;
    }

    /**
     * This method is used for counting the amount of records in the specified 'tabname',
     * using the specified 'where' clause.
     *
     * @param tabname (String) Name of the table to use
     * @param where (String) The WHERE of the query we want to use as filtering index
     * @return (int) The number of records counted, -1 if an error occurred
     */
    @JavascriptInterface
    public int getRecordCountWhere(final String tabname, final String where) {
        // Same -1 convention as the other counters.
        int count = -1;

        try {
            AExtDAOTabGen dao = AppDb.getInstance().getDAOFactory().getDAOTabGen();
            // The where text goes to the DAO exactly as the script sent it, with no checks here.
            // An empty string makes this identical to getRecordCountSimple.
            count = dao.getRecordCount(tabname, where);

        }catch(Exception e){
            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "getRecordCount(String tableName, String recKey, boolean partialRecKey)", e);
            Logger.e(e);
        }

        return count;
    }

    /**
     * This method search a TabGen records in the specified 'tabname' filtering
     * on the field specified in the 'searchFieldIndex'.
     *
     * @param tabname (String) A name of table
     * @param searchFieldIndex (int) The field to search
     * @param partialVal (String) The partial value to search for
     * @param tgCompleteVal (boolean) Passed to each JSTabGen to include the complete values
     * @return (String) A 'stringify' JSONArray containing all the objects of type JSTabGen extracted from the database
     */
    private String _searchSimple(final String tabname, final int searchFieldIndex, final String partialVal, final boolean tgCompleteVal) throws Exception {
        // Stays "" when the DAO returns a null list; an empty result list gives "[]".
        String stringify_TabGen = "";
        // This DAO overload takes no ordering, limit or segment type, only the field index and the
        // partial value.
        List<TabGen> listTabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tabname, searchFieldIndex, partialVal);

        if(listTabGen!=null){
            ArrayList<JSTabGen> newList = new ArrayList<JSTabGen>(listTabGen.size());
            // Rows are wrapped one-to-one, so the JSON array keeps the order in which the DAO
            // returned them.
            for (TabGen tabGen : listTabGen) {
                newList.add(new JSTabGen(tabGen, tgCompleteVal));
            }
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            stringify_TabGen = gson.toJson(newList);
        }

        return stringify_TabGen;
    }

    /**
     * This method search a TabGen records in the specified 'tabname' filtering
     * on the field specified in the 'searchFieldIndex'.
     *
     * @param tabname (String) A name of table
     * @param searchFieldIndex (int) The field to search
     * @param partialVal (String) The partial value to search for
     * @return (String) A 'stringify' JSONArray containing all the objects of type JSTabGen extracted from the database
     */
    @JavascriptInterface
    public String searchSimple(final String tabname, final int searchFieldIndex, final String partialVal) {
        // Fixed tgCompleteVal of false. Errors go only to the JS console and yield "".
        String stringify_TabGen = "";
        try {
            stringify_TabGen = _searchSimple(tabname, searchFieldIndex, partialVal, false);
        } catch (Exception e) {
            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "searchSimple(String tabname, int fieldIdx, String partialVal)", e);
        }
        return stringify_TabGen;
    }

    /**
     * This method search a TabGen records in the specified 'tabname' filtering
     * on the field specified in the 'searchFieldIndex'.
     *
     * @param tabname (String) A name of table
     * @param searchFieldIndex (int) The field to search
     * @param partialVal (String) The partial value to search for
     * @param tgCompleteVal (boolean) Passed to each JSTabGen to include the complete values
     * @return (String) A 'stringify' JSONArray containing all the objects of type JSTabGen extracted from the database
     */
    @JavascriptInterface
    public String searchSimple(final String tabname, final int searchFieldIndex, final String partialVal, final boolean tgCompleteVal) {
        // Same search, with the caller's tgCompleteVal.
        String stringify_TabGen = "";
        try {
            stringify_TabGen = _searchSimple(tabname, searchFieldIndex, partialVal, tgCompleteVal);
        } catch (Exception e) {
            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "searchSimple(String tabname, int fieldIdx, String partialVal, boolean tgCompleteVal)", e);
        }
        return stringify_TabGen;
    }

    /**
     * This method search a TabGen records in the specified 'tabname' filtering
     * on the field specified in the 'searchFieldIndex'.
     * This method order the output records using the field specified by 'orderFieldIndex'.
     * @param tabname (String) A name of table
     * @param searchFieldIndex (int) The field to search
     * @param partialVal (String) The partial value to search for
     * @param orderFieldIndex (int) The ordering index [+n = ASC, -n = DESC]
     * @param limit (int) Specify the maximum number of results
     * @param firstSegmentRecType (TabGenSegment.RecType) Determines the type of segment to retrieve (LIST or DETAIL) associated to the Master record
     * @param tgCompleteVal (boolean) Passed to each JSTabGen to include the complete values
     * @return (String) A 'stringify' JSONArray containing all the objects of type JSTabGen extracted from the database
     */
    private String _search(final String tabname, final int searchFieldIndex, final String partialVal, final int orderFieldIndex, final int limit, TabGenSegment.RecType firstSegmentRecType, final boolean tgCompleteVal) throws Exception {
        // Returned unchanged when the DAO yields null, so the script gets "" rather than "[]".
        String stringify_TabGen = "";

        // The sign of orderFieldIndex picks the direction and its magnitude picks the field. For
        // example, 3 sorts ascending on field 3 and -3 sorts descending on field 3. A value of 0
        // falls into the ascending case with field 0.
        DAOTabGen.SearchOrderType cursorOrder = DAOTabGen.SearchOrderType.ASC;
        if(orderFieldIndex < 0) {
            cursorOrder = DAOTabGen.SearchOrderType.DESC;
        }

        // limit and firstSegmentRecType are forwarded unchanged, and the two trailing arguments
        // are always 0 from this helper.
        ArrayList<TabGen> listTabGen = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
            tabname,
            searchFieldIndex,
            partialVal,
            Math.abs(orderFieldIndex),
            cursorOrder, // order type (ASC, DESC)
            limit,
            firstSegmentRecType, // kind of segment to retrieve for each result (LIST, DETAIL)
            0,
            0
        );

        // Wrapping keeps the DAO's ordering, so the sort chosen above is the order the script sees
        // in the array.
        if(listTabGen!=null){
            ArrayList<JSTabGen> newList = new ArrayList<JSTabGen>(listTabGen.size());
            for (TabGen tabGen : listTabGen) {
                newList.add(new JSTabGen(tabGen, tgCompleteVal));
            }
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            stringify_TabGen = gson.toJson(newList);
        }

        return stringify_TabGen;
    }

    /**
     * This method search a TabGen records in the specified 'tabname' filtering
     * on the field specified in the 'searchFieldIndex'.
     * This method order the output records using the field specified by 'orderFieldIndex'.
     * @param tabname (String) A name of table
     * @param searchFieldIndex (int) The field to search
     * @param partialVal (String) The partial value to search for
     * @param orderFieldIndex (int) The ordering index [+n = ASC, -n = DESC]
     * @param limit (int) Specify the maximum number of results
     * @param firstSegmentRecType (String) Determines the type of segment to retrieve (LIST or DETAIL) associated to the Master record
     * @return (String) A 'stringify' JSONArray containing all the objects of type JSTabGen extracted from the database
     */
    @JavascriptInterface
    public String search(final String tabname, final int searchFieldIndex, final String partialVal, final int orderFieldIndex, final int limit, final String firstSegmentRecType) {
        // The text-to-enum conversion and the search both run inside the try. If the conversion
        // throws on an unrecognised string, the script gets "" and a console message.
        String stringify_TabGen = "";
        try {

            // Gets the segment type starting from its text form param
            TabGenSegment.RecType firstSegmentRecType_Enum = TabGenSegment.getRecTypeFromString(firstSegmentRecType);

            // Fixed tgCompleteVal of false for this overload.
            stringify_TabGen =  _search(tabname, searchFieldIndex, partialVal, orderFieldIndex, limit, firstSegmentRecType_Enum, false);

        } catch (Exception e) {
            printJsExceprion(JSMTabGen.getName(), "search(String tabname, int searchFieldIndex, String partialVal, int orderFieldIndex, int limit, String firstSegmentRecType)", e);
        }

        return stringify_TabGen;
    }

    /**
     * This method search a TabGen records in the specified 'tabname' filtering
     * on the field specified in the 'searchFieldIndex'.
     * This method order the output records using the field specified by 'orderFieldIndex'.
     * @param tabname (String) A name of table
     * @param searchFieldIndex (int) The field to search
     * @param partialVal (String) The partial value to search for
     * @param orderFieldIndex (int) The ordering index [+n = ASC, -n = DESC]
     * @param limit (int) Specify the maximum number of results
     * @param firstSegmentRecType (String) Determines the type of segment to retrieve (LIST or DETAIL) associated to the Master record
     * @param tgCompleteVal (boolean) Passed to each JSTabGen to include the complete values
     * @return (String) A 'stringify' JSONArray containing all the objects of type JSTabGen extracted from the database
     */
    @JavascriptInterface
    public String search(final String tabname, final int searchFieldIndex, final String partialVal, final int orderFieldIndex, final int limit, final String firstSegmentRecType, final boolean tgCompleteVal){
        // Identical to the six-argument search, except that tgCompleteVal comes from the script.
        String stringify_TabGen = "";
        try {

            // Gets the segment type starting from its text form param
            TabGenSegment.RecType firstSegmentRecType_Enum = TabGenSegment.getRecTypeFromString(firstSegmentRecType);

            stringify_TabGen =  _search(tabname, searchFieldIndex, partialVal, orderFieldIndex, limit, firstSegmentRecType_Enum, tgCompleteVal);

        } catch (Exception e) {
            printJsExceprion(JSMTabGen.getName(), "search(String tabname, int searchFieldIndex, String partialVal, int orderFieldIndex, int limit, String firstSegmentRecType, boolean tgCompleteVal)", e);
        }

        return stringify_TabGen;
    }

    /**
     * This method search a TabGen records in the specified 'tabname' with the
     * custom 'where' string param.
     * This method order the output records using the field specified by 'orderFieldIndex'.
     * @param tabname (String) A name of table
     * @param where (String) the custom 'WHERE' clause string
     * @param orderFieldIndex (int) The ordering index [+n = ASC, -n = DESC]
     * @param limit (int) Specify the maximum number of results
     * @param firstSegmentRecType (String) Determines the type of segment to retrieve (LIST or DETAIL) associated to the Master record
     * @param tgCompleteVal (boolean) Passed to each JSTabGen to include the complete values
     * @return (String) A 'stringify' JSONArray containing all the objects of type JSTabGen extracted from the database
     */
    @JavascriptInterface
    public String searchWhere(final String tabname, final String where, final int orderFieldIndex, final int limit, final String firstSegmentRecType, final boolean tgCompleteVal){
        // Pairs a raw where clause with the same sign-encoded ordering as search. The work is done
        // inline rather than through a private helper, and the method also prints timing.
        String stringify_TabGen = "";

        // Start time for both timing messages below. The label tells a completed run
        // ("searchWhere()") from a failed one ("searchWhere() empty").
        long timeSpent = System.currentTimeMillis();

        try {
            // Same rule as _search: -2 means descending on field 2, and 2 means ascending on field
            // 2.
            DAOTabGen.SearchOrderType cursorOrder = DAOTabGen.SearchOrderType.ASC;
            if(orderFieldIndex < 0) {
                cursorOrder = DAOTabGen.SearchOrderType.DESC;
            }

            // The where string is passed unmodified. The segment type string is converted inside
            // the try, so a conversion failure is reported like any DAO error.
            List<TabGen> listTabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
                tabname,
                where,
                Math.abs(orderFieldIndex),
                cursorOrder, // order type (ASC, DESC)
                limit,
                TabGenSegment.getRecTypeFromString(firstSegmentRecType)
            );

            // A null list gives "", and an empty list gives "[]".
            if(listTabGen!=null){
                ArrayList<JSTabGen> newList = new ArrayList<JSTabGen>(listTabGen.size());
                for (TabGen tabGen : listTabGen) {
                    newList.add(new JSTabGen(tabGen, tgCompleteVal));
                }
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                stringify_TabGen = gson.toJson(newList);
            }

            // Reached only when the search and the serialization finished without throwing.
            printTimeSpent(JSMTabGen.getName(), "searchWhere()", timeSpent);

        } catch (Exception e) {
            printJsExceprion(JSMTabGen.getName(), "search(String tabname, int searchFieldIndex, String where, int limit, String firstSegmentRecType, boolean tgCompleteVal)", e);
            // Timing is also printed on failure, labelled "empty" because the result is still "".
            printTimeSpent(JSMTabGen.getName(), "searchWhere() empty", timeSpent);
        }

        return stringify_TabGen;
    }

    /**
     * This method inserts or replace records into the TabGen database.
     * @param jsonListOfJSTabGen (String) JSONArray of JSTabGen objects
     * @return (int) the result counter, starting from -1
     */
    @JavascriptInterface
    public int massiveInsertOrReplace(String jsonListOfJSTabGen){
        // Passing null as tabname keeps each record's own table name; the two-argument overload
        // overrides it only when tabname is non-null.
        return massiveInsertOrReplace(jsonListOfJSTabGen, null);
    }

    /**
     * This method inserts or replace records into the TabGen database.
     * @param jsonListOfJSTabGen (String) JSONArray of JSTabGen objects
     * @param tabname (String) A name of table to assign to this TabGen records
     * @return (int) the result counter, starting from -1
     */
    @JavascriptInterface
    public int massiveInsertOrReplace(String jsonListOfJSTabGen, String tabname){
        // Used only for the Logger.d message at the end, which logs the elapsed milliseconds of
        // the whole batch.
        long timeSpent = System.currentTimeMillis();


        // Building the serializer
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        // Deserialize the array and building an array of JSTabGen
        JSTabGen[] jsTabGen_Items = gson.fromJson(jsonListOfJSTabGen, JSTabGen[].class);

        // Initialize the result
        int tgCount = -1;

        // Gson parsing above runs outside this try, so a malformed string throws from the method
        // instead of being printed here. A null string makes Gson return null; the loop below then
        // throws inside this try, and the result stays -1.
        try {
            // Get the insertOrReplace DAO
            AExtDAOTabGen dao = AppDb.getInstance().getDAOFactory().getDAOTabGen();
            // Both DAOs are fetched once and reused for every item in the batch.
            AExtDAOTabGenSegment daoTabSegment = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment();


            // Iterate each JSTabGen object
            int tgResult;
            boolean isValid;
            // Items are handled in array order, each stored on its own. An exception on any item
            // ends the loop, so later items are not attempted.
            for (JSTabGen jsTabGen : jsTabGen_Items) {

                // Takes the TabGen object
                TabGen tabGen = jsTabGen.getTabGen();

                // Sets and forces the tabname if exists
                if(tabname != null){
                    // A non-null tabname replaces the table name from the JSON for every item. It
                    // is also copied onto the item's first segment further down.
                    tabGen.setTabName(tabname);
                }

                // Reset for every item, so an invalid record is skipped without stopping the loop.
                isValid = true;

                // Validate the TabGen object
                if(tabGen.getTabName().length() <= 0) {
                    // Both checks run even when the first one fails, so an item missing both the
                    // table name and the key prints two errors. The signature in each message
                    // shows which overload the script called.
                    isValid = false;
                    if(tabname == null) {
                        printJsError(JSMTabGen.getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen)", "tabname must be valued.");
                    }else {
                        printJsError(JSMTabGen.getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen, String tabname)", "tabname must be valued.");
                    }
                }

                // Validate the TabGen object
                if(tabGen.getKey().length() <= 0) {
                    // The error label depends only on whether tabname was passed, matching the
                    // overload in use.
                    if(tabname == null) {
                        printJsError(JSMTabGen.getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen)", "key must be valued.");
                    }else {
                        printJsError(JSMTabGen.getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen, String tabname)", "key must be valued.");
                    }
                    isValid = false;
                }

                // Only items with a non-empty table name and key reach the database; skipped items
                // add nothing to the counter.
                if(isValid){

                    // Replacing the record into the database
                    tgResult = dao.massiveInsertOrReplaceRecord(tabGen, true);
                    // The counter starts at -1 and adds every DAO result, so the total is offset
                    // by one. Three stored items that each return 1 give 2, and an input with no
                    // valid items gives -1.
                    tgCount += tgResult;

                    // Retrieves the first segment if exists
                    TabGenSegment firstSegment = tabGen.getTabGenFirstSegment();
                    // The first segment is stored only after its parent row. Its reckey defaults
                    // to the row key when blank, its tabname is forced to the override when one
                    // was given, and its updated flag is cleared to 0. getImage reads that flag to
                    // decide on forceDownload. The segment insert result is not added to the
                    // counter.
                    if(firstSegment != null) {

                        // Check the key
                        if (firstSegment.getReckey() == null || firstSegment.getReckey().isEmpty()){
                            // A null or empty segment reckey takes the parent key; e.g. a row
                            // keyed "A12" with a blank segment reckey stores its segment under
                            // "A12".
                            firstSegment.setReckey(tabGen.getKey());
                        }

                        // Sets tabname
                        if(tabname != null) {
                            firstSegment.setTabname(tabname);
                        }

                        // Not marked as updated
                        firstSegment.setIsUpdated(0);

                        // Inserting the segment linked to the TabGen record
                        daoTabSegment.massiveInsertOrReplaceRecord(firstSegment, true);
                    }

                }

            }

        } catch (Exception e) {

            // Sends the error to the JS console
            if(tabname == null) {
                printJsExceprion(JSMTabGen.getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen)", e);
            }else {
                printJsExceprion(JSMTabGen.getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen, String tabname)", e);
            }
            Logger.e(e);
        }

        Logger.d("massiveInsertOrReplace timeSpent: "+(System.currentTimeMillis()-timeSpent));
        return tgCount;
    }

    /**
     * This method inserts or replace a record into the TabGen database.
     * @param jsonJSTabGen (String) JSTabGen JSON object
     * @return (int) the result of the TabGen insert, -1 if not inserted
     */
    @JavascriptInterface
    public int insertOrReplace(String jsonJSTabGen){

        // Common output message
        int result = -1;

        // Building the serializer
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        // Deserialize the JSTabGen object
        JSTabGen jsTabGen_Item = gson.fromJson(jsonJSTabGen, JSTabGen.class);

        // Gson parsing above sits outside this try, so only failures after deserialization are
        // printed and logged here. A null input string makes jsTabGen_Item null, and the getTabGen
        // call then throws into this handler.
        try {
            // Get the insertOrReplace DAO
            AExtDAOTabGen dao = AppDb.getInstance().getDAOFactory().getDAOTabGen();

            // Takes the TabGen object
            TabGen tabGen = jsTabGen_Item.getTabGen();

            // The two fields are checked independently, so a record missing both prints two errors
            // before -1 is returned.
            boolean isValid = true;

            // Validate the TabGen object
            if(tabGen.getTabName().length() <= 0) {
                isValid = false;
                printJsError(JSMTabGen.getName(), "insertOrReplace(String jsonJSTabGen)", "tabname must be valued.");
            }

            // Validate the TabGen object
            if(tabGen.getKey().length() <= 0) {
                printJsError(JSMTabGen.getName(), "insertOrReplace(String jsonJSTabGen)", "key must be valued.");
                isValid = false;
            }

            // The result is the DAO's value for the row insert only; the segment insert below does
            // not change it.
            if(isValid){
                // Replacing the record into the database
                result = dao.massiveInsertOrReplaceRecord(tabGen, true);

                // Retrieves the first segment if exists
                TabGenSegment firstSegment = tabGen.getTabGenFirstSegment();
                // There is no tabname override here, unlike in the batch insert, so the segment
                // keeps the table name it had in the JSON.
                if(firstSegment != null) {
                    // The segment DAO is fetched only when there is a segment to store.
                    AExtDAOTabGenSegment daoTabSegment = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment();

                    // Check the key
                    if (firstSegment.getReckey() == null || firstSegment.getReckey().isEmpty()){
                        // Same default as the batch insert: a blank reckey becomes the row key,
                        // and the updated flag is then cleared to 0.
                        firstSegment.setReckey(tabGen.getKey());
                    }

                    // Not marked as updated
                    firstSegment.setIsUpdated(0);

                    // Inserting the segment linked to the TabGen record
                    daoTabSegment.massiveInsertOrReplaceRecord(firstSegment, true);
                }
            }

        } catch (Exception e) {

            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "insertOrReplace(String jsonJSTabGen)", e);
            Logger.e(e);
        }

        return result;
    }

    /**
     * Remove the record with the key 'key' in the table 'tabname'
     * @param tabname Table name
     * @param key Record key reference
     * @return the result of the delete, -1 on error
     * @deprecated use {@link JSMTabGen#deleteRecord(String, String)}
     */
    @Deprecated
    @JavascriptInterface
    public int delete(final String tabname, final String key) {
        // Forwards to deleteRecord with two arguments, which also removes the segments sharing the
        // key.
        return deleteRecord(tabname, key);
    }

    /**
     * Remove the record with the key 'key' in the table 'tabname'
     * @param tabname Table name
     * @param key Record key reference
     * @return the result of the delete, -1 on error
     */
    @JavascriptInterface
    public int deleteRecord(final String tabname, final String key) {
        // Defaults deleteFirstSegment to true, so the row and its segments with the same reckey
        // are both removed.
        return deleteRecord(tabname, key, true);
    }

    /**
     * Remove the record with the key 'key' in the table 'tabname'
     * @param tabname Table name
     * @param key Record key reference
     * @param deleteFirstSegment TRUE if the TabGenSegment with the same reckey have to be deleted
     * @return the result of the delete, -1 on error
     */
    @JavascriptInterface
    public int deleteRecord(final String tabname, final String key, final boolean deleteFirstSegment) {
        // Stays -1 when validation fails or any step throws; otherwise it holds the DAO result of
        // the row delete.
        int result = -1;

        try {

            // Trims the parameters
            String tabname_Trimmed = StringUtils.trim(tabname);
            // The StringUtils.trim results, not the raw arguments, are what get validated and
            // passed to both DAOs.
            String key_Trimmed = StringUtils.trim(key);

            boolean isValid = true;

            // Validate the tabname parameter
            if(tabname_Trimmed.length() <= 0) {
                // Both checks run, so a call with two empty inputs prints both errors and deletes
                // nothing.
                isValid = false;
                printJsError(JSMTabGen.getName(), "deleteRecord(String tabname, String key)", "tabname must be valued.");
            }

            // Validate the key parameter
            if(key_Trimmed.length() <= 0) {
                isValid = false;
                printJsError(JSMTabGen.getName(), "deleteRecord(String tabname, String key)", "key must be valued.");
            }

            if(isValid){
                // A fresh TabGen with only the table name and key set is the object handed to the
                // DAO delete.
                TabGen tabGenToDelete = new TabGen();
                tabGenToDelete.setTabName(tabname_Trimmed);
                tabGenToDelete.setKey(key_Trimmed);

                AExtDAOTabGen dao = AppDb.getInstance().getDAOFactory().getDAOTabGen();
                // result reflects only this row delete. The segment delete below runs whatever
                // value this returned, and its own outcome is not reported.
                result = dao.deleteRecord(tabGenToDelete);


                // Segments are removed by the same table name and key that were used for the row.
                if (deleteFirstSegment){
                    // Delete the segments with the specified reckey
                    AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().deleteRecord(tabname_Trimmed, key_Trimmed);
                }
            }

        } catch (Exception e) {

            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "deleteRecord(String tabname, String key)", e);
            Logger.e(e);
        }

        return result;
    }

    /**
     * Remove all the record in the table 'tabname'
     * @param tabname Table name
     * @return >= 0 if the table has been deleted, -1 otherwise
     */
    @JavascriptInterface
    public int deleteTg(final String tabname) {
        // Defaults deleteFirstSegment to true, clearing both the table's rows and its segments.
        return deleteTg(tabname, true);
    }

    /**
     * Remove all the record in the table 'tabname'
     * @param tabname Table name
     * @param deleteFirstSegment TRUE if the TabGenSegment records of the table have to be deleted
     * @return >= 0 if the table has been deleted, -1 otherwise
     */
    @JavascriptInterface
    public int deleteTg(final String tabname, final boolean deleteFirstSegment) {

        // Stays -1 on an empty table name or an exception; otherwise it holds the DAO result of
        // clearing the rows.
        int result = -1;

        try {

            // Trims the parameters
            String tabname_Trimmed = StringUtils.trim(tabname);

            boolean isValid = true;

            // Validate the tabname parameter
            if(tabname_Trimmed.length() <= 0) {
                isValid = false;
                printJsError(JSMTabGen.getName(), "deleteTg(String tabname)", "tabname must be valued.");
            }

            if(isValid){
                AExtDAOTabGen dao = AppDb.getInstance().getDAOFactory().getDAOTabGen();
                // Removes the table's rows first. The segments are cleared afterwards only when
                // requested, and that result is ignored.
                result = dao.deleteTable(tabname_Trimmed);

                if (deleteFirstSegment) {
                    // Delete all the segments of the table
                    AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().deleteTable(tabname_Trimmed);
                }
            }

        } catch (Exception e) {

            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "deleteTg(String tabname)", e);
            Logger.e(e);
        }

        return result;
    }


    /**
     * Return the md5 of the string 'sUrl'
     * @param sUrl (String) Input text
     * @return (String) MD5 of the input param
     */
    private String getLocalFileNameFromUrl(final String sUrl) throws Exception {
        // Hashing the URL gives a stable name, so the same URL always maps to the same local file
        // name.
        String result = com.belsaro.android.lib.util.StringUtils.md5(sUrl);
        return result;
    }

    /**
     * Loads the image referenced by the segment value through AppResources.
     * Absolute paths are returned as they are.
     * @param tabname Table name
     * @param key Row key
     * @param type 1 --> LIST segment, 2 --> DETAIL segment
     * @param index from 1 to 10
     * @return the loaded resource, the absolute path, or an empty string
     */
    @JavascriptInterface
    public String getImage(final String tabname, final String key, final int type, int index) {

        // "" is returned when no segment exists for the table, key and type, or when anything
        // throws.
        String result = "";
        long timeSpent = System.currentTimeMillis();

        // index is clamped to 1..10 before use: 0 or -5 become 1, and 15 becomes 10. The value
        // read is getVal(index - 1), a zero-based slot from 0 to 9.
        if (index <= 0){
            index = 1;
        }

        try{

            if (index > 10){
                index = 10;
            }

            // Build the recType string
            String recTypeStr =  TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST);
            // Any type other than 1 or 2 keeps the LIST default set just before the switch; e.g.
            // type 0 reads the LIST segment.
            switch (type){
                case 1 : recTypeStr =  TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST); break;
                case 2 : recTypeStr =  TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL); break;
            }

            // Get the proper segment from the database
            TabGenSegment tabGenSegment = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().getRecord(tabname, key, recTypeStr);
            // Without a stored segment nothing is loaded, and the result stays "".
            if (tabGenSegment != null){

                // Get the segment value from the corresponding index
                String segmentVal = tabGenSegment.getVal(index - 1);

                boolean appendText = false;
                boolean localImage = true;
                String sLocalFileName = "";
                if (segmentVal.toLowerCase().startsWith("http://") ||
                    segmentVal.toLowerCase().startsWith("https://")){

                    // Remote images get a local name made of the lower-cased segment type string,
                    // "/", and the MD5 of the full URL, e.g. "<type>/<hash>". Each URL therefore
                    // has its own file name per segment type.
                    sLocalFileName = recTypeStr.toLowerCase() + "/" + getLocalFileNameFromUrl(segmentVal);
                    appendText = true;

                } else if (segmentVal.toLowerCase().startsWith("/")){
                    // Absolute path: returned as it is
                    localImage = false;
                }else{
                    // A value that is neither a URL nor an absolute path is prefixed with the
                    // segment's rectype, e.g. "pic.png" becomes rectype + "/pic.png" before
                    // loading.
                    localImage = true;
                    segmentVal = tabGenSegment.getRectype() + "/" + segmentVal;
                }

                // Absolute paths skip AppResources entirely and are returned unchanged.
                if (localImage){

                    if (appendText){
                        // URLs go through load with the hashed local name. A segment whose updated
                        // flag is above 0 turns on forceDownload.
                        result = AppResources.build().load(segmentVal, sLocalFileName)
                                .forceDownload(tabGenSegment.getIsUpdated() > 0)
                                .getResource(true);
                    }else{
                        // Relative names go through loadDefault with the rectype-prefixed path and
                        // the same forceDownload rule.
                        result = AppResources.build().loadDefault(segmentVal)
                                .forceDownload(tabGenSegment.getIsUpdated() > 0 )
                                .getResource(true);
                    }

                }else{
                    // Return the same image path
                    result = segmentVal;
                }

            }


        }catch(Exception e){
            printJsExceprion(JSMTabGen.getName(), "getImage(String jsonJSTabGen, int type, int index)", e);
        }

        // Printed on every path, failures included, with the final result appended to the label.
        printTimeSpent(JSMTabGen.getName(), "getImage() "+result, timeSpent);
        return result;
    }

    /**
     * Check if the image exists locally in the download folder.
     * @param tabname Table name
     * @param key Row key
     * @param type 1 --> LIST segment, 2 --> DETAIL segment
     * @param index from 1 to 10
     * @return Absolute image address, empty string
     */
    @JavascriptInterface
    public String checkLocalImage(String tabname, String key, int type, int index){
        // "" means no usable local file: no segment, a missing file, a file changed within the
        // last five seconds, or an exception.
        String result = "";
        // Read once, outside the try; every candidate path below is built under this folder.
        final String downloadFolder = AppResources.getDownloadFolder();

        // Same 1..10 clamp as getImage: 0 becomes 1, and 12 becomes 10.
        if (index <= 0){
            index = 1;
        }

        try{

            if (index > 10){
                index = 10;
            }

            // Get the proper segment from the database
            AExtDAOTabGenSegment daoTabGenSegment = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment();

            // Build the recType string
            String recTypeStr =  TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST);
            // Types other than 1 and 2 fall back to LIST, as in getImage.
            switch (type){
                case 1 : recTypeStr =  TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST); break;
                case 2 : recTypeStr =  TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL); break;
            }

            TabGenSegment tabGenSegment = daoTabGenSegment.getRecord(tabname, key, recTypeStr);
            if (tabGenSegment != null){
                // Get the segment value from the corresponding index
                String segmentVal = tabGenSegment.getVal(index - 1);

                boolean appendSegmentType = false;
                boolean localImage = true;
                String sLocalFileName = "";
                // Uses the same classification and naming as getImage: URL, absolute path, or name
                // relative to the rectype.
                if (segmentVal.toLowerCase().startsWith("http://") ||
                    segmentVal.toLowerCase().startsWith("https://")){

                    // Same hashed name as getImage; it is lower-cased again when the File is built
                    // below.
                    sLocalFileName = recTypeStr.toLowerCase() + "/" + getLocalFileNameFromUrl(segmentVal);
                    appendSegmentType = true;

                } else if (segmentVal.toLowerCase().startsWith("/")){
                    // Absolute path
                    localImage = false;
                }else{
                    localImage = true;

                    // Relative values get the rectype folder prefix, and the whole path is
                    // lower-cased when the File is built below.
                    segmentVal = tabGenSegment.getRectype() + "/" + segmentVal;
                }

                if (localImage){

                    if (appendSegmentType){
                        // The hashed remote name is looked up directly under the download folder.
                        File file = new File(downloadFolder + "/" + sLocalFileName.toLowerCase());
                        if (file.exists()){
                            // Only accept files not modified in the last 5 seconds
                            long now = System.currentTimeMillis();
                            long lastModified = file.lastModified();
                            long diff = now - lastModified;
                            // A file counts only once it has been unchanged for more than 5000 ms.
                            // A file modified 3000 ms ago gives diff 3000 and result "", while one
                            // modified 8000 ms ago returns its absolute path. A future timestamp
                            // gives a negative diff and is also rejected.
                            if (diff > 5000){
                                result  = file.getAbsolutePath();
                            }
                        }
                    }else{
                        // Relative values resolve to the download folder + "/" + the lower-cased
                        // rectype-prefixed path.
                        File file = new File(downloadFolder + "/" + segmentVal.toLowerCase());
                        if (file.exists()){

                            // Only accept files not modified in the last 5 seconds
                            long now = System.currentTimeMillis();
                            long lastModified = file.lastModified();
                            long diff = now - lastModified;
                            if (diff > 5000){
                                result  = file.getAbsolutePath();
                            }

                        }
                    }

                }else{
                    // Absolute values are looked up under the download folder as well, appended
                    // after "/"; java.io.File collapses the resulting double slash. The same 5000
                    // ms rule applies.
                    File file = new File(downloadFolder + "/" + segmentVal.toLowerCase());
                    if (file.exists()){

                        // Only accept files not modified in the last 5 seconds
                        long now = System.currentTimeMillis();
                        long lastModified = file.lastModified();
                        long diff = now - lastModified;
                        if (diff > 5000){
                            result  = file.getAbsolutePath();
                        }

                    }
                }


            }

        }catch(Exception e){
            printJsExceprion(JSMTabGen.getName(), "checkLocalImage(String jsonJSTabGen, int type, int index)", e);
        }

        return result;
    }

    /**
     * Updates an existing TabGenDef from JSON. Only the description and the twenty DescVal fields
     * are copied onto the stored record, and every other stored field keeps its value. -1 is
     * returned when the table name is empty, no definition exists for it, or anything throws. As
     * in insertOrReplace, Gson parsing runs before the try.
     */
    @JavascriptInterface
    public int updateTgDef(String jsonJSTabGenDef){
        // Common output message
        int result = -1;

        // Building the serializer
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        // Deserialize the JSTabGenDef object
        JSTabGenDef jsTabGenDef_Item = gson.fromJson(jsonJSTabGenDef, JSTabGenDef.class);

        try {

            // A null JSON string makes Gson return null, so this call throws into the handler
            // below and the result stays -1.
            TabGenDef tabGenDef = jsTabGenDef_Item.getTabGenDef();

            boolean isValid = true;

            // Validate the TabGenDef object (use the tabname)
            if(tabGenDef.getTabName().isEmpty()) {
                // An empty table name stops here, before anything is read from the database.
                isValid = false;
                printJsError(JSMTabGen.getName(), "updateTgDef(String jsonJSTabGenDef)", "tabname must be valued.");
            }

            if(isValid){

                AExtDAOTabGenDef dao = AppDb.getInstance().getDAOFactory().getDAOTabGenDef();

                // Using the TabName as key, retrieve the stored record
                TabGenDef record = dao.getRecord(tabGenDef.getTabName());

                // The stored record is the base for the update, so fields not copied below keep
                // their database values.
                if (record != null){

                    // Update record using the value provided in the 'tabGenDef' param
                    record.setTabDesc(tabGenDef.getTabDesc());
                    // Each DescVal is copied as is, so whatever the parsed object holds for a
                    // field, even a property absent from the JSON, overwrites the stored value.
                    record.setDescVal01(tabGenDef.getDescVal01());
                    record.setDescVal02(tabGenDef.getDescVal02());
                    record.setDescVal03(tabGenDef.getDescVal03());
                    record.setDescVal04(tabGenDef.getDescVal04());
                    record.setDescVal05(tabGenDef.getDescVal05());
                    record.setDescVal06(tabGenDef.getDescVal06());
                    record.setDescVal07(tabGenDef.getDescVal07());
                    record.setDescVal08(tabGenDef.getDescVal08());
                    record.setDescVal09(tabGenDef.getDescVal09());
                    record.setDescVal10(tabGenDef.getDescVal10());
                    record.setDescVal11(tabGenDef.getDescVal11());
                    record.setDescVal12(tabGenDef.getDescVal12());
                    record.setDescVal13(tabGenDef.getDescVal13());
                    record.setDescVal14(tabGenDef.getDescVal14());
                    record.setDescVal15(tabGenDef.getDescVal15());
                    record.setDescVal16(tabGenDef.getDescVal16());
                    record.setDescVal17(tabGenDef.getDescVal17());
                    record.setDescVal18(tabGenDef.getDescVal18());
                    record.setDescVal19(tabGenDef.getDescVal19());
                    record.setDescVal20(tabGenDef.getDescVal20());

                    // Update the record into the database
                    result = dao.updateRecord(record, true);

                }else{
                    // Updates never create a definition: an unknown table name only prints
                    // "<tabname> not exists." and returns -1.
                    printJsError(JSMTabGen.getName(), "updateTgDef(String jsonJSTabGenDef)", tabGenDef.getTabName() + " not exists.");
                }
            }

        }catch(Exception e){
            // Sends the error to the JS console
            printJsExceprion(JSMTabGen.getName(), "updateTgDef(String jsonJSTabGenDef)", e);
            Logger.e(e);
        }

        return result;
    }

    /**
     * Notifies the script about the end of a fetchAndStore operation.
     * @param operationId id of the fetchAndStore operation
     * @param result 0 on success, 1 on failure
     */
    private void fetchAndStoreCallback(String operationId, final int result){
        // The current form id is read when this callback runs, not when fetchAndStore was called.
        // It is passed on with the operation id and the status.
        int formIdd = getCurrentFormIdd();
        // result is 0 for success and 1 for failure, as set by fetchAndStore's callbacks. onReturn
        // ignores its values; only onError prints to the JS console.
        AppDataCollectionScript.getInstance().fetchAndStoreCallback(formIdd,  operationId, result, new JSReturnCallBack() {

            @Override
            public void onReturn(int result, boolean flag) {}

            @Override
            public void onError(String sMsg) {
                printJsError(JSMTabGen.getName(), "fetchAndStoreCallback(String operationId, int recCount)", sMsg);
            }
        });
    }

    /**
     * Perform the call to the fetchAndStore remote service to retrieve the remote data and store them in the local database.
     * @param url url to call
     * @param operationId id of the operation, passed back to the script callback
     * @return the result of the fetchAndStore call
     */
    @JavascriptInterface
    public int fetchAndStore(final String url, final String operationId) {
        // Holds whatever AppSyncFetchAndStoreProcess.fetchAndStore returns at once; the outcome of
        // the remote call arrives later through the callback below.
        int result = -1;

        // Both outcomes are posted to the main thread before fetchAndStoreCallback runs, so the
        // script is notified from the main thread whatever thread the sync process calls back on.
        SyncFetchAndStoreCallback syncCallback = new SyncFetchAndStoreCallback() {

            @Override// Force to run on the Main Thread
            public void onSuccess(final String operationId, final int recCount) {

                // Success always passes 0; recCount is not forwarded to the script.
                MUiThread.runOnMainThread(() -> {

                    fetchAndStoreCallback(operationId, 0);

                });

            }

            @Override// Force to run on the Main Thread
            public void onFailure(String statusCode, String error) {

                // Failure passes 1, using the operationId given to fetchAndStore. The status code
                // and error text are then printed on the calling thread, after the post is queued.
                MUiThread.runOnMainThread(() -> {

                    fetchAndStoreCallback(operationId, 1);

                });

                // Prints the error message
                printJsError(JSMTabGen.getName(), "fetchAndStore(String url, String operationId)", statusCode+" "+error);

            }
        };

        // Gets singleton instance & perform the call
        result = AppSyncFetchAndStoreProcess.getInstance().fetchAndStore(url, operationId, syncCallback);

        return result;
    }

    /**
     * Passed as the first argument to every printJsError, printJsExceprion and printTimeSpent call
     * in this class.
     */
    public final static String	getName(){ return "JSMTg"; }

}
