/*
 * Sync callback that closes the waiting dialog and then either repeats FrmLogin.socialLogin with
 * the provider identity captured at construction or, on failure, shows the msgSyncEndNoOk toast.
 * It only forwards to the FrmLogin it holds.
 */
package com.belsaro.mdc.android.gui;

import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;

import java.util.HashMap;

class SocialLoginSyncCallback extends SyncDataCallback {

    final FrmLogin frmLogin;
    /**
     * Kept unchanged, so the repeated login sends exactly the user, provider, token and extra data
     * given when the callback was built; extraData may be null.
     */
    final String emailUser, authProvider, authIdToken;
    final HashMap<String, String> extraData;

    SocialLoginSyncCallback(final FrmLogin frmLogin, final String emailUser, final String authProvider, final String authIdToken, final HashMap<String, String> extraData) {
        super();

        this.frmLogin = frmLogin;
        this.emailUser = emailUser;
        this.authProvider = authProvider;
        this.authIdToken = authIdToken;
        this.extraData = extraData;
    }

    @Override
    public void onSuccess(boolean dbChanged, boolean hasBaseParamsChanged, int syncType, int newRecords, DataChanged dataChanged) {

        ProgressDialog.dismissWaitingDialog();

        frmLogin.socialLogin(emailUser, authProvider, authIdToken, extraData);
    }

    @Override
    public void onFailure() {
        ProgressDialog.dismissWaitingDialog();
        frmLogin.showToast( frmLogin.getString(R.string.msgSyncEndNoOk));
    }
}
