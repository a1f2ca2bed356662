/*
 * Stores and reads ParamTable records through the AppDb DAO layer behind an AppParam singleton,
 * logging and swallowing database exceptions.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.ParamTable;

public class AppParam {

    private static AppParam instance;

    private AppParam() {

    }

    public static AppParam getInstance() {
        if (instance == null)
            instance = new AppParam();
        return instance;
    }

    /**
     * A null param is ignored; failures are only logged, so callers get no error.
     */
    public void setParam(ParamTable param) {
        if (param != null) {
            try {
                AppDb.getInstance().getDAOFactory().getDAOParamTable().massiveInsertOrReplaceRecord(param, true);
            }
            catch (Exception e) {
                Logger.e(e);
            }
        }
    }

    /**
     * Returns null if the lookup throws; the exception is logged.
     */
    public ParamTable getParam(String category, String name) {
        ParamTable res = null;
        try {
            res = AppDb.getInstance().getDAOFactory().getDAOParamTable().getRecord(category, name);
        }
        catch (Exception e) {
            Logger.e(e);
        }
        return res;
    }
}
