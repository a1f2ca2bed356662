/*
 * Both methods get back the operation id the caller passed, which lets one callback tell several
 * operations apart.
 */
package com.belsaro.mdc.android.app.callback.syncprocess;

/**
 * Outcome of a fetch-and-store operation: the records stored, or the error, both for the
 * operation id the caller gave.
 */
public interface SyncFetchAndStoreCallback {

    void onSuccess(String operationId, int recCount);

    void onFailure(String operationId, String error);
}
