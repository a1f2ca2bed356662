package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.FileNameUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.callback.FileDownloadDialogCallback;
import com.belsaro.mdc.android.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

/**
 * Dialog per effettuare il download di un file
 *
 */
public class FileDownloadDialog {


    /**
     * A local file must be strictly larger than this many bytes before startDownload treats it as
     * already present and asks the listener whether to fetch it again.
     */
    private static final long MIN_SIZE_OF_VALID_FILE = 100;
    private static final String DOCUMENT_SUB_FOLDER_NAME = "doc";

    // =================================================================
    // Attributi
    // =================================================================

    private Context mContext = null;
    private String mFileUrl = ""; // Url del file da scaricare

    private DownloadFileAsync mDownloadFileAsync = null;

    // Dialog che mostra il progresso
    private CustomDialog mProgressDialog = null;
    private ProgressBar mPrg = null;

    private FileDownloadDialogCallback mFddl = null; // Listener per il post download


    private String mFileName = ""; // Nome nudo e crudo del file
                                   // (senza cartella totalmente qualificata)

    private String mCompleteFolderName = ""; 	// Cartella totalmente qualificata in cui
                                                // scaricare il file

    private String mCompleteFileName = "";		// File totalmente qualificato

    // =================================================================
    // Costruttori
    // =================================================================

    public FileDownloadDialog(Context context, String fileUrl, boolean isRelativePath) {
        mContext = context;
        mFileUrl = fileUrl;

        if (isRelativePath) {
            String baseUrl = AppLogin.getInstance().getConnectionParams().getServerBaseUrl();
            baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
            mFileUrl = baseUrl + "resources/" + fileUrl;
        }

        // Everything after the last '/'; with no slash, lastIndexOf returns -1 and the whole
        // string is kept.
        mFileName = fileUrl.substring(fileUrl.lastIndexOf('/') +1);

        // Relative downloads keep their subfolder structure under the download folder; absolute
        // URLs always land flat in the "doc" subfolder.
        if (isRelativePath) {
            mCompleteFolderName = AppResources.getDownloadFolder();
            mCompleteFileName = mCompleteFolderName + "/" + fileUrl;
            // If the canonical path escapes the download folder, for example through "../"
            // segments, the subfolders are dropped and only the bare file name is kept.
            if (!isInsideFolder(mCompleteFolderName, mCompleteFileName)) {
                mCompleteFileName = mCompleteFolderName + "/" + mFileName;
            }
        }
        else {
            mCompleteFolderName = AppResources.getDownloadFolder() + "/" + DOCUMENT_SUB_FOLDER_NAME;
            mCompleteFileName = mCompleteFolderName + "/" + mFileName;
        }

        // Controllo che la cartella di destinazione esista!
        File dwnFolder = new File(FileNameUtils.getFullPath(mCompleteFileName));
        // The folder is created here and again in doInBackground, so a failure here goes
        // unreported; only the background attempt feeds the callbacks.
        if (!dwnFolder.exists()) {
            dwnFolder.mkdirs();
        }

        Logger.d("remote FileName : "+fileUrl );
        Logger.d("local FileName : "+ mFileName );
        Logger.d("completeFileName : " + mCompleteFileName );
    }


    public void setFileDownloadDialogListener(FileDownloadDialogCallback fddl) {
        mFddl = fddl;
    }


