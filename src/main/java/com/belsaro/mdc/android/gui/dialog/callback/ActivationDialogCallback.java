/*
 * Lets the activation dialog report its outcome to its caller: either activation succeeded or the
 * dialog was left.
 */
package com.belsaro.mdc.android.gui.dialog.callback;

/**
 * Result of the activation dialog: the device was activated, or the user left the dialog.
 */
public interface ActivationDialogCallback {

    void onActivated();

    void onCancel();

}
