/*
 * Package-private counterpart of InputReaderCallBack for the tabgen download, without progress
 * reports. onFailure takes an error type and a message whose names say they may be empty strings.
 */
package com.belsaro.mdc.android.sync;

import java.util.ArrayList;
import java.util.Set;

/**
 * Steps of the CMD_TABGEN download: the records of each step, then onSuccess with isLastStep
 * telling whether another step follows.
 */
abstract class SCSyncTabgenCallback {
    abstract void onDbClear();
    abstract void onDbInsertOrUpdate(String tabName, ArrayList<DataValues> recs);
    abstract void onDbDelete(String tabName, ArrayList<DataValues> recs);
    abstract void onFailure(String errMsgTypeOrEmpty, String errMsgOrEmpty);
    abstract void onSuccess(int sessionId, boolean requiredToUpdateApp, boolean deleteAll, String appDownloadUrl, Set<String> listOfTableReceived, boolean isLastStep);
}
