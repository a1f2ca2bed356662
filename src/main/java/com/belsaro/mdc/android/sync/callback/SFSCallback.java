/*
 * Follows one fetch-and-store run named by an operation id, which both ending calls repeat so the
 * listener can match the end to its run.
 */
package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.DataValues;

import java.util.ArrayList;

/**
 * Steps of a fetch-and-store (SyncFetchAndStore): loading starts, records arrive table by table,
 * then onSuccess or onFailure.
 */
public interface SFSCallback {
    void onStartLoadingData();
    void onDbInsertOrUpdate(String tableName, ArrayList<DataValues> records);
    void onSuccess(String operationId);
    void onFailure(String operationId, String message);
}
