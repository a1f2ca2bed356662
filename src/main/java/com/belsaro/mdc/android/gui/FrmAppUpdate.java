/*
 * Downloads an APK from a URL passed in the launching intent, shows progress in a dialog that
 * cannot be cancelled, then hands the saved file to the system installer. onCreate reads the URL,
 * shows the dialog and starts a DownloadApp thread. That thread streams the response into mdc.apk
 * in app storage and reports progress, completion or error as messages to handler. The handler
 * moves the progress bar and, on done or error, closes the dialog and finishes the form; only on
 * done does it launch the install.
 */
package com.belsaro.mdc.android.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.network.util.NetworkUtil;
import com.belsaro.mdc.android.os.MHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Request;

public class FrmAppUpdate extends FrmModel {

    public static final String KEY_EXTRA_APP_DOWNOAD_URL = "appdownloadurl";
    private static final String ANDROID_PACKAGE = "application/vnd.android.package-archive";
    private static final String APK_FILE_NAME = "mdc.apk";
    /**
     * Message codes that DownloadApp sends to handler; msg.what picks the branch in handleMessage.
     */
    private static final int HANDLE_MSG_PROGRESS = 1;
    private static final int HANDLE_MSG_DONE = 2;
    private static final int HANDLE_MSG_ERROR = 3;

    private CustomDialog progressDialog;
    private ProgressBar prg = null;
    private TextView lbl = null;
    private MHandler handler = null;
    private FrmAppUpdate instance = this;
    private String apkUrl;

    public FrmAppUpdate() {
        Logger.d("Created FrmAppUpdate");

        // Created in the constructor, so the handler already exists when onCreate starts the
        // thread that sends to it.
        handler = new MHandler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    // Progress bar
                    case HANDLE_MSG_PROGRESS:
                        // DownloadApp puts the percentage in msg.obj as an Integer.
                        int value = (Integer) msg.obj;
                        if (prg != null) {
                            prg.setProgress(value);
                        }
                        break;

                    // On done the apk was downloaded
                    case HANDLE_MSG_DONE:
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (instance != null) {
                            instance.finish();
                        }
                        // Runs after finish(), so the installer is started from a form that is
                        // already closing.
                        installUpdateAppApk();
                        break;

                    case HANDLE_MSG_ERROR:
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (instance != null) {
                            instance.finish();
                        }
                        break;
                }
            }
        };


    }

    @Override
    protected boolean isAutoSyncForm(){
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras returns null when the intent has no extras, so this line needs the download
        // URL extra to be present.
        apkUrl = (String) getIntent().getExtras().get(KEY_EXTRA_APP_DOWNOAD_URL);

        // The dialog is shown before the thread starts, so prg is set before the first progress
        // message arrives.
        showProgressDialog();

        DownloadApp downloadTask = new DownloadApp();
        downloadTask.start();
    }

    private void showProgressDialog() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = li.inflate(R.layout.dialog_progress_appupdate, null);

        lbl = (TextView) content.findViewById(R.id.lblValue);
        lbl.setText(getString(R.string.downloadAppUpd) + " \"" + APK_FILE_NAME + "\"");
        prg = (ProgressBar) content.findViewById(R.id.progressValue);
        prg.setProgress(0);

        // If the dialog cannot be built, the error is only logged; lbl and prg were already
        // assigned above.
        try{
            CustomDialogBuilder b = new CustomDialogBuilder(this);
            b.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            b.setTitle(getString(R.string.appName));
            b.setView(content);
            b.setCancelable(false);
            progressDialog = b.show();
        }catch (Exception ex){
            Logger.e(ex);
        }
    }

    private void installUpdateAppApk() {
        // This path matches the file that openFileOutput writes, since both use APK_FILE_NAME in
        // getFilesDir.
        String apkPath = new File(getFilesDir(), APK_FILE_NAME).getAbsolutePath();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), ANDROID_PACKAGE);
        // NEW_TASK lets the installer start in its own task even though this form has been
        // finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private class DownloadApp extends Thread {

        @Override
        public void run() {
            // Taken here so the outer finally can log the total time on success and on failure.
            long start = System.currentTimeMillis();
            try {
                FileOutputStream fOutput = null;
                InputStream input = null;
                try {
                    MdcHttpClient client = MdcHttpClient.getInstance();
                    Request request = new Request.Builder().url(apkUrl).get().build();
                    MdcHttpResponse response = client.execute(new MdcHttpRequest(NetworkUtil.getBaseUrl(apkUrl), request, MdcHttpRequest.RequestHeader.NONE));
                    if (response.isOk()) {
                        fOutput = null;
                        try {
                            fOutput = openFileOutput(APK_FILE_NAME, Context.MODE_WORLD_READABLE);
                            input = new BufferedInputStream(response.getBodyAsInputStream());
                            long total = 0;
                            // Denominator for the progress percentage.
                            long totallen = response.getContentLength();
                            byte data[] = new byte[1024];
                            int count;
                            // Reads up to 1024 bytes per pass and sends one progress message for
                            // each chunk.
                            while ((count = input.read(data)) > 0) {
                                fOutput.write(data, 0, count);
                                total += count;
                                // Computed in float before the cast, so integer division cannot
                                // truncate it: 512 of 2048 bytes gives 0.25 * 100 = 25.
                                int progress = (int) (((float) total / (float) totallen) * 100);
                                Message msg = handler.obtainMessage(HANDLE_MSG_PROGRESS, Integer.valueOf(progress));
                                handler.sendMessage(msg);
                            }
                            // Closed before DONE is sent, so the file is complete when the
                            // installer opens it.
                            fOutput.close();
                            Message msg = handler.obtainMessage(HANDLE_MSG_DONE);
                            handler.sendMessage(msg);
                        } catch (Exception ex) {
                            Logger.e(ex);
                            handler.sendMessage(handler.obtainMessage(HANDLE_MSG_ERROR));
                        }
                    } else {
                        // A non-OK response skips writing and takes the error path, which finishes
                        // the form without installing.
                        handler.sendMessage(handler.obtainMessage(HANDLE_MSG_ERROR));
                    }
                } catch (Exception ex) {
                    Logger.e(ex);
                    Message msg = handler.obtainMessage(HANDLE_MSG_ERROR);
                    handler.sendMessage(msg);
                } finally {
                    // Both streams are closed on every path, and errors from close are ignored so
                    // they cannot replace the outcome already sent to handler.
                    if (fOutput != null) {
                        try {
                            fOutput.close();
                        } catch (Exception ex) {
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            } finally {
                long stop = System.currentTimeMillis();
                Logger.d("update check finished in " + (stop - start) + "ms");
            }
        }
    }
}
