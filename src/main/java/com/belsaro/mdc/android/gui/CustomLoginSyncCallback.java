/*
 * Sync callback that closes the waiting dialog, then either repeats FrmLogin.customLogin with the
 * guest flag captured at construction or, on failure, shows the msgSyncEndNoOk toast. It does
 * nothing itself beyond forwarding to the FrmLogin it holds.
 */
package com.belsaro.mdc.android.gui;

import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;

class CustomLoginSyncCallback extends SyncDataCallback {

    final FrmLogin frmLogin;
    final boolean useGuest;

    CustomLoginSyncCallback(final FrmLogin frmLogin, final boolean useGuest) {
        super();

        this.frmLogin = frmLogin;
        this.useGuest = useGuest;
    }

    @Override
    public void onSuccess(boolean dbChanged, boolean hasBaseParamsChanged, int syncType, int newRecords, DataChanged dataChanged) {

        ProgressDialog.dismissWaitingDialog();

        frmLogin.customLogin(useGuest);
    }

    @Override
    public void onFailure() {
        ProgressDialog.dismissWaitingDialog();
        frmLogin.showToast( frmLogin.getString(R.string.msgSyncEndNoOk));
    }
}
