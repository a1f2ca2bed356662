/*
 * Reads the user and the two force flags once in onCreate. The button runs changePassword, which
 * checks the fields locally, shows a waiting dialog and hands the request to AppSyncProcess. Both
 * outcomes are moved to the UI thread with runOnUiThread before views are touched, and the waiting
 * dialog is dismissed first in each.
 */
package com.belsaro.mdc.android.gui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.ChangePasswordCallback;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;

/**
 * Changes the password of a server user (extra "keyserveruser"): the current password and the new
 * one twice, sent by AppSyncProcess.changePassword. On success the form closes with RESULT_OK, so
 * the caller can log in again with the new password. With "keyforcechange" (expired password) the
 * form can't be left with back; with "keyforceclose" back closes the app instead.
 */
public class FrmChangePassword extends FrmModel {

	private String mServerUser;
	private boolean mForceChange;
	private boolean mForceClose;

	private EditText txtOld;
	private EditText txtNew;
	private EditText txtConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_change_password);
		setTitle(R.string.titleChangePassword);

		Bundle extra = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		mServerUser = StringUtils.trim(extra.getString("keyserveruser"));
		mForceChange = extra.getBoolean("keyforcechange", false);
		mForceClose = extra.getBoolean("keyforceclose", false);

		((TextView) findViewById(R.id.lblChangePasswordUser)).setText(mServerUser);
		txtOld = findViewById(R.id.txtChangePasswordOld);
		txtNew = findViewById(R.id.txtChangePasswordNew);
		txtConfirm = findViewById(R.id.txtChangePasswordConfirm);
		findViewById(R.id.btnChangePassword).setOnClickListener(v -> changePassword());
	}

	private void changePassword() {
		String oldPwd = StringUtils.trim(txtOld.getText().toString());
		String newPwd = StringUtils.trim(txtNew.getText().toString());
		String confirmPwd = StringUtils.trim(txtConfirm.getText().toString());
		// Only the old and new passwords must be non-empty; the confirmation is checked next by
		// equality, so an empty confirmation counts as a mismatch.
		if (oldPwd.isEmpty() || newPwd.isEmpty()) {
			showToast(getString(R.string.msgChangePasswordRequired));
			return;
		}
		if (!newPwd.equals(confirmPwd)) {
			// A mismatch shows as an error on the confirmation field, unlike the empty case, which
			// shows a toast.
			txtConfirm.setError(getString(R.string.msgChangePasswordMismatch));
			return;
		}

		ProgressDialog.showWaitingDialog(this);
		AppSyncProcess.getInstance().changePassword(mServerUser, oldPwd, newPwd, new ChangePasswordCallback() {
			@Override
			public void onSuccess() {
				runOnUiThread(() -> {
					ProgressDialog.dismissWaitingDialog();
					showToast(getString(R.string.msgChangePasswordDone));
					// RESULT_OK carries no data: the caller learns only that the change succeeded.
					setFrmResult(Activity.RESULT_OK, null);
					finish();
				});
			}

			@Override
			public void onFailure(String status, String error) {
				runOnUiThread(() -> {
					ProgressDialog.dismissWaitingDialog();
					// An empty error text falls back to the status, so the message shows the
					// status when the server sent no error text.
					showDialog(getString(R.string.msgChangePasswordError, StringUtils.trim(error).isEmpty() ? status : error), getString(R.string.ok));
				});
			}
		});
	}

	@Override
	public void onBackPressed() {
		// forceClose wins over forceChange. With forceChange alone, back does nothing, so the form
		// can be left only by a successful change.
		if (mForceClose) {
			closeAllActivities();
		} else if (!mForceChange) {
			super.onBackPressed();
		}
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}
