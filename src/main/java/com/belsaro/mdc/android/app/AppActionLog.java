/*
 * Lazily creates one logger that turns an Action and its string values into an ActionLog row and
 * writes it through the DAO. Database errors are caught and logged, so recording an action never
 * throws to the caller.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.ActionLog;

/**
 * Records app actions in the actionlog table, marked as modified so the next sync sends them.
 */
public class AppActionLog {

	public enum Action {
		REQUEST_PERMISSION
	}

	private static AppActionLog instance = null;

	private AppActionLog() {
	}

	public static synchronized AppActionLog getInstance() {
		if (instance == null) {
			instance = new AppActionLog();
		}
		return instance;
	}

	/**
	 * Stores the action at the current time with up to ten values (val01..val10); further values
	 * are dropped. A database error is logged.
	 */
	public void addActionLog(Action action, String[] values) {
		// The enum constant's name, e.g. "REQUEST_PERMISSION", is stored as the action, and the
		// time as epoch milliseconds in text.
		ActionLog actionLog = new ActionLog(action.name(), String.valueOf(System.currentTimeMillis()));
		if (values != null) {
			for (int i = 0; i < values.length && i < 10; i++) {
				// Slots are 1-based: values[0] goes to slot 1 (val01) and values[9] to slot 10.
				actionLog.setVal(i + 1, values[i]);
			}
		}
		try {
			AppDb.getInstance().getDAOFactory().getDAOActionLog().massiveInsertOrReplaceRecord(actionLog, true);
		} catch (Exception e) {
			Logger.e(e);
		}
	}
}
