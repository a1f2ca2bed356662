/*
 * Runs one fetch-and-store sync request and stores each batch of received records in the local
 * database. A lazily created singleton delegates to a SyncFetchAndStore subclass and passes it an
 * adapter callback. The adapter counts the records from every onDbInsertOrUpdate batch and writes
 * them through one AppSyncProcessDb. It then forwards success, with the total count, or failure to
 * the caller's optional callback.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.mdc.android.app.callback.syncprocess.SyncFetchAndStoreCallback;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.sync.DataValues;
import com.belsaro.mdc.android.sync.SyncFetchAndStore;
import com.belsaro.mdc.android.sync.callback.SFSCallback;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppSyncFetchAndStoreProcess implements AppConfig.ParamsKeys {

    private static final String TAG = "FETCH_AND_STORE_PROCESS";
    private static final boolean USE_DB_TRANSACTION = false;

    // Instance
    private static AppSyncFetchAndStoreProcess instance;

    /**
     * Creates the instance on first use without locking.
     */
    public static AppSyncFetchAndStoreProcess getInstance() {
        if (instance == null) {
            instance = new AppSyncFetchAndStoreProcess();
        }
        return instance;
    }

    // =============================================================================================================================================================================
    // Constructor

    private AppSyncFetchAndStoreProcess() {

    }


    // =============================================================================================================================================================================
    // SyncFetchAndStore
    private final class SyncFetchAndStoreImpl extends SyncFetchAndStore {

        SyncFetchAndStoreImpl() {
            super();
        }
    }


    /**
     * The shown code never changes returnCode, so the method always returns 0, and results arrive
     * only through the callback.
     */
    public int fetchAndStore(String url, String operationId, final SyncFetchAndStoreCallback callback) {
        Logger.d(TAG, "fetchAndStore start");
        int returnCode = 0;


        final AtomicBoolean bTransactionStarted = new AtomicBoolean(false);

        final AppSyncProcessDb aspDb = new AppSyncProcessDb();
        new SyncFetchAndStoreImpl().fetchAndStore(url, operationId, new SFSCallback() {
            // Counter to count number of records received
            int recCount = 0;

            @Override
            public void onSuccess(String operationId) {
                Logger.d(TAG, "fetchAndStore onSuccess: " + operationId + " recCount " + recCount);
                if (callback!=null) {
                    callback.onSuccess(operationId, recCount);
                }
            }

            @Override
            public void onStartLoadingData() {
                Logger.d(TAG, "fetchAndStore onStartLoadingData");
            }

            @Override
            public void onFailure(String operationId, String message) {
                Logger.d(TAG, "fetchAndStore onFailure: " + operationId + " " + message);
                if (callback!=null) {
                    callback.onFailure(operationId, message);
                }
            }


            @Override
            public void onDbInsertOrUpdate(String tableName, ArrayList<DataValues> arrDataValues) {

                // Runs before the database write, so records count even if the write fails:
                // batches of 10 and 5 give onSuccess a count of 15.
                recCount = recCount + arrDataValues.size();

                // Insert rule
                aspDb.insertOrUpdateDb(tableName, arrDataValues);

            }
        });
        return returnCode;
    }


}
