/*
 * Reads every notification record and sorts them by time, latest first. Each one becomes a
 * two-line text, time then message, for a plain list. When there are no rows, the list is hidden
 * and the empty label is shown. A failure while reading or sorting is only logged. Since rows are
 * built after sorting, such a failure leaves the list empty and the empty message visible.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.NotificationHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The push notifications received (table notificationhistory, written by MdcNotificationManager),
 * newest first; an empty history shows its message.
 */
public class FrmNotificationHistory extends FrmModel {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_notification_history);
		setTitle(R.string.gl_menu_notification_history);

		ArrayList<String> rows = new ArrayList<>();
		try {
			// Records come back untyped and are cast one by one. A record of another type throws
			// before any row is built.
			List<?> records = AppDb.getInstance().getDAOFactory().getDAONotificationHistory().getRecord();
			ArrayList<NotificationHistory> list = new ArrayList<>();
			for (Object record : records) {
				list.add((NotificationHistory) record);
			}
			// Comparing b to a reverses the natural order of getDttime, so the latest time comes
			// first.
			Collections.sort(list, (a, b) -> b.getDttime().compareTo(a.getDttime()));
			for (NotificationHistory n : list) {
				// The time is shown as getDttime's own string form, with the message on a second
				// line.
				rows.add(n.getDttime() + "\n" + n.getMessage());
			}
		} catch (Exception e) {
			Logger.e(e);
		}

		ListView lvHistory = findViewById(R.id.lvNotificationHistory);
		TextView lblEmpty = findViewById(R.id.lblNotificationHistoryEmpty);
		lvHistory.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
		lvHistory.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
		lblEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onToolbarHomeClick() {
		finish();
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}
