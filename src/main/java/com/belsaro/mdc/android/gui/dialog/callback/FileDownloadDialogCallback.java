/*
 * Callback for a download dialog. It covers what to do when the local file already exists, and the
 * four ways a download can end: aborted, failed, folder not created, or completed.
 */
package com.belsaro.mdc.android.gui.dialog.callback;

import java.io.File;

/**
 * Events of FileDownloadDialog. onFileDownloadAlreadyExist returns true to download the file again.
 */
public interface FileDownloadDialogCallback {

    boolean onFileDownloadAlreadyExist(File localFile);

    void onFileDownloadAbort();

    void onFileDownloadError(String url, File localFile);

    void onFileDownloadCreateFolderError(File downloadFolder);

    void onFileDownloadCompleted(File localFile);

}
