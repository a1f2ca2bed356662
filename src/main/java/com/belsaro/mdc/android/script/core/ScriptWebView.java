/*
 * Wraps an Android WebView that runs script pages, either one it builds itself or one passed in,
 * and reports page loads, console output and link clicks to one ScriptWebViewListener. Every load
 * method clears the mReady flag. When a load ends, onPageFinished sends an MHandler message whose
 * handler sets mReady again and calls onScriptLoaded. callJavascriptFuncion depends on that flag:
 * it loads the given URL at once when ready, otherwise after a fixed delay. Clicked links go to
 * the listener first; tel:, mailto:, PDF and Office links are then sent to the dialer, a mail app,
 * the in-app PDF form or an external app, and the documents are downloaded first through
 * FileDownloadDialog.
 */
package com.belsaro.mdc.android.script.core;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.gui.FrmPdfView;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialog;
import com.belsaro.mdc.android.gui.dialog.callback.FileDownloadDialogCallback;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The listener is read inside the WebView callbacks each time they fire, so it can be set or
 * replaced after construction and still receives later events.
 */
class ScriptWebView {


    private static final String TAG = "SCRIPT_WEB_VIEW";
    /**
     * Passed to setWillNotDraw only for a WebView built here, so that view skips its own drawing.
     */
    private static final boolean DEBUG_ONLY_CODE_WEBVIEW = true;

    private static final int CACHE_SIZE_MB = 50;
    /**
     * Delay in milliseconds before callJavascriptFuncion retries a call made while a page is still
     * loading.
     */
    private static final int DELAY_RETRY_IF_NOT_READY = 2000;


    // ------------------------------------------------------------
    // ------------------------------------------------ ATTRIBUTE -
    // ------------------------------------------------------------

    private Context mContext;

    private WebView mWebView;
    private ScriptWebViewListener mSwvListener;

    /**
     * True from the end of the latest page load until the next load method runs. It is written by
     * the load methods and the page-finished handler and read by callJavascriptFuncion, which is
     * why it is atomic.
     */
    private AtomicBoolean mReady = new AtomicBoolean(false);

    private boolean mISOnlyCodeWebView = false;

    // ------------------------------------------------------------
    // ----------------------------------------------- CONSTRUCTOR -
    // ------------------------------------------------------------

    ScriptWebView( final Context context ) {
        // A null WebView makes the two-argument constructor build and own its own view.
        this(context, null);
    }

