/*
 * Shows a form question as an HTML page inside a WebView, and lets that page's JavaScript call app
 * services through registered bridge objects. onAddComponents builds the layout and calls
 * initWebView. initWebView creates the JSEvaluator that wraps the WebView, registers the bridge
 * objects, reads the app and question library lists, downloads question libraries that are missing
 * or outdated, and then calls setHtmlContent. setHtmlContent loads either an external URL or a
 * generated page. The generated page links the global, app and form libraries, defines wrapper
 * functions for the question's message-callback, panel-event and exit scripts, and adds
 * image-retry helpers. Later, onExit, messageCallback and fireHtmlPanelEvent call those wrappers
 * by name through the same jsEvaluator, and whitelist and blacklist regexes decide which
 * navigations are intercepted.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.belsaro.android.lib.gui.animation.AnimationFactory;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.widget.WebViewExtended;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.IncludedLibFile;
import com.belsaro.mdc.android.model.MdcScript;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionExt;
import com.belsaro.mdc.android.model.QuestionnaireExt;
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
import com.belsaro.mdc.android.script.js.JSMSync;
import com.belsaro.mdc.android.script.js.JSMSystem;
import com.belsaro.mdc.android.script.js.JSMTabGen;
import com.belsaro.mdc.android.script.js.JSMTest;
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
import com.belsaro.mdc.android.util.WebViewUtil;
import com.belsaro.mdc.android.util.callback.FinishCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Question panel that produces no answer of its own: every answer getter returns an empty value,
 * validation always passes and activity results are never consumed. All behaviour lives in the
 * hosted page and its script hooks.
 */
public class PanelQuestionAnswerHtml extends PanelQuestion implements View.OnClickListener {

	
	// Debug ------------------------------------------//
	private static final String TAG = "PANEL_QUESTION_ANSWER_HTML";
	//-------------------------------------------------//
	
	private static final int RETRY_RELOAD_IMAGE_MS = 5000; 
	/**
	 * Total attempts per fireHtmlPanelEvent call, counting the first one. The counter becomes 1
	 * after the first error (1 < 3, so it retries), 2 after the second (retries again) and 3 after
	 * the third, which is passed to the caller as an error.
	 */
	private static final int MAX_FIRE_HTML_PANEL_EVENT_RETRY_COUNT = 3;
	private static final String INDENT_SPACES = "    ";

	/**
	 * Read from resources in the constructor. A value of 0 or less shows the loaded page without a
	 * fade-in animation.
	 */
	private int mFadeInDurationMillis = 0;
	/**
	 * Single-element list used as a mutable counter that the anonymous download callback can
	 * update. Index 0 holds the number of library downloads that have finished so far.
	 */
	private final ArrayList<Integer> mResourceIdx = new ArrayList<Integer>();
	/**
	 * Question-level libraries parsed in initWebView. They decide which files
	 * downloadLibIfNecessary fetches and which form tags getUserLibsContent emits.
	 */
	private IncludedLibFile[] mQuestionlibFiles = null;
	/**
	 * App-level libraries parsed in initWebView. They are only turned into link and script tags
	 * here and are never downloaded by this class.
	 */
	private IncludedLibFile[] mApplibFiles = null;
	
	// ---------
	private JSEvaluator jsEvaluator = null;
	/**
	 * Listener handed to every bridge object created in initWebView.
	 */
	private JSMEventListener jsmEventListener = null;
	// ---------
	
	protected LinearLayout panelContent = null;
	protected LinearLayout llWebViewContent = null;
	/**
	 * Created in the constructor and kept invisible until the page reports it has loaded, so a
	 * half-rendered page is never shown.
	 */
	protected WebViewExtended webViewContent = null;

	/**
	 * Set in onAddComponents after initWebView has already started. This works because the
	 * navigation filter reads these fields only when a navigation happens, not when the filter is
	 * created.
	 */
	private ArrayList<String> mUrlWhiteListRegEx = null;
	private ArrayList<String> mUrlBlackListRegEx = null;
	
	/**
	 * Instance-wide count of failed panel-event calls. It is reset to 0 after a success or after
	 * the final error, so the next call starts with a full set of retries.
	 */
	private int mFireHtmlPanelEventRetryCount = 0;

	/**
	 * Builds the WebView before onAddComponents runs, so that method can place it into the
	 * inflated layout.
	 */
	public PanelQuestionAnswerHtml(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question currentQuestion, JSMEventListener jsmEventListener) {
		super(frmMdcApp, inflater, currentQuestion);
		this.jsmEventListener = jsmEventListener;
		webViewContent = new WebViewExtended(mFrmMdcApp);
		webViewContent.setVisibility(View.INVISIBLE);
		mFadeInDurationMillis = frmMdcApp.getResources().getInteger(R.integer.html_question_fade_in_duration_millis);
	}

	@Override
	public PanelQuestionComponent onAddComponents() {
		// Inflated without a parent; the returned PanelQuestionComponent carries it as fixed
		// content instead.
		panelContent = (LinearLayout) mInflater.inflate(R.layout.panel_question_html, null);
		llWebViewContent = panelContent.findViewById(R.id.llWebViewContent);
		llWebViewContent.addView(webViewContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Web debugging stays off unless the current questionnaire's extension enables JS
		// debugging.
		boolean debugWebView = false;

		try {
			QuestionnaireExt questionnaireExt = AppDataCollection.getInstance().getCurrentQuestionnaire().getQuestionnaireExt();
			if(questionnaireExt != null){
				debugWebView = questionnaireExt.isJsDebug();
			}
		} catch (Exception e) {
			// No current questionnaire: debugging stays disabled
		}

		// setWebContentsDebuggingEnabled is a static switch that applies to every WebView in the
		// process, and it exists only from KitKat onwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(debugWebView);
		}

		// Must run after panelContent and the WebView are in place, because it binds the evaluator
		// to webViewContent and may start loading content right away.
		initWebView();

		setNavBar();

		// The lists come straight from the question. null or empty lists disable the matching
		// check in shouldOverrideUrlLoading.
		setOverrideUrlWhiteList(mCurrentQuestion.getHtmlWhileListOverrideUrl());
		setOverrideUrlBlackList(mCurrentQuestion.getHtmlBlackListOverrideUrl());

		PanelQuestionComponent objReturn = new PanelQuestionComponent(null, false, false);
		objReturn.setFixedPanelConent(panelContent, false, true);
		return objReturn;
	}

	/**
	 * Intentionally empty; the navigation buttons get their own listeners in setNavBar.
	 */
	@Override
	public void onClick(View v) {
	}


