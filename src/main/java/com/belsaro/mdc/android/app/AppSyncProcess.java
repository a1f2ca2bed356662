package com.belsaro.mdc.android.app;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.debugdb.DebugDB;
import com.belsaro.mdc.android.advancedfeatures.beacon.config.BeaconParams;
import com.belsaro.mdc.android.advancedfeatures.location.config.LocationParams;
import com.belsaro.mdc.android.app.callback.syncprocess.ActivationCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.CallServerScriptFunctionCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.ChangePasswordCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.LoginCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.RegisterCmdCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SignupCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.UpdateUserProfileCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.UserStatusCallback;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelEnableBluetoothCallback;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.IncludedLibFile;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.eventbus.SyncEvent;
import com.belsaro.mdc.android.script.js.JSMCache;
import com.belsaro.mdc.android.store.dao.AExtDAOQuestionnaires;
import com.belsaro.mdc.android.store.dao.AExtDAOTabGenSegment;
import com.belsaro.mdc.android.sync.DataValues;
import com.belsaro.mdc.android.sync.SyncClient;
import com.belsaro.mdc.android.sync.callback.SCActivationCallback;
import com.belsaro.mdc.android.sync.callback.SCCallServerScriptFunctionCallback;
import com.belsaro.mdc.android.sync.callback.SCChangePasswordCallback;
import com.belsaro.mdc.android.sync.callback.SCLoginCompleteCallback;
import com.belsaro.mdc.android.sync.callback.SCRegisterCmdCallback;
import com.belsaro.mdc.android.sync.callback.SCSignupCompleteCallback;
import com.belsaro.mdc.android.sync.callback.SCSyncDataCallback;
import com.belsaro.mdc.android.sync.callback.SCUpdateUserProfileCallback;
import com.belsaro.mdc.android.sync.callback.SCUserStatusCallback;
import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;
import com.belsaro.mdc.android.sync.model.RedirectActivation;
import com.belsaro.mdc.android.sync.model.RedirectLogin;
import com.belsaro.mdc.android.sync.model.RedirectSignup;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;
import com.belsaro.mdc.android.sync.model.UserProfile;
import com.belsaro.mdc.android.sync.model.UserStatus;
import com.belsaro.mdc.android.util.BeepUtil;
import com.belsaro.mdc.android.util.DateTimeUtil;
import com.belsaro.mdc.android.util.HumansUtil;
import com.belsaro.mdc.android.util.ValidationUtil;
import com.belsaro.mdc.android.util.callback.FinishCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * This is the main class that handles the synchronization operations. It also
 * contains the public entry points to manage the backend connectivity etc
 */
public class AppSyncProcess implements AppConfig.ParamsKeys {

    private static final String TAG = "SYNC_PROCESS";

    public static final String AUTH_PROVIDER_MDC = "";
    public static final String AUTH_PROVIDER_FACEBOOK = "FACEBOOK";
    public static final String AUTH_PROVIDER_GOOGLE = "GOOGLE";
    public static final String AUTH_PROVIDER_MICROSOFT = "MICROSOFT";

    // Static variables
    private static AppSyncProcess instance;
    private static final AtomicBoolean mSyncDataRunning = new AtomicBoolean(false);

    // Variables
    private boolean mConfigEnableAppBarBeforeSync = false;
    private ArrayList<IncludedLibFile> mListOfMdcGlobalScriptAndResources = null;
    private boolean mIsPlayAlarm = false;

    // Internal class
    private final class SyncClientImpl extends SyncClient{ }

    /**
     * Create a new instance of class
     */
    private AppSyncProcess(){
        mListOfMdcGlobalScriptAndResources = new ArrayList<>();
    }

    /**
     * Retrieves the instance of class
     * @return AppSyncProcess
     */
    public static AppSyncProcess getInstance(){
        // This lazy init is not synchronized, so getInstance should be called from a single
        // thread.
        if (instance == null) {
            instance = new AppSyncProcess();
        }
        return instance;
    }

    /**
     * Check if a Sync data operation is running
     * @return true/false
     */
    public boolean isSyncDataRunning(){
        return mSyncDataRunning.get();
    }

    /**
     * Check if a session token exists
     * @return true / false
     */
    public boolean sessionTokenExists(){
        SyncClientImpl syncClient = new SyncClientImpl();
        return syncClient.sessionTokenExists();
    }

