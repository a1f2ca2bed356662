/*
 * Subscribes to the EventBus between onStart and onStop and reacts to AdminAccessEvent: a
 * keep-screen-on event refreshes the debug-database status line, and any other event closes the
 * form. The keep-screen-on window flag is set once in onCreate and lasts as long as the activity.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.belsaro.debugdb.DebugDB;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.model.eventbus.AdminAccessEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shown while an administrator works on the device (the "mdcintentextraadminaccess" start or an
 * admin push command): it tells the user, shows the database-debug address, keeps the screen on
 * while the session lasts and closes when it ends (AdminAccessEvent).
 */
public class FrmAdminAccess extends FrmModel {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_admin_access);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		findViewById(R.id.btnAdminAccessClose).setOnClickListener(v -> finish());
		refreshStatus();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The check prevents a second register call, which EventBus rejects with an exception when
		// the subscriber is already registered.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAdminAccessEvent(AdminAccessEvent event) {
		if (event.isKeepScreenOn()) {
			refreshStatus();
		} else {
			finish();
		}
	}

	/**
	 * Reads DebugDB's running state at call time, so the label shows the address only while its
	 * server runs.
	 */
	private void refreshStatus() {
		TextView lblStatus = findViewById(R.id.lblAdminAccessStatus);
		lblStatus.setText(DebugDB.isServerRunning()
				? getString(R.string.lblAdminAccessDebugDbOn, DebugDB.getAddressLog())
				: getString(R.string.lblAdminAccessDebugDbOff));
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}