	/**
	 * Unless skipExitScript is set, calls the generated page function q_htmlexit_<idd> with no
	 * result callback. When no script loader exists it returns without calling anything or
	 * logging.
	 */
	@Override
	public void onExit(boolean back, boolean skipExitScript) {
		if(!skipExitScript){
			int idd = mCurrentQuestion.getIdd();
			
			// Check whether the exit script exists
			AppDataCollectionScript.OptimizedScriptLoader scriptLoader = AppDataCollectionScript.getInstance().getScriptLoader();
			if(scriptLoader == null) {
				return;
			}
			MdcScript scriptHtmlExits = scriptLoader.getQuestionHtmlExitScript(idd);
			// ---------
			if(scriptHtmlExits != null){
				// Call external core js function
				String functionName = "q_htmlexit_" + idd;
				// Arguments reach the page as strings. For example, idd 42 with back true becomes
				// q_htmlexit_42("42","true").
				String[] functionParameters = new String[] {
					String.valueOf(idd),
					String.valueOf(back)
				};
				// ---------------------------
				jsEvaluator.callFunction(functionName, null, functionParameters);
			}
			// Logged whenever the script loader exists, even when no exit script was found and
			// nothing was called.
			Logger.d(TAG, "JS PanelQuestionHtml Call: htmlExit");
			// ---------
		}
	}