    ScriptWebView( final Context context, WebView webView ) {

        mContext = context;

        mReady.set(false);


        // Only a view built here gets a hardware layer, no self-drawing, and cleared cache and
        // history; a caller's view keeps its state apart from the settings and clients set below.
        if ( webView == null ) {
            mWebView = new WebView(context);
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            mWebView.setWillNotDraw(DEBUG_ONLY_CODE_WEBVIEW);
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mISOnlyCodeWebView = true;
        } else {
            mWebView = webView;
            mISOnlyCodeWebView = false;
        }

        // onPageFinished only sends an empty message; this handler then marks the view ready and
        // tells the listener the script is loaded.
        final MHandler pageFinishHandler = new MHandler( ) {
            public void handleMessage(Message msg) {
                mReady.set(true);
                if ( mSwvListener != null ) {
                    mSwvListener.onScriptLoaded();
                }
            }
        };


        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically( false );

        // Force UTF-8 Charset
        webSettings.setDefaultTextEncodingName("utf-8");
        // File Access
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
        // Cache settings
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);
        // Multimedia content
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Enable RenderPriority
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);


        // Disable cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);





        mWebView.setWebChromeClient( new WebChromeClient() {

            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, "ScriptView.onConsoleMessage: " + cm.message() );
                final boolean isError = (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR);
                final String LINE_SEPARATOR = (isError)? "\n\t\t":"";
                final String msg = (isError)? (cm.message() + LINE_SEPARATOR + "lineNumber: " + cm.lineNumber()):cm.message();

                AppDataCollectionScript.getInstance().addJsLogMessage( (isError?"CONSOLE ERROR: ":"CONSOLE LOG: ") + msg  );
                if ( mSwvListener != null ){
                    mSwvListener.onConsoleMessage( msg, isError );
                }

                // Returning true marks the message as handled, so the WebView does not log it
                // again itself.
                return true;
            }


            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every requesting origin without a prompt; the false
                // argument means the grant is not retained.
                callback.invoke(origin, true, false);
            }
        });

        mWebView.setWebViewClient( new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "ScriptView.constructor.WebViewClient.onPageFinished: " + url);
                pageFinishHandler.sendEmptyMessage();
            }

            // Returning true stops the WebView from navigating. The listener is asked first, and
            // any URL it claims is not checked further.
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                Log.d(TAG, "ScriptView.constructor.WebViewClient.shouldOverrideUrlLoading: " + url);

                // Check listener
                if ( mSwvListener != null ) {
                    final boolean intercepted = mSwvListener.shouldOverrideUrlLoading( url );
                    if ( intercepted ) {
                        return true;
                    }
                }

                // Check url
                try {
                    // Matching uses the trimmed, lower-cased URL, so "TEL:123" and "a.PDF" match,
                    // but the original url is what gets parsed and passed on. Extensions are
                    // tested at the very end, so "a.pdf?v=1" falls through to the listener.
                    String urlNoParamsAndPlusSign = StringUtils.trim( url ).toLowerCase();

                    if( urlNoParamsAndPlusSign.startsWith("tel:") ) {
                        // MOBILE CALL
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        context.startActivity(callIntent);
                        return true;
                    } else if( urlNoParamsAndPlusSign.startsWith("mailto:") ) {
                        // E-MAIL SEND EXTERNAL
                        MailTo mt = MailTo.parse(url);
                        // MailTo splits the to, body, subject and cc parts out of the URL; the
                        // message/rfc822 type marks the intent as an e-mail for the app picker.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody() );
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject() );
                        emailIntent.putExtra(android.content.Intent.EXTRA_CC, mt.getCc() );
                        emailIntent.setType("message/rfc822");
                        context.startActivity(emailIntent);
                        return true;
                    } else if (urlNoParamsAndPlusSign.endsWith(".pdf")) {
                        // PDF OPEN WITH INTERNAL VIEWER
                        downloadAndShowPdf(url);
                        return true;
                    } else if (urlNoParamsAndPlusSign.endsWith(".doc") ||
                            urlNoParamsAndPlusSign.endsWith(".docx") ||
                            urlNoParamsAndPlusSign.endsWith(".xls") ||
                            urlNoParamsAndPlusSign.endsWith(".xlsx") ||
                            urlNoParamsAndPlusSign.endsWith(".ppt") ||
                            urlNoParamsAndPlusSign.endsWith(".pptx") ) {
                        // Office DOC OPEN WITH EXTERNAL APPLICATION
                        downloadAndShowOfficeDoc(url);
                        return true;
                    }

                } catch (Exception e) {
                    // A failure here, such as having no app for the intent, is logged, and the URL
                    // then falls through to the listener or to default loading.
                    Logger.e(e);
                }

                if ( mSwvListener != null ) {
                    return mSwvListener.shouldOverrideUrlLoading(url);
                }

                // With no listener, the WebView loads the URL itself.
                return false;
            }

        });


    }

    public WebView getWebView() {
        return mWebView;
    }

    public void setScriptWebViewListener( ScriptWebViewListener swvListener ) {
        mSwvListener = swvListener;
    }

    // ------------------------------------------------------------
    // ---------------------------------------------- LOAD METHOD -
    // ------------------------------------------------------------

    public void loadFile( File f ) {
        // Clearing mReady before each load makes callJavascriptFuncion wait for onPageFinished of
        // the new page.
        mReady.set(false);
        String nakedPath = f.getAbsolutePath();
        mWebView.loadUrl("file://" + nakedPath);
    }

    public void loadUrl( String url, Map<String, String> additionalHttpHeaders ) {
        mReady.set(false);
        mWebView.loadUrl( url, additionalHttpHeaders );
    }

    public void loadUrl( String url ) {
        mReady.set(false);
        mWebView.loadUrl( url );
    }

    public void loadDataWithBaseURL(String baseUrl, String data,  String mimeType, String encoding, String historyUrl) {
        mReady.set(false);
        mWebView.loadDataWithBaseURL( baseUrl, data, mimeType, encoding, historyUrl );
    }

    public void loadData( String data,  String mimeType,  String encoding) {
        mReady.set(false);
        mWebView.loadData( data, mimeType, encoding );
    }
    // ------------------------------------------------------------
    // --------------------------------------------------- METHOD -
    // ------------------------------------------------------------

    @JavascriptInterface
    public void addJavascriptInterface(Object object, String name) {
        // Exposes object to page scripts under name; it takes effect for pages loaded after this
        // call.
        mWebView.addJavascriptInterface(object, name);
    }

    /**
     * synchronized makes concurrent callers check mReady one at a time. When not ready, the
     * delayed call loads the URL after 2000 ms without checking mReady again.
     */
    public synchronized void callJavascriptFuncion(final String urlJavascriptFuncion) {
        if ( mReady.get() ) {

            Log.d(TAG, "ScriptView.callJavascriptFuncion: " + urlJavascriptFuncion);
            mWebView.loadUrl(urlJavascriptFuncion);

        } else {

            Log.d(TAG, "ScriptView.callJavascriptFuncion skip not ready: " + urlJavascriptFuncion + " (retry in " + DELAY_RETRY_IF_NOT_READY + " ms)" );
            new MHandler( ).postDelayed(() -> {
                mWebView.loadUrl(urlJavascriptFuncion);
            }, DELAY_RETRY_IF_NOT_READY );
        }


    }


    // ------------------------------------------------------------
    // --------------------------------------------- UTILS METHOD -
    // ------------------------------------------------------------

    private void downloadAndShowPdf( String fileUrl ) {
        // Completion casts mContext to FrmModel to open the PDF form; if the cast fails, the
        // exception is caught and logged.
        final FileDownloadDialog m_fileDownloadDialog = new FileDownloadDialog( mContext, fileUrl, false );
        m_fileDownloadDialog.setFileDownloadDialogListener( new FileDownloadDialogCallback( ) {
            @Override
            public void onFileDownloadCompleted( File outputFile ) {
                try {
                    // Send extras to next activity
                    Bundle bundle = new Bundle( );
                    // The downloaded file reaches FrmPdfView as its absolute path under the key
                    // "pdffilepath".
                    bundle.putSerializable("pdffilepath", outputFile.getAbsolutePath() );
                    ( (FrmModel) mContext ).showForm( FrmPdfView.class, 0, bundle, true, false );
                } catch ( Exception ex ) {
                    Logger.e( ex );
                }
            }
            @Override
            public void onFileDownloadCreateFolderError( File folder ){
                Log.d( TAG , "Downlaod ScriptWebView.downloadAndShowPdf.onFileDownloadCreateFolderError");
            }
            @Override
            public void onFileDownloadAbort( ) {}
            @Override
            public boolean onFileDownloadAlreadyExist( File file ) { return false; }
            @Override
            public void onFileDownloadError( String fileUrl, File file ) {}
        });

        m_fileDownloadDialog.startDownload( false );

    }

    private void downloadAndShowOfficeDoc( String fileUrl ) {
        final FileDownloadDialog m_fileDownloadDialog = new FileDownloadDialog( mContext, fileUrl, false );
        m_fileDownloadDialog.setFileDownloadDialogListener( new FileDownloadDialogCallback( ) {
            @Override
            public void onFileDownloadCompleted( File outputFile ) {
                try {
                    // UiUtils gets the downloaded file and a null third argument; any exception
                    // thrown while opening it is logged rather than passed on.
                    UiUtils.openLocalContentWithExternalApp( mContext, outputFile, null );
                } catch ( Exception ex ) {
                    Logger.e( ex );
                }
            }
            @Override
            public void onFileDownloadCreateFolderError( File folder ){
                Log.d( TAG , "Downlaod ScriptWebView.downloadAndShowOfficeDoc.onFileDownloadCreateFolderError");
            }
            @Override
            public void onFileDownloadAbort( ) {}
            @Override
            public boolean onFileDownloadAlreadyExist( File file ) { return false; }
            @Override
            public void onFileDownloadError( String fileUrl, File file ) {}
        });

        m_fileDownloadDialog.startDownload( false );


    }




}
