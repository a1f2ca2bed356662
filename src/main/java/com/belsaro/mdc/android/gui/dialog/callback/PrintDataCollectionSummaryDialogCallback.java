/*
 * Single-method callback through which the summary print dialog reports that it has closed.
 */
package com.belsaro.mdc.android.gui.dialog.callback;

/**
 * Called when the summary print dialog is closed with its OK button.
 */
public interface PrintDataCollectionSummaryDialogCallback {

    void onOkClick();

}