	/**
	 * Empty list: this panel contributes no extended answers.
	 */
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String currentAnswerValue) {
		return new ArrayList<AnswerExt>();
	}

	/**
	 * Empty string: the HTML panel stores no answer value.
	 */
	@Override
	public String getCurrentAnswerValue() {
		return "";
	}

	/**
	 * No summary rows are produced for this panel.
	 */
	@Override
	public ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		return new ArrayList<AppDataCollectionSummary.SummaryRow>();
	}

	/**
	 * Always valid, so navigation is never blocked by this panel.
	 */
	@Override
	public boolean onValidate() {
		return true;
	}

	/**
	 * Returns false: activity results are never handled here.
	 */
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Calls super first, then removes and destroys the WebView through WebViewUtil.
	 */
	@Override
	public void onRemoved() {
		super.onRemoved();
		WebViewUtil.destroyWebView(llWebViewContent, webViewContent);
	}

	@Override
	public void onActivityScreenRotation(int newScreenOrientation) {
	}

	/**
	 * Exposes the hosted WebView to callers outside the panel.
	 */
	public WebViewExtended getWebView(){
		return webViewContent;
	}
	
	/**
	 * Runs the question's message-callback script as q_htmlmessagecallback_<idd>(idd, idRef,
	 * buttonClick) and passes the script's result to callback. With no script loader or no script,
	 * it reports result 1 with methodImplemented false at once.
	 */
	public void messageCallback(int idd, int idRef, int buttonClick, JSReturnCallBack callback){

		// ------------------------------------------
		AppDataCollectionScript.OptimizedScriptLoader scriptLoader = AppDataCollectionScript.getInstance().getScriptLoader();
		if(scriptLoader == null) {
			callback.onReturn(1, false);
			return;
		}
		MdcScript message = scriptLoader.getQuestionHtmlMessageCallbackScript(idd);
		// ------------------------------------------
		if(message != null){
			String functionName = "q_htmlmessagecallback_" + idd;
			String[] functionParameters = new String[] { String.valueOf(idd),
					String.valueOf(idRef), 
					String.valueOf(buttonClick) };
			// The caller's callback is passed through unchanged, so it receives either the
			// script's return value or its error.
			jsEvaluator.callFunction(functionName, callback, functionParameters);
		}else{
			callback.onReturn(1, false);
		}
		Logger.d(TAG, "JS PanelQuestionHtml Call: messageCallback");
	}
	
	/**
	 * Runs the question's panel-event script as q_htmlpanelevent_<idd>(idd, param). If the call
	 * errors, it retries after 200 ms until MAX_FIRE_HTML_PANEL_EVENT_RETRY_COUNT attempts are
	 * used. Each retry re-enters this method, so the script loader and script are looked up again
	 * every time.
	 */
	public void fireHtmlPanelEvent(final int idd, final String param, final JSReturnCallBack callback){

		// ------------------------------------------
		AppDataCollectionScript.OptimizedScriptLoader scriptLoader = AppDataCollectionScript.getInstance().getScriptLoader();
		if(scriptLoader == null) {
			callback.onReturn(1, false);
			return;
		}
		MdcScript message = scriptLoader.getQuestionHtmlPanelEventScript(idd);
		// Wraps the caller's callback so that errors trigger retries and only a success or the
		// final error reaches the caller.
		JSReturnCallBack retryCallback = new JSReturnCallBack() {

			// ------------------------------------------------------------------------------
			@Override
			public void onReturn(int result, boolean methodImplemented) {
				// Success clears the shared counter before notifying the caller.
				mFireHtmlPanelEventRetryCount = 0;
				callback.onReturn(result, methodImplemented);
			}
			// ------------------------------------------------------------------------------
			@Override
			public void onError(String errorDescription) {
				mFireHtmlPanelEventRetryCount++;
				if(mFireHtmlPanelEventRetryCount < MAX_FIRE_HTML_PANEL_EVENT_RETRY_COUNT){
					Logger.w(TAG, "JS PanelQuestionHtml retry("+mFireHtmlPanelEventRetryCount+") Call: fireHtmlPanelEvent ");

					// Schedules the retry 200 ms later with the original idd, param and callback;
					// this retry wrapper is not reused.
					MHandler.uPostDelayed(() -> {
						// Retry
						fireHtmlPanelEvent(idd, param, callback);
					}, 200L);
				}else{
					// Retry limit reached: clear the counter and report the last error
					// description.
					mFireHtmlPanelEventRetryCount = 0;
					callback.onError(errorDescription);
				}
			}
			
		};
		// ------------------------------------------
		if(message != null){
			String functionName = "q_htmlpanelevent_" + idd;
			// Escaped with JSUtils.escapeJsonParameter before being passed as the second argument
			// of the page function.
			String jsEscapedParam = JSUtils.escapeJsonParameter(param);
			String[] functionParameters = new String[] { String.valueOf(idd), jsEscapedParam  };
			
			jsEvaluator.callFunction(functionName, retryCallback, functionParameters);
		}else{
			// No panel-event script: report result 1 and methodImplemented false, and never use
			// retryCallback.
			callback.onReturn(1, false);
		}
		Logger.d(TAG, "JS PanelQuestionHtml Call: fireHtmlPanelEvent");
	}

	
	private void setOverrideUrlWhiteList(ArrayList<String> urlWhiteListRegEx){
		mUrlWhiteListRegEx = urlWhiteListRegEx;
	}
	
	private void setOverrideUrlBlackList(ArrayList<String> urlBlackListRegEx){
		mUrlBlackListRegEx = urlBlackListRegEx;
	}



	/**
	 * Puts the given number of spaces before every line of value. For example, "a\nb" with 4
	 * becomes "    a\n    b", and an empty string becomes just the spaces. Used only to lay out
	 * the generated page.
	 */
	protected final String indent(String value, int spaces) {
		String spcs = StringUtils.getStringOf(' ', spaces);
		String toReplace = "\n"+spcs;
		value = value.replace("\n", toReplace);
		return spcs + value;
	}
	
	
	/**
	 * Parses the current questionnaire's app library JSON into an array. If any step throws,
	 * including a missing current questionnaire, the error is logged and the empty array is kept.
	 * Callers also check the result for null.
	 */
	protected IncludedLibFile[] getAppIncludeLibFiles(){
    	IncludedLibFile[] libFiles = new IncludedLibFile[0];
    	try {
    		QuestionnaireExt questionnaireExt = AppDataCollection.getInstance().getCurrentQuestionnaire().getQuestionnaireExt();
        	
    		String json = ""; 
    		if(questionnaireExt != null){
    			Gson gson = new Gson();
    			json = questionnaireExt.getAppJSLibs();
    			libFiles = gson.fromJson(json, IncludedLibFile[].class);
    	    }
    		Logger.d(TAG, "PanelHTML libFiles: "+ json);
    	} catch (Exception e) {
    		Logger.e(e);
    	}
    	
    	return libFiles;
    }
	

	/**
	 * Parses the panel library JSON of the current question's extension record into an array. A
	 * missing record keeps the empty array, and exceptions are logged rather than thrown.
	 */
	protected IncludedLibFile[] getQuestionIncludeLibFiles(){
		IncludedLibFile[] libFiles = new IncludedLibFile[0];
    	try {
    		QuestionExt questionExt = AppDb.getInstance().getDAOFactory().getDAOQuestionExt().getRecord(mCurrentQuestion.getIdd(), mCurrentQuestion.getIdq(), 1);
        	
    		String json = ""; 
    		if(questionExt != null){
    			Gson gson = new Gson();
    			json = questionExt.getPanelJSLibs();
    			libFiles = gson.fromJson(json, IncludedLibFile[].class);
    	    }
    		Logger.d(TAG, "PanelHTML libFiles: "+ json);
    	} catch (Exception e) {
    		Logger.e(e);
    	}
    	
    	return libFiles;
    }
	
	
	/**
	 * Shows the navigation bar only when the question enables it; otherwise the bar keeps its
	 * layout visibility. The buttons step through the WebView's own history and do nothing when
	 * there is no page to go back or forward to.
	 */
	private void setNavBar(){
		LinearLayout pNavBar = panelContent.findViewById(R.id.pnlNavBar);
		if(mCurrentQuestion.isHtmlShowNavigationBar()){
			pNavBar.setVisibility(View.VISIBLE);
			
			ImageButton imbPrev = pNavBar.findViewById(R.id.btnPrev);
			imbPrev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(webViewContent.canGoBack()){
						webViewContent.goBack();
					}
				}
			});
			
			ImageButton imbNext = pNavBar.findViewById(R.id.btnNext);
			imbNext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(webViewContent.canGoForward()){
						webViewContent.goForward();
					}
				}
			});
		}
	}
	
	/**
	 * Returns <download folder>/appsdata and creates it if missing. Global libraries are
	 * referenced from here as "../name" relative to the question folder.
	 */
	private File getMdcGlobalLibFolder(){
		File fileGlobalLibFolder = new File(AppResources.getDownloadFolder() + "/appsdata");
		if(fileGlobalLibFolder.exists() == false) fileGlobalLibFolder.mkdirs();
		return fileGlobalLibFolder;
	}
	
	/**
	 * The app folder name is just the question's idq, as used in the relative paths of the app
	 * libraries.
	 */
	private String getAppLibFolderName(){
		return String.valueOf(mCurrentQuestion.getIdq());
	}
	
	/**
	 * Returns <download folder>/appsdata/<idq> as a string, creating the directory if it does not
	 * exist.
	 */
	private String getAppLibFolderPath(){
		String folderPath = AppResources.getDownloadFolder() + "/appsdata" + "/" + mCurrentQuestion.getIdq();
		File fileAppLibFolder = new File(folderPath);
		if(fileAppLibFolder.exists() == false) fileAppLibFolder.mkdirs();
		return folderPath;
	}
	
	/**
	 * Returns <download folder>/appsdata/<idq>_<idd>, creating it if needed; for idq 7 and idd 42
	 * the folder is appsdata/7_42. It also serves as the generated page's base URL and holds the
	 * ".ts" timestamp files for question libraries.
	 */
	private String getQuestionLibFolderPath(){
		String folderPath = AppResources.getDownloadFolder() + "/appsdata" + "/" + mCurrentQuestion.getIdq() + "_" + mCurrentQuestion.getIdd();
		File fileFormLibFolder = new File(folderPath);
		if(fileFormLibFolder.exists() == false) fileFormLibFolder.mkdirs();
		return folderPath;
	}
	
	/**
	 * Reads the first line of a timestamp file as a long. A missing file, a read error or text
	 * that is not a number all give 0, which callers treat as "never downloaded".
	 */
	private long getTsFromDateFile(String filePath){
		File file = new File(filePath);
		if(file.exists()){
			try {
				BufferedReader originalFile = new BufferedReader(new FileReader(file));
				String date_ts = originalFile.readLine();
				originalFile.close();
				return NumberUtils.convertStringToLong(date_ts, 0L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Overwrites the file with the timestamp followed by a newline. Write errors are printed and
	 * ignored.
	 */
	private void setTsToDateFile(String filePath, long ts_millis){
		File file = new File(filePath);
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, false));
			bufferedWriter.write(String.valueOf(ts_millis) + "\n");
			bufferedWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads question libraries one after another and calls callBack once: true when nothing
	 * needed downloading or every download succeeded, false at the first failed download. The
	 * downloads that remain after a failure are skipped. A library needs downloading when its
	 * stored timestamp is missing or older than its date_ts.
	 */
	private void downloadLibIfNecessary(final FinishCallback callBack) {
		try {
			if(mQuestionlibFiles != null && mQuestionlibFiles.length > 0){
				final ArrayList<IncludedLibFile> downloadLibsFileList = new ArrayList<IncludedLibFile>();
				for (IncludedLibFile libFile : mQuestionlibFiles) {
					// Each library has a sidecar file <question folder>/<filename>.ts that holds
					// the date_ts of the last successful download.
					String filePath = getQuestionLibFolderPath() + "/" + libFile.getFilename() + ".ts";
					long ets_millis = getTsFromDateFile(filePath);
					// For example, a stored 1000 against a date_ts of 2000 queues the file, an
					// equal value skips it, and a missing sidecar reads as 0 and always queues it.
					if(ets_millis <= 0 || (libFile.getDate_ts() > ets_millis)){
						downloadLibsFileList.add(libFile);
					}
				}
				
				final int libFilesCount = downloadLibsFileList.size();
				if(libFilesCount > 0) {
					// ---------------------
					ProgressDialog.showWaitingDialogMessage(mFrmMdcApp, 200, mFrmMdcApp.getResources().getString(R.string.msgJSDownloadingResources));
					// ---------------------
	
					mResourceIdx.clear();
					// Resets the shared counter to 0 finished downloads before the chain starts.
					mResourceIdx.add(0, 0);
	
					AppResources.Callback responseListener = new AppResources.Callback() {
	
						// ---------------------------------------------------
						@Override
						public void onFinish(boolean success, Uri localUri, Object tag) {
							// Counts this finished download. After the first success currentIdx is
							// 1, so list entry 1 is fetched next if the list holds more than one
							// file.
							int currentIdx = mResourceIdx.get(0) + 1;
							mResourceIdx.set(0, currentIdx);
							// ---------------------------
							if (success) {
								
								try {
									// The tag carries the library that just finished, so its
									// sidecar timestamp is written only after a successful
									// download. A failed file therefore stays queued for the next
									// time.
									IncludedLibFile libFile = (IncludedLibFile) tag;
									String filePath = getQuestionLibFolderPath()  + "/" + libFile.getFilename() + ".ts";
									setTsToDateFile(filePath, libFile.getDate_ts());

								} catch (Exception e) {
									e.printStackTrace();
								}


								if (currentIdx < libFilesCount) {
									IncludedLibFile libFile = downloadLibsFileList.get(currentIdx);
									// Passes this same listener again, so each completion starts
									// the next download in order.
									AppResources.build().loadDefault(libFile.getSource()).forceDownload(true).tag(libFile).listener(this).getResource();
								} else {
									// Finish Download
									ProgressDialog.dismissWaitingDialog();
									callBack.onFinish(true);
								}
								// ---------------------------
							} else {
								// Any failure dismisses the dialog and ends the chain with false.
								ProgressDialog.dismissWaitingDialog();
								callBack.onFinish(false);
							}
						}
						// ---------------------------------------------------
					};
	
					// Starts the chain with the first queued library; the listener handles all the
					// rest.
					IncludedLibFile libFile = downloadLibsFileList.get(0);
					AppResources.build().loadDefault(libFile.getSource()).forceDownload(true).tag(libFile).listener(responseListener).getResource();
					// ---------------------------
				}else{
					// Every library is already up to date, so content loads without a dialog.
					callBack.onFinish(true);
				}
			}else{
				// No question libraries at all: report success at once.
				callBack.onFinish(true);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	
	/**
	 * Sets up the evaluator and bridges, reads the library lists and starts content loading once
	 * downloads finish. It must run before any method that calls jsEvaluator. Exceptions are
	 * logged, and the timing log still runs afterwards.
	 */
	protected final void initWebView() {

		long ts = System.currentTimeMillis();
		
		try {

			// Runs when the evaluator reports the page loaded. It makes the WebView visible,
			// fading it in when a duration is configured, and logs the time since initWebView
			// started.
			MHandler showWebViewHandler = new MHandler() {
				@Override
				public void handleMessage(Message msg) {
					if(mFadeInDurationMillis > 0){
						Animation fadeIn = AnimationFactory.fadeInAnimation(mFadeInDurationMillis, 0L);
	            		webViewContent.setAnimation(fadeIn);
					}
					
					webViewContent.setVisibility(View.VISIBLE);
					Logger.d(TAG, "initWebView page loading time:" + (System.currentTimeMillis() - ts));
				};
			};

			webViewContent.setHorizontalScrollBarEnabled(false);
			webViewContent.setVerticalScrollBarEnabled(false);
			
			
			// Fixed at false and passed to the JSEvaluator constructor.
			boolean webViewUsingCache = false;
			Logger.d(TAG, "UsingCache: "+ webViewUsingCache);
			
			
			jsEvaluator = new JSEvaluator(mFrmMdcApp, "PANEL", webViewContent, webViewUsingCache, new JSEvaluatorCallback() {
				
				// -------------------------------------------
				@Override
				public boolean shouldOverrideUrlLoading(String url) {
					
					// Check BlackList
					// --------------------- 
					boolean urlInBlackList = false;
					// Blacklist: a URL that matches any pattern is intercepted.
					if(mUrlBlackListRegEx != null && !mUrlBlackListRegEx.isEmpty()){
						for(String e : mUrlBlackListRegEx){
							if(StringUtils.match(url, e)){
								urlInBlackList = true;
								break;
							}
						}
					}

					// Check WhiteList
					// --------------------- 
					boolean urlInWhiteList = true;
					// Whitelist: when non-empty, a URL must match at least one pattern. With only
					// a pattern for https URLs and an empty blacklist, an http URL matches
					// nothing, count stays 0 and the load is intercepted.
					if(mUrlWhiteListRegEx != null && !mUrlWhiteListRegEx.isEmpty()){
						// An url matching no whitelist entry is forbidden
						int count = 0;
						for(String e : mUrlWhiteListRegEx){
							if(StringUtils.match(url, e)){
								count ++;
							}
						}
						if(count == 0){
							urlInWhiteList = false;
						}
					}

					
					// --------------------- 
					if(urlInBlackList || !urlInWhiteList){
						
						// Intercepted URLs go to the app script hook with the question's idd. Its
						// result is ignored and only errors are shown through
						// JSUtils.catchJsError.
						int idd = mCurrentQuestion.getIdd();
						AppDataCollectionScript.getInstance().htmlPanelShouldOverrideUrlLoading(idd, url, new JSReturnCallBack() {
							
							@Override
							public void onReturn(int result, boolean methodImplemented) {
							}
							
							@Override
							public void onError(String description) {
								JSUtils.catchJsError(mFrmMdcApp, description);
							}
						});
						
						// true reports the URL as overridden; false leaves the load to the
						// WebView.
						return true;
					}else{
						return false;
					}
				}
				
				// -------------------------------------------
				@Override
				public void onPageLoaded() {
					// Hands the page-loaded event to showWebViewHandler.
					showWebViewHandler.sendEmptyMessage(0);
				}
				
			});
			
			// --------------------
			// Add JS Mobile Designer Class
			// --------------------
			JSMDataCollection jsmDataCollection = new JSMDataCollection(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			// Every bridge object shares the same evaluator, activity and event listener, so page
			// calls and the events they raise all go through this panel's context.
			JSMLog jsmLog = new JSMLog(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMUi jsmUi = new JSMUi(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMUiColor jsmColor = new JSMUiColor(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMTabGen jsmTabGen = new JSMTabGen(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMCache jsmCache = new JSMCache(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMSystem jsmSystem = new JSMSystem(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMIoT jsmIot = new JSMIoT(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMUtil jsmUtil = new JSMUtil(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMLocation jsmLocation = new JSMLocation(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			
			JSMConfig jsmConfig = new JSMConfig(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMExternalDb jsmExternalDb = new JSMExternalDb(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMSecurity jsmSecurity = new JSMSecurity(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMBeacon jsmBeacon = new JSMBeacon(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMAnalytics jsmAnalytics = new JSMAnalytics(jsEvaluator, mFrmMdcApp, this.jsmEventListener);

			JSMIntent jsmIntent = new JSMIntent(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMPayment jsmPayment = new JSMPayment(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMKdc jsmKdc = new JSMKdc(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMHealthDevice jsmHealthDevice = new JSMHealthDevice(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMDeviceSensors jsmDeviceSensors = new JSMDeviceSensors(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMSync jsmSync = new JSMSync(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			JSMTest jsmTest = new JSMTest(jsEvaluator, mFrmMdcApp, this.jsmEventListener);
			
			// -----------------------------------------------------------
			
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmDataCollection, JSMDataCollection.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmLog, JSMLog.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmUi, JSMUi.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmColor, JSMUiColor.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmTabGen, JSMTabGen.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmCache, JSMCache.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmSystem, JSMSystem.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmIot, JSMIoT.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmUtil, JSMUtil.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmLocation, JSMLocation.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmConfig, JSMConfig.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmExternalDb, JSMExternalDb.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmSecurity, JSMSecurity.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmBeacon, JSMBeacon.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmIntent, JSMIntent.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmAnalytics, JSMAnalytics.getName());

			// Each bridge object is exposed to page scripts under the name its class's static
			// getName returns. All registrations happen before any content is loaded.
			jsEvaluator.addJavascriptInterface(jsmPayment, JSMPayment.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmKdc, JSMKdc.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmHealthDevice, JSMHealthDevice.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmDeviceSensors, JSMDeviceSensors.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmSync, JSMSync.getName());
			// ------------------
			jsEvaluator.addJavascriptInterface(jsmTest, JSMTest.getName());
			// ------------------
			
			mApplibFiles = getAppIncludeLibFiles();
			// Both lists must be read before downloading, because downloadLibIfNecessary and
			// getUserLibsContent read these fields.
			mQuestionlibFiles = getQuestionIncludeLibFiles();

			// Media Downloads
			downloadLibIfNecessary(new FinishCallback() {
				@Override
				public void onFinish(boolean success) {
					// Content loads even after a failed download; missing files then show a "not
					// downloaded" marker in the page, and the error is reported.
					setHtmlContent();
					if(!success) JSUtils.catchJsDownloadResourcesError(mFrmMdcApp);
				}
			});
		} catch (Exception e) {
			Logger.e(e);
		}
		// Measures only the synchronous setup; the page loading time is logged separately by
		// showWebViewHandler.
		Logger.d(TAG, "initWebView timespent:" + (System.currentTimeMillis() - ts));
	}
	
	/**
	 * Base CSS for the generated page: the html element and the template body fill the WebView
	 * with no margin or padding, forced with !important, and a font face is declared from the app
	 * assets.
	 */
	protected String getMainStyleSheet(){
		StringBuilder st = new StringBuilder();
		st.append("        html {\n");
		st.append("            height: 100% !important;\n");
		st.append("            width: 100% !important;\n");
		st.append("        }\n\n");
		st.append("        .MDC_template_body {\n");
		st.append("            margin: 0 !important;\n");
		st.append("            padding: 0 !important;\n");
		st.append("            height: 100% !important;\n");
		st.append("            width: 100% !important;\n");
		st.append("        }\n\n");
		st.append("        @font-face {\n");
		st.append("            font-family: SegoeMDL2Assets;\n");
		st.append("            src: url('/android_asset/fonts/segmdl2.ttf');\n");
		st.append("        }\n\n");
		return st.toString();
	}
	
	/**
	 * Returns the user HTML followed by a newline.
	 */
	protected String getUserContent(String userHtmlContent){
		StringBuilder st = new StringBuilder();
		
		userHtmlContent = userHtmlContent + "\n";
		st.append(userHtmlContent);
		
		return st.toString();
	}
	
	/**
	 * Builds the link and script tags for libraries in this order: global, app and form CSS, then
	 * global, app and form JS. Paths are relative to the question folder used as the base URL, so
	 * "../x" means appsdata, "../<idq>/x" means the app folder and a bare "x" means the question
	 * folder. Without a script loader it returns an empty string.
	 */
	private String getUserLibsContent(){
		
		AppDataCollectionScript.getInstance();
		AppDataCollectionScript.OptimizedScriptLoader scriptLoader = AppDataCollectionScript.getInstance().getScriptLoader();
		if(scriptLoader == null) {
			return "";
		}
		
		// ******************
		StringBuilder sb = new StringBuilder();
		// ------------------------------------------------------
		MdcScript globalScript = scriptLoader.getMdcGlobalScript();
    	IncludedLibFile[] globalLibFiles = null;
    	if(globalScript != null){
    		// The global script's custom1 field holds the global library list as JSON. Blank text
    		// or a parse error leaves globalLibFiles null, and the global sections are then
    		// skipped.
    		String libsJson = StringUtils.trim(globalScript.getCustom1());
    		if(libsJson.isEmpty() == false){
    			try {
    				Gson gson = new Gson();
    				globalLibFiles = gson.fromJson(libsJson, IncludedLibFile[].class);
    			} catch (Exception e) {
    				Logger.e(e);
    			}
    		}
    	}
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		final String FILE_NOT_EXIST_COMMENT = " <!-- file not downloaded -->";
		// =======================================================
		String formLibsFolderPath = getQuestionLibFolderPath();
		// The first of these calls creates the question folder if it is missing; the app and
		// global folder getters likewise create their folders.
		String appLibName = getAppLibFolderName();
		String appLibsFolderPath = getAppLibFolderPath();
		String mdcLibFolderPath = getMdcGlobalLibFolder().getAbsolutePath();
		// =======================================================
		
		// css ---------
		// ---------------------------
		// Import Global style sheets
		// ---------------------------
		if(globalLibFiles != null){
			// Global CSS is always included. Filenames are lowercased, so "Style.CSS" becomes href
			// "../style.css", and its existence is checked under that lowercased name.
			sb.append("<!-- Global css -->" + "\n");
			for (IncludedLibFile libFile : globalLibFiles) {
				String filename = libFile.getFilename().toLowerCase();
				if(filename.endsWith(".css") == true){
					String filePath =  mdcLibFolderPath + "/" + filename;
					File file = new File(filePath);
					// A tag is written even when the file is missing; only a trailing HTML comment
					// marks it as not downloaded.
					sb.append("<link href=\"../" + filename + "\" rel=\"stylesheet\" type=\"text/css\"/> " + (file.exists() ? "" : FILE_NOT_EXIST_COMMENT) + "\n");
				}
			}
			sb.append("\n");
		}
		
		// ---------------------
		// Import App style sheets
		// ---------------------
		if(mApplibFiles  != null) {
			sb.append("<!-- App css -->" + "\n");
			for (IncludedLibFile libFile : mApplibFiles) {
				String filename = libFile.getFilename().toLowerCase();
				if(filename.endsWith(".css") == true){
					String filePath =  appLibsFolderPath + "/" + filename;
					File file = new File(filePath);
					// For idq 7, "app.css" becomes href "../7/app.css".
					sb.append("<link href=\"../" + appLibName + "/" + filename + "\" rel=\"stylesheet\" type=\"text/css\"/> " + (file.exists() ? "" : FILE_NOT_EXIST_COMMENT) + "\n");
				}
			}
			sb.append("\n");
		}
		
		
		// ---------------------
		// Import Form style sheets
		// ---------------------
		if(mQuestionlibFiles  != null) {
			sb.append("<!-- Form css -->" + "\n");
			for (IncludedLibFile libFile : mQuestionlibFiles) {
				String filename = libFile.getFilename().toLowerCase();
				if(filename.endsWith(".css") == true){
					String filePath =  formLibsFolderPath + "/" + filename;
					File file = new File(filePath);
					// Form CSS sits in the base folder itself, so the bare filename is used.
					sb.append("<link href=\"" + filename + "\" rel=\"stylesheet\" type=\"text/css\"/> " + (file.exists() ? "" : FILE_NOT_EXIST_COMMENT) + "\n");
				}
			}	 
			sb.append("\n");
		}
		
		// js ---------
		// ---------------------------
		// Import Global js Libs
		// ---------------------------
		if(globalLibFiles != null) {
            sb.append("<!-- Global js -->" + "\n");
            for (IncludedLibFile libFile : globalLibFiles) {
                String filename = libFile.getFilename().toLowerCase();
                // Unlike global CSS, global JS is included only when the library is flagged for
                // app HTML forms.
                if (filename.endsWith(".js") == true && libFile.isIncludeinapphtmlform()) {
                    String absolutePath = mdcLibFolderPath + "/" + filename;
                    File file = new File(absolutePath);
                    sb.append("<script src=\"../" + filename + "\" type=\"text/javascript\"></script> " + (file.exists() ? "" : FILE_NOT_EXIST_COMMENT) + "\n");
                }
            }
            sb.append("\n");
        }
		
		// ---------------------
		// Import App js Libs
		// ---------------------
		if(mApplibFiles  != null) {
			sb.append("<!-- App js -->" + "\n");
			for (IncludedLibFile libFile : mApplibFiles) {
				String filename = libFile.getFilename().toLowerCase();
				if(filename.endsWith(".js") == true){
					String absolutePath = appLibsFolderPath + "/" + filename;
					File file = new File(absolutePath);
					// Same relative layout as the app CSS: "../<idq>/<filename>".
					sb.append("<script src=\"../" + appLibName + "/" + filename + "\" type=\"text/javascript\"></script> " + (file.exists() ? "" : FILE_NOT_EXIST_COMMENT) + "\n");
				}
			}
			sb.append("\n");
		}
		
		// ---------------------
		// Import Form js Libs
		// ---------------------
		if(mQuestionlibFiles  != null) {
			sb.append("<!-- Form js -->" + "\n");
			for (IncludedLibFile libFile : mQuestionlibFiles) {
				String filename = libFile.getFilename().toLowerCase();
				if(filename.endsWith(".js") == true){
					String absolutePath = formLibsFolderPath + "/" + filename;
					File file = new File(absolutePath);
					// Form JS also resolves directly against the base folder.
					sb.append("<script src=\"" + filename + "\" type=\"text/javascript\"></script> " + (file.exists() ? "" : FILE_NOT_EXIST_COMMENT) + "\n");
				}
			}
			sb.append("\n");
		}
		
		return sb.toString();
	}

	

	/**
	 * Concatenates the JavaScript definitions produced by the script model classes, then the
	 * constants script, then two log-level constants, with block comments between the sections.
	 * The result goes into its own script tag in the page head.
	 */
	private String getStaticScript(){
		StringBuilder st = new StringBuilder();
		
		
		String frmObject = (new JSForm()).getScript();
		String frmTgObject = (new JSTabGenAcq()).getScript();
		
		String frmAcqObject = (new JSFormValue()).getScript();
		String frmAcqExtObject = (new JSFormValueExt()).getScript();
		String frmAcqExtraObject = (new JSFormValueExtra()).getScript();
		String frmAcqExtraMediaObject = (new JSFormValueExtraMedia()).getScript();
		
		
		String tabGenObject = (new JSTabGen()).getScript();
		String tabGenDefObject = (new JSTabGenDef()).getScript();
		String tabGenFirstSegmentObject = (new JSTabGenFirstSegment()).getScript();
		
		String iotMessageObject = (new JSIoTMessage()).getScript();
		String beaconMessageObject = (new JSBeacon()).getScript();
		String intentMessageObject = (new JSIntentExtra()).getScript();
		String barcodeOverlayObject = (new JSBarcodeOverlay()).getScript();

		String userUpdateObject = (new JSUserUpdate()).getScript();

		String constantsClass = (new JSConst()).getScript();
		
		// Produces lines such as const LOCAL_DEBUG_LEVEL=<level>; using the app's current log
		// levels, fixed at the time the page is generated.
		String constLogLocalDebugLevel = "const LOCAL_DEBUG_LEVEL=" + JSMLog.getAppLocalLogLevel() + ";\n";
		String constLogRemoteDebugLevel = "const REMOTE_DEBUG_LEVEL=" + JSMLog.getAppRemoteLogLevel() + ";\n";


		
		st.append("/*\n *  -------------- OBJECT TYPE DEFINITION --------------   \n */\n\n");
		st.append(frmObject);
		st.append(frmTgObject);
		st.append(frmAcqObject);
		st.append(frmAcqExtObject);
		st.append(frmAcqExtraObject);
		st.append(frmAcqExtraMediaObject);

		st.append(tabGenObject);
		st.append(tabGenDefObject);
		st.append(tabGenFirstSegmentObject);

		st.append(iotMessageObject);
		st.append(beaconMessageObject);
		st.append(intentMessageObject);
		st.append(barcodeOverlayObject);

		st.append(userUpdateObject);
		
		st.append("/*\n *  -------- END - OBJECT TYPE DEFINITION - END --------  \n */\n\n");
		st.append("/*\n *  --------------------- CONSTANTS --------------------  \n */\n\n");
		st.append(constantsClass);
		

		st.append(constLogLocalDebugLevel + constLogRemoteDebugLevel);

		st.append("\n");
		st.append("/*\n *  ------------------ END - CONSTANTS  ---------------- \n */");
		
		return st.toString();
	}
	
	/**
	 * Builds the full HTML document. The question's HTML, CSS and scripts come from its extension
	 * record fetched with flag 0; if that lookup fails they stay empty. If there is no script
	 * loader it returns an empty builder, and setHtmlContent then loads an empty page.
	 */
	@SuppressWarnings("resource") private StringBuilder getHtmlData(){
		
		// Accent colour as hex, used only for the image-spinner border in the style block.
		String accentColor = ColorHelper.getHexColor(AppGuiCustomization.getInstance().getAccentColor());
		
        StringBuilder htmlData = new StringBuilder();
        
        String htmlContent = "";
        String cssContent = "";
        String scriptContent = "";
        String scriptDocumentReadyContent = "";
        String htmlHeadContent = "";
        try{
        	
        	QuestionExt objQuestionExt = AppDb.getInstance().getDAOFactory().getDAOQuestionExt().getRecord(mCurrentQuestion.getIdd(), mCurrentQuestion.getIdq(), 0);
        	htmlContent = objQuestionExt.getPanelHtmlContent();
        	cssContent = objQuestionExt.getPanelCSSContent();
        	scriptContent = objQuestionExt.getPanelScriptContent();
        	scriptDocumentReadyContent = objQuestionExt.getPanelScriptDocumentReadyContent();
        	htmlHeadContent = objQuestionExt.getPanelHtmlHeadContent();
        }catch(Exception ex){
        	Logger.e(ex);
        }

		
        // ---------------------------------------------------------
		StringBuilder sbFunctions = new StringBuilder();


		AppDataCollectionScript.getInstance();
		AppDataCollectionScript.OptimizedScriptLoader scriptLoader = AppDataCollectionScript.getInstance().getScriptLoader();
		if(scriptLoader == null) {
			return new StringBuilder();
		}

		// ------------------------------------------------------------------------------ message callback function
		MdcScript message = scriptLoader.getQuestionHtmlMessageCallbackScript(mCurrentQuestion.getIdd());
		// A trimmed empty script produces no wrapper function. The name
		// q_htmlmessagecallback_<idd> must match the name messageCallback calls.
		String messageCallbackScript = StringUtils.trim(message != null ? message.getScript() : "");
		if(messageCallbackScript.isEmpty() == false){
			sbFunctions.append("\n");
			// For idd 42 this emits function
			// q_htmlmessagecallback_42(currentIdd,idRef,buttonClick). The script body is indented
			// and followed by return 1, which only runs when the script itself does not return
			// first.
			sbFunctions.append("function q_htmlmessagecallback_"+mCurrentQuestion.getIdd()+"(currentIdd,idRef,buttonClick) {");
			sbFunctions.append("\n" + indent(messageCallbackScript, 12));
			sbFunctions.append("\n    return 1;");
			sbFunctions.append("\n}");
			sbFunctions.append("\n\n  ");
		}


		// ------------------------------------------------------------------------------ PanelEvent function
		MdcScript panelEventScript = scriptLoader.getQuestionHtmlPanelEventScript(mCurrentQuestion.getIdd());
		String panelEventCallbackScript = StringUtils.trim(panelEventScript != null ? panelEventScript.getScript() : "");
		if(panelEventCallbackScript.isEmpty() == false){
			sbFunctions.append("\n");
			// Wrapper called by fireHtmlPanelEvent; param arrives as the escaped string built
			// there.
			sbFunctions.append("function q_htmlpanelevent_"+mCurrentQuestion.getIdd()+"(currentIdd,param) {");
			sbFunctions.append("\n" + indent(panelEventCallbackScript, 12));
			sbFunctions.append("\n    return 1;");
			sbFunctions.append("\n}");
			sbFunctions.append("\n\n  ");
		}


		// ------------------------------------------------------------------------------ exit function
		MdcScript exitScript = scriptLoader.getQuestionHtmlExitScript(mCurrentQuestion.getIdd());
		String exitCallbackScript = StringUtils.trim(exitScript != null ? exitScript.getScript() : "");
		if(exitCallbackScript.isEmpty() == false){
			sbFunctions.append("\n");
			// Wrapper called by onExit; back arrives as the string "true" or "false".
			sbFunctions.append("function q_htmlexit_"+mCurrentQuestion.getIdd()+"(currentIdd, back) {");
			sbFunctions.append("\n" + indent(exitCallbackScript, 12));
			sbFunctions.append("\n    return 1;");
			sbFunctions.append("\n}");
			sbFunctions.append("\n\n  ");
		}
		// ------------------------------------------------------------------------------

        // ---------------------------------------------------------
        htmlData.append("<!DOCTYPE html>\n");
        htmlData.append("<html>\n");
        htmlData.append("    <head>\n");
        
        htmlData.append("    <title>");
        // The title shows the question's idq, idd and original description.
        htmlData.append("IDQ: "+ mCurrentQuestion.getIdq());
        htmlData.append(" IDD: "+ mCurrentQuestion.getIdd());
        htmlData.append(" - "+ mCurrentQuestion.getOriginalDesc());
        htmlData.append("</title>\n\n");
        
        // ---------------------------
        // Import default style sheets
        // ---------------------------
        htmlData.append("    <link href=\"file:///android_asset/mdcscript/panelhtml.css\" rel=\"stylesheet\" type=\"text/css\"/>\n");

		// Import ejs template
		htmlData.append("    <script src=\"file:///android_asset/mdcscript/ejs.min.js\" type=\"text/javascript\"></script>\n\n");

		
		// Library tags come before the question's own head content, so that content can rely on
		// the libraries already being linked.
		htmlData.append(indent(getUserLibsContent(), 4)+"\n");
		htmlData.append(indent(htmlHeadContent, 4)+"\n");
		
		// ---------------------
		// Import JS Utils
        // ---------------------
        htmlData.append("    <script>\n");
        // Type definitions and constants are placed in a script tag ahead of the wrapper functions
        // and the question script.
        htmlData.append(indent(getStaticScript(), 8)+"\n");
        htmlData.append("    </script>\n\n");
        
        
        // ---------------------
        // Import JS functions
        // ---------------------
        if(sbFunctions.length() > 0){
	        // The wrapper script tag is written only when at least one hook script exists.
	        htmlData.append("    <script>\n");
	        htmlData.append(indent(sbFunctions.toString(), 8)+"\n");
	        htmlData.append("    </script>\n\n");
        }

        // The question's main script runs in the head, before the body content is rendered.
        if(scriptContent.length() > 0){
			htmlData.append("    <script>\n");
			htmlData.append(indent(scriptContent, 12)+"\n");
			htmlData.append("    </script>\n\n");
		}
        
        htmlData.append("    <script>\n");
        // Embeds the retry delay of RETRY_RELOAD_IMAGE_MS (5000 ms) as a page variable.
        htmlData.append("        var mImageReloadTimeout = "+ RETRY_RELOAD_IMAGE_MS +";\n\n");
        
        // On an image's first error, it tags the image with a random id in data-spinner, hides it
        // with mdc-hidden and inserts a spinner after it carrying the same id in data-error. Every
        // error, including later ones, schedules a reload after mImageReloadTimeout, so failing
        // images keep retrying until one load succeeds.
        htmlData.append("        function internalImageError(img){\n");
        htmlData.append("           if(!img.dataset.spinner){\n");
        htmlData.append("               img.dataset.spinner = Math.random().toString(36).substring(7);\n");
        htmlData.append("               img.className += \" mdc-hidden\";\n");
        htmlData.append("               var spinner = document.createElement(\"div\");\n");
        htmlData.append("               spinner.className = \"mdc-spinner\";\n");
        htmlData.append("               spinner.dataset.error = img.dataset.spinner;\n");
        htmlData.append("               spinner.innerHTML = '<div class=\"mdc-spinner-container\"><div class=\"mdc-spinner-layer\"><div class=\"mdc-circle-clipper left\"></div><div class=\"mdc-circle-clipper right\"></div></div></div>';\n");
        htmlData.append("               img.parentNode.insertBefore(spinner, img.nextSibling);\n");
        htmlData.append("           }\n");
        htmlData.append("           setTimeout(function(){\n");
        htmlData.append("               internalImageReload(img);\n");
        htmlData.append("           }, mImageReloadTimeout);\n");
        htmlData.append("       }\n\n");

        // Removes the spinner whose data-error matches the image's id, then unhides the image and
        // clears the marker so a later error starts fresh.
        htmlData.append("       function internalImageLoad(img){\n");
        htmlData.append("           var spinner = document.querySelector('[data-error=\"' + img.dataset.spinner + '\"]');\n");
        htmlData.append("           if(spinner) spinner.remove();\n");
        htmlData.append("           img.className = img.className.replace(\" mdc-hidden\", \"\");\n");
        htmlData.append("           delete img.dataset.spinner;\n");
        htmlData.append("       }\n\n");

        // Clearing src and setting it back makes the browser request the image again.
        htmlData.append("       function internalImageReload(img){\n");
        htmlData.append("           var src = img.src;\n");
        htmlData.append("           img.src = \"\";\n");
        htmlData.append("           img.src = src;\n");
        htmlData.append("       }\n\n");
        htmlData.append("    </script>\n\n");
        
        htmlData.append("    <script>\n\n");
        // After the document is parsed, it reads the user HTML as text from the noscript element,
        // renders it with EJS using empty data, and injects it into the body. Images are hooked
        // next, and the question's document-ready script runs last, once the rendered content
        // exists.
        htmlData.append("       document.addEventListener(\"DOMContentLoaded\", function(event) {\n");
        htmlData.append("           var mDocumentBody = document.getElementById(\"MDC_html_content\");\n");
        htmlData.append("           var mNoScriptContent = document.getElementById(\"MDC_noscript_content\");\n");


		htmlData.append("           var mDocumentHtml = mNoScriptContent.textContent;\n");
		htmlData.append("           var render = ejs.render(mDocumentHtml, {}, null);\n");
		htmlData.append("           mDocumentBody.innerHTML = render;\n");

        htmlData.append("           var mImages = document.querySelectorAll(\"img\");\n");
        // Only images present after rendering get the error and load handlers; images added later
        // by scripts are not hooked.
        htmlData.append("           for(a in mImages){\n");
        htmlData.append("               mImages[a].onerror = function(e){\n");
        htmlData.append("                   internalImageError(e.target);\n");
        htmlData.append("               }\n");
        htmlData.append("               mImages[a].onload = function(e){\n");
        htmlData.append("                   internalImageLoad(e.target);\n");
        htmlData.append("               }\n");
        htmlData.append("           }\n\n");
        // The question's document-ready script runs inside this listener, after the rendered
        // images have been hooked.
        htmlData.append(indent(scriptDocumentReadyContent, 12)+"\n\n");
        htmlData.append("        });\n\n");
        htmlData.append("    </script>\n\n");
        
        // With scripting enabled, the content of noscript is kept as raw text, so the user HTML
        // reaches EJS through textContent without being rendered first.
        htmlData.append("    <noscript id=\"MDC_noscript_content\">\n");
        htmlData.append(indent(getUserContent(htmlContent), 8)+"\n");
        htmlData.append("    </noscript>\n\n");
        
        // The question's CSS comes first, followed by the main stylesheet, whose !important rules
        // take precedence, and the spinner rules.
        htmlData.append("    <style>\n");
        htmlData.append(indent(cssContent, 8)+"\n\n");
        htmlData.append(getMainStyleSheet());
        htmlData.append("        .mdc-spinner {\n");
        htmlData.append("            width: 40px;\n");
        htmlData.append("            height: 40px;\n");
        htmlData.append("        }\n\n");
        htmlData.append("        .mdc-spinner .mdc-spinner-layer::after, .mdc-spinner .mdc-circle-clipper::after {\n");
        htmlData.append("            border-width: 4px;\n");
        htmlData.append("        }\n\n");
        htmlData.append("        .mdc-spinner .mdc-spinner-layer {\n");
        htmlData.append("            border-color: "+ accentColor +";\n");
        htmlData.append("        }\n");
        htmlData.append("    </style>\n\n");
        htmlData.append("    </head>\n");
        // The body starts empty and is filled by the DOMContentLoaded handler through the
        // MDC_html_content id.
        htmlData.append("    <body class=\"MDC_template_body MDC_template_android\" id=\"MDC_html_content\">\n");
        htmlData.append("    </body>\n");
        htmlData.append("</html>\n");
        // -------------------------------
        return htmlData;
	}
	
	
	
	/**
	 * Loads the question's external URL when one is set; otherwise it loads the generated page. In
	 * JS debug mode a copy of the generated page is written to <download
	 * folder>/tmp/htmlpanel.html, and any error while doing so is printed and ignored.
	 */
	private void setHtmlContent(){
		String externalUrl = mCurrentQuestion.getHtmlExternalUrl();
		if(externalUrl.isEmpty() == true){
			
			String data = getHtmlData().toString();

			try {
				QuestionnaireExt questionnaireExt = AppDataCollection.getInstance().getCurrentQuestionnaire().getQuestionnaireExt();
				if(questionnaireExt != null) {
					boolean debugWebView = questionnaireExt.isJsDebug();
					if (debugWebView) {
						File tmp = new File(AppResources.getDownloadFolder() + "/tmp");
						if (!tmp.exists()) {
							tmp.mkdirs();
						}
						File file = new File(tmp, "htmlpanel.html");
						FileWriter fr = new FileWriter(file);
						fr.write(data);
						fr.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Using the question folder as the base URL makes the relative library paths in
			// getUserLibsContent resolve to the downloaded files.
			String localURL = "file://"+ getQuestionLibFolderPath() + "/";
			jsEvaluator.loadDataWithBaseURL(localURL, data, "text/html", "utf8", null);
		}else{
			jsEvaluator.loadUrl(externalUrl);
		}
	}
	
}
