/*
 * Unlike its sibling callbacks it is an abstract class, so callers subclass it. onFailure carries
 * no reason, while on success two booleans and two counts describe what was sent and DataChanged
 * sums up what was received.
 */
package com.belsaro.mdc.android.app.callback.syncprocess;

/**
 * Outcome of a synchronisation. On success it tells whether table data was sent, whether the app
 * bar settings changed, how many answer groups and files were sent, and which received data
 * changed.
 */
public abstract class SyncDataCallback {

    /**
     * What the received data changed: nothing, the lookup tables (tabgen), the questionnaire
     * definitions, or both.
     */
    public enum DataChanged {
        NONE,
        TABGEN,
        DEFINITION,
        BOTH
    }

    public abstract void onSuccess(boolean isSentTableData, boolean isUpdatedAppBarConfig, int sentAnswerGroupsCount, int sentFilesCount, DataChanged dataChanged);

    public abstract void onFailure();
}
