/*
 * Each outcome gets the request code back, so one callback can serve several permission requests.
 */
package com.belsaro.mdc.android.gui.frmmodel.callback;

/**
 * Result of a permission request made through FrmModel.getPermission(s).
 */
public interface FrmModelRequestPermissionCallback {

    void onPermissionGranted(int requestCode);

    void onPermissionDenied(int requestCode);

}