    /**
     * Authenticate the device using the temporary token available on the server
     * @param token Temporary token
     * @param callback Callback function
     */
    public void activationByToken(final String token, final ActivationCallback callback){

        final AppLogin appLogin = AppLogin.getInstance();
        new SyncClientImpl().activationByToken(

                token,
                appLogin.getLastLoggedServerUser(),
                appLogin.getConnectionParams().getLastUpdatedTs(),

                new SCActivationCallback() {
                    @Override
                    public void onRedirectSuccess(RedirectActivation redirectActivation) {
                        appLogin.setConnectionParams(redirectActivation.getServerUrl(), redirectActivation.getServerArea());
                    }
                    @Override
                    public void onLoginSuccess(Login login) {
                        appLogin.setUserParams(login.getUserProfile().getUserName(), login.getUserProfile().getPwd());
                        // The activation token is stored so later logins can pass it back to the
                        // server.
                        appLogin.setActivated(AppLogin.ActivationType.TOKEN, token);
                        appLogin.login(AppLogin.LoginMethod.B2B);
                        appLogin.setRememberMe(true);

                        appLogin.setUserParamsExtName(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getName() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtSurname(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getSurname() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtEmail(getUserEmail(login.getUserProfile()));
                        appLogin.setUserParamsExtPhoto(login.getUserProfile().getB64profilePhoto());

                        callback.onSuccess();

                    }
                    @Override
                    public void onFailure(String status, String error) {
                        callback.onFailure(status, error);
                    }
                });

    }

    /**
     * Authenticate the device using the SmartVodafone app credentials
     */
    public void activationSmartVodafone(final String serverUserTmp,
                                        final String serverPwdTmp,
                                        final ActivationCallback callback){

        final AppLogin appLogin = AppLogin.getInstance();

        new SyncClientImpl().activationSmartVodafone(

                serverUserTmp,
                serverPwdTmp,
                appLogin.getLastLoggedServerUser(),
                appLogin.getConnectionParams().getLastUpdatedTs(),

                new SCActivationCallback() {
                    @Override
                    public void onRedirectSuccess(RedirectActivation redirectActivation) {
                        appLogin.setConnectionParams(redirectActivation.getServerUrl(), redirectActivation.getServerArea());
                    }
                    @Override
                    public void onLoginSuccess(Login login) {
                        appLogin.setUserParams(login.getUserProfile().getUserName(), login.getUserProfile().getPwd());
                        // This activation has no real token, so a dash is stored in its place.
                        appLogin.setActivated(AppLogin.ActivationType.TOKEN, "-");
                        appLogin.login(AppLogin.LoginMethod.B2B);
                        appLogin.setRememberMe(true);

                        appLogin.setUserParamsExtName(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getName() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtSurname(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getSurname() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtEmail(getUserEmail(login.getUserProfile()));
                        appLogin.setUserParamsExtPhoto(login.getUserProfile().getB64profilePhoto());

                        callback.onSuccess();

                    }
                    @Override
                    public void onFailure(String status, String error) {
                        callback.onFailure(status, error);
                    }
                });
    }

    /**
     * Authenticate the device using the G-Products app credentials
     */
    public void activationGProducts(final String serverUserTmp,
                                    final String serverPwdTmp,
                                    final ActivationCallback callback){

        final AppLogin appLogin = AppLogin.getInstance();

        new SyncClientImpl().activationGProducts(

                serverUserTmp,
                serverPwdTmp,
                appLogin.getLastLoggedServerUser(),
                appLogin.getConnectionParams().getLastUpdatedTs(),

                new SCActivationCallback() {
                    @Override
                    public void onRedirectSuccess(RedirectActivation redirectActivation) {
                        appLogin.setConnectionParams(redirectActivation.getServerUrl(), redirectActivation.getServerArea());
                    }
                    @Override
                    public void onLoginSuccess(Login login) {
                        appLogin.setUserParams(login.getUserProfile().getUserName(), login.getUserProfile().getPwd());
                        appLogin.setActivated(AppLogin.ActivationType.TOKEN, "-");
                        appLogin.login(AppLogin.LoginMethod.B2B);
                        appLogin.setRememberMe(true);

                        appLogin.setUserParamsExtName(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getName() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtSurname(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getSurname() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtEmail(getUserEmail(login.getUserProfile()));
                        appLogin.setUserParamsExtPhoto(login.getUserProfile().getB64profilePhoto());

                        callback.onSuccess();

                    }
                    @Override
                    public void onFailure(String status, String error) {
                        callback.onFailure(status, error);
                    }
                });
    }

    /**
     * Register the CM ID
     */
    public void cmRegister(final RegisterCmdCallback callback){

        final AppLogin appLogin = AppLogin.getInstance();
        final AppLogin.ConnectionParams connectionParams = appLogin.getConnectionParams();
        final AppLogin.UserParams userParams = appLogin.getUserParams();

        String cmRegId = AppConfig.getInstance().getStringValue("cmregisterid");

        new SyncClientImpl().registerCmId(

                connectionParams.getServerBaseUrl(),
                connectionParams.getServerArea(),
                userParams.getServerUser(),
                cmRegId,

                new SCRegisterCmdCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }
                    @Override
                    public void onFailure(String error) {
                        callback.onFailure();
                    }
                });
    }

    /**
     * Synch data with the backend server
     * @Param frmModel Reference of the active form
     * @Param callback Callback function
     */
    public boolean syncData(FrmModel frmModel, SyncDataCallback callback){
        // Only the full sync types check free space. The send-only and get-only variants skip the
        // check.
        if (checkFreeSpace()){
            return _syncData(frmModel, SyncClient.SyncType.SYNC_DATA, callback);
        }else{
            String message = frmModel.getResources().getString(R.string.msgNotEnoughFreeSpaceToSync);
            String title = frmModel.getResources().getString(com.belsaro.android.lib.R.string.ok);
            frmModel.showDialog(message, title);
            return false;
        }
    }

    /**
     * Synch data with the backend server
     * @Param frmModel Reference of the active form
     * @Param callback Callback function
     */
    public boolean syncDataAll(FrmModel frmModel, SyncDataCallback callback){
        if (checkFreeSpace()){
            return _syncData(frmModel, SyncClient.SyncType.SYNC_DATA_ALL, callback);
        }else{
            String message = frmModel.getResources().getString(R.string.msgNotEnoughFreeSpaceToSync);
            String title = frmModel.getResources().getString(com.belsaro.android.lib.R.string.ok);
            frmModel.showDialog(message, title);
            return false;
        }
    }

    /**
     * Synch data with the backend server (sync only data)
     * @Param frmModel Reference of the active form
     * @Param callback Callback function
     */
    public boolean syncDataSendDataOnly(FrmModel frmModel, SyncDataCallback callback){
        return _syncData(frmModel, SyncClient.SyncType.SYNC_DATA_SEND_DATA_ONLY, callback);
    }

    /**
     * Synch data with the backend server (sync only media)
     * @Param frmModel Reference of the active form
     * @Param callback Callback function
     */
    public boolean syncDataSendMediaOnly(FrmModel frmModel, SyncDataCallback callback){
        return _syncData(frmModel, SyncClient.SyncType.SYNC_DATA_SEND_MEDIA_ONLY, callback);
    }

    /**
     * Synch data with the backend server (sync only data)
     * @Param callback Callback function
     */
    public boolean syncDataGetDataOnly(SyncDataCallback callback){
        return _syncData(null, SyncClient.SyncType.SYNC_DATA_GET_DATA_ONLY, callback);
    }

    /**
     * Change password of the current user
     * @Param serverUser Login of the current user
     * @Param serverPwd Passwrod of the current user
     * @Param serverPwdNew New password for the current user
     * @Param callback Callback function
     */
    public void changePassword(String serverUser, String serverPwd, String serverPwdNew, final ChangePasswordCallback callback){

        final AppLogin.ConnectionParams connectionParams = AppLogin.getInstance().getConnectionParams();

        new SyncClientImpl().changePassword(

                connectionParams.getServerBaseUrl(),
                serverUser,
                serverPwd,
                serverPwdNew,

                new SCChangePasswordCallback() {
                    @Override
                    public void onFailure(String status, String error) {
                        callback.onFailure(status, error);
                    }
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }
                });

    }

    /**
     * Retrieves the status of the current user
     * @Param callback Callback function
     */
    public void getUserStatus(final UserStatusCallback callback){

        // Retrive connection params
        final AppLogin.ConnectionParams connectionParams = AppLogin.getInstance().getConnectionParams();

        // Execute sync operation
        new SyncClientImpl().getUserStatus(

                connectionParams.getServerBaseUrl(),
                new SCUserStatusCallback() {
                    @Override
                    public void onSuccess(UserStatus userStatus) {
                        callback.onSuccess(userStatus);
                    }
                    @Override
                    public void onFailure(String status, String error) {
                        callback.onFailure(status, error);
                    }
                });
    }

    /**
     * Retrieves the free disk space availavble on the device
     * @return Returns the free disk spece in Mb
     */
    private long getFreeDiskSpace() {
        long freeSpaceInMb = 0;
        try{
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            long freeBytesInSystemSize = statFs.getAvailableBytes();
            // This is integer division, so the result is rounded down. For example, 5,500,000
            // bytes gives 5 Mb.
            freeSpaceInMb = (freeBytesInSystemSize/1024/1024);
        }catch (Exception e){
            Logger.e(e);
        }
        return freeSpaceInMb;
    }

    /**
     * Check if the device have enought free disk sspace for the sync operation
     * @return true if the free disk space is above the minimum value than "minfreespacetosync" config parameter
     */
    private boolean checkFreeSpace(){
        boolean hasEnoughtFreeSpace = true;
        int configMinFreeSpaceToSyncMb = AppConfig.getInstance().getIntValue("minfreespacetosync");
        // A minimum of 0 or less turns the check off. If StatFs fails, free space reads as 0 Mb,
        // which blocks the sync whenever a minimum is set.
        if (configMinFreeSpaceToSyncMb > 0){
            long freeSpaceInMB = getFreeDiskSpace();
            Logger.d(TAG, "checkFreeSpace: " + freeSpaceInMB + " Mb");
            hasEnoughtFreeSpace = (freeSpaceInMB >= (long)configMinFreeSpaceToSyncMb);
        }
        return hasEnoughtFreeSpace;
    }

    /**
     * Synch data with the backend server
     * @Param frmModel Reference of the active form
     * @Param syncType Sync type
     * @Param callback Callback function
     */
    private boolean _syncData(final FrmModel frmModel, final SyncClient.SyncType syncType, final SyncDataCallback callback){


        // compareAndSet both checks and claims the sync slot in one atomic step, so two callers
        // that race here can never both start a sync. Every exit path after this point must call
        // mSyncDataRunning.set(false), otherwise every later sync is refused and returns false.
        if(!mSyncDataRunning.compareAndSet(false, true)){

            Logger.d(TAG, "AppSyncProcess._syncData sync skip already running  (syncType " + SyncClient.SyncType.nameOf(syncType) + ")");
            return false;

        }else{

            Logger.d(TAG, "AppSyncProcess._syncData start (syncType " + SyncClient.SyncType.nameOf(syncType) + ")");

            // Set start time
            final long timeStart = System.currentTimeMillis();

            // Notify the start of the sync
            EventBus.getDefault().post(new SyncEvent(1));

            // Reset the state kept during the sync operation
            mConfigEnableAppBarBeforeSync =  AppConfig.getInstance().getBooleanValue("guicustomenableappbar");
            mListOfMdcGlobalScriptAndResources.clear();
            mIsPlayAlarm = false;

            final ArrayList<Integer> listOfIdgrSended = new ArrayList<>();
            final ArrayList<Integer> listOfIdqSended = new ArrayList<>();

            final AppSyncProcessDb aspDb = new AppSyncProcessDb();
            final Set<String> listOfTabgenPlayAlarm = aspDb.getTabgenListPlayAlarm();
            final AppLogin appLogin = AppLogin.getInstance();
            final AppLogin.ConnectionParams connectionParams = appLogin.getConnectionParams();
            final AppLogin.UserParams userParams = appLogin.getUserParams();
            final boolean lastSyncDone = AppConfig.getInstance().getBooleanValue("lastsyncdone");
            final String deviceId = App.getInstance().getDeviceId_2();

            // Verify the connection availability
            if (!App.getInstance().isNetworkAvailable()){

                // Show the error message
                Logger.d(TAG, "_syncData.onFailure status: " + "network connection unavailable");
                // The network check runs only after the running flag is claimed, so this early
                // return has to release the flag and post the end event itself.
                syncDataEndKO("Network connection unavailable", syncType, callback);

                persistUsageData();

                mSyncDataRunning.set(false);
                // Notify the end of the sync
                EventBus.getDefault().post(new SyncEvent(2));

                return false;
            }

            // Determine the type of data manager that will be used to update the database
            final boolean dbTxnMode = syncType != SyncClient.SyncType.SYNC_DATA_GET_DATA_ONLY ? true : false;
            // This flag is always the inverse of dbTxnMode. GET_DATA_ONLY holds received rows in
            // memory and writes them in a single transaction once the server reports success.
            final boolean updateDbAtTheEndOfSync = syncType == SyncClient.SyncType.SYNC_DATA_GET_DATA_ONLY ? true : false;

            // Sync data
            new SyncClientImpl().syncData(

                    connectionParams.getServerBaseUrl(),
                    connectionParams.getServerArea(),
                    userParams.getServerUser(),
                    deviceId,
                    syncType,
                    lastSyncDone,

                    new SCSyncDataCallback() {

                        // These maps are keyed by table name. Apart from the insert rows added
                        // to the delete map, a table that arrives twice keeps only its last list.
                        private final HashMap<String, ArrayList<DataValues>> hmInsDbVals = new HashMap<>();
                        private final HashMap<String, ArrayList<DataValues>> hmDelDbVals = new HashMap<>();

                        @Override
                        public String onGetData() {
                            Logger.d(TAG, "_syncData.onGetData");
                            AppSyncProcessDb.UnloadData unloadData = aspDb.unloadData();

                            // Save the IDGR sent
                            listOfIdgrSended.addAll(unloadData.getListOfIdgrSended());

                            // Save the IdQ from the associated questionnaires
                            listOfIdqSended.addAll(unloadData.getListOfIdqSended());

                            // Start database transaction
                            if (dbTxnMode){
                                Logger.d(TAG, "_syncData.beginTransaction");
                                AppDb.getInstance().getSqliteDb().beginTransaction();
                            }

                            return unloadData.getData();
                        }
                        @Override
                        public void onDbClear() {
                            Logger.d(TAG, "_syncData.onDbClear");
                            // The alarm set is cleared when the server asks for a database clear,
                            // so no alarm sound can be triggered for the rest of this sync.
                            listOfTabgenPlayAlarm.clear();
                            aspDb.clearDb();
                        }
                        @Override
                        public void onDbInsertOrUpdate(String dbTableName, ArrayList<DataValues> list) {

                            Logger.d(TAG, "_syncData.onDbInsertOrUpdate " + dbTableName + " " + list.size() + " records");

                            long timeStart = System.currentTimeMillis();

                            // Insert/update the record in the database.
                            if (updateDbAtTheEndOfSync){

                                // Cache the records so we can apply the changes to the database at the end of the sync operation
                                hmInsDbVals.put(dbTableName, list);
                                // In cache mode the insert list is also added to the delete map.
                                // onSuccess then deletes those rows before re-inserting them,
                                // which turns the insert into a full replace.
                                ArrayList<DataValues> delList = hmDelDbVals.get(dbTableName);
                                if (delList == null){
                                    hmDelDbVals.put(dbTableName, list);
                                }else{
                                    ArrayList<DataValues> mergedList = new ArrayList<>(delList);
                                    mergedList.addAll(list);
                                    hmDelDbVals.put(dbTableName, mergedList);
                                }

                            }else{

                                // If we don't use the main transaction, then it is important that we start a new transaction
                                // for each table. In this way the data will be saved (call setTransactionSuccessful) and we can
                                // avoid data loss.
                                if (!dbTxnMode){
                                    AppDb.getInstance().getSqliteDb().beginTransaction();
                                }

                                // Update database
                                aspDb.insertOrUpdateDb(dbTableName, list);

                                // Close the single table transaction
                                if (!dbTxnMode){
                                    AppDb.getInstance().getSqliteDb().setTransactionSuccessful();
                                    AppDb.getInstance().getSqliteDb().endTransaction();
                                }

                            }

                            // The script and tabgen checks run for every received batch, whether
                            // the rows were written directly or cached.
                            if (dbTableName.equals(AppDb.TABLE_SCRIPTS.getName())){

                                // Keep the list of global script that need to be downloaded
                                // Don't download resource now, we don't know if the sync operation was completed successfully
                                for (DataValues item : list) {
                                    String includedLibFilesJson = item.getStringValue("custom1");
                                    int liCallFrom = item.getIntValue("type");
                                    // Only rows whose type is 300 and whose custom1 is not empty
                                    // carry a JSON list of global scripts and resources. Invalid
                                    // JSON is logged and skipped, so the sync does not fail
                                    // because of it.
                                    if (liCallFrom == 300 && !includedLibFilesJson.isEmpty()){
                                        try{
                                            Gson gson = new Gson();
                                            IncludedLibFile[] screptAndResources = gson.fromJson(includedLibFilesJson, IncludedLibFile[].class);
                                            if (screptAndResources != null){
                                                if (screptAndResources.length > 0){
                                                    // These files are only collected here. They are
                                                    // downloaded after the sync succeeds, so a failed
                                                    // sync does not leave newly downloaded files behind.
                                                    Collections.addAll(mListOfMdcGlobalScriptAndResources, screptAndResources);
                                                }
                                            }
                                        }catch (Exception e){
                                            Logger.e(e);
                                        }
                                    }
                                }

                            }else if (dbTableName.equals(AppDb.TABLE_TABGEN.getName())){

                                // Once one tabgen row matches an alarm table, scanning stops for
                                // the rest of the sync. The check is also skipped when no tabgen
                                // is configured to play an alarm.
                                if (!mIsPlayAlarm){
                                    if (!listOfTabgenPlayAlarm.isEmpty()) {
                                        for (DataValues item : list) {

                                            // Get the tabgen name
                                            String tabgenName = item.getStringValue("tabname");

                                            // Verify if the tabgen name exist in the Hash map
                                            if (listOfTabgenPlayAlarm.contains(tabgenName)) {
                                                mIsPlayAlarm = true;
                                                break;
                                            }

                                        }
                                    }
                                }
                            }

                            Logger.d(TAG, "_syncData.onDbInsertOrUpdate " + dbTableName + " timespent " + (System.currentTimeMillis() -timeStart));
                        }
                        @Override
                        public void onDbDelete(String dbTableName, ArrayList<DataValues> list) {

                            Logger.d(TAG, "_syncData.onDbDelete " + dbTableName + " " + list.size() + " using cache: " + updateDbAtTheEndOfSync);

                            // Delete the record
                            if (updateDbAtTheEndOfSync){

                                // Cache the records so we can apply the changes to the database at the end of the sync operation
                                hmDelDbVals.put(dbTableName, list);

                            }else{

                                // If we don't use the main transaction, then it is important that we start a new transaction
                                // for each table. In this way the data will be saved (call setTransactionSuccessful) and we can
                                // avoid data loss.
                                if (!dbTxnMode){
                                    AppDb.getInstance().getSqliteDb().beginTransaction();
                                }

                                // Update database
                                aspDb.deleteDb(dbTableName, list);

                                // Close the single table transaction
                                if (!dbTxnMode){
                                    AppDb.getInstance().getSqliteDb().setTransactionSuccessful();
                                    AppDb.getInstance().getSqliteDb().endTransaction();
                                }

                            }

                        }
                        @Override
                        public void onSuccess(boolean isRequiredToUpdateApp, boolean isSentAllData, String appDownloadUrl, Set<String> listOfTableReceived, int fileSendedCount) {

                            Logger.d(TAG, "_syncData.onSuccess timespent " + HumansUtil.humanTimeMillis((System.currentTimeMillis() - timeStart)));

                            // Update the database using the cache if has been filled
                            if (updateDbAtTheEndOfSync){
                                // Deletes run before inserts so that rows cached as both a
                                // deletion and an insertion end up holding the new values. Map
                                // iteration order does not matter because each step covers one
                                // table at a time.
                                if (!hmInsDbVals.isEmpty() || !hmDelDbVals.isEmpty()){

                                    long timeStartForDb = System.currentTimeMillis();

                                    // Single transaction for all database update
                                    if (!dbTxnMode){
                                        AppDb.getInstance().getSqliteDb().beginTransaction();
                                    }

                                    // Delete all records from database
                                    for (String nameTable : hmDelDbVals.keySet()) {
                                        ArrayList<DataValues> list = hmDelDbVals.get(nameTable);
                                        aspDb.deleteDb(nameTable, list);
                                    }

                                    // Replace all record into database
                                    for (String nameTable : hmInsDbVals.keySet()) {
                                        ArrayList<DataValues> list = hmInsDbVals.get(nameTable);
                                        aspDb.insertOrUpdateDb(nameTable, list);
                                    }

                                    // We are finish with the transaction. The data will be saved into the database.
                                    if (!dbTxnMode){
                                        AppDb.getInstance().getSqliteDb().setTransactionSuccessful();
                                        AppDb.getInstance().getSqliteDb().endTransaction();
                                    }

                                    Logger.d(TAG, "_syncData.onSuccess db timespent " + HumansUtil.humanTimeMillis((System.currentTimeMillis() -timeStartForDb)));

                                }
                            }

                            // Download the TG1 image
                            long timeStartImage = System.currentTimeMillis();
                            // When the main transaction is used, it stays open during the image
                            // and script downloads. A download failure rolls it back, so received
                            // data is committed only if every resource also downloaded.
                            downloadTgS1Image(new FinishCallback() {
                                @Override
                                public void onFinish(boolean downloadOk) {

                                    Logger.d(TAG, "_syncData.onSuccess downloadTgS1Image timespent " + HumansUtil.humanTimeMillis((System.currentTimeMillis() -timeStartImage)));

                                    if (downloadOk){

                                        if (!mListOfMdcGlobalScriptAndResources.isEmpty()){

                                            long timeStartGlobalResScript = System.currentTimeMillis();

                                            // Download the Global resources and script
                                            downloadGlobalScriptAndResources(mListOfMdcGlobalScriptAndResources, new FinishCallback() {
                                                @Override
                                                public void onFinish(boolean downloadOk) {

                                                    Logger.d(TAG, "_syncData.onSuccess downloadGlobalScriptAndResources timespent " + HumansUtil.humanTimeMillis((System.currentTimeMillis() -timeStartGlobalResScript)));

                                                    long timeStartForEndTransaction = System.currentTimeMillis();
                                                    if (downloadOk){

                                                        // Commit and close the main database transaction
                                                        boolean transactionDone = true;
                                                        // setTransactionSuccessful can throw, for example
                                                        // when no transaction is open. transactionDone
                                                        // starts out false so that such an error sends the
                                                        // sync down the KO path. endTransaction runs in
                                                        // finally so the transaction is always closed.
                                                        if (dbTxnMode){
                                                            transactionDone = false;
                                                            try{
                                                                Logger.d(TAG, "_syncData.onSuccess.setTransactionSuccessful 1");
                                                                AppDb.getInstance().getSqliteDb().setTransactionSuccessful();
                                                                transactionDone = true;
                                                                Logger.d(TAG, "_syncData.onSuccess.setTransactionSuccessful 1 done, transactioDone = " + transactionDone);
                                                            }catch (Exception e){
                                                                Logger.e(e);
                                                            }finally{
                                                                try{
                                                                    Logger.d(TAG, "_syncData.onSuccess.endTransaction 1");
                                                                    AppDb.getInstance().getSqliteDb().endTransaction();
                                                                    Logger.d(TAG, "_syncData.onSuccess.endTransaction 1 done, transactioDone = " + transactionDone);
                                                                }catch (Exception e){
                                                                    Logger.e(e);
                                                                }
                                                            }
                                                        }

                                                        // All transaction operations completed without any error? Perform standard sync post processing method
                                                        if (transactionDone){
                                                            // mIsPlayAlarm is read only at this point, after all
                                                            // tabgen batches have been processed.
                                                            syncDataEndOK(frmModel, mIsPlayAlarm, isSentAllData, listOfTableReceived, listOfIdqSended, listOfIdgrSended, fileSendedCount, syncType, callback);
                                                        }else{
                                                            syncDataEndKO("_syncData.onSuccess.endTransaction.transactionDone = false", syncType, callback);
                                                        }

                                                        persistUsageData();

                                                        // Unlock boolean
                                                        mSyncDataRunning.set(false);

                                                        // Notify the end of the sync
                                                        EventBus.getDefault().post(new SyncEvent(2));

                                                    }else{

                                                        // End the database transaction
                                                        if (dbTxnMode){
                                                            // Calling endTransaction without
                                                            // setTransactionSuccessful rolls back everything
                                                            // received and written during this sync.
                                                            try{
                                                                Logger.d(TAG, "_syncData.onSuccess.endTransaction 2");
                                                                AppDb.getInstance().getSqliteDb().endTransaction();
                                                                Logger.d(TAG, "_syncData.onSuccess.endTransaction 2 done");
                                                            }catch (Exception e){
                                                                Logger.e(e);
                                                            }
                                                        }

                                                        // Operation failed during download Global GR
                                                        syncDataEndKO("Download lib error", syncType, callback);

                                                        persistUsageData();

                                                        // Unlock boolean
                                                        mSyncDataRunning.set(false);

                                                        // Notify the end of the sync
                                                        EventBus.getDefault().post(new SyncEvent(2));

                                                    }

                                                    Logger.d(TAG, "_syncData.onSuccess complete sync operation timespent " + HumansUtil.humanTimeMillis((System.currentTimeMillis() -timeStartForEndTransaction)));
                                                }
                                            });

                                        }else{

                                            long timeStartForEndTransaction = System.currentTimeMillis();

                                            // Commit and close the main database transaction
                                            boolean transactionDone = true;
                                            if (dbTxnMode){
                                                transactionDone = false;
                                                try{
                                                    Logger.d(TAG, "_syncData.onSuccess.setTransactionSuccessful 3");
                                                    AppDb.getInstance().getSqliteDb().setTransactionSuccessful();
                                                    transactionDone = true;
                                                    Logger.d(TAG, "_syncData.onSuccess.setTransactionSuccessful 3 done, transactioDone = " + transactionDone);
                                                }catch (Exception e){
                                                    Logger.e(e);
                                                }finally{
                                                    try{
                                                        Logger.d(TAG, "_syncData.onSuccess.endTransaction 3");
                                                        AppDb.getInstance().getSqliteDb().endTransaction();
                                                        Logger.d(TAG, "_syncData.onSuccess.endTransaction 3 done, transactioDone = " + transactionDone);
                                                    }catch (Exception e){
                                                        Logger.e(e);
                                                    }
                                                }
                                            }

                                            // All transaction operations completed without any error? Perform standard sync post processing method
                                            if (transactionDone){
                                                syncDataEndOK(frmModel, mIsPlayAlarm, isSentAllData, listOfTableReceived, listOfIdqSended, listOfIdgrSended, fileSendedCount, syncType, callback);
                                            }else{
                                                syncDataEndKO("_syncData.onSuccess.endTransaction.transactionDone = false", syncType, callback);
                                            }

                                            persistUsageData();

                                            Logger.d(TAG, "_syncData.onSuccess complete sync operation timespent " + HumansUtil.humanTimeMillis((System.currentTimeMillis() -timeStartForEndTransaction)));

                                            // Unlock boolean
                                            mSyncDataRunning.set(false);

                                            // Notify the end of the sync
                                            EventBus.getDefault().post(new SyncEvent(2));

                                        }
                                    }else{

                                        long timeStartForEndTransaction = System.currentTimeMillis();

                                        // End the database transaction
                                        if (dbTxnMode){
                                            try{
                                                Logger.d(TAG, "_syncData.onSuccess.endTransaction 4");
                                                AppDb.getInstance().getSqliteDb().endTransaction();
                                                Logger.d(TAG, "_syncData.onSuccess.endTransaction 4 done");
                                            }catch (Exception e){
                                                Logger.e(e);
                                            }
                                        }

                                        // Operation failed during download image
                                        syncDataEndKO("Download image error", syncType, callback);

                                        persistUsageData();

                                        Logger.d(TAG, "_syncData.onSuccess complete sync operation timespent " + HumansUtil.humanTimeMillis((System.currentTimeMillis() -timeStartForEndTransaction)));

                                        // Unlock boolean
                                        mSyncDataRunning.set(false);

                                        // Notify the end of the sync
                                        EventBus.getDefault().post(new SyncEvent(2));

                                    }
                                }
                            });

                            Logger.d(TAG, "_syncData.onSuccess post db timespent " + HumansUtil.humanTimeMillis((System.currentTimeMillis() -timeStartImage)));

                            Logger.d(TAG, "_syncData.onSuccess total timespent " + HumansUtil.humanTimeMillis((System.currentTimeMillis() -timeStart)));
                        }
                        @Override
                        public void onFailure(String status, String error) {

                            Logger.d(TAG, "_syncData.onFailure status: " + status + " error: " + error);

                            // The transaction opened in onGetData is rolled back here. If
                            // onGetData was never reached, endTransaction throws and the error is
                            // only logged.
                            if (dbTxnMode){
                                try{
                                    Logger.d(TAG, "_syncData.onFailure.endTransaction 4");
                                    AppDb.getInstance().getSqliteDb().endTransaction();
                                    Logger.d(TAG, "_syncData.onFailure.endTransaction 4 done");
                                }catch (Exception e){
                                    Logger.e(e);
                                }
                            }

                            // Operation failed during synchronization
                            syncDataEndKO(status + " - " + error, syncType, callback);

                            persistUsageData();

                            mSyncDataRunning.set(false);

                            // Notify the end of the sync
                            EventBus.getDefault().post(new SyncEvent(2));

                        }
                    });

            // true only means the request was started. The result arrives later, and
            // asynchronously, through the callback.
            return true;
        }

    }

    /**
     * Executes the login request to the server.
     * @Param serverUser User name
     * @Param serverPwd Password
     * @Param loginMethod Method used to perform this login
     * @Param rememberMe Indicate if compile the remember me parameter
     * @Param callback Callback function
     */
    public void login(String serverUser, String serverPwd, AppLogin.LoginMethod loginMethod, boolean rememberMe, final LoginCallback callback){

        final AppLogin appLogin = AppLogin.getInstance();
        final AppLogin.ConnectionParams connectionParams = appLogin.getConnectionParams();

        String baseUrl = connectionParams.getServerBaseUrl();
        String lastLoggedServerUser = appLogin.getLastLoggedServerUser();
        String token = appLogin.getActivationToken();
        String lastUpdate = connectionParams.getLastUpdatedTs();

        new SyncClientImpl().login(

                baseUrl,
                serverUser,
                serverPwd,
                lastLoggedServerUser,
                token,
                lastUpdate,

                new SCLoginCompleteCallback(){
                    @Override
                    public void onFailure(String status, String error, LoginExtraData extraData) {
                        callback.onFailure(status, error, extraData);
                    }

                    @Override
                    public void onSuccess(RedirectLogin redirectLogin, Login login) {

                        // Save login user params
                        appLogin.setUserParams(login.getUserProfile().getUserName(),
                                login.getUserProfile().getPwd());

                        // Save the login method, so we can check the right user permission
                        appLogin.login(loginMethod);
                        appLogin.setRememberMe(rememberMe);
                        appLogin.setUserParamsExtName(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getName() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtSurname(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getSurname() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtEmail(getUserEmail(login.getUserProfile()));
                        appLogin.setUserParamsExtPhoto(login.getUserProfile().getB64profilePhoto());

                        // Execute onSuccess callback
                        callback.onSuccess(login);

                    }
                });
    }

    /**
     * Executes the login request to the server. Performs a redirect
     * if the server installation area is different from the area currently configured
     * @Param serverUser User name
     * @Param serverPwd Password
     * @Param loginMethod Method used for login
     * @Param rememberMe Indicate if compile the remember me parameter
     * @Param callback Callback function
     */
    public void loginWithRedirect(String serverUser, String serverPwd, AppLogin.LoginMethod loginMethod, boolean rememberMe, final LoginCallback callback){

        final AppLogin appLogin = AppLogin.getInstance();
        final AppLogin.ConnectionParams connectionParams = appLogin.getConnectionParams();

        String serverArea = connectionParams.getServerArea();
        String lastLoggedServerUser = appLogin.getLastLoggedServerUser();
        String token = appLogin.getActivationToken();
        String lastUpdate = connectionParams.getLastUpdatedTs();

        new SyncClientImpl().loginWithRedirect(

                serverUser,
                serverPwd,
                serverArea,
                lastLoggedServerUser,
                token,
                lastUpdate,

                new SCLoginCompleteCallback(){
                    @Override
                    public void onFailure(String status, String error, LoginExtraData extraData) {
                        callback.onFailure(status, error, extraData);
                    }
                    @Override
                    public void onSuccess(RedirectLogin redirectLogin, Login login) {

                        // Save login user params
                        appLogin.setUserParams(login.getUserProfile().getUserName(),
                                login.getUserProfile().getPwd());

                        // Save login connection params if redirect was activated
                        appLogin.setConnectionParams(redirectLogin.getServerUrl(),
                                redirectLogin.getServerArea());

                        // Save the login method, so we can check the right user permission
                        appLogin.login(loginMethod);
                        appLogin.setRememberMe(rememberMe);
                        appLogin.setUserParamsExtName(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getName() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtSurname(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getSurname() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtEmail(getUserEmail(login.getUserProfile()));
                        appLogin.setUserParamsExtPhoto(login.getUserProfile().getB64profilePhoto());

                        // Execute onSuccess callback
                        callback.onSuccess(login);

                    }
                });
    }

    /**
     * Executes the login with Social account request to the server
     * @param serverUser User used to identify the tenant
     * @param authProvider Authentication provider (use AppSyncProcess.AUTH_PROVIDER_*)
     * @param autIdToken Oauth authentication token
     * @param extraData HashMap with key:value extra data used on signup
     * @Param callback Callback function
     */
    public void loginSocialWithRedirect(String serverUser, String authProvider, String autIdToken, HashMap<String,String> extraData, final LoginCallback callback){
        loginOauthWithRedirect(serverUser, authProvider, autIdToken, true, extraData, callback);
    }

    /**
     * Executes the login with Social account request to the server
     * @param serverUserTmp User used to identify the tenant
     * @param authProvider Authentication provider (use AppSyncProcess.AUTH_PROVIDER_*)
     * @param autIdToken Oauth authentication token
     * @param rememberMe Indicate if compile the remember me parameter
     * @param extraData HashMap with key:value extra data used on signup
     * @Param callback Callback function
     */
    public void loginOauthWithRedirect(String serverUserTmp, String authProvider, String autIdToken, boolean rememberMe, HashMap<String,String> extraData, final LoginCallback callback){

        final AppLogin appLogin = AppLogin.getInstance();
        final AppLogin.ConnectionParams connectionParams = appLogin.getConnectionParams();

        String serverArea = connectionParams.getServerArea();
        String lastLoggedServerUser = appLogin.getLastLoggedServerUser();
        String token = appLogin.getActivationToken();
        String lastUpdate = connectionParams.getLastUpdatedTs();

        new SyncClientImpl().loginOauthWithRedirect(

                serverUserTmp,
                serverArea,
                authProvider,
                autIdToken,
                lastLoggedServerUser,
                token,
                lastUpdate,
                extraData,
                new SCLoginCompleteCallback(){
                    @Override
                    public void onFailure(String status, String error, LoginExtraData extraData) {
                        callback.onFailure(status, error, extraData);
                    }
                    @Override
                    public void onSuccess(RedirectLogin redirectLogin, Login login) {

                        // Set the login method information
                        AppLogin.LoginMethod loginMethod = AppLogin.LoginMethod.NONE;
                        // An unknown provider, or the default MDC provider, leaves the login
                        // method as NONE.
                        if (authProvider.equals(AppSyncProcess.AUTH_PROVIDER_FACEBOOK)){
                            loginMethod = AppLogin.LoginMethod.B2C_FACEBOOK;
                        }else if (authProvider.equals(AppSyncProcess.AUTH_PROVIDER_GOOGLE)){
                            loginMethod = AppLogin.LoginMethod.B2C_GOOGLE;
                        }else if (authProvider.equals(AppSyncProcess.AUTH_PROVIDER_MICROSOFT)){
                            loginMethod = AppLogin.LoginMethod.B2C_MICROSOFT;
                        }

                        // Save login user params
                        appLogin.setUserParams(login.getUserProfile().getUserName(),
                                login.getUserProfile().getPwd());

                        // Save login connection params if redirect was activated
                        appLogin.setConnectionParams(redirectLogin.getServerUrl(),
                                redirectLogin.getServerArea());

                        // Save the login method, so we can check the right user permission
                        appLogin.login(loginMethod);
                        appLogin.setRememberMe(rememberMe);
                        appLogin.setUserParamsExtName(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getName() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtSurname(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getSurname() : login.getUserProfile().getDescrizione());
                        appLogin.setUserParamsExtEmail(getUserEmail(login.getUserProfile()));
                        appLogin.setUserParamsExtPhoto(login.getUserProfile().getB64profilePhoto());

                        // Execute onSuccess callback
                        callback.onSuccess(login);

                    }
                });
    }

    /**
     * Perform registration to the service
     * @param username Username/Email
     * @param pwd Password
     * @param name Fist name
     * @param surname Surname
     * @param profileImage Image to use as profile (b64 string)
     * @param loginMethod Login method
     * @param rememberMe Indicate if compile the remember me parameter
     */
    public void signup(String username, String pwd, String name, String surname, String profileImage, final AppLogin.LoginMethod loginMethod, final boolean rememberMe, final SignupCallback callback){

        final AppLogin appLogin = AppLogin.getInstance();
        final AppLogin.ConnectionParams connectionParams = appLogin.getConnectionParams();

        String lastLoggedServerUser = appLogin.getLastLoggedServerUser();
        String lastUpdate = connectionParams.getLastUpdatedTs();

        new SyncClientImpl().signup(

                username,
                pwd,
                "",
                lastLoggedServerUser,
                name,
                surname,
                profileImage,
                lastUpdate,

                new SCSignupCompleteCallback(){
                    @Override
                    public void onFailure(String status, String error, SignupExtraData extraData) {
                        callback.onFailure(status, error, extraData);
                    }
                    @Override
                    public void onSuccess(RedirectSignup redirectSignup, Signup signup, Login login) {

                        // When a verification code is sent, no session is saved. The caller still
                        // gets success so it can prompt for the code.
                        if (!signup.isVerificationCodeSent()){

                            // Save login user params
                            appLogin.setUserParams(login.getUserProfile().getUserName(), login.getUserProfile().getPwd());

                            // Save login connection params if redirect was activated
                            appLogin.setConnectionParams(redirectSignup.getServerUrl(), redirectSignup.getServerArea());

                            // Save the login method, so we can check the right user permission
                            appLogin.login(loginMethod);
                            appLogin.setRememberMe(rememberMe);
                            appLogin.setUserParamsExtName(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getName() : login.getUserProfile().getDescrizione());
                            appLogin.setUserParamsExtSurname(login.getUserProfile().getExtraInfo() != null ? login.getUserProfile().getExtraInfo().getSurname() : login.getUserProfile().getDescrizione());
                            appLogin.setUserParamsExtEmail(getUserEmail(login.getUserProfile()));
                            appLogin.setUserParamsExtPhoto(login.getUserProfile().getB64profilePhoto());

                        }

                        // Execute onSuccess callback
                        callback.onSuccess(signup, login);

                    }
                });
    }

    /**
     * Update user profile on server
     */
    public void updateUserProfile(final UpdateUserProfileCallback callback) {

        final AppLogin appLogin = AppLogin.getInstance();
        final AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();
        final String userName = userParams.getName();
        final String userSurname = userParams.getSurname();
        final String userProfileImage = userParams.getProfilePhotoB64();
        final String profileExtra = userParams.getProfileExtra();
        final String baseUrl = AppLogin.getInstance().getConnectionParams().getServerBaseUrl();

        new SyncClientImpl().updateUserProfile(

                baseUrl,
                userName,
                userSurname,
                userProfileImage,
                profileExtra,

                new SCUpdateUserProfileCallback() {
                    @Override
                    public void onSuccess() {
                        // The pending sync flag is cleared only after the server accepts the
                        // profile, so a failed update is sent again later.
                        appLogin.resetUserParamsIsToSync();
                        callback.onSuccess();
                    }
                    @Override
                    public void onFailure(String error) {
                        callback.onFailure(error);
                    }
                });

    }

    /**
     * Call a server script function
     */
    public void callServerScriptFunction(String functionPath, String functionParams, final CallServerScriptFunctionCallback callback) {
        _callServerScriptFunction(functionPath, functionParams, false, callback);
    }

    /**
     * Call asynchronously a server script function
     */
    public void callServerScriptFunctionAsync(String functionPath, String functionParams, final CallServerScriptFunctionCallback callback) {
        _callServerScriptFunction(functionPath, functionParams, true, callback);
    }

    /**
     * Call a server script function
     */
    private void _callServerScriptFunction(String functionPath, String functionParams, boolean isAsync, final CallServerScriptFunctionCallback callback) {
        final AppLogin appLogin = AppLogin.getInstance();
        final AppLogin.ConnectionParams connectionParams = appLogin.getConnectionParams();
        final AppLogin.UserParams userParams = appLogin.getUserParams();
        final String serverBaseUrl = connectionParams.getServerBaseUrl();
        final String serverArea = connectionParams.getServerArea();
        final String serverUser = userParams.getServerUser();
        final SyncClientImpl syncClient = new SyncClientImpl();
        if (isAsync) {
            syncClient.callServerScriptFunctionAsync(

                    serverBaseUrl,
                    serverArea,
                    serverUser,
                    functionPath,
                    functionParams,
                    new SCCallServerScriptFunctionCallback() {

                        @Override
                        public void onSuccess(int action, final String data) {
                            callback.onSuccess(action, data);
                        }

                        @Override
                        public void onFailure(final String error) {
                            callback.onFailure(error);
                        }

                    });
        } else {
            syncClient.callServerScriptFunction(

                    serverBaseUrl,
                    serverArea,
                    serverUser,
                    functionPath,
                    functionParams,
                    new SCCallServerScriptFunctionCallback() {

                        @Override
                        public void onSuccess(int action, final String data) {
                            callback.onSuccess(action, data);
                        }

                        @Override
                        public void onFailure(final String error) {
                            callback.onFailure(error);
                        }

                    });
        }

    }

    /**
     * Retrieve the valid user email
     */
    private String getUserEmail(UserProfile userProfile){

        // The user profile is dereferenced before the null check, so a null profile throws here.
        // The order of preference is verified email, then display username, then user name, with
        // the last two used only if they look like an email. Returns an empty string if none
        // applies.
        String verifiedEmail = StringUtils.trim(userProfile.getVerifiedEmail());
        String displayUsername = StringUtils.trim(userProfile.getDisplayUsername());
        String username = StringUtils.trim(userProfile.getUserName());

        // Used by every login path to fill the stored email address.
        if (userProfile != null){
            if (!verifiedEmail.isEmpty()){
                return verifiedEmail;
            }else if (ValidationUtil.isEmail(displayUsername)){
                return displayUsername;
            }else if (ValidationUtil.isEmail(username)){
                return username;
            }
        }

        return "";
    }

    /**
     * Play a notification sound
     * @param vibrate Vibrate
     */
    private void playNotificationSound(boolean vibrate){
        BeepUtil beepUtil = new BeepUtil(App.getInstance());
        // Vibration, when requested, lasts 2000 ms.
        beepUtil.beep(BeepUtil.BeepType.NOTIFICATION, (vibrate ? 2000 : 0));
    }

    /**
     * Reload the location settings and start the tracker
     */
    private void reconfigureLocation(FrmModel frmModel){
        LocationParams.getInstance().reload();
        AppLocation appLocation = AppLocation.getInstance();
        appLocation.stopLocationTracker();
        // The tracker is always stopped first and restarted only if the reloaded settings still
        // enable it.
        if (appLocation.isLocationTrackerEnabled()){
            appLocation.checkPermissionAndStartLocationTracker(frmModel);
        }
    }

    /**
     * Reload the Beacon settings and start the discovering
     */
    private void reconfigureBeacon(final FrmModel frmModel){
        BeaconParams.getInstance().reload();
        final AppBeacon appBeacon = AppBeacon.getInstance();
        appBeacon.stopDiscovering();
        if (appBeacon.isBeaconEnabled()){
            if (appBeacon.isOneServiceEnabled()) {
                // Discovery starts only after Bluetooth is confirmed to be on. Bluetooth errors
                // are shown on the form.
                frmModel.enableBluetooth(appBeacon.isAlarmBeaconEnable(), new FrmModelEnableBluetoothCallback() {
                    @Override
                    public void onBluetoothEnabled() {
                        appBeacon.startDiscovering();
                    }
                    @Override
                    public void onBluetoothEnableError(int resultCode) {frmModel.showBluetoothErrorMessage(resultCode);
                    }
                });
            }
        }
    }

    /**
     * Reload the DbBrowser settings
     */
    private void reconfigureDebugDb(){
        try{
            DebugDB.shutDown();
            int port = AppConfig.getInstance().getIntValue("landbdebugport", 0);
            // The debug server is always shut down, and is started again only when a port above 0
            // is configured.
            if (port > 0){
                DebugDB.start();
            }
        }catch (Exception e){
            Logger.e(e);
        }
    }

    /**
     * Persist the usage data
     */
    private void persistUsageData(){
        // Errors are swallowed so that recording usage can never change the result of a sync.
        try{
            AppConfig appConfig = AppConfig.getInstance();
            String data = appConfig.getStringValue("syncusagedata");
            Gson gson = new Gson();
            ArrayList<String> list = null;
            // Unreadable stored JSON is treated as an empty history, so it is dropped rather than
            // causing a failure.
            try{ list = gson.fromJson(data, ArrayList.class); }catch (Exception e){}
            if (list == null){
                list = new ArrayList<>();
            }
            // The newest timestamp goes at index 0, so the list is kept newest first.
            list.add(0, String.valueOf(DateTimeUtil.getTimeStampFromDate(new Date())));
            // Keep 20 item
            if (list.size() > 20){
                for(int i=20; i<=list.size(); i++){
                    list.remove(20);
                }
            }

            appConfig.setValue("syncusagedata", gson.toJson(list));
        }catch (Exception e){
        }
    }

    /**
     * Cancel the record sent to the server
     */
    private void deleteSentRecord(){
        AppDb.getInstance().getDAOFactory().getDAOAnswers().deleteSent();
        AppDb.getInstance().getDAOFactory().getDAOAnswersExt().deleteSent();
        AppDb.getInstance().getDAOFactory().getDAOAnswersExtra().deleteSent();
        AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().deleteSent();
        AppDb.getInstance().getDAOFactory().getDAOActionLog().deleteSent();
        AppDb.getInstance().getDAOFactory().getDAOCalendarEvents().unmarkAllToSend();
    }

    /**
     * Cancel the record marked as TO SEND
     */
    private void unmarkAllRecordToSend(){
        AppDb.getInstance().getDAOFactory().getDAOAnswers().unmarkAllToSend();
        AppDb.getInstance().getDAOFactory().getDAOAnswersExt().unmarkAllToSend();
        AppDb.getInstance().getDAOFactory().getDAOAnswersExtra().unmarkAllToSend();
        AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().unmarkAllToSend();
        AppDb.getInstance().getDAOFactory().getDAOActionLog().unmarkAllToSend();
        AppDb.getInstance().getDAOFactory().getDAOCalendarEvents().unmarkAllToSend();
    }

    /**
     * Execute post-processing steps when the sync operation has completed successfully
     * @param frmModel Reference to the current form
     * @param isPlayAlarm Indicate if there are New notifications
     * @param isSentTableData Indicate if the synch service has sent all local data (TAB*) to the server
     * @param listOfTableReceived List of TAB* tables that the back end server sent as updated
     * @param listOfIdqSended List of IDQ tables that have had some records synced
     * @param listOfIdgrSended List of IDGR that have had some record updated
     * @param fileSendedCount Total number of files uploaded to the media server
     * @param syncType Sync type
     * @param callback Callback function
     */
    private void syncDataEndOK(FrmModel frmModel,
                               boolean isPlayAlarm,
                               boolean isSentTableData,
                               Set<String> listOfTableReceived,
                               ArrayList<Integer> listOfIdqSended,
                               ArrayList<Integer> listOfIdgrSended,
                               int fileSendedCount,
                               SyncClient.SyncType syncType,
                               SyncDataCallback callback){


        AppSyncLog appSyncLog = AppSyncLog.getInstance();
        AppConfig appConfig = AppConfig.getInstance();
        SyncDataCallback.DataChanged result = SyncDataCallback.DataChanged.NONE;

        boolean isSendDataOnly = false;
        if (syncType == SyncClient.SyncType.SYNC_DATA_SEND_DATA_ONLY ||
                syncType == SyncClient.SyncType.SYNC_DATA_SEND_MEDIA_ONLY ||
                syncType == SyncClient.SyncType.SYNC_DATA_SEND_MEDIA_ONLY_BACKGROUND){
            isSendDataOnly = true;
        }

        boolean isGetDataOnly = false;
        if (syncType == SyncClient.SyncType.SYNC_DATA_GET_DATA_ONLY){
            isGetDataOnly = true;
        }

        // Send-only syncs receive no config, so the config is reloaded only when data may have
        // come back from the server.
        if (!isSendDataOnly){
            // Reload the config params in the application in order to apply the new values
            appConfig.reload();
            appConfig.notifyChange();
        }

        // Set sync complete time params
        appConfig.setValue("lastsyncdone", true);
        appConfig.setValue("lastsyncdatedone", DateTimeUtil.getTimeStampFromDate(new Date()));
        // synccount rises on both success and failure, so it counts sync attempts rather than
        // successful syncs.
        appConfig.setValue("synccount", appConfig.getIntValue("synccount") + 1);
        appConfig.setValue("lastsyncdatetime", DateTimeUtil.getTimeStampFromDate(new Date()));

        // Sent records are deleted only after a successful sync. On failure, syncDataEndKO clears
        // the to-send marks so the records are sent again next time.
        if (!isGetDataOnly){

            // Delete the records marked as sent
            deleteSentRecord();

            // Update the remote log mode from just now updated value
            Logger.setRemoteLogEnabled(appConfig.getBooleanValue("remotelogenabled"));

            // Update the questionnaires lastsend
            try{
                AExtDAOQuestionnaires daoQuestionnaires = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();
                for (Integer idq : listOfIdqSended){
                    AExtQuestionnaire questionnaires = daoQuestionnaires.getRecord(idq);
                    if (questionnaires != null){
                        questionnaires.setmLastSyncTime(new Date()); // Set now as last send date
                        daoQuestionnaires.updateRecord(questionnaires, true);
                    }
                }
            }catch (Exception e){
                Logger.d(TAG, "Unable to update questionnaire 'lastsend', questionnaire is not available");
            }
        }

        if (!isSendDataOnly && !isGetDataOnly){

            // When the configuration table is changed, you need to reconfigure the following services
            if (listOfTableReceived.contains(AppDb.TABLE_CONFIGTABLE.getName())){

                // Reload Location settings
                if (frmModel != null){
                    reconfigureLocation(frmModel);
                }

                // Reload Location beacon
                if (frmModel != null){
                    reconfigureBeacon(frmModel);
                }

                // Reload DbBrowser
                reconfigureDebugDb();
            }
        }

        // if isSentAllData = true, then sync where perform over all local data, so we need to clear the JS cache
        if (isSentTableData){
            JSMCache.clearGlobalCache();
        }

        // Log success sync operation
        appSyncLog.addSyncLog(appSyncLog.new LogSync(true, App.getInstance().getResources().getString(R.string.msgSyncEndOk), ""));

        // Play the notification sound
        if (!isGetDataOnly){
            if (isPlayAlarm) {
                playNotificationSound(true);
            }
        }

        // Check if the data table was changed by the sync operation
        boolean _isReceivedTABGEN = listOfTableReceived.contains(AppDb.TABLE_TABGEN.getName());
        boolean _isReceivedTABGEN_S1 = listOfTableReceived.contains(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
        boolean _isReceivedTABGENEXT = listOfTableReceived.contains(AppDb.TABLE_TABGENEXT.getName());
        boolean _isReceivedTABGEN_ALL = _isReceivedTABGEN || _isReceivedTABGEN_S1 || _isReceivedTABGENEXT;

        // Check if were changed the questionnaires definition from the last sync operation (definition, questionnaires, scripts ecc.)
        boolean _isReceivedQ = listOfTableReceived.contains(AppDb.TABLE_QUESTIONNAIRES.getName());
        boolean _isReceivedQEXT = listOfTableReceived.contains(AppDb.TABLE_QUESTIONNAIRESEXT.getName());
        boolean _isReceivedQUES = listOfTableReceived.contains(AppDb.TABLE_QUESTIONS.getName());
        boolean _isReceivedQUESEXT = listOfTableReceived.contains(AppDb.TABLE_QUESTIONSEXT.getName());
        boolean _isReceivedQUESACT = listOfTableReceived.contains(AppDb.TABLE_QUESTIONSACTIONS.getName());
        boolean _isReceivedANSITEMS = listOfTableReceived.contains(AppDb.TABLE_ANSWERSITEMS.getName());
        boolean _isReceivedTABGENDEF = listOfTableReceived.contains(AppDb.TABLE_TABGENDEF.getName());
        boolean _isReceivedTABGENACQ = listOfTableReceived.contains(AppDb.TABLE_TABGENACQ.getName());
        boolean _isReceivedSCRIPTS = listOfTableReceived.contains(AppDb.TABLE_SCRIPTS.getName());
        boolean _isReceivedQ_ALL = _isReceivedQ || _isReceivedQEXT ||
                _isReceivedQUES ||
                _isReceivedQUESEXT ||
                _isReceivedQUESACT ||
                _isReceivedANSITEMS ||
                _isReceivedTABGENDEF ||
                _isReceivedTABGENACQ ||
                _isReceivedSCRIPTS;

        // Check the notification event to send to the caller
        if (_isReceivedTABGEN_ALL){
            // The later checks override the earlier ones: tabgen only gives TABGEN, definitions
            // only give DEFINITION, and both together give BOTH.
            result = SyncDataCallback.DataChanged.TABGEN;
        }
        if (_isReceivedQ_ALL){
            result = SyncDataCallback.DataChanged.DEFINITION;
        }
        if (_isReceivedTABGEN_ALL && _isReceivedQ_ALL){
            result = SyncDataCallback.DataChanged.BOTH;
        }

        // Check if the AppBar state was changed from the previous sync operation
        boolean isUpdatedAppBarConfig = false;
        if (!isGetDataOnly){
            boolean configEnableAppBarAfterSync = AppConfig.getInstance().getBooleanValue("guicustomenableappbar");
            if (mConfigEnableAppBarBeforeSync != configEnableAppBarAfterSync){
                AppSyncLiveData.getInstance().stop();
                isUpdatedAppBarConfig = true;
            }
        }

        // Every 10 sync operations, check the available space and apply the Vacuum command over the database
        if (!isGetDataOnly){
            if (isSentTableData){
                if (appConfig.getIntValue("synccount") % 10 == 0){
                    // Vacuum runs on every successful sync that sent all table data and whose
                    // synccount, counting this sync, is a multiple of 10. Failed syncs also raise
                    // synccount, so the gap between vacuums can vary.
                    long freeSpaceBefore = getFreeDiskSpace();
                    AppDb.getInstance().vacuum();
                    Logger.d(TAG, "Free disk space before vacuum " + freeSpaceBefore + " Mb, after vacuum " + getFreeDiskSpace() + " Mb", true);
                }
            }
        }

        // Invoke the callback
        callback.onSuccess(isSentTableData, isUpdatedAppBarConfig, listOfIdgrSended.size(), fileSendedCount, result);
    }

    /**
     * Execute post-processing steps when some error has occurred during the sync operation
     * @param errorMessage Error message
     * @param syncType Sync type
     * @param callback Callback function
     */
    private void syncDataEndKO(String errorMessage, SyncClient.SyncType syncType, SyncDataCallback callback){
        AppSyncLog appSyncLog = AppSyncLog.getInstance();
        AppConfig appConfig = AppConfig.getInstance();

        boolean isGetDataOnly = false;
        if (syncType == SyncClient.SyncType.SYNC_DATA_GET_DATA_ONLY){
            isGetDataOnly = true;
        }

        if (!isGetDataOnly){

            // Undo the TR_DATA state
            unmarkAllRecordToSend();

        }

        // Undo the LAST_SYNC_DONE state
        if (syncType != SyncClient.SyncType.SYNC_DATA_SEND_MEDIA_ONLY){
            appConfig.setValue("lastsyncdone", false);
        }

        // Update the sync count and the last sync time
        appConfig.setValue("synccount", appConfig.getIntValue("synccount") + 1);
        appConfig.setValue("lastsyncdatetime", DateTimeUtil.getTimeStampFromDate(new Date()));

        // Log failed synchronization operation
        appSyncLog.addSyncLog(appSyncLog.new LogSync(false, App.getInstance().getResources().getString(R.string.msgSyncEndNoOk), errorMessage));

        // Invoke the callback
        callback.onFailure();
    }

    /**
     * Download the GR resource associated with Global Script.
     * Download only files marked as updated by the back end server
     * @param libFiles List of global resources and global script files to download
     * @param callback Callback function
     */
    private void downloadGlobalScriptAndResources(ArrayList<IncludedLibFile> libFiles, final FinishCallback callback){
        try{

            // An empty or missing list counts as success; an exception reports failure.
            if (libFiles == null || libFiles.isEmpty()) { callback.onFinish(true); return; }

            // Define the list of file to download
            final ArrayList<IncludedLibFile> downloadLibsFileList = new ArrayList<>();
            for (IncludedLibFile item : libFiles){
                // Donwnload the file if the creation date is < o the date file cache, or if the time stamp file doesn't exist
                String dateFilePath = getMdcGlobalScriptFolder().getAbsolutePath() + "/" + item.getFilename() + ".ts";
                long ts = getTsFromDateFile(dateFilePath);
                // A file is downloaded when its .ts stamp is missing, unreadable or not positive,
                // or when the server date is newer. Equal dates are skipped.
                if (ts <= 0 || item.getDate_ts() > ts){
                    downloadLibsFileList.add(item);
                }
            }
            int downloadLibFileListTotal = downloadLibsFileList.size();

            // If there is a file to download, start the download process
            if (downloadLibFileListTotal > 0){

                // This single-item list acts as a mutable index that the anonymous callback can
                // update. Files are downloaded one after another, each started from the callback
                // of the one before.
                final ArrayList<Integer> fileIdx = new ArrayList<>();
                fileIdx.add(0, 0);

                final AppResources.Callback appResourceCallback = new AppResources.Callback(){
                    @Override
                    public void onFinish(boolean imageAvailable, Uri imageUrl, Object tag) {
                        int fileIdxInt = fileIdx.get(0).intValue();
                        if (imageAvailable){

                            // Increase the file index to use in the next download
                            fileIdx.set(0, ++fileIdxInt);

                            // Update the TS date file
                            try{

                                // Retrieve the file dowloaded
                                IncludedLibFile file = (IncludedLibFile)tag;

                                // Create the TS file path
                                String dateFilePath = getMdcGlobalScriptFolder().getAbsolutePath() + "/" + file.getFilename() + ".ts";

                                // Save the last modified date into the file ts
                                setTsToDateFile(dateFilePath, file.getDate_ts());

                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // Verify if there are other files to download
                            if (fileIdxInt < downloadLibFileListTotal){

                                // Get the next file
                                IncludedLibFile file = downloadLibsFileList.get(fileIdxInt);

                                // Start reading the next file
                                AppResources.build()
                                        .loadDefault(file.getSource())
                                        .forceDownload(true)
                                        .tag(file)
                                        .listener(this)
                                        .getResource();

                            }else{
                                // Hide Progessbar
                                ProgressDialog.dismissWaitingDialog();

                                // All files have been downloaded, callback
                                callback.onFinish(true);

                            }
                        }else{
                            // Hide Progessbar
                            ProgressDialog.dismissWaitingDialog();

                            // Call callback function
                            callback.onFinish(false);

                        }
                    }
                };

                // Get the first file to download
                IncludedLibFile file = downloadLibsFileList.get(0);

                // Start dowload process
                AppResources.build()
                        .loadDefault(file.getSource())
                        .forceDownload(true)
                        .tag(file)
                        .listener(appResourceCallback)
                        .getResource();

            }else{
                callback.onFinish(true);
            }

        }catch (Exception e){
            Logger.e(e);
            callback.onFinish(false);
        }
    }

    /**
     * Retrieves the folder where the Global Script resources are saved
     * @return File folder
     */
    private File getMdcGlobalScriptFolder(){
        // All global script stamp files live in this folder, which is created on demand.
        File folder = new File(AppResources.getDownloadFolder() + "/appsdata");
        if (!folder.exists()){
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Startup from the full image url, extract the file name and retrieve the local file name
     * @param urlTgS1Image Image path on the MDC server
     * @return local file name
     */
    private String getLocalFileNameFromUrl(String urlTgS1Image) throws Exception{
        // The URL path becomes a flat lowercase name. For example, /img/A.png becomes _img_a.png.
        // A malformed URL throws.
        return StringUtils.replace(
                StringUtils.replace(new URL(urlTgS1Image).getPath(), "/", "_"), "\\", "_")
                .toLowerCase();
    }

    /**
     * Download the resource associated with the segment 1 tabgen
     * @param callback Callback function
     */
    private void downloadTgS1Image(final FinishCallback callback){
        try{

            // Retrieves the list of Segments 1 update
            AExtDAOTabGenSegment daoTabGenSegment = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment();
            List<TabGenSegment> tabgenS1RecordDownloadSync = daoTabGenSegment.getRecordDownloadSync();

            // Create the list of file to be download
            final ArrayList<DownloadTgS1File> downloadTgS1FileList = new ArrayList<>();
            final ArrayList<String> allTgS1ListFileList = new ArrayList<>();
            final ArrayList<String> allTgS1DetailFileList = new ArrayList<>();

            // Get the list of associated resource file name
            if (tabgenS1RecordDownloadSync != null && tabgenS1RecordDownloadSync.size() > 0){
                for (TabGenSegment tabgenS1 : tabgenS1RecordDownloadSync){

                    TabGenSegment.RecType type = TabGenSegment.getRecTypeFromString(tabgenS1.getRectype());
                    if (type == TabGenSegment.RecType.DETAIL || type == TabGenSegment.RecType.LIST){

                        // Get the tot image to download, DETAIL supports up to 10 images
                        int totImage = 1;
                        if (type == TabGenSegment.RecType.LIST){
                            totImage = 1;
                        }else if (type == TabGenSegment.RecType.DETAIL){
                            totImage = 10;
                        }

                        for (int imageNum = 0; imageNum < totImage; imageNum++){

                            String name = tabgenS1.getVal(imageNum);
                            // Absolute http or https URLs are loaded as given. Other non-empty
                            // names that do not start with "/" are loaded relative to the record
                            // type folder. Names starting with "/" are ignored.
                            if (!name.isEmpty() && (name.toLowerCase().startsWith("http://") || name.toLowerCase().startsWith("https://"))){

                                if (type == TabGenSegment.RecType.LIST){
                                    allTgS1ListFileList.add(getLocalFileNameFromUrl(name).toLowerCase());
                                }else if (type == TabGenSegment.RecType.DETAIL){
                                    allTgS1DetailFileList.add(getLocalFileNameFromUrl(name).toLowerCase());
                                }

                                // The resource can be download only if it is updated from the previous sync
                                if (tabgenS1.getDownloaSync() > 0){
                                    downloadTgS1FileList.add(new DownloadTgS1File(name, true, tabgenS1.getRectype() + "/" + name, tabgenS1));
                                }
                            }else if (!name.isEmpty() && !name.startsWith("/")){

                                if (type == TabGenSegment.RecType.LIST){
                                    allTgS1ListFileList.add(name.toLowerCase());
                                }else if (type == TabGenSegment.RecType.DETAIL){
                                    allTgS1DetailFileList.add(name.toLowerCase());
                                }

                                // The resource can be download only if it is updated from the previous sync
                                if (tabgenS1.getDownloaSync() > 0){
                                    downloadTgS1FileList.add(new DownloadTgS1File(tabgenS1.getRectype() + "/" + name, false, "", tabgenS1));
                                }
                            }
                        }
                    }
                }
            }

            Logger.d(TAG, "downloadTgS1Image() files to download count: " + downloadTgS1FileList.size());
            Logger.d(TAG, "\n");

            Logger.d(TAG, "downloadTgS1Image() list files count: " + allTgS1ListFileList.size());
            for (String name : allTgS1ListFileList){
                Logger.d(TAG, "downloadTgS1Image() file: " + name);
            }
            Logger.d(TAG, "\n");

            Logger.d(TAG, "downloadTgS1Image() detail files count: " + allTgS1DetailFileList.size());
            for (String name : allTgS1DetailFileList){
                Logger.d(TAG, "downloadTgS1Image() file: " + name);
            }
            Logger.d(TAG, "\n");


            // If the list is not empty, start the download process
            if (!downloadTgS1FileList.isEmpty()){

                final int filesToDownloadCount = downloadTgS1FileList.size();

                // Download the resource associated with the segment 1 tabgen
                final ArrayList<Integer> fileIdx = new ArrayList<>();
                fileIdx.add(0, 0);

                final AppResources.Callback appResourceCallback = new AppResources.Callback(){
                    @Override
                    public void onFinish(boolean availableImage, Uri imageUrl, Object tag) {
                        if (availableImage){

                            int fileIdxInt = fileIdx.get(0).intValue();

                            // The index is read only on success, so it always points to the entry
                            // that has just finished downloading.
                            DownloadTgS1File downloadTgS1File = downloadTgS1FileList.get(fileIdxInt);
                            TabGenSegment tabgenS1 = downloadTgS1File.getTgS1();
                            // The updated flag is cleared after a successful download so the file
                            // is not forced to download again next time.
                            if (tabgenS1.isUpdated()){

                                // Reset file update status ID
                                tabgenS1.setIsUpdated(0);

                                // Update record
                                try {
                                    daoTabGenSegment.updateRecord(tabgenS1, true);
                                } catch (Exception e) {
                                    Logger.e(e);
                                }
                            }

                            // Increase the file index to use in the next download
                            fileIdx.set(0, ++fileIdxInt);

                            // Verify if there are other files to download
                            if (fileIdxInt < filesToDownloadCount) {

                                // Get the next file
                                DownloadTgS1File nextDownloadTgS1File = downloadTgS1FileList.get(fileIdxInt);

                                // Start download the next file
                                if (nextDownloadTgS1File.isAbsolutePath()){
                                    AppResources.build()
                                            .load(nextDownloadTgS1File.getResourcePath())
                                            .forceDownload(nextDownloadTgS1File.getTgS1().isUpdated())
                                            .listener(this)
                                            .getResource();
                                }else{
                                    AppResources.build()
                                            .loadDefault(nextDownloadTgS1File.getResourcePath())
                                            .forceDownload(nextDownloadTgS1File.getTgS1().isUpdated())
                                            .listener(this)
                                            .getResource();
                                }

                            }else{

                                // Delete the resource associated with the segment 1 tabgen
                                deleteLocalTgS1Image(allTgS1ListFileList, allTgS1DetailFileList);

                                // Download success, callback
                                callback.onFinish(true);
                            }
                        }else{

                            // Download failed, callback
                            callback.onFinish(false);
                        }
                    }
                };

                // Get the first file
                DownloadTgS1File downloadTgS1File = downloadTgS1FileList.get(0);

                // Downloa the file
                if (downloadTgS1File.isAbsolutePath()){
                    AppResources.build()
                            .load(downloadTgS1File.getResourcePath())
                            .forceDownload(downloadTgS1File.getTgS1().isUpdated())
                            .listener(appResourceCallback)
                            .getResource();
                }else{
                    AppResources.build()
                            .loadDefault(downloadTgS1File.getResourcePath())
                            .forceDownload(downloadTgS1File.getTgS1().isUpdated())
                            .listener(appResourceCallback)
                            .getResource();
                }

            }else{
                // Delete the resource associated with the segment 1 tabgen
                deleteLocalTgS1Image(allTgS1ListFileList, allTgS1DetailFileList);

                // No file to download, callback
                callback.onFinish(true);
            }
        }catch (Exception e){
            Logger.e(e);
            callback.onFinish(false);
        }
    }

    /**
     * Delete the resource file associated with the segment 1 tabgen that are no longer
     * available on the server
     * @param allTgS1ListFileList List of list file available
     * @param allTgS1DetailFileList List of detail file available
     */
    private void deleteLocalTgS1Image(ArrayList<String> allTgS1ListFileList, ArrayList<String> allTgS1DetailFileList){

        // Get the dowload MDC folder
        String downloadfolder = AppResources.getDownloadFolder();

        // Delete LIST files
        if (allTgS1ListFileList != null && !allTgS1ListFileList.isEmpty()){
            String filePath = downloadfolder + "/" + TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST).toLowerCase();
            File[] listFileArray = new File(filePath).listFiles();
            ArrayList<File> listTgS1FileAllFile =  new ArrayList<>();
            if (listFileArray != null){
                listTgS1FileAllFile.addAll(Arrays.asList(listFileArray));
            }
            for(File listTgS1File : listTgS1FileAllFile){

                String fileName = listTgS1File.getName();
                // Comparison is by exact name. Keep-list entries are lowercase, so stored files
                // with capital letters are always deleted.
                if (!allTgS1ListFileList.contains(fileName)){
                    Logger.d(TAG, "deleteLocalTgS1Image() deleting file " + listTgS1File.getAbsolutePath());
                    listTgS1File.delete();
                }

            }
        }

        // Delete DETAIL files
        if (allTgS1DetailFileList != null && !allTgS1DetailFileList.isEmpty()){
            String filePath = downloadfolder + "/" + TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL).toLowerCase();
            File[] listFileArray = new File(filePath).listFiles();
            ArrayList<File> detailTgS1FileAllFile =  new ArrayList<>();
            if (listFileArray != null){
                detailTgS1FileAllFile.addAll(Arrays.asList(listFileArray));
            }
            for(File detailTgS1File : detailTgS1FileAllFile){
                String fileName = detailTgS1File.getName();
                if (!allTgS1DetailFileList.contains(fileName)){
                    Logger.d(TAG, "deleteLocalTgS1Image() deleting file " + detailTgS1File.getAbsolutePath());
                    detailTgS1File.delete();
                }
            }
        }
    }

    /**
     * Retrieve the creation date from a file ts
     * @param dateFilePath Path of the ts file
     * @return Return the creation date
     */
    private long getTsFromDateFile(String dateFilePath){
        long tsFromFile = 0;
        File file = new File(dateFilePath);
        if (file.exists()){
            try{
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String tsFromFileStr = reader.readLine();
                reader.close();
                // A missing or non-numeric file gives 0, which forces the file to download again.
                tsFromFile = NumberUtils.convertStringToLong(tsFromFileStr, 0L);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return tsFromFile;
    }

    /**
     * Save the date of creation from a file ts
     * @param dateFilePath Path of the ts file
     * @param dateTs Date of creation to save
     */
    private void setTsToDateFile(String dateFilePath, long dateTs){

        File file = new File(dateFilePath);
        try{
            // Overwrite the file with the new date ts
            BufferedWriter w = new BufferedWriter(new FileWriter(file, false));
            w.write(dateTs + "\n");
            w.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Class that rappresent the TGS1 file to download from the Back End Server.
     */
    private final class DownloadTgS1File{
        private String resourcePath;
        private boolean isAbsolutePath;
        private String localPath;
        private TabGenSegment tgS1;
        public DownloadTgS1File(String resourcePath, boolean isAbsolutePath, String localPath, TabGenSegment tgS1){
            this.resourcePath = resourcePath;
            this.isAbsolutePath = isAbsolutePath;
            this.localPath = localPath;
            this.tgS1 = tgS1;
        }
        public String getResourcePath() {
            return resourcePath;
        }
        public boolean isAbsolutePath() {
            return isAbsolutePath;
        }
        public String getLocalPath() {
            return localPath;
        }
        public TabGenSegment getTgS1() {
            return tgS1;
        }
    }
}