    /**
     * Canonical paths resolve ".." and links before comparing. The trailing separator stops
     * "/data/dl" from matching "/data/dlx/file". An IOException counts as outside the folder.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(fileName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            Logger.e(e);
            return false;
        }
    }


    /**
     * Passare true al parametro checkIfAlreadyExist se si vuole fare un
     * controllo sulla presenza del file in locale. Se il file esiste con una
     * dimensione valida, il listener (se presente) decide tramite
     * onFileDownloadAlreadyExist se riscaricarlo.
     *
     * Passare false al parametro checkIfAlreadyExist se il file va scaricato
     * in ogni caso.
     *
     * @param checkIfAlreadyExist - true o false a seconda se verificare o no se esiste lo stesso file
     */
    public void startDownload(boolean checkIfAlreadyExist) {

        // Controllo che non esista in locale
        boolean canDownload = true; // Se nella cache non trovo il file
                                    // è necessario fare il download

        if (checkIfAlreadyExist) {
            File f = new File(mCompleteFileName); // mCompleteFileName comprende
                                                  // la cartella
            if (f.exists() && getFileSize(f) > MIN_SIZE_OF_VALID_FILE) {
                // With no listener the file is downloaded again even when a valid copy exists.
                if (mFddl != null) {
                    canDownload = mFddl.onFileDownloadAlreadyExist(f); // Proponi di riscaricare il file
                }
            }
        }

        if (canDownload) {
            showProgressDialog();
            mDownloadFileAsync = new DownloadFileAsync();
            // Nothing stops a second call from starting another task and dialog over the same
            // fields.
            mDownloadFileAsync.execute();
        }
    }


