/*
 * Base class a host extends to feed a PlannerView: it stores the context and the opening day, and
 * its abstract methods answer the view's queries. PlannerView asks for a day's events by yyyyMMdd
 * key on every redraw and looks up the selected event by key. It reads the item definitions, item
 * lists, colours and the read-only flag when it builds the event form.
 */
package com.belsaro.android.lib.gui.widget.planner;

import android.content.Context;

import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;
import com.belsaro.android.lib.gui.widget.planner.model.ColorListItem;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDef;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDetail;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The data behind a PlannerView: events by day and by key, and what a new event can carry
 * (item list 1 = lookup table items, item list 2 = free items, and the colours).
 */
public abstract class CalendarAdapter {

	private final Context mContext;
	/**
	 * Kept as given, not copied; PlannerView copies only its time in millis.
	 */
	private final Calendar mFromDate;

	public CalendarAdapter(Context context, Calendar fromDate) {
		mContext = context;
		mFromDate = fromDate;
	}

	public Context getContext() {
		return mContext;
	}

	/** The day the planner opens on. */
	public Calendar getFromDate() {
		return mFromDate;
	}

	public abstract CalendarViewEvent getEvent(String eventKey);

	public abstract ArrayList<CalendarViewEvent> getEventsOfDay(String yyyyMMdd);

	public abstract ItemDef getItemDef1();

	public abstract ArrayList<ItemDetail> getItemList1();

	public abstract ItemDef getItemDef2();

	public abstract ArrayList<ItemDetail> getItemList2();

	public abstract boolean isReadOnly();

	public abstract ArrayList<ColorListItem> getCalendarEventColors();
}
