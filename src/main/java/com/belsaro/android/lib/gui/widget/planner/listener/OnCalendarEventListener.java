/*
 * Callbacks by which a planner view reports event selection, creation or change, removal and
 * clicks, a new shown day and a lookup detail request to its owner. All return void, and the day
 * arrives as yyyyMMdd, the same form CalendarViewEvent.isInDay compares.
 */
package com.belsaro.android.lib.gui.widget.planner.listener;

import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;

/**
 * What a PlannerView tells its owner.
 */
public interface OnCalendarEventListener {

	/** An event was chosen as the selected one. */
	void onEventSelect(CalendarViewEvent calendarViewEvent);

	/** A new event was made (isModified false) or an existing one was changed (true). */
	void onEventCreate(CalendarViewEvent calendarViewEvent, boolean isModified);

	void onEventRemove(CalendarViewEvent calendarViewEvent);

	void onEventClick(CalendarViewEvent calendarViewEvent);

	/** The shown day changed. */
	void onDateChanged(String yyyyMMdd);

	/** The user asked for the detail of a lookup item (table name and record key). */
	void onRequestTabGenDetail(String tabGenPk, String tabGenKey);
}
