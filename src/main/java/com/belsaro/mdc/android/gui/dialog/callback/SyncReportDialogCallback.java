/*
 * Single-method callback through which the sync report dialog reports that it has closed.
 */
package com.belsaro.mdc.android.gui.dialog.callback;

/**
 * Called when the sync report dialog is closed with its OK button.
 */
public interface SyncReportDialogCallback {

    void onOkClick();

}
