/*
 * A key/value store for scripts, persisted as ParamTable rows through the AppDb DAO. The category
 * string sets the scope. The global category is shared by everything. The app category has the
 * current idgr appended, so each idgr gets its own namespace. JavaScript setters and the static
 * Java setValue share _setValue. Exceptions are only logged, and getters return "" on a miss or an
 * error.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.ParamTable;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;

@SuppressWarnings(value = {"unused"})
public class JSMCache extends AJSM {


    // Local categories get "_" plus the idgr appended; for example, idgr 12 gives
    // "JS_LOCAL_VAR_12".
    private final static String PARAM_CATEGORY_LOCAL_VAR= "JS_LOCAL_VAR";
    private final static String PARAM_CATEGORY_GLOBAL_VAR = "JS_GLOBAL_VAR";


    // GLOBAL writes to the shared category; APP writes to the category of the idgr current at
    // write time.
    public enum Scope{
        GLOBAL,
        APP
    }


    public JSMCache(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener listener) {
        super(jsEvaluator, frmMdcApp, listener);
    }


    // Deletes every key of one idgr's category; the idgr must equal the one current when the
    // values were written, or nothing matches. Errors are only logged.
    public static void clearLocalCache(int idgr){
        try {
            String paramCategory = PARAM_CATEGORY_LOCAL_VAR + "_" + idgr;
            AppDb.getInstance().getDAOFactory().getDAOParamTable().deleteRecord(paramCategory);
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    public static void clearGlobalCache(){
        try {
            String paramCategory = PARAM_CATEGORY_GLOBAL_VAR;
            AppDb.getInstance().getDAOFactory().getDAOParamTable().deleteRecord(paramCategory);
        } catch (Exception e) {
            Logger.e(e);
        }
    }



    // A scope that is neither GLOBAL nor APP, such as null, writes nothing. APP reads the current
    // idgr at call time, so the value lands in whichever group is current at that moment.
    private static void _setValue(Scope scope, String key, String value) throws Exception{
        String paramCategory;
        if(scope == Scope.GLOBAL){

            paramCategory = PARAM_CATEGORY_GLOBAL_VAR;
            ParamTable param = new ParamTable();
            param.setParamcategory(paramCategory);
            param.setParamname(key);
            param.setParamvalue(value);
            AppDb.getInstance().getDAOFactory().getDAOParamTable().massiveInsertOrReplaceRecord( param, true );

        }else if(scope == Scope.APP){

            int idgr = AppDataCollection.getInstance().getCurrentIdgr();
            paramCategory = PARAM_CATEGORY_LOCAL_VAR + "_" + idgr;
            ParamTable param = new ParamTable();
            param.setParamcategory(paramCategory);
            param.setParamname(key);
            param.setParamvalue(value);
            AppDb.getInstance().getDAOFactory().getDAOParamTable().massiveInsertOrReplaceRecord( param, true );
        }
    }



    // Entry point for Java code; failures go only to Logger, not to the script log.
    public static void setValue(Scope scope, String key, String value) {
        try {
            _setValue(scope, key, value);
        } catch (Exception e) {
            Logger.e(e);
        }
    }



    @JavascriptInterface
    public void setGlobalValue(String key, String value) {
        try {
            _setValue(Scope.GLOBAL, key, value);
        } catch (Exception e) {
            printJsExceprion(getName(), "setGlobalValue(String name, String value)", e);
            Logger.e(e);
        }
    }

    @JavascriptInterface
    public String getGlobalValue(String key) {
        // A missing key and a stored empty value both come back as "", so a script cannot tell
        // them apart.
        String ret = "";
        try {
            String paramCategory = PARAM_CATEGORY_GLOBAL_VAR;

            ParamTable paramTable = AppDb.getInstance().getDAOFactory().getDAOParamTable().getRecord(paramCategory, key);
            if(paramTable!=null){
                ret = StringUtils.trim(paramTable.getParamvalue());
            }

        } catch (Exception e) {
            printJsExceprion(getName(), "getGlobalValue(String name)", e);
            Logger.e(e);
        }
        return ret;
    }



    @JavascriptInterface
    public void setValue(String key, String value) {
        try {
            _setValue(Scope.APP, key, value);
        } catch (Exception e) {
            printJsExceprion(getName(), "setValue(String name, String value)", e);
            Logger.e(e);
        }
    }

    @JavascriptInterface
    public String getValue(String key) {
        String ret = "";
        try {
            String paramCategory;
            // The idgr is read at call time and must match the one used when writing. For example,
            // a value written under idgr 5 and read under idgr 7 is looked up in JS_LOCAL_VAR_7
            // and returns "".
            int idgr = AppDataCollection.getInstance().getCurrentIdgr();
            paramCategory = PARAM_CATEGORY_LOCAL_VAR + "_" + idgr;

            ParamTable paramTable = AppDb.getInstance().getDAOFactory().getDAOParamTable().getRecord(paramCategory, key);
            if(paramTable!=null){
                ret = StringUtils.trim(paramTable.getParamvalue());
            }

        } catch (Exception e) {
            printJsExceprion(getName(), "getValue(String name)", e);
            Logger.e(e);
        }
        return ret;
    }



    // Used as the class label in script log messages.
    public final static String getName() {
        return "JSMCache";
    }

}
