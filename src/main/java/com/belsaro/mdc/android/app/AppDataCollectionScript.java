package com.belsaro.mdc.android.app;

import android.net.Uri;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.callback.datacollection.AppDataCollectionScriptCallback;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.IncludedLibFile;
import com.belsaro.mdc.android.model.MdcBeacon;
import com.belsaro.mdc.android.model.MdcScript;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenAcq;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.core.JSEvaluatorCallback;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.js.JSMAnalytics;
import com.belsaro.mdc.android.script.js.JSMBeacon;
import com.belsaro.mdc.android.script.js.JSMCache;
import com.belsaro.mdc.android.script.js.JSMConfig;
import com.belsaro.mdc.android.script.js.JSMDataCollection;
import com.belsaro.mdc.android.script.js.JSMDeviceSensors;
import com.belsaro.mdc.android.script.js.JSMExternalDb;
import com.belsaro.mdc.android.script.js.JSMHealthDevice;
import com.belsaro.mdc.android.script.js.JSMIntent;
import com.belsaro.mdc.android.script.js.JSMIoT;
import com.belsaro.mdc.android.script.js.JSMKdc;
import com.belsaro.mdc.android.script.js.JSMLocation;
import com.belsaro.mdc.android.script.js.JSMLog;
import com.belsaro.mdc.android.script.js.JSMPayment;
import com.belsaro.mdc.android.script.js.JSMSecurity;
import com.belsaro.mdc.android.script.js.JSMSummaryPdf;
import com.belsaro.mdc.android.script.js.JSMSync;
import com.belsaro.mdc.android.script.js.JSMSystem;
import com.belsaro.mdc.android.script.js.JSMTabGen;
import com.belsaro.mdc.android.script.js.JSMUi;
import com.belsaro.mdc.android.script.js.JSMUiColor;
import com.belsaro.mdc.android.script.js.JSMUtil;
import com.belsaro.mdc.android.script.model.JSBarcodeOverlay;
import com.belsaro.mdc.android.script.model.JSBeacon;
import com.belsaro.mdc.android.script.model.JSConst;
import com.belsaro.mdc.android.script.model.JSForm;
import com.belsaro.mdc.android.script.model.JSFormValue;
import com.belsaro.mdc.android.script.model.JSFormValueExt;
import com.belsaro.mdc.android.script.model.JSFormValueExtra;
import com.belsaro.mdc.android.script.model.JSFormValueExtraMedia;
import com.belsaro.mdc.android.script.model.JSIntentExtra;
import com.belsaro.mdc.android.script.model.JSIoTMessage;
import com.belsaro.mdc.android.script.model.JSTabGen;
import com.belsaro.mdc.android.script.model.JSTabGenAcq;
import com.belsaro.mdc.android.script.model.JSTabGenDef;
import com.belsaro.mdc.android.script.model.JSTabGenFirstSegment;
import com.belsaro.mdc.android.script.model.JSUserUpdate;
import com.belsaro.mdc.android.script.util.JSUtils;
import com.belsaro.mdc.android.store.dao.AExtDAOScripts;
import com.belsaro.mdc.android.util.callback.FinishCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class AppDataCollectionScript {

    // Constants
    private static final String TAG = "APP_DATA_COLLECTION_SCRIPT";
    private static final String SCRIPT_FILE_NAME = "script.html";
    private static final String LOG_FILE_NAME = "log.txt";


    private static final String INDENT_SPACES = "    ";
    public static final String START_JS_CODE_LINE = "// ----- START ----- ";
    public static final String END_JS_CODE_LINE = "// ----- END ----- ";

    public static final String ON_BARCODE_DATA_BARCODETYPE_CAMERA = "CAMERA";
    public static final String ON_BARCODE_DATA_BARCODETYPE_CAMERA_BULK = "CAMERA_BULK";
    public static final String ON_BARCODE_DATA_BARCODETYPE_CAMERA_CLOSE = "CAMERA_CLOSE";
    public static final String ON_BARCODE_DATA_BARCODETYPE_INTEGRATED_IP = "INTEGRATED_IP";
    public static final String ON_BARCODE_DATA_BARCODETYPE_INTEGRATED_KEYBOARD = "INTEGRATED_KEYBOARD";
    public static final String ON_BARCODE_DATA_BARCODETYPE_KDC = "KDC";



    // A single instance of AppDataCollectionScript
    private static AppDataCollectionScript instance = null;

    // Other variables
    private AppDataCollectionScriptCallback mListener;
    private boolean mIsScriptInitialized = false;
    private FrmMdcApp mFrmMdcApp = null;
    private IncludedLibFile[] mAppLibFiles = null;
    private JSEvaluator mJsEvaluator = null;
    private OptimizedScriptLoader mOptimizedScriptLoader;
    private JSMLog jsmLog;
    private JSMSummaryPdf jsmSummaryPdf;
    private final static int MAX_JS_LOG_LENGTH = 10000;
    private final HashMap<Integer, StringBuilder> mHsIdgrJsLog = new HashMap<>();
    private final ArrayList<Integer> mResourceIdx = new ArrayList<>();


    /**
     * Constructor: is private for singleton pattern
     */
    private AppDataCollectionScript() {

    }


    /**
     * Return a single instance of AppDataCollectionScript
     *
     * @return single instance of AppDataCollectionScript
     */
    public static AppDataCollectionScript getInstance() {
        if (instance == null) {
            instance = new AppDataCollectionScript();
        }
        return instance;
    }



    /**
     * Global libraries live in the shared appsdata folder, while per-questionnaire libraries go in
     * a subfolder named by idq.
     */
    private File getMdcGlobalScriptFolder() {
        File file = new File(AppResources.getDownloadFolder() + "/appsdata");
        if (!file.exists()) {
            boolean created = file.mkdirs();
            Logger.d(TAG, file.getAbsolutePath() + " " + (created ? "created" : "not created"));
        }
        return file;
    }


    /**
     * Return the folder where the script files of the current questionnaire are stored
     * @return File
     */
    private File getScriptFolder() {
        File file;
        String subFolder = "/appsdata/" + AppDataCollection.getInstance().getCurrentQuestionnaire().getIdq();
        file = new File(AppResources.getDownloadFolder() + subFolder);
        if (!file.exists()) {
            if (!file.mkdirs())
                Logger.w(TAG, "getScriptFolder unable to create folder: " + file.getAbsolutePath());
        }
        return file;
    }


    /**
     * Read the timestamp stored in a date file
     * @param filePath path of the date file
     * @return the stored timestamp, 0 if missing or unreadable
     */
    private long getTsFromDateFile(String filePath) {
        long result = 0;
        File file = new File(filePath);
        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String lastTs = br.readLine();
                result = NumberUtils.convertStringToLong(lastTs, 0L);
                br.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Write the date (ts) to a file
     * @param filePath path of the date file
     * @param ts timestamp to store
     */
    private void setTsToDateFile(String filePath, long ts) {
        File file = new File(filePath);
        try {
            // Passing false as the append flag overwrites the file, so it always holds a single
            // timestamp line.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
            writer.write(ts + "\n");
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Downloads the configured libraries whose stored timestamp is missing or older than the
     * configured one, then calls the callback exactly once with the overall result. With no
     * libraries, or nothing new to fetch, the callback fires immediately with true.
     */
    private void downloadLibIfNecessary(IncludedLibFile[] configLibFiles, final FinishCallback callback) {

        try {

            if (configLibFiles != null && configLibFiles.length > 0) {

                final ArrayList<IncludedLibFile> downloadLibsFileList = new ArrayList<>();

                // Build list of lib to download
                for (IncludedLibFile includedLibFile : configLibFiles) {
                    String lastTsFile = getScriptFolder().getAbsolutePath() + "/" + includedLibFile.getFilename() + ".ts";
                    long lastTsStored = getTsFromDateFile(lastTsFile);
                    // A library is fetched when no timestamp was ever stored (0 from a missing or
                    // unreadable .ts file) or when the configured date is newer than the stored
                    // one. For example, stored 1000 and configured 1200 downloads, while stored
                    // 1200 and configured 1200 skips.
                    if (lastTsStored <= 0 || includedLibFile.getDate_ts() > lastTsStored) {
                        downloadLibsFileList.add(includedLibFile);
                    }
                }


                final int libFilesToDownloadCount = downloadLibsFileList.size();
                if (libFilesToDownloadCount > 0) {

                    // Set progress dialog, keep it visible until last resource is downloaded
                    ProgressDialog.showWaitingDialogMessage(mFrmMdcApp, 200, mFrmMdcApp.getResources().getString(R.string.msgJSDownloadingResources));

                    // Reset resource counter
                    mResourceIdx.clear();
                    // The counter is a single shared list, so only one download chain can run at a
                    // time; a second call to this method resets the progress of the first.
                    mResourceIdx.add(0, 0);


                    // Create callback to download files
                    AppResources.Callback listener = new AppResources.Callback() {
                        @Override
                        public void onFinish(boolean success, Uri mediaUri, Object tag) {
                            // Slot 0 of mResourceIdx counts the finished downloads, and that count
                            // is also the index of the next file to fetch. With 3 files to fetch,
                            // completions move it 1, 2, 3, and at 3 the dialog closes and the
                            // callback reports success.
                            final int cIdx = mResourceIdx.get(0) + 1;
                            mResourceIdx.set(0, cIdx);

                            if (success) {
                                try {
                                    IncludedLibFile lastLibDownloaded = (IncludedLibFile) tag;
                                    String lastTsFile = getScriptFolder().getAbsolutePath() + "/" + lastLibDownloaded.getFilename() + ".ts";
                                    // The timestamp is written only after a download succeeds. A
                                    // failed file therefore stays eligible and is fetched again on
                                    // the next initialization.
                                    setTsToDateFile(lastTsFile, lastLibDownloaded.getDate_ts());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Download if there are more files to download
                                if (cIdx < libFilesToDownloadCount) {
                                    IncludedLibFile file = downloadLibsFileList.get(cIdx);
                                    AppResources.build()
                                            .loadDefault(file.getSource())
                                            .forceDownload(true)
                                            .tag(file)
                                            .listener(this)
                                            .getResource();
                                } else {
                                    // Else end the operation
                                    ProgressDialog.dismissWaitingDialog();
                                    callback.onFinish(true);
                                }
                            } else {
                                // Download failed
                                ProgressDialog.dismissWaitingDialog();
                                callback.onFinish(false);
                            }

                        }
                    };


                    // Download the first resource
                    IncludedLibFile file = downloadLibsFileList.get(0);
                    AppResources.build()
                            .loadDefault(file.getSource())
                            .forceDownload(true)
                            .tag(file)
                            .listener(listener)
                            .getResource();
                }
                else {
                    callback.onFinish(true);
                }
            }
            else {
                callback.onFinish(true);
            }

        }
        catch (Exception e){
            Logger.e(e);
        }
    }





    /**
     * Return the include lines of the user libraries configured for the app
     *
     * @param loadType 1 = html script tags, 2 = javascript comment lines
     * @return the generated lines
     */
    private String getUserLibsContent(int loadType) {
        ArrayList<String> finalIncludedJsScript = new ArrayList<>();
        String folderPath = getScriptFolder().getAbsolutePath();
        if (mAppLibFiles != null) {
            for (IncludedLibFile include : mAppLibFiles) {
                // The filename is lowercased before the path is built, so a file stored on disk
                // with upper-case letters will not match the generated path on a case-sensitive
                // filesystem.
                String filename = include.getFilename().toLowerCase();
                if (filename.endsWith(".js")) {
                    finalIncludedJsScript.add(folderPath + "/" + filename);
                }
            }
        }


        StringBuilder html = new StringBuilder();
        for (String path : finalIncludedJsScript) {
            File file = new File(path);
            if (loadType == 1) {
                String infoFile = "";
                // A missing file still gets its script tag, only annotated, so the page is
                // generated even when a download failed.
                if (!file.exists()){
                    infoFile = " <!-- file not downloaded -->";
                }
                html.append("<script src=\"file://").append(path).append("\"></script>").append("  ").append(infoFile).append("\n");
            }
            else if (loadType == 2) {
                String infoFile = "";
                if (!file.exists()){
                    infoFile = " // file not downloaded";
                }
                html.append("// Include file://").append(path).append(";").append("  ").append(infoFile).append("\n");
            }
        }
        html.append("\n");
        return html.toString();
    }



    /**
     * Return the include lines of the global libraries, configured in MDC APP Global Script
     *
     * @param loadType 1 = html script tags, 2 = javascript comment lines
     * @return the generated lines
     */
    private String getMdcGlobalLibsContent(int loadType) {
        String result = "";
        MdcScript globalScript = mOptimizedScriptLoader.getMdcGlobalScript();
        IncludedLibFile[] globalLibs = null;

        // The global library list is stored as a JSON array in custom1 of the MDC global script.
        // If it is blank or fails to parse, no global libraries are included.
        String json = globalScript != null ? globalScript.getCustom1() : "";
        json = StringUtils.trim(json);
        if (!json.isEmpty()) {
            try {
                globalLibs = new Gson().fromJson(json, IncludedLibFile[].class);
            }
            catch (Exception e) {
                Logger.e(e);
            }
        }


        if (globalLibs != null) {

            ArrayList<String> finalGlobalLibsScript = new ArrayList<>();
            String folderPath = getMdcGlobalScriptFolder().getAbsolutePath();

            for (IncludedLibFile include : globalLibs) {
                String filename = include.getFilename().toLowerCase();
                // Global libraries are included only when they are .js files and are flagged for
                // inclusion in the app.
                if (filename.endsWith(".js") && include.isIncludeinapp()) {
                    finalGlobalLibsScript.add(folderPath + "/" + filename);
                }
            }


            StringBuilder html = new StringBuilder();
            for (String path : finalGlobalLibsScript) {
                File file = new File(path);
                if (loadType == 1) {
                    String infoFile = file.exists() ? "<!-- global file -->" : " <!-- global file not downloaded -->";
                    html.append("<script src=\"file://").append(path).append("\"></script>").append("  ").append(infoFile).append("\n");
                }
                else if (loadType == 2) {
                    String infoFile = file.exists() ? "" : " // global file not downloaded";
                    html.append("// Include global file://").append(path).append(";").append("  ").append(infoFile).append("\n");
                }
            }
            result = html.toString();
        }

        return result;
    }







    public boolean isScriptInitialized() {
        return mIsScriptInitialized;
    }




    public String getScriptFileName() {
        File scriptFolder = getScriptFolder();
        return new File(scriptFolder, SCRIPT_FILE_NAME).getAbsolutePath();
    }



    /**
     * Builds the whole HTML page that hosts the questionnaire's JavaScript and writes it to
     * script.html in the questionnaire folder, overwriting the previous file. Requires
     * mOptimizedScriptLoader to be set, so it must run after initScript has created the loader.
     */
    public File getDataCollectionScriptFile() throws Exception {



        StringBuilder javascript = new StringBuilder();




        // -------------------------------------------------------
        // Create JS object for Form Definition Table
        // -------------------------------------------------------

        final String basicIndent = INDENT_SPACES;

        javascript.append("/*\n");
        javascript.append(" *  -------------- OBJECT TYPE DEFINITION --------------  \n");
        javascript.append(" */\n\n");

        // The object type definitions go first so that constants and user scripts further down can
        // refer to these types.
        javascript.append( new JSForm().getScript() );
        javascript.append( new JSTabGenAcq().getScript() );
        javascript.append( new JSFormValue().getScript() );
        javascript.append( new JSFormValueExt().getScript() );
        javascript.append( new JSFormValueExtra().getScript() );
        javascript.append( new JSFormValueExtraMedia().getScript() );
        javascript.append( new JSTabGen().getScript() );
        javascript.append( new JSTabGenDef().getScript() );
        javascript.append( new JSTabGenFirstSegment().getScript() );
        javascript.append( new JSIoTMessage().getScript() );
        javascript.append( new JSBeacon().getScript() );
        javascript.append( new JSIntentExtra().getScript() );
        javascript.append( new JSBarcodeOverlay().getScript() );
        javascript.append( new JSUserUpdate().getScript() );

        javascript.append("\n\n");
        javascript.append("/*\n");
        javascript.append(" *  -------- END - OBJECT TYPE DEFINITION - END --------  \n");
        javascript.append(" */\n\n");





        // -------------------------------------------------------
        // Create Constants non structured
        // -------------------------------------------------------

        javascript.append("/*\n");
        javascript.append(" *  --------------------- CONSTANTS --------------------  \n");
        javascript.append(" */\n\n");

        // constants object
        javascript.append( new JSConst().getScript() );

        javascript.append( "const" ).append( " " );
        javascript.append( "LOCAL_DEBUG_LEVEL" ).append( "=" );
        // Log levels are baked into the page as constants when the file is generated. Changing
        // them later has no effect until the script file is rebuilt.
        javascript.append( JSMLog.getAppLocalLogLevel() ).append( ";\n" );

        javascript.append( "const" ).append( " " );
        javascript.append( "REMOTE_DEBUG_LEVEL" ).append( "=" );
        javascript.append( JSMLog.getAppRemoteLogLevel() ).append( ";\n" );



        javascript.append("\n");
        javascript.append("/*\n");
        javascript.append(" *  ------------------ END - CONSTANTS  ---------------- \n");
        javascript.append(" */\n\n");





        // -------------------------------------------------------
        // Create Functions - START
        // -------------------------------------------------------

        // START
        javascript.append("/*\n");
        javascript.append(" *  ----------------- APP GLOBAL SCRIPT ----------------  \n");
        javascript.append(" */\n\n");

        MdcScript questionnaireGlobalScript = mOptimizedScriptLoader.getQuestionnaireGlobalScript();
        // The global script is pasted at top level, not wrapped in a function, so its declarations
        // are visible to every generated function. Like the others it is trimmed with
        // StringUtils.trim.
        String functionBody = questionnaireGlobalScript != null ? StringUtils.trim(questionnaireGlobalScript.getScript()) : "";
        javascript.append(functionBody);


        MdcScript questionnaireEnterScript = mOptimizedScriptLoader.getQuestionnaireEnterScript();
        functionBody = questionnaireEnterScript != null ? questionnaireEnterScript.getScript() : "";
        functionBody = StringUtils.trim(functionBody);
        // A function is emitted only for a non-blank body. The callers below test only whether the
        // record exists, so a record with a blank body leads to a call of a function that was
        // never defined.
        if (!functionBody.isEmpty()) {
            javascript.append("\n");
            // The function name and parameter list emitted here must match the name and parameters
            // built in the corresponding call method below, because calls are dispatched by name.
            javascript.append("function").append(" ").append("q_enter_app").append("(").append(")").append(" ").append("{");
            javascript.append("\n");
            javascript.append(functionBody);
            javascript.append("\n");
            // Every generated function ends with return 1, so a body that falls through without
            // returning yields 1 to the caller.
            javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
            javascript.append("}");
            javascript.append("\n\n  ");
        }


        MdcScript questionnaireExitScript = mOptimizedScriptLoader.getQuestionnaireExitScript();
        functionBody = questionnaireExitScript != null ? questionnaireExitScript.getScript() : "";
        functionBody = StringUtils.trim(functionBody);
        if (!functionBody.isEmpty()) {
            javascript.append("\n");
            javascript.append("function").append(" ").append("q_exit_app").append("(");
            javascript.append("toIdq");
            javascript.append(")").append(" ").append("{");
            javascript.append("\n");
            javascript.append(functionBody);
            javascript.append("\n");
            javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
            javascript.append("}");
            javascript.append("\n\n  ");
        }



        MdcScript questionnaireBeaconsOnChangeScript = mOptimizedScriptLoader.getQuestionnaireBeaconsOnChangeScript();
        functionBody = questionnaireBeaconsOnChangeScript != null ? questionnaireBeaconsOnChangeScript.getScript() : "";
        functionBody = StringUtils.trim(functionBody);
        if (!functionBody.isEmpty()) {
            javascript.append("\n");
            javascript.append("function").append(" ").append("q_beacons_onchange_app").append("(");
            javascript.append("jsonBeaconsList");
            javascript.append(")").append(" ").append("{");
            javascript.append("\n");
            javascript.append(functionBody);
            javascript.append("\n");
            javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
            javascript.append("}");
            javascript.append("\n\n  ");
        }



        MdcScript questionnaireOnForegroundScript = mOptimizedScriptLoader.getQuestionnaireOnForegroundScript();
        functionBody = questionnaireOnForegroundScript != null ? questionnaireOnForegroundScript.getScript() : "";
        functionBody = StringUtils.trim(functionBody);
        if (!functionBody.isEmpty()) {
            javascript.append("\n");
            javascript.append("function").append(" ").append("q_onforeground_app").append("(");
            javascript.append(")").append(" ").append("{");
            javascript.append("\n");
            javascript.append(functionBody);
            javascript.append("\n");
            javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
            javascript.append("}");
            javascript.append("\n\n  ");
        }



        MdcScript questionnaireOnBroadcastReceiverScript = mOptimizedScriptLoader.getQuestionnaireOnBroadcastReceiverScript();
        functionBody = questionnaireOnBroadcastReceiverScript != null ? questionnaireOnBroadcastReceiverScript.getScript() : "";
        functionBody = StringUtils.trim(functionBody);
        if (!functionBody.isEmpty()) {
            javascript.append("\n");
            javascript.append("function").append(" ").append("q_onbroadcastreceiver_app").append("(");
            javascript.append("filterAction").append(", ").append("jsonListOfJSIntentExtra").append(", ").append("idRef").append(", ").append("reachedTimeout");
            javascript.append(")").append(" ").append("{");
            javascript.append("\n");
            javascript.append(functionBody);
            javascript.append("\n");
            javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
            javascript.append("}");
            javascript.append("\n\n  ");
        }


        javascript.append("\n\n");
        javascript.append("/*\n");
        javascript.append(" *  ---------- END - APP GLOBAL SCRIPT - END  ---------- \n");
        javascript.append(" */\n\n");







        // ----------------------------------------------------------------------------------------------
        // Per question create Javascript Procedures
        // ----------------------------------------------------------------------------------------------
        // Loop on all questions for every questions

        ArrayList<Question> questions = AppDataCollection.getInstance().getSortedListOfAllQuestions();


        for (Question question : questions) {
            // a data collection's question

            int idd = question.getIdd();




            // -------------------------------------------------------
            // Create Javascript Procedure - START
            // -------------------------------------------------------


            MdcScript questionEnterScript = mOptimizedScriptLoader.getQuestionEnterScript(idd);
            functionBody = questionEnterScript != null ? questionEnterScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_enter_").append(idd).append("(");
                javascript.append("currentIdd").append(", ").append("fromBack");
                javascript.append(")").append(" ").append("{");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }





            MdcScript questionEnteredScript = mOptimizedScriptLoader.getQuestionEnteredScript(idd);
            functionBody = questionEnteredScript != null ? questionEnteredScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_entered_").append(idd).append("(");
                javascript.append("currentIdd").append(", ").append("fromBack");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }








            MdcScript questionExitScript = mOptimizedScriptLoader.getQuestionExitScript(idd);
            functionBody = questionExitScript != null ? questionExitScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_exit_").append(idd).append("(");
                javascript.append("currentIdd").append(", ").append("back");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }







            ArrayList<MdcScript> listScripts = mOptimizedScriptLoader.getQuestionActionsScripts(idd);
            for (MdcScript script : listScripts){
                functionBody = StringUtils.trim(script.getScript());
                int idref = script.getIdref();
                if (!functionBody.isEmpty()) {
                    javascript.append("\n");
                    // One function is generated per action script, named by idd and idref. For
                    // example, idd 7 with idref 3 gives q_action_7_3, which actionQuestion later
                    // calls using ida as the idref.
                    javascript.append("function").append(" ").append("q_action_").append(idd).append("_").append(idref).append("(");
                    javascript.append("currentIdd");
                    javascript.append(") {");
                    javascript.append("\n");
                    javascript.append(functionBody);
                    javascript.append("\n");
                    javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                    javascript.append("}");
                    javascript.append("\n\n  ");
                }
            }






            MdcScript summaryPdfMappingScript = mOptimizedScriptLoader.getQuestionSummaryPdfMappingScript(idd);
            functionBody = summaryPdfMappingScript != null ? summaryPdfMappingScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_summarypdfmapping_").append(idd).append("(");
                javascript.append("currentIdd");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }





            MdcScript barcodeDataScript = mOptimizedScriptLoader.getQuestionBarcodeDataScript(idd);
            functionBody = barcodeDataScript != null ? barcodeDataScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_barcodedata_").append(idd).append("(");
                javascript.append("currentIdd");
                javascript.append(",");
                javascript.append("barcodeType");
                javascript.append(",");
                javascript.append("data");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }





            MdcScript nfcDataScript = mOptimizedScriptLoader.getQuestionNfcDataScript(idd);
            functionBody = nfcDataScript != null ? nfcDataScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_nfcdata_").append(idd).append("(");
                javascript.append("currentIdd");
                javascript.append(",");
                javascript.append("data");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }








            MdcScript recordClickScript = mOptimizedScriptLoader.getQuestionRecordClickScript(idd);
            functionBody = recordClickScript != null ? recordClickScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_recordclick_").append(idd).append("(");
                javascript.append("currentIdd").append(",").append("jsonJSTabGen").append(",").append("type").append(",").append("position").append(",").append("dialogButtonClick");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }






            MdcScript recordItemClickScript = mOptimizedScriptLoader.getQuestionRecordItemClickScript(idd);
            functionBody = recordItemClickScript != null ? recordItemClickScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
        if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_recorditemclick_").append(idd).append("(");
                javascript.append("currentIdd").append(",").append("jsonSelectedJSTabGen").append(",").append("jsonUnselectedJSTabGen");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append( basicIndent ).append( "return" ).append( " " ).append( "1" ).append( ";" ).append( "\n" );
                javascript.append("}");
                javascript.append("\n\n  ");
            }




            MdcScript messageCallbackScript = mOptimizedScriptLoader.getQuestionMessageCallbackScript(idd);
            functionBody = messageCallbackScript != null ? messageCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_messagecallback_").append(idd).append("(");
                javascript.append("currentIdd").append(",").append("idRef").append(",").append("buttonClick");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append( basicIndent ).append( "return" ).append( " " ).append( "1" ).append( ";" ).append( "\n" );
                javascript.append("}");
                javascript.append("\n\n  ");
            }




            MdcScript locationCallbackScript = mOptimizedScriptLoader.getQuestionLocationCallbackScript(idd);
            functionBody = locationCallbackScript != null ? locationCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_locationcallback_").append(idd).append("(");
                javascript.append("currentIdd").append(",").append("idRef").append(",").append("isTimeout").append(",").append("address").append(",").append("lat").append(",").append("lng");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }



            MdcScript lookupAcqFieldValueChangedScript = mOptimizedScriptLoader.getQuestionLookupAcqFieldValueChangedScript(idd);
            functionBody = lookupAcqFieldValueChangedScript != null ? lookupAcqFieldValueChangedScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_lookupacqfrmchange_").append(idd).append("(");
                javascript.append("currentIdd").append(",");
                javascript.append("jsonJSTabGen").append(",");
                javascript.append("jsonJSTabGenAcq").append(",");
                javascript.append("value").append(",");
                javascript.append("extraData");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }









            MdcScript singleFormCallbackScript = mOptimizedScriptLoader.getQuestionSingleFormCallbackScript(idd);
            functionBody = singleFormCallbackScript != null ? singleFormCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append( " " ).append( "q_singleformcallback_").append(idd).append("(");
                javascript.append("currentIdd").append(",").append("singleFormIdd").append(",").append("buttonClick");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }






            MdcScript lookupManualSortCallbackScript = mOptimizedScriptLoader.getQuestionLookupManualSortCallbackScript(idd);
            functionBody = lookupManualSortCallbackScript != null ? lookupManualSortCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_lookupmanualsortcallback_").append(idd).append("(");
                javascript.append("currentIdd").append(",").append("jsonSortedJSTabGen");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append( basicIndent ).append( "return" ).append( " " ).append( "1" ).append( ";" ).append( "\n" );
                javascript.append("}");
                javascript.append("\n\n  ");
            }



            MdcScript btPrintCallbackScript = mOptimizedScriptLoader.getQuestionBtPrintCallbackScript(idd);
            functionBody = btPrintCallbackScript != null ? btPrintCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_btprintcallback_").append(idd).append("(");
                javascript.append("currentIdd").append(",").append("resultCode");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append( basicIndent ).append( "return" ).append( " " ).append( "1" ).append( ";" ).append( "\n" );
                javascript.append("}");
                javascript.append("\n\n  ");
            }







            MdcScript scriptPanelCallbackScript = mOptimizedScriptLoader.getQuestionFormScriptPanelCallbackScript(idd);
            functionBody = scriptPanelCallbackScript != null ? scriptPanelCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_scriptpanelcallback_").append(idd).append("(");
                javascript.append("currentIdd").append(",").append("href");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append( basicIndent ).append( "return" ).append( " " ).append( "1" ).append( ";" ).append( "\n" );
                javascript.append("}");
                javascript.append("\n\n  ");
            }






            MdcScript pictureCallbackScript = mOptimizedScriptLoader.getQuestionFormPictureCallbackScript(idd);
            functionBody = pictureCallbackScript != null ? pictureCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_picturecallback_").append( idd ).append( "(" );
                javascript.append("currentIdd").append(",").append( "picturePath" );
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append( basicIndent ).append( "return" ).append( " " ).append( "1" ).append( ";" ).append( "\n" );
                javascript.append("}");
                javascript.append("\n\n  ");
            }




            MdcScript endSyncCallbackScript = mOptimizedScriptLoader.getQuestionFormEndSyncCallbackScript(idd);
            functionBody = endSyncCallbackScript != null ? endSyncCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_endsynccallback_").append( idd ).append( "(" );
                javascript.append("currentIdd").append(",").append( "done" );
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append( basicIndent ).append( "return" ).append( " " ).append( "1" ).append( ";" ).append( "\n" );
                javascript.append("}");
                javascript.append("\n\n  ");
            }








            MdcScript timerCallbackScript = mOptimizedScriptLoader.getQuestionFormTimerCallbackScript(idd);
            functionBody = timerCallbackScript != null ? timerCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_timercallback_").append( idd ).append( "(" );
                javascript.append("currentIdd");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append( basicIndent ).append( "return" ).append( " " ).append( "1" ).append( ";" ).append( "\n" );
                javascript.append("}");
                javascript.append("\n\n  ");
            }







            MdcScript fetchStoreCallbackScript = mOptimizedScriptLoader.getQuestionFormFetchAndStoreCallbackScript(idd);
            functionBody = fetchStoreCallbackScript != null ? fetchStoreCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_fetchandstorecallback_").append( idd ).append( "(" );
                javascript.append("currentIdd").append(", ").append( "operationId" ).append(", ").append( "result" );
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }






            MdcScript cameraClosedkScript = mOptimizedScriptLoader.getQuestionFormCameraClosedkScript(idd);
            functionBody = cameraClosedkScript != null ? cameraClosedkScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_cameraclosed_").append(idd).append("(");
                javascript.append("currentIdd");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }






            MdcScript paymentCallbackScript1 = mOptimizedScriptLoader.getQuestionPaymentCallbackScript(idd);
            functionBody = paymentCallbackScript1 != null ? paymentCallbackScript1.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_paymentcallback_").append(idd).append("(");
                javascript.append("currentIdd").append(", ").append("transactionId").append(", ").append("paymentGateway").append(", ").append("resultCode").append(", ").append("jsonResult");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }





            MdcScript healthDeviceCallbackScript = mOptimizedScriptLoader.getQuestionHealthDeviceCallbackScript(idd);
            functionBody = healthDeviceCallbackScript != null ? healthDeviceCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_healthdevicecallback_").append(idd).append("(");
                javascript.append("currentIdd").append(", ").append("deviceModel").append(", ").append("eventType").append(", ").append("data");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }


            MdcScript deviceSensorsCallbackScript = mOptimizedScriptLoader.getQuestionDeviceSensorsCallbackScript(idd);
            functionBody = deviceSensorsCallbackScript != null ? deviceSensorsCallbackScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_devicesensorscallback_").append(idd).append("(");
                javascript.append("currentIdd").append(", ").append("sensorType").append(", ").append("eventType").append(", ").append("data");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }




            MdcScript htmlShouldOverrideUrlScript = mOptimizedScriptLoader.getQuestionHtmlShouldOverrideUrlScript(idd);
            functionBody = htmlShouldOverrideUrlScript != null ? htmlShouldOverrideUrlScript.getScript() : "";
            functionBody = StringUtils.trim(functionBody);
            if (!functionBody.isEmpty()) {
                javascript.append("\n");
                javascript.append("function").append(" ").append("q_htmlshouldoverrideurl_").append(idd).append("(");
                javascript.append("currentIdd").append(",").append("url");
                javascript.append(") {");
                javascript.append("\n");
                javascript.append(functionBody);
                javascript.append("\n");
                javascript.append(basicIndent).append("return").append(" ").append("1").append(";").append("\n");
                javascript.append("}");
                javascript.append("\n\n  ");
            }






            // -------------------------------------------------------
            // Create Javascript Procedure - END
            // -------------------------------------------------------
        }








        // -------------------------------------------------------
        // Create script file
        // -------------------------------------------------------


        AExtQuestionnaire currentQuestionnaire = AppDataCollection.getInstance().getCurrentQuestionnaire();
        String questionnaireTitle = currentQuestionnaire != null ? "IDQ: " + currentQuestionnaire.getIdq() + " - " + currentQuestionnaire.getDesc() : "";


        // -------------------------------------------------------
        // Write HTML file
        // -------------------------------------------------------

        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html> \n");
        html.append("<html> \n");
        html.append("<head> \n");

        // Library script tags go in the head before the inline script, so the library code is
        // loaded before the generated functions are parsed.
        html.append(getMdcGlobalLibsContent(1));
        html.append(getUserLibsContent(1));

        html.append("<title>").append(questionnaireTitle).append("</title> \n");


        // Add Script
        html.append("<script type=\"text/javascript\">\n\n");
        // The START and END marker lines are public constants that bracket the generated code, so
        // other code can locate that section; the text of the marker lines must stay the same.
        html.append(START_JS_CODE_LINE).append("\n");
        html.append(getMdcGlobalLibsContent(2));
        html.append("\n");
        html.append(getUserLibsContent(2));
        html.append("\n");
        html.append(javascript);
        html.append("\n");
        html.append(END_JS_CODE_LINE).append("\n");
        html.append("</script> \n");

        html.append("</head> \n");
        html.append("<body>\n");
        html.append("</body>\n");
        html.append("</html>");

        File file = new File(getScriptFileName());
        // Written in the platform default charset, which the page loaded from the file must match.
        FileUtils.write(file, html.toString(), Charset.defaultCharset());
        return file;
    }





    /**
     * Initialize the javascript evaluator, its interfaces and the 'mOptimizedScriptLoader' instance,
     * then download the missing libraries and load the generated script.
     */
    public void initScript(FrmMdcApp frmMdcApp, IncludedLibFile[] appLibFiles, AppDataCollectionScriptCallback listener, JSMEventListener jsmEventListener) {
        // Cleared first so that isScriptInitialized reports false until the new page has loaded.
        mIsScriptInitialized = false;

        // Store reference to the caller-activity
        this.mFrmMdcApp = frmMdcApp;
        this.mAppLibFiles = appLibFiles;
        this.mListener = listener;

        try {
            // Create scripts instance
            MHandler mHandler = new MHandler(){
                @Override
                public void handleMessage(Message msg) {
                    mIsScriptInitialized = true;
                    mListener.onReady();

                }
            };

            mJsEvaluator = new JSEvaluator( frmMdcApp, "APP", new JSEvaluatorCallback() {
                @Override
                public void onPageLoaded() {
                    if (mListener != null){
                        // onScriptLoaded is delayed 100 ms through the handler instead of being
                        // called directly from the page-load callback.
                        mHandler.sendEmptyMessageDelayed(0, 100);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(final String hrefValue) {
                    // Returning false leaves URL loading in the script page to the default
                    // handling.
                    return false;
                }
            } );


            // Instantiate the log and summary pdf objects for javascript
            jsmLog = new JSMLog( mJsEvaluator, frmMdcApp, jsmEventListener);
            jsmSummaryPdf = new JSMSummaryPdf( mJsEvaluator, frmMdcApp, jsmEventListener);



            // Instantiate an object for any collection of data messages from javascript
            JSMDataCollection jsmDataCollection = new JSMDataCollection( mJsEvaluator, frmMdcApp,  jsmEventListener);


            // Instantiate an object for any collection of UI messages from javascript
            JSMUi jsmUi = new JSMUi( mJsEvaluator, frmMdcApp, jsmEventListener);
            JSMUiColor jsmUiColor = new JSMUiColor( mJsEvaluator, frmMdcApp, jsmEventListener);


            // Instantiate an object for any store/edit data messages from javascript
            JSMTabGen jsmTabGenGui = new JSMTabGen( mJsEvaluator, frmMdcApp, jsmEventListener);


            // Instantiate an object for any store/read cache value messages from javascript
            JSMCache jsmCache= new JSMCache( mJsEvaluator, frmMdcApp, jsmEventListener);

            // Instantiate an object for system tasks from javascript
            JSMSystem jsmSystem = new JSMSystem( mJsEvaluator, frmMdcApp, jsmEventListener);

            // Instantiate an external command for utility portion of JS
            JSMUtil jsmUtil = new JSMUtil( mJsEvaluator, frmMdcApp, jsmEventListener);

            // Instantiate an object to manage location from javascript
            JSMLocation jsmLocation = new JSMLocation( mJsEvaluator, frmMdcApp, jsmEventListener);

            // Instantiate an object to manage configuration from javascript
            JSMConfig jsmConfig = new JSMConfig( mJsEvaluator, frmMdcApp, jsmEventListener);


            // Instantiate an object to manage beacon from javascript
            JSMBeacon jsmBeacon = new JSMBeacon( mJsEvaluator, frmMdcApp, jsmEventListener);


            // Instantiate an object to manage external DB from javascript
            JSMExternalDb jsmExternalDb = new JSMExternalDb( mJsEvaluator, frmMdcApp, jsmEventListener);


            // Instantiate an object for security functions from javascript
            JSMSecurity jsmSecurity = new JSMSecurity( mJsEvaluator, frmMdcApp, jsmEventListener);


            // Instantiate an object for intents and broadcast receivers from javascript
            JSMIntent jsmIntent = new JSMIntent( mJsEvaluator, frmMdcApp, jsmEventListener);


            // Instantiate an object for analytics from javascript
            JSMAnalytics jsmAnalytics = new JSMAnalytics( mJsEvaluator, frmMdcApp, jsmEventListener);

            // Instantiate an object for making payment
            JSMPayment jsmPayment = new JSMPayment( mJsEvaluator, frmMdcApp, jsmEventListener);

            // Instantiate an external command for kdc portion of JS
            JSMKdc jsmKdc = new JSMKdc( mJsEvaluator, frmMdcApp, jsmEventListener);


            // Instantiate an IoT external command for iot portion of JS
            JSMIoT jsmIoT = new JSMIoT( mJsEvaluator, frmMdcApp, jsmEventListener);

            // Instantiate an object to manage health device from javascript
            JSMHealthDevice jsmHealthDevice = new JSMHealthDevice(mJsEvaluator, frmMdcApp, jsmEventListener);

            // Instantiate an object to manage device sensors from javascript
            JSMDeviceSensors jsmDeviceSensors = new JSMDeviceSensors(mJsEvaluator, frmMdcApp, jsmEventListener);


            // Instantiate an object to manage synchronization from javascript
            JSMSync jsmSync = new JSMSync( mJsEvaluator, frmMdcApp, jsmEventListener);


            // Expose objects to javascript interface
            mJsEvaluator.addJavascriptInterface(jsmDataCollection, JSMDataCollection.getName());
            mJsEvaluator.addJavascriptInterface(jsmLog, JSMLog.getName());
            mJsEvaluator.addJavascriptInterface(jsmUi, JSMUi.getName());
            mJsEvaluator.addJavascriptInterface(jsmUiColor, JSMUiColor.getName());
            mJsEvaluator.addJavascriptInterface(jsmTabGenGui, JSMTabGen.getName());
            mJsEvaluator.addJavascriptInterface(jsmCache, JSMCache.getName());
            mJsEvaluator.addJavascriptInterface(jsmSummaryPdf, JSMSummaryPdf.getName());
            mJsEvaluator.addJavascriptInterface(jsmSystem, JSMSystem.getName());
            mJsEvaluator.addJavascriptInterface(jsmIoT, JSMIoT.getName());
            mJsEvaluator.addJavascriptInterface(jsmUtil, JSMUtil.getName());
            mJsEvaluator.addJavascriptInterface(jsmLocation, JSMLocation.getName());
            mJsEvaluator.addJavascriptInterface(jsmConfig, JSMConfig.getName());
            mJsEvaluator.addJavascriptInterface(jsmBeacon, JSMBeacon.getName());
            mJsEvaluator.addJavascriptInterface(jsmExternalDb, JSMExternalDb.getName());
            mJsEvaluator.addJavascriptInterface(jsmSecurity, JSMSecurity.getName());
            mJsEvaluator.addJavascriptInterface(jsmIntent, JSMIntent.getName());
            mJsEvaluator.addJavascriptInterface(jsmAnalytics, JSMAnalytics.getName());
            mJsEvaluator.addJavascriptInterface(jsmPayment, JSMPayment.getName());
            mJsEvaluator.addJavascriptInterface(jsmKdc, JSMKdc.getName());
            mJsEvaluator.addJavascriptInterface(jsmHealthDevice, JSMHealthDevice.getName());
            mJsEvaluator.addJavascriptInterface(jsmDeviceSensors, JSMDeviceSensors.getName());
            mJsEvaluator.addJavascriptInterface(jsmSync, JSMSync.getName());

            // The loader must exist before the download callback runs, because
            // getDataCollectionScriptFile reads from it.
            int idq = AppDataCollection.getInstance().getCurrentQuestionnaire().getIdq();
            mOptimizedScriptLoader = new OptimizedScriptLoader(idq);


            // Check if there are files to download and then load the script into JSEvaluator
            downloadLibIfNecessary(appLibFiles, new FinishCallback() {
                @Override
                public void onFinish(boolean success) {
                    try {
                        // Load the script into JSEvaluator
                        File dataCollectionScriptFile = getDataCollectionScriptFile();
                        mJsEvaluator.loadFile(dataCollectionScriptFile);
                    }
                    catch (Exception e) {
                        Logger.e(e);
                    }

                    if (!success){
                        // An error occurred downloading files
                        JSUtils.catchJsDownloadResourcesError(mFrmMdcApp);
                    }
                }
            });

        } catch (Exception e) {
            Logger.e(e);
        }

    }








    /**
     * Return an instance of OptimizedScriptLoader
     * @return the script loader of the current questionnaire
     */
    public OptimizedScriptLoader getScriptLoader() {
        return mOptimizedScriptLoader;
    }


    public JSMSummaryPdf getJSMSummaryPdf(){
        return jsmSummaryPdf;
    }











    // ----------------------------------------------------------------------------------------
    // Javascript API interface to this class - START
    // ----------------------------------------------------------------------------------------


    /**
     * Return the given text as a quoted javascript string literal
     * @param value text to pass to a javascript function
     * @return the quoted literal
     */
    private static String toJsStringLiteral(String value) {
        // String.valueOf turns a null value into the text "null", so the JavaScript side receives
        // the string 'null' instead of null.
        return "'" + JSUtils.quoteParameter(String.valueOf(value)) + "'";
    }



    /**
     * Call defined javascript method when App enters
     * @param returnCallBack receives the return value of the javascript function
     */
    public void enterApp(JSReturnCallBack returnCallBack) {
        // Every call method follows one pattern. With no loader, or no script record for the
        // event, it answers onReturn(1, false) at once; otherwise the result comes asynchronously
        // from the evaluator. The callback must not be null, except in endSyncCallback, which
        // checks for null only on the no-script branch.
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionnaireEnterScript()!=null ){

            final String FUNCTION_NAME = "q_enter_" + "app";

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack);

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: enterApp" );
    }


    /**
     * Call defined javascript method when App exits
     * @param returnCallBack receives the return value of the javascript function
     */
    public void exitApp(int idqTo, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionnaireExitScript()!=null ){

            final String FUNCTION_NAME = "q_exit_" + "app";
            final String[] PARAMS = {
                    String.valueOf(idqTo)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS);

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: exitApp" );
    }


    /**
     * Call defined javascript method when the list of beacons changes
     * @param returnCallBack receives the return value of the javascript function
     */
    public void beaconsOnChangeApp(ArrayList<MdcBeacon> beaconsList, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        final String beaconsJson;

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionnaireBeaconsOnChangeScript()!=null ){

            final String FUNCTION_NAME = "q_beacons_onchange_" + "app";

            // Generate JSON string from beaconsList
            ArrayList<JSBeacon> jsBeaconsList = new ArrayList<>();
            for (MdcBeacon beacon : beaconsList){
                jsBeaconsList.add(new JSBeacon(beacon));
            }

            // Generate JSON string (needs to be escaped) of array of beacons
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            // JSON arguments are passed through escapeJsonParameter and not through
            // toJsStringLiteral, so each kind of argument must keep its own encoder.
            beaconsJson = JSUtils.escapeJsonParameter(gson.toJson(jsBeaconsList));

            // Set call params
            final String[] PARAMS = {
                    beaconsJson
            };

            // Call function
            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS);

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: beaconsOnChangeApp" );
    }


    /**
     * Remote message received at App level: only logged, no javascript function is called
     * @param returnCallBack receives the return value when no script loader is available
     */
    public void remoteMessageCallback(String remoteMessageId, Map<String, String> data, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        Logger.d( TAG, "Called: remoteMessageCallback_" + "app" );
    }


    /**
     * Remote message received at question level: only logged, no javascript function is called
     * @param returnCallBack receives the return value when no script loader is available
     */
    public void remoteMessageCallback(int idd, String remoteMessageId, Map<String, String> data, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        Logger.d( TAG, "Called: remoteMessageCallback_" + idd );
    }



    /**
     * Call defined javascript method when the App returns to foreground
     * @param returnCallBack receives the return value of the javascript function
     */
    public void onForegroundApp(JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionnaireOnForegroundScript()!=null ){

            final String FUNCTION_NAME = "q_onforeground_" + "app";

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack);

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: onForegroundApp" );
    }


    /**
     * Call defined javascript method when Broadcast Receiver callback to App level is available
     * @param returnCallBack receives the return value of the javascript function
     */
    public void onBroadcastReceiverApp(String filterAction, ArrayList<JSIntentExtra> listOfJsIntentExtra, int idRef, boolean reachedTimeout, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionnaireOnBroadcastReceiverScript()!=null ){

            final String FUNCTION_NAME = "q_onbroadcastreceiver_" + "app";

            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            String jsonListOfJSIntentExtra = gson.toJson(listOfJsIntentExtra);

            final String[] PARAMS = {
                    toJsStringLiteral(filterAction),
                    JSUtils.escapeJsonParameter(jsonListOfJSIntentExtra),
                    String.valueOf(idRef),
                    String.valueOf(reachedTimeout)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS);

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: onBroadcastReceiverApp" );
    }











    /**
     * Call defined javascript method when Question enter
     * @param currentIdd : current idd
     * @param fromBack : back navigation or not
     * @param returnCallBack receives the return value of the javascript function
     */
    public void enterQuestion(int currentIdd, boolean fromBack, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionEnterScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_enter_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    String.valueOf(fromBack)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: enterQuestion" );
    }


    /**
     * Call defined javascript method when Question entered
     * @param currentIdd : current idd
     * @param fromBack : back navigation or not
     * @param returnCallBack receives the return value of the javascript function
     */
    public void enteredQuestion(int currentIdd, boolean fromBack, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionEnteredScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_entered_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    String.valueOf(fromBack)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: enteredQuestion" );
    }


    /**
     * Call defined javascript method when Question exit
     * @param currentIdd : current idd
     * @param back : back navigation or not
     * @param returnCallBack receives the return value of the javascript function
     */
    public void exitQuestion(int currentIdd, boolean back, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionExitScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_exit_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    String.valueOf(back)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS);

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: exitQuestion" );
    }


    /**
     * Call defined javascript method when Question action is pressed
     * @param currentIdd : current idd of the question
     * @param actionIda : current ida
     * @param returnCallBack receives the return value of the javascript function
     */
    public void actionQuestion(int currentIdd, int actionIda, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionActionScript(currentIdd, actionIda)!=null ){

            // The function name must match the generation step: q_action_ followed by the idd, an
            // underscore and the ida used as the idref.
            final String FUNCTION_NAME = "q_action_" + currentIdd +"_" + actionIda;
            final String[] PARAMS = {
                    String.valueOf(currentIdd)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: actionQuestion" );
    }


    /**
     * Call defined javascript method when Summary PDF screen need to populate document
     * @param currentIdd : current idd of the question
     * @param returnCallBack receives the return value of the javascript function
     */
    public void summaryPdfMappingQuestion(int currentIdd, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionSummaryPdfMappingScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_summarypdfmapping_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: summaryPdfMappingQuestion" );
    }


    /**
     * Call defined javascript method when Barcode Data is acquired
     * @param barcodeType : source of the barcode, e.g. one of the ON_BARCODE_DATA_BARCODETYPE_* constants
     * @param data : barcode value
     * @param returnCallBack receives the return value of the javascript function
     */
    public void barcodeData(int currentIdd, String barcodeType, String data, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionBarcodeDataScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_barcodedata_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    toJsStringLiteral(barcodeType),
                    "'" + JSUtils.quoteParameter(data) + "'",                    // Escape value to avoid non valid characthers like \n \t ecc ecc ...
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: barcodeData" );
    }


    /**
     * Call defined javascript method when NFC Data is acquired
     * @param data : NFC value
     * @param returnCallBack receives the return value of the javascript function
     */
    public void nfcData(int currentIdd, String data, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionNfcDataScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_nfcdata_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    "'" + JSUtils.quoteParameter(data) + "'",                    // Escape value to avoid non valid characthers like \n \t ecc ecc ...
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: nfcData" );
    }


    /**
     * Call defined javascript method when a record is clicked
     * @param currentIdd : current idd of the question
     * @param tg : the clicked record
     * @param typeOfDialogTextClick : type of the click
     * @param positionInDialogList : position of the record in the list
     * @param dialogButtonClick : button pressed in the dialog
     * @param returnCallBack receives the return value of the javascript function
     */
    public void recordClick(int currentIdd, TabGen tg, int typeOfDialogTextClick, int positionInDialogList, int dialogButtonClick, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionRecordClickScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_recordclick_" + currentIdd;

            JSTabGen jsTabGen = new JSTabGen(tg, true);

            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            String tabGenJson = gson.toJson(jsTabGen);

            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    JSUtils.escapeJsonParameter(tabGenJson),
                    String.valueOf(typeOfDialogTextClick),
                    String.valueOf(positionInDialogList),
                    String.valueOf(dialogButtonClick)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: recordClick" );
    }



    /**
     * Call defined javascript method when user click on an item of a list
     * @param currentIdd : current idd of the question
     * @param selectedTg : the selected tab gen in list
     * @param unselectedTg : the unselected tab gen
     * @param returnCallBack receives the return value of the javascript function
     */
    public void recordItemClick(int currentIdd, TabGen selectedTg, TabGen unselectedTg, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionRecordItemClickScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_recorditemclick_" + currentIdd;

            String selectedTgJson  = "";
            String unselectedTgJson  = "";

            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            // A failed conversion is swallowed and leaves an empty string, so the JavaScript side
            // can receive an empty argument for either record.
            try{
                JSTabGen selectedTabGen = new JSTabGen(selectedTg, true);
                selectedTgJson = gson.toJson(selectedTabGen);
            }catch(Exception e){}

            try{
                JSTabGen unselectedTabGen = new JSTabGen(unselectedTg, true);
                unselectedTgJson = gson.toJson(unselectedTabGen);
            }catch(Exception e){}

            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    JSUtils.escapeJsonParameter(selectedTgJson),                 // Escape value to avoid non valid characthers like \n \t ecc ecc ...
                    JSUtils.escapeJsonParameter(unselectedTgJson)                // Escape value to avoid non valid characthers like \n \t ecc ecc ...
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: recordItemClick" );
    }





    /**
     * Call defined javascript method when a message callback is needed
     * @param currentIdd : current idd of the question
     * @param idRefMsg : idref used from caller of the message
     * @param buttonPressed : which button was pressed
     * @param returnCallBack receives the return value of the javascript function
     */
    public void messageCallback(int currentIdd, int idRefMsg, int buttonPressed, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionMessageCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_messagecallback_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    String.valueOf(idRefMsg),
                    String.valueOf(buttonPressed)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: messageCallback" );
    }


    /**
     * Call defined javascript method when Location is acquired
     * @param currentIdd : current idd of the question
     * @param idRefMsg : idref used from caller of the location request
     * @param isTimeOutReached : true if the timeout was reached
     * @param address : address of the location
     * @param latitude : latitude of the location
     * @param longitude : longitude of the location
     * @param returnCallBack receives the return value of the javascript function
     */
    public void locationCallback(int currentIdd, int idRefMsg, boolean isTimeOutReached,
                                 String address, double latitude, double longitude,
                                 JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionLocationCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_locationcallback_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    String.valueOf(idRefMsg),
                    String.valueOf(isTimeOutReached),
                    toJsStringLiteral(address),                    // Quote to avoid interpret like a number
                    String.valueOf(latitude),
                    String.valueOf(longitude),
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: locationCallback" );
    }



    /**
     * Call defined javascript method when a field value of a lookup acquisition form changed
     * @param currentIdd : current idd of the question
     * @param tgLevel0Selected : the selected TabGen record
     * @param tgLevel1Selected : the acquisition of the record, may be null
     * @param value : the new value
     * @param extraData : extra data as json
     * @param returnCallBack receives the return value of the javascript function
     */
    public void lookupAcqFieldValueChanged(int currentIdd, TabGen tgLevel0Selected, TabGenAcq tgLevel1Selected, String value, String extraData, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionLookupAcqFieldValueChangedScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_lookupacqfrmchange_" + currentIdd;

            JSTabGen jsTabGenLevel0Selected = new JSTabGen(tgLevel0Selected, true);
            JSTabGenAcq jsTabGenAcqLevel1Selected = null;
            if( tgLevel1Selected != null) {
                jsTabGenAcqLevel1Selected = new JSTabGenAcq(tgLevel1Selected);
            }

            // Generate JSON strings (need to be escaped)
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            String jsonTableLevel0Selected = gson.toJson(jsTabGenLevel0Selected);

            // When there is no acquisition record, an empty string is passed in place of the JSON
            // object.
            String jsonTableLevel1Selected = "";
            if(jsTabGenAcqLevel1Selected != null) {
                jsonTableLevel1Selected = gson.toJson(jsTabGenAcqLevel1Selected);
            }


            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    JSUtils.escapeJsonParameter(jsonTableLevel0Selected),               // Escape value to avoid non valid characthers like \n \t ecc ecc ...
                    JSUtils.escapeJsonParameter(jsonTableLevel1Selected),               // Escape value to avoid non valid characthers like \n \t ecc ecc ...
                    toJsStringLiteral(value),                                            // Quote to avoid interpret like a number
                    JSUtils.escapeJsonParameter(extraData)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: lookupAcqFieldValueChanged" );
    }


    /**
     * Call defined javascript method when a single form callback is requested
     * @param currentIdd : current idd of the question
     * @param sfIdd : the idd of the single form
     * @param buttonPressed : which button was pressed
     * @param returnCallBack receives the return value of the javascript function
     */
    public void singleFormCallback(int currentIdd, int sfIdd, int buttonPressed, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionSingleFormCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_singleformcallback_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    String.valueOf(sfIdd),
                    String.valueOf(buttonPressed)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: singleFormCallback" );
    }

    /**
     * Call defined javascript method when a list is sorted in manual mode
     * @param currentIdd : current idd of the question
     * @param jsTabGen : the sorted list of TabGen objects
     * @param returnCallBack receives the return value of the javascript function
     */
    public void lookupManualSortCallback(int currentIdd, ArrayList<TabGen> jsTabGen, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionLookupManualSortCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_lookupmanualsortcallback_" + currentIdd;


            // Convert TabGen ==> JSTabGen
            ArrayList<JSTabGen> jsonArraySortedTabGenList = new ArrayList<>();
            for(TabGen tg: jsTabGen){
                JSTabGen jstabGen = new JSTabGen( tg, true );
                jsonArraySortedTabGenList.add(jstabGen);
            }

            // Generate JSON string (needs to be escaped) of the sorted list
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            String jsonSortedList = gson.toJson(jsonArraySortedTabGenList);

            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    JSUtils.escapeJsonParameter(jsonSortedList)               // Escape value to avoid non valid characthers like \n \t ecc ecc ...
            };


            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: lookupManualSortCallback" );
    }

    /**
     * Call defined javascript method when a Bluetooth printing ends
     * @param currentIdd : current idd of the question
     * @param resultCode : result of the printing
     * @param returnCallBack receives the return value of the javascript function
     */
    public void btPrintCallback(int currentIdd, int resultCode, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionBtPrintCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_btprintcallback_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    String.valueOf(resultCode)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: btPrintCallback" );
    }

    /**
     * Call defined javascript method when a Script panel item is pressed by user
     * @param currentIdd : current idd of the question
     * @param href : value of the href
     * @param returnCallBack receives the return value of the javascript function
     */
    public void scriptPanelCallback(int currentIdd, String href, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionFormScriptPanelCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_scriptpanelcallback_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    toJsStringLiteral(href)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: scriptPanelCallback" );
    }


    /**
     * Call defined javascript method when an html panel URL load needs to be caught
     * @param currentIdd : current idd of the question
     * @param url : the href value
     * @param returnCallBack receives the return value of the javascript function
     */
    public void htmlPanelShouldOverrideUrlLoading(int currentIdd, String url, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionHtmlShouldOverrideUrlScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_htmlshouldoverrideurl_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    toJsStringLiteral(url)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        // This message is logged without a tag, unlike the other methods.
        Logger.d("JS PanelQuestionHtml Call: selfFireShouldOverrideUrlLoading");
    }



    /**
     * Call defined javascript method when Picture is acquired
     * @param currentIdd : current idd of the question
     * @param picturePath : path of the acquired file
     * @param returnCallBack receives the return value of the javascript function
     */
    public void pictureCallback(int currentIdd, String picturePath, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionFormPictureCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_picturecallback_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    toJsStringLiteral(picturePath)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: pictureCallback" );
    }



    /**
     * Call defined javascript method when a synchronization ends
     * @param currentIdd : current idd of the question
     * @param done : true only if operation succeeded
     * @param syncType : synchronization type
     * @param returnCallBack receives the return value of the javascript function
     */
    public void endSyncCallback(int currentIdd, boolean done, int syncType, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionFormEndSyncCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_endsynccallback_" + currentIdd;
            // syncType is passed as a third argument, but the generated function declares only
            // currentIdd and done.
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    String.valueOf(done),
                    String.valueOf(syncType)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else if(returnCallBack != null)
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: endSyncCallback" );
    }



    /**
     * Call defined javascript method when a Timer callback is needed
     * @param currentIdd : current idd of the question
     * @param returnCallBack receives the return value of the javascript function
     */
    public void timerCallback(int currentIdd, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionFormTimerCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_timercallback_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: timerCallback" );
    }






    /**
     * Call defined javascript method when a fetch&store operation ends
     * @param currentIdd : current idd of the question
     * @param operationId : the operation id used
     * @param result : result code of the operation
     * @param returnCallBack receives the return value of the javascript function
     */
    public void fetchAndStoreCallback(int currentIdd, String operationId, int result, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionFormFetchAndStoreCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_fetchandstorecallback_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    toJsStringLiteral(operationId),
                    String.valueOf(result)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: fetchAndStoreCallback" );
    }







    /**
     * Call defined javascript method when the camera is closed
     * @param currentIdd : current idd of the question
     * @param returnCallBack receives the return value of the javascript function
     */
    public void cameraClosed(int currentIdd, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionFormCameraClosedkScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_cameraclosed_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd)
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Called: cameraClosed" );
    }

    /**
     * Call defined javascript method after a Payment has taken place
     * @param currentIdd : current idd of the question
     * @param transactionId : the transaction used
     * @param paymentGateway : the transaction's payment gateway
     * @param resultCode : result code of the payment
     * @param jsonResult : the transaction result, format depends on the gateway
     * @param returnCallBack receives the return value of the javascript function
     */
    public void paymentCallback(int currentIdd, String transactionId, String paymentGateway, int resultCode, String jsonResult, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionPaymentCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_paymentcallback_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    toJsStringLiteral(transactionId),
                    toJsStringLiteral(paymentGateway),
                    String.valueOf(resultCode),
                    JSUtils.escapeJsonParameter(jsonResult)                         // Escape value to avoid non valid characthers like \n \t ecc ecc ...
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Call: paymentCallback" );
    }


    /**
     * Call defined javascript method when a Health Device has available results
     * @param currentIdd : current idd of the question
     * @param deviceModel : the device model
     * @param eventType : the event that occurred
     * @param jsonResult : the event data
     * @param returnCallBack receives the return value of the javascript function
     */
    public void healthDeviceCallback(int currentIdd, String deviceModel, String eventType,  String jsonResult, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionHealthDeviceCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_healthdevicecallback_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    toJsStringLiteral(deviceModel),                                // Quote to avoid interpret like a number
                    toJsStringLiteral(eventType),                                  // Quote to avoid interpret like a number
                    JSUtils.escapeJsonParameter(jsonResult)         // Escape value to avoid non valid characthers like \n \t ecc ecc ...
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Call: healthDeviceCallback" );
    }



    /**
     * Call defined javascript method when a Device Sensor has available results
     * @param currentIdd : current idd of the question
     * @param sensorType : the type of the device sensor
     * @param eventType : the event that occurred
     * @param jsonResult : the event data
     * @param returnCallBack receives the return value of the javascript function
     */
    public void deviceSensorsCallback(int currentIdd, String sensorType, String eventType,  String jsonResult, JSReturnCallBack returnCallBack) {
        if(mOptimizedScriptLoader == null) {
            returnCallBack.onReturn(1,false);
            return;
        }

        // Call dynamic javascript function and capture return value into returnCallBack
        if( mOptimizedScriptLoader.getQuestionDeviceSensorsCallbackScript(currentIdd)!=null ){

            final String FUNCTION_NAME = "q_devicesensorscallback_" + currentIdd;
            final String[] PARAMS = {
                    String.valueOf(currentIdd),
                    toJsStringLiteral(sensorType),                                 // Quote to avoid interpret like a number
                    toJsStringLiteral(eventType),                                  // Quote to avoid interpret like a number
                    JSUtils.escapeJsonParameter(jsonResult)         // Escape value to avoid non valid characthers like \n \t ecc ecc ...
            };

            this.mJsEvaluator.callFunction(FUNCTION_NAME, returnCallBack, PARAMS );

        }
        else
            returnCallBack.onReturn(1,false);

        Logger.d( TAG, "Call: deviceSensorsCallback" );
    }


    // ----------------------------------------------------------------------------------------
    // Javascript API interface to this class - END
    // ----------------------------------------------------------------------------------------











    /**
     * Entry point to Javascript logMessage
     * @param message the message to log
     */
    public void addJsLogMessage(String message){
        // If js debug is enabled for the questionnaire add string to log

        boolean userSetBeFired = false;
        try {
            userSetBeFired = AppDataCollection.getInstance().getCurrentQuestionnaire().getQuestionnaireExt().isJsDebug();
        }catch(Exception e){}


        if (userSetBeFired){

            // Sum Message to String Builder for this data collection
            final int currentIdgr = AppDataCollection.getInstance().getCurrentIdgr();
            // Log text is kept in memory per idgr, so each data collection has its own buffer.
            StringBuilder dataCollectionLogger = mHsIdgrJsLog.get(currentIdgr);
            if (dataCollectionLogger == null) {
                dataCollectionLogger = new StringBuilder();
            }
            // Once a buffer reaches 10000 characters it is wiped and restarted with a notice. The
            // check happens before appending, so one long message can push a buffer past the
            // limit, and the reset happens on the next call.
            if( dataCollectionLogger.length() >= MAX_JS_LOG_LENGTH ) {
                dataCollectionLogger.setLength(0);
                dataCollectionLogger.append("\n");
                dataCollectionLogger.append( AppDateTimeFormat.viewFormat(AppDateTimeFormat.Type.DATE_TIME) );
                dataCollectionLogger.append( "   " );
                dataCollectionLogger.append("Logger emptied because was to long.");
                dataCollectionLogger.append("\n");
            }
            dataCollectionLogger.append("\n");
            dataCollectionLogger.append( AppDateTimeFormat.viewFormat(AppDateTimeFormat.Type.DATE_TIME) );
            dataCollectionLogger.append( "   " );
            dataCollectionLogger.append(message);
            dataCollectionLogger.append("\n");
            mHsIdgrJsLog.put(currentIdgr, dataCollectionLogger);
        }
    }

    /**
     * Provide access to log messages from JavaScript
     */
    public String getJslLogMessage(){
        final int currentIdgr = AppDataCollection.getInstance().getCurrentIdgr();
        StringBuilder dataCollectionLogger = mHsIdgrJsLog.get(currentIdgr);
        if (dataCollectionLogger == null) {
            dataCollectionLogger = new StringBuilder();
        }
        mHsIdgrJsLog.put(currentIdgr, dataCollectionLogger);
        return dataCollectionLogger.toString();
    }


    /**
     * Clear Log messages collected
     */
    public void clearJsLogMessage(){

        try {
            final int currentIdgr = AppDataCollection.getInstance().getCurrentIdgr();
            StringBuilder dataCollectionLogger = mHsIdgrJsLog.get(currentIdgr);
            if (dataCollectionLogger == null) {
                dataCollectionLogger = new StringBuilder();
            }
            mHsIdgrJsLog.put(currentIdgr, dataCollectionLogger);

            // Clears in place, so the map keeps an empty buffer for this idgr instead of removing
            // the entry.
            dataCollectionLogger.setLength(0);
        }catch(Exception ignore) {}


    }


    /**
     * Clear local cache for this idgr
     */
    private void clearLocalCache(){
        try {
            final int currentIdgr = AppDataCollection.getInstance().getCurrentIdgr();
            JSMCache.clearLocalCache(currentIdgr);
        }catch(Exception ignore) {}
    }






    /**
     * Get the full path of the js log file for this data collection
     * @return the absolute path of the log file
     */
    private String getDataCollectionLogFileName() {
        File scriptFolder = getScriptFolder();
        return new File(scriptFolder, LOG_FILE_NAME).getAbsolutePath();
    }


    /**
     * Call this method when a new data collection is started
     */
    public void startNewDataCollection(){
        clearJsLogMessage();
    }


    /**
     * Call this method when a data collection is stored
     */
    public void storeDataCollection(){
        clearLocalCache();
    }


    /**
     * Write the js log of this data collection to a file and return it
     * @return the log file
     * @throws Exception if the file cannot be written
     */
    public File getDataCollectionLogFile() throws Exception {
        // Get log message for this data collection
        final int currentIdgr = AppDataCollection.getInstance().getCurrentIdgr();
        StringBuilder dataCollectionLogger = mHsIdgrJsLog.get(currentIdgr);
        if (dataCollectionLogger == null) {
            dataCollectionLogger = new StringBuilder();
        }


        // Create file logger
        File file = new File(getDataCollectionLogFileName());
        FileWriter writer = new FileWriter(file);
        writer.write(dataCollectionLogger.toString());
        writer.close();
        return file;
    }







    /**
     * Indexes every script record of the questionnaire under the key "idd-type-idref", and also
     * the records returned for idq 0. Later records replace earlier ones that have the same key,
     * so a record loaded from idq 0 wins over a questionnaire record with the same key.
     */
    public static class OptimizedScriptLoader{

        private final HashMap<String,MdcScript> hsScripts = new HashMap<>();

        OptimizedScriptLoader(int idq){
            try {
                AExtDAOScripts daoScript = AppDb.getInstance().getDAOFactory().getDAOScript();
                List<MdcScript> listScripts = daoScript.getRecord(idq);
                for(MdcScript script : listScripts){
                    String key = script.getIdd() + "-" + script.getType() + "-" + script.getIdref();
                    hsScripts.put(key, script);
                }

                listScripts = daoScript.getRecord(0);
                for(MdcScript script : listScripts){
                    String key = script.getIdd() + "-" + script.getType() + "-" + script.getIdref();
                    hsScripts.put(key, script);
                }
            }
            catch (Exception e){
                Logger.e(e);
            }
        }


        public MdcScript getMdcGlobalScript(){
            // Stored under idd 0 and type 300 and read from the same map. For example, the key is
            // "0-300-0".
            String key = "0-300-0";
            return hsScripts.get(key);
        }


        public MdcScript getQuestionHtmlMessageCallbackScript(int idd){
            String key = idd + "-202-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionHtmlExitScript(int idd){
            String key = idd + "-201-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionHtmlPanelEventScript(int idd){
            String key = idd + "-203-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionHtmlShouldOverrideUrlScript(int idd){
            String key = idd + "-204-0";
            return hsScripts.get(key);
        }

        // --------------------------------------------------------------------------

        MdcScript getQuestionnaireGlobalScript(){
            // Questionnaire-level scripts use idd 0, so their keys take the form "0-type-0".
            String key = "0-1-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionnaireEnterScript(){
            String key = "0-2-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionnaireExitScript(){
            String key = "0-3-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionnaireBeaconsOnChangeScript(){
            String key = "0-4-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionnaireOnForegroundScript() {
            String key = "0-5-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionnaireOnBroadcastReceiverScript() {
            String key = "0-6-0";
            return hsScripts.get(key);
        }



        MdcScript getQuestionExitScript(int idd){
            String key = idd + "-11-0";
            return hsScripts.get(key);
        }


        MdcScript getQuestionEnterScript(int idd){
            String key = idd + "-10-0";
            return hsScripts.get(key);
        }


        MdcScript getQuestionEnteredScript(int idd){
            String key = idd + "-100-0";
            return hsScripts.get(key);
        }


        MdcScript getQuestionActionScript(int idd, int ida){
            // For example, idd 7 and ida 3 give the key "7-101-3".
            String key = idd + "-101-" + ida;
            return hsScripts.get(key);
        }

        ArrayList<MdcScript> getQuestionActionsScripts(int idd){
            ArrayList<MdcScript> scripts = new ArrayList<>();
            // The prefix includes the trailing dash, so idd 1 matches "1-101-…" but not
            // "11-101-…". The result follows HashMap iteration order, which has no defined order.
            String startKey = idd + "-101-";
            for(String key : hsScripts.keySet()){
                if (key.startsWith(startKey))
                    scripts.add( hsScripts.get(key) );
            }
            return scripts;
        }


        MdcScript getQuestionSummaryPdfMappingScript(int idd) {
            String key = idd + "-12-0";
            return hsScripts.get(key);
        }


        MdcScript getQuestionBarcodeDataScript(int idd){
            String key = idd + "-13-0";
            return hsScripts.get(key);
        }


        MdcScript getQuestionNfcDataScript(int idd){
            String key = idd + "-21-0";
            return hsScripts.get(key);
        }


        MdcScript getQuestionRecordClickScript(int idd){
            String key = idd + "-14-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionRecordItemClickScript(int idd){
            String key = idd + "-18-0";
            return hsScripts.get(key);
        }


        MdcScript getQuestionMessageCallbackScript(int idd){
            String key = idd + "-15-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionLocationCallbackScript(int idd){
            String key = idd + "-16-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionLookupAcqFieldValueChangedScript(int idd){
            String key = idd + "-17-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionSingleFormCallbackScript(int idd){
            String key = idd + "-19-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionLookupManualSortCallbackScript(int idd){
            String key = idd + "-20-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionBtPrintCallbackScript(int idd){
            String key = idd + "-22-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionFormScriptPanelCallbackScript(int idd){
            String key = idd + "-23-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionFormPictureCallbackScript(int idd){
            String key = idd + "-24-0";
            return hsScripts.get(key);
        }

        MdcScript getQuestionFormEndSyncCallbackScript(int idd){
            String key = idd + "-25-0";
            return hsScripts.get(key);
        }



        MdcScript getQuestionFormTimerCallbackScript(int idd){
            String key = idd + "-27-0";
            return hsScripts.get(key);
        }



        MdcScript getQuestionFormFetchAndStoreCallbackScript(int idd){
            String key = idd + "-28-0";
            return hsScripts.get(key);
        }



        MdcScript getQuestionFormCameraClosedkScript(int idd){
            String key = idd + "-29-0";
            return hsScripts.get(key);
        }


        MdcScript getQuestionPaymentCallbackScript(int idd){
            String key = idd + "-30-0";
            return hsScripts.get(key);
        }


        MdcScript getQuestionHealthDeviceCallbackScript(int idd){
            String key = idd + "-31-0";
            return hsScripts.get(key);
        }



        MdcScript getQuestionDeviceSensorsCallbackScript(int idd){
            String key = idd + "-35-0";
            return hsScripts.get(key);
        }


    }




}