    /**
     * Annulla il download, chiude il dialog e notifica il listener
     */
    private void abortDownload() {
        // cancel(true) only sets the flag and interrupts; the copy loop stops at its next
        // isCancelled check.
        if (mDownloadFileAsync != null) {
            mDownloadFileAsync.cancel(true);
        }

        try {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        if (mFddl != null) {
            mFddl.onFileDownloadAbort();
        }
    }

    /**
     * Annulla il download e chiude il dialog
     */
    private void stopDownload() {
        // The same as abortDownload but without onFileDownloadAbort; it is used when the task
        // finishes by itself.
        if (mDownloadFileAsync != null) {
            mDownloadFileAsync.cancel(true);
        }

        try {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    /**
     * Returns 0 when the size cannot be read, so the file then counts as missing or invalid.
     */
    private long getFileSize(File f) {
        long result = 0;

        try {
            result = FileUtils.sizeOf(f);
        } catch (Exception e) {
            Logger.e(e);
        }

        return result;
    }


    /**
     * Show progress
     */
    private void setProgress(int progress) {
        try {
            // Progress arriving after the dialog is closed is dropped rather than applied to a
            // detached view.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                if (mPrg != null) {
                    mPrg.setProgress(progress);
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    /**
     * Show progress Dialog
     */
    private void showProgressDialog() {
        LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = factory.inflate(R.layout.dialog_progress_appupdate, null);

        // Nome del file scaricato/scaricatore
        String fileName = StringUtils.replace(mFileName, "%20", "_");
        fileName = StringUtils.replace(fileName, " ", "_");
        TextView tv = (TextView)v.findViewById(R.id.lblValue);
        tv.setText(mContext.getString(R.string.downloadof) + " " + fileName);

        mPrg = (ProgressBar)v.findViewById(R.id.progressValue);
        mPrg.setProgress(0);

        String title = "";
        try {
            title = AppGuiCustomization.getInstance().getActionBarTitle();
        } catch (Exception e) {
        }

        try {
            CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
            builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            builder.setTitle(title);
            builder.setView(v);
            // The dialog cannot be dismissed with back or an outside tap, so the Cancel button is
            // the only way to abort.
            builder.setCancelable(false);
            builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int idOnClick) {
                    abortDownload();
                }
            });

            // If building fails, mProgressDialog stays null; the download still runs and the null
            // checks skip every dialog step.
            mProgressDialog = builder.show();

        } catch (Exception e) {
            Logger.e(e);
        }
    }




    private class DownloadFileAsync extends AsyncTask<Void, Integer, Void> {

        // =================================================================
        // Attributi
        // =================================================================

        private boolean downloadfolderCreated = false;
        /**
         * Set only when the try block reaches its end without an exception, whether the bytes were
         * copied or skipped because the sizes matched.
         */
        private boolean downloadOk = false;

        // Cartella totalmente qualificata in cui
        // andare a scaricare il mio file
        private File mdcDownloadFolder = null;

        // File totalmente qualificato in locale da scaricare
        private File localFile = null;


        // =================================================================
        // Override AsyncTask
        // =================================================================

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // These File objects are built on the UI thread before doInBackground runs.
            mdcDownloadFolder = new File(mCompleteFolderName);
            localFile = new File(mCompleteFileName);
        }

        @Override
        protected Void doInBackground(Void... unused) {

            // Creo la cartella root in cui scaricare i miei documenti
            try {
                mdcDownloadFolder.mkdirs();
                // mkdirs returns false instead of throwing, so this flag is set even when the
                // folder could not be created.
                downloadfolderCreated = true;
            } catch (Exception e) {
                Logger.e(e);
            }

            if (downloadfolderCreated) {

                int count = 0;
                InputStream input = null;
                OutputStream output = null;

                try {

                    // input stream to read file - with 8k buffer
                    URL url = new URL(mFileUrl);
                    URLConnection conection = url.openConnection();
                    // One connection is opened only to read the length; the data comes from a
                    // second connection opened by url.openStream.
                    conection.connect();

                    // getting file length
                    int lenghtOfFile = conection.getContentLength();

                    // Controllo che il file in locale esista e sia di dimensione
                    // diversa del file da scaricare.

                    boolean proceedToDownload = true;

                    // Equal byte counts count as an up-to-date copy, with no check of the content.
                    // An unknown length is -1 and never matches an existing file.
                    if (localFile.exists()) {
                        long localFileSize = localFile.length();
                        Logger.d("localLenght "+localFileSize+"  remoteLenght "+lenghtOfFile);
                        if (localFileSize == lenghtOfFile) {
                            proceedToDownload = false;
                        }
                    }

                    if (!proceedToDownload) {
                        // Jumps straight to 100% because nothing is copied.
                        publishProgress(100);
                    }
                    else {

                        // The 8 KB buffer is BufferedInputStream's default; reads are done in 1 KB
                        // chunks.
                        input = new BufferedInputStream(url.openStream());

                        // output stream to write file
                        output = new FileOutputStream(localFile);

                        byte data[] = new byte[1024];

                        long total = 0;
                        while ((count = input.read(data)) != -1) {
                            // Controllo se il download è stato annullato
                            if (isCancelled()) {
                                // On cancel the loop stops, but downloadOk is still set below, so
                                // a partial file can be reported as completed.
                                break;
                            }

                            // For example, 512 of 2048 bytes gives 25. If the length is 0 this
                            // division throws and the download counts as failed; if it is -1 the
                            // value is negative.
                            total += count;
                            // publishing the progress....
                            publishProgress((int)((total*100)/lenghtOfFile));

                            // writing data to file
                            output.write(data, 0, count);
                        }
                    }

                    downloadOk = true;

                } catch (Exception e) {
                    Logger.e(e);
                }

                // Chiudo correttamente il file appena creato
                try {
                    // The streams may be null when the error happened early; the empty catches
                    // absorb the NullPointerException.
                    output.flush();
                } catch (Exception e) {
                    // nothing
                }
                try {
                    output.close();
                } catch (Exception e) {
                    // nothing
                }
                try {
                    input.close();
                } catch (Exception e) {
                    // nothing
                }
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread, where touching the views is allowed.
            setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Always closes the dialog before notifying the listener, so callbacks may open
            // dialogs of their own.
            stopDownload(); // Chiudo il dialog di download

            if (downloadOk) {
                // Ritorno il file creato in locale
                if (mFddl != null) {
                    mFddl.onFileDownloadCompleted(localFile);
                }
            }
            else {
                // Errore di qualche tipo
                if (!downloadfolderCreated) {
                    // Errore nella creazione della cartella di destinazione
                    if (mFddl != null) {
                        mFddl.onFileDownloadCreateFolderError(mdcDownloadFolder);
                    }
                }
                else {
                    // Errore in altre parti del codice
                    if (mFddl != null) {
                        mFddl.onFileDownloadError(mFileUrl, localFile);
                    }
                }
            }
        }
    }

}
