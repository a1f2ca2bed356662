/*
 * Two-way outcome of enabling Bluetooth. On failure a single int code gives the reason, so the
 * caller can choose a matching message.
 */
package com.belsaro.mdc.android.gui.frmmodel.callback;

/**
 * Result of FrmModel.enableBluetooth. Error codes: 1 permission denied, 2 Bluetooth left off,
 * 3 Bluetooth not supported (see FrmModel.showBluetoothErrorMessage).
 */
public interface FrmModelEnableBluetoothCallback {

    void onBluetoothEnabled();

    void onBluetoothEnableError(int error);

}
