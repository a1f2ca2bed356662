/*
 * Listener for parsing downloaded sync data. Each record batch arrives as a list of DataValues
 * tagged with its table name.
 */
package com.belsaro.mdc.android.sync;

import java.util.ArrayList;
import java.util.Set;

/**
 * What InputReader reports while it reads sync text: progress, a clear of the database, the
 * records to delete and to insert or update per table, then onSuccess or onFailure.
 */
public interface InputReaderCallBack {
    void onProgress(String tabName, int recNum);
    void onDbClear();
    void onDbDelete(String tabName, ArrayList<DataValues> recs);
    void onDbInsertOrUpdate(String tabName, ArrayList<DataValues> recs);
    void onFailure();
    /**
     * listOfTableReceived holds the names of the tables received. isLastStep is false when another
     * step follows.
     */
    void onSuccess(int sessionId, boolean requiredToUpdateApp, boolean deleteAll, String appDownloadUrl, Set<String> listOfTableReceived, boolean isLastStep);
}
