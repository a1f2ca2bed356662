/*
 * Plugs the app's storage into a data sync: the outgoing payload is handed back as a string,
 * received records arrive as DataValues lists per table name, and the final call reports whether
 * an update is needed, whether everything was deleted, the tables received and the media count.
 */
package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.DataValues;

import java.util.ArrayList;
import java.util.Set;

/**
 * Steps of a data sync: onGetData supplies the data to send, the onDb* methods apply what the
 * server sent, then onSuccess or onFailure ends it.
 */
public interface SCSyncDataCallback {
    String onGetData();
    void onDbClear();
    void onDbInsertOrUpdate(String tabName, ArrayList<DataValues> recs);
    void onDbDelete(String tabName, ArrayList<DataValues> recs);
    void onFailure(String errMsgTypeOrEmpty, String errMsgOrEmpty);
    void onSuccess(boolean requiredToUpdateApp, boolean deleteAll, String appDownloadUrl, Set<String> listOfTableReceived, int mediaSent);
}
