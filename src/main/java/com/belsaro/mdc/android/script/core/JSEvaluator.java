/*
 * Runs named JavaScript functions one at a time in a WebView and returns each integer result, or
 * uncaught error, to the caller's callback. callFunction queues a request and dispatches it at
 * once only when the queue was empty; dispatch builds a javascript: URL that passes the function's
 * return value to FunctionResult, registered in the page as Result. FunctionResult hands the
 * value, or an error from onConsoleMessage, to an MHandler, which invokes the callback, records
 * timing metrics, removes the finished request and dispatches the next. mLastFunction, mStartTime,
 * mTs and the FunctionResult callback describe the call in flight.
 */
package com.belsaro.mdc.android.script.core;

import android.content.Context;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.util.WebViewUtil;
import com.belsaro.mdc.android.util.metrics.Histogram;
import com.belsaro.mdc.android.util.metrics.MetricsCollector;
import com.belsaro.mdc.android.util.metrics.MetricsUnit;
import com.belsaro.mdc.android.util.metrics.TopK;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class JSEvaluator implements ScriptWebViewListener {
	
	public static final String JSCONTEXT_APP   = "APP";
	public static final String JSCONTEXT_PANEL = "PANEL";	

	private static final String UNDEFINED = "UNDEFINED";
	private static final String UNCAUGHT = "Uncaught";
	
	/**
	 * Static, so one embedded view is shared by every JSEvaluator created without a WebView.
	 */
	private static ScriptWebView mEmbeddedScriptWebView;
	/**
	 * Chooses which of the two views getWebView returns; set in the constructor.
	 */
	private WebViewType mUseWebViewType = WebViewType.EMBEDDED;

	private Context mContext;
	private String mJsContext;
	private JSEvaluatorCallback mCallback;

	private FunctionResult mFunctionResult;
	// webview da utilizzare nella classe
	private ScriptWebView mExternalScriptWebView; //Pannello

	// Stats
	private String mLastFunction = UNDEFINED;
	private long mStartTime = 0;
	private long mTs;

	/**
	 * The histogram and the TopK are static, so timings from all instances are collected together.
	 */
	private static final Histogram jsTimeHisto = new MetricsCollector.Builder()
			.setName("js_function_time_histo")
			.setLabel("JS Function Client Execution Times")
			.setUnit(MetricsUnit.TIME_MS)
			.register(new Histogram(Histogram.DEFAULT_DURATION_BOUNDS));

	private static final TopK jsTimeTopK = new MetricsCollector.Builder()
			.setName("js_function_top_times")
			.setLabel("JS Function Client Top Execution Times")
			.setUnit(MetricsUnit.TIME_MS)
			.register(new TopK(TopK.TopKStoreType.MinMax, 10));

	/*************************************************************************************************
	 *	Constructors
	 *************************************************************************************************/
	/**
	 * Costruttore.<br>
	 * Se la webview è passata in input allora verrà utilizzata, altrimenti verrà creata una nuova WebView.
	 * @param context Il context
	 * @param jscontext Il contesto in cui viene utilizzato il costruttore in modo da riconoscere l'utilizzo nei log
	 * @param webview La WebView in cui le funzioni JS dovranno esser eseguite
	 * @param isAlreadyLoaded non utilizzato
	 * @param _listener {@link JSEvaluatorCallback}
	 */
	public JSEvaluator(Context context, String jscontext, WebView webview, boolean isAlreadyLoaded, JSEvaluatorCallback _listener) {
		mContext = context;
		mJsContext = jscontext;
		mCallback = _listener;

		// A null webview means the shared embedded view is used: any previously created one is
		// destroyed, and the new view is then seen by all embedded evaluators.
		if (webview == null) {

			if (mEmbeddedScriptWebView != null) {
				WebViewUtil.destroyWebView(mEmbeddedScriptWebView.getWebView());
			}

			// Si crea una nuova webview
			mEmbeddedScriptWebView = new ScriptWebView(mContext);
			mUseWebViewType = WebViewType.EMBEDDED;
		} else {
			// Si utilizza la webview passata
			mExternalScriptWebView = new ScriptWebView(context, webview);
			mUseWebViewType = WebViewType.EXTERNAL;
		}

		// Must follow the branch above because getWebView picks the view from mUseWebViewType.
		getWebView().setScriptWebViewListener(this);
		mFunctionResult = new FunctionResult();
		// Registered under the name Result, which the generated javascript: URL calls.
		addJavascriptInterface(mFunctionResult, "Result");
	}

	public JSEvaluator(Context context, String jscontext, JSEvaluatorCallback _listener){
		this(context, jscontext, null, false, _listener);
	}


	/*************************************************************************************************
	 *	Methods used ScriptWebView
	 *************************************************************************************************/
	/**
	 * Metodo che individua la WebView da utilizzare all'interno di questa classe.
	 * @return ScriptWebView su cui eseguire le funzioni
	 */
	private ScriptWebView getWebView(){
		return (mUseWebViewType == WebViewType.EMBEDDED ? mEmbeddedScriptWebView : mExternalScriptWebView);
	}

	public void loadFile(File file){
		getWebView().loadFile(file);
	}

	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		getWebView().loadUrl(url, additionalHttpHeaders);
	}

	public void loadUrl(String url) {
		getWebView().loadUrl(url);
	}

	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl){
		getWebView().loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	public void loadData(String data, String mimeType, String encoding){
		getWebView().loadData(data, mimeType, encoding);
	}

	public void addJavascriptInterface(Object object,String name){
		getWebView().addJavascriptInterface(object, name);
	}

	/*************************************************************************************************
	 *	Metodi che utilizzano la ScriptWebView
	 *************************************************************************************************/
	public synchronized void callFunction(String functionName){
		this.callFunction(functionName, null);
	}

	public synchronized void callFunction(String functionName, JSReturnCallBack callback){
		this.callFunction(functionName, callback, new String[]{});
	}

	/**
	 * Args are pasted into the JavaScript source as written, so string arguments must carry their
	 * own quotes.
	 */
	public synchronized void callFunction(String functionName,JSReturnCallBack callback, String...args){
		FunctionData f = new FunctionData(functionName, callback, args );
		_que.add(new FunctionData(functionName, callback, args ));
		// Size 1 means nothing was in flight, so this call dispatches now; otherwise it waits
		// until the previous call's result or error handler dequeues it and dispatches the next.
		if( _que.size() == 1){
			callFunction(f);
		}
	}

	private void updateStats(final String functionName, final long elapsedMs) {
		// Example: functionName "f - onReturn" gives "JSEvaluator - f - onReturn", or the
		// subclass's simple name in place of JSEvaluator.
		final String name = this.getClass().getSimpleName() + " - " + functionName;

		jsTimeHisto.add(elapsedMs);
		jsTimeTopK.add(name, elapsedMs);
	}

	private void callFunction(FunctionData function ){
		String _function = function.getFunction();
		JSReturnCallBack callBack = function.getCallBack();
		String[] functionArgs = function.getArgs();
		Logger.d("JSEvaluator("+mJsContext+").callServerScriptFunctionSynchronous function: "+_function+" callback: "+callBack);

		// nanoTime feeds the metrics because it is monotonic; the wall-clock mTs only feeds the
		// log lines.
		mStartTime = System.nanoTime();
		mLastFunction = _function;
		mTs = System.currentTimeMillis();

		// Example: f with args 1 and 'a' becomes f(1,'a'); with no args or a null array it becomes
		// f().
		_function += "(";
		if (functionArgs != null) {
			for (int i = 0; i < functionArgs.length; i++)
				if (i == 0)
					_function+= functionArgs[i];
				else
					_function+= "," + functionArgs[i];
		}
		_function+= ")";

		// Overwriting is fine here because only the head request is in flight, so the previous
		// callback has already been used.
		mFunctionResult.setCallback(callBack);
		// Example: javascript:Result.setIntResult(f(1,'a')); the function's return value goes
		// straight into the bridge call.
		final String jsCode = String.format("javascript:Result.setIntResult(%s);", _function);
		getWebView().callJavascriptFuncion(jsCode);
	}

	/**
	 * Requests in call order; the head is the call in flight and stays queued until its result or
	 * error handler polls it.
	 */
	private final ConcurrentLinkedQueue<FunctionData> _que = new ConcurrentLinkedQueue<FunctionData>();

	private static class FunctionData  {
		private String function;
		private JSReturnCallBack callBack;
		private String[] args;

		public FunctionData(String function, JSReturnCallBack callBack, String[] args) {
			this.function = function;
			this.callBack = callBack;
			this.args = args;
		}

		public String getFunction() {
			return function;
		}

		public JSReturnCallBack getCallBack() {
			return callBack;
		}

		public String[] getArgs() {
			return args;
		}
	}
	
	/*************************************************************************************************
	 *	ScriptWebViewListener
	 *************************************************************************************************/
	@Override
	public void onConsoleMessage(String message, boolean isError) {
		// A call fails by throwing, which the WebView reports as an uncaught error; what a script
		// writes with console.error is only output and leaves the current call running.
		if( isError && message.startsWith(UNCAUGHT) )
			mFunctionResult.setErrorResult(message);
	}

	@Override
	public void onScriptLoaded() {
		Logger.d("JSEvaluator("+mJsContext+").onScriptLoaded");
		if (mCallback != null) {
			mCallback.onPageLoaded();	
		} 
	}

	@Override
	public boolean shouldOverrideUrlLoading(String url) {
		if (mCallback != null)
			return mCallback.shouldOverrideUrlLoading(url);	
		return false;
	}
	
	/*************************************************************************************************
	 *	JavascriptInterface
	 *************************************************************************************************/
	private class FunctionResult {

		/**
		 * Callback of the call in flight; when it is null the result is dropped but the queue
		 * still advances.
		 */
		private JSReturnCallBack mCallback;
		
		public void setCallback(JSReturnCallBack mCallback) {
			this.mCallback = mCallback;
		}

		// Gestore di ritorno dal javascript processo di successo
		private MHandler mHandlerOnReturn = new MHandler(){
			// MHandler() binds to the Looper of the thread that built this evaluator, so results
			// are handled there rather than on the WebView's bridge thread.
			@Override
			public void handleMessage(Message msg) {
				Logger.d("JSEvaluator("+mJsContext+").FunctionResult.handleMessage.onReturn function: "+mLastFunction+" timespent: "+(System.currentTimeMillis()-mTs));
				int ret = msg.arg1;
				if (mCallback != null) mCallback.onReturn(ret,true);

				final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mStartTime);
				updateStats(mLastFunction+" - onReturn", elapsedTime);

				// Polling first removes the finished call, so the peeked entry is the next request
				// and is dispatched from here.
				_que.poll();
				FunctionData f = _que.peek();
				if( f != null ){
					callFunction(f);
				}
			}
		};
		
		// Gestore di ritorno dal javascript processo di fallimento
		private MHandler mHandlerOnError = new MHandler () {
			// Same sequence as the return path, so an uncaught error also frees the queue for the
			// next call.
			@Override
			public void handleMessage(Message msg) {
				Logger.d("JSEvaluator("+mJsContext+").FunctionResult.handleMessage.onFailure function: "+mLastFunction+" timespent: "+(System.currentTimeMillis()-mTs));
				if (mCallback != null)
					mCallback.onError((String)msg.obj);

				final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mStartTime);
				updateStats(mLastFunction+" - onError", elapsedTime);

				_que.poll();
				FunctionData f = _que.peek();
				if( f != null ){
					callFunction(f);
				}
			}
		};
		
		/**
		 * Called from onConsoleMessage; the message text travels as msg.obj to onError.
		 */
		public void setErrorResult(String msg){
			Logger.d("JSEvaluator("+mJsContext+").setErrorResult function: "+mLastFunction+" message: "+msg);
			Message m = mHandlerOnError.obtainMessage();
			m.obj = msg;
			mHandlerOnError.sendMessage(m);
		}
		
		/**
		 * The page calls this on a WebView background thread, hence the hand-off through a
		 * handler.
		 */
		@JavascriptInterface
		public void setIntResult( int result ){
			Logger.d("JSEvaluator("+mJsContext+").setIntResult function: "+mLastFunction+" result: "+result);
			Message m = mHandlerOnReturn.obtainMessage();
			// The integer result travels in arg1 to the return handler.
			m.arg1 = result;
			mHandlerOnReturn.sendMessage(m);
		}
	}

	private enum WebViewType {
		EXTERNAL, EMBEDDED
	}

}
