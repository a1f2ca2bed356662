/*
 * One-method callback that gives the confirmed hour and minute together with a Calendar.
 */
package com.belsaro.android.lib.gui.dialog;

import java.util.Calendar;

/**
 * Receives the time confirmed in a TimeDialog.
 */
public interface OnTimeDialogListener {
	void onTimeChanged(int hour, int minute, Calendar time);
}
