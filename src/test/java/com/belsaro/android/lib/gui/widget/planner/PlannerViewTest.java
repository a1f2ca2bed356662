/*
 * Tests the planner widget in three parts. First it checks CalendarViewEvent day membership and
 * item selection by ItemDef type. Then it checks PlannerView listing a day's events, tapping and
 * navigating within a locked month, and editing an event through the long-press form. TestAdapter
 * serves one event to whichever day it covers, and the listeners record or collect the callbacks.
 * The view tests rely on PlannerView's child order: child 0 is the header with previous, title and
 * next, and child 1 holds the event views.
 */
package com.belsaro.android.lib.gui.widget.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.widget.planner.listener.OnCalendarEventListener;
import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;
import com.belsaro.android.lib.gui.widget.planner.model.ColorListItem;
import com.belsaro.android.lib.gui.widget.planner.model.EventType;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDef;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDetail;
import com.belsaro.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlannerViewTest {

	/**
	 * clear zeroes every field first, so seconds and milliseconds are 0 and times compare exactly;
	 * the month uses Calendar's zero-based constants and the default time zone applies.
	 */
	private static long at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void eventDaysAndItemsByType() {
		// An event running from 22:00 one day to 02:00 the next is in both yyyyMMdd day keys but
		// not in the day after.
		CalendarViewEvent overnight = new CalendarViewEvent("k", at(2024, Calendar.MARCH, 31, 22), at(2024, Calendar.APRIL, 1, 2));
		assertTrue(overnight.isInDay("20240331"));
		assertTrue(overnight.isInDay("20240401"));
		assertFalse(overnight.isInDay("20240402"));

		ItemDef table = new ItemDef("customers", "Customer", true, true, false, true, ItemDef.Type.TABLE_DATA);
		ItemDef free = new ItemDef("12", "Tasks", false, false, true, false, ItemDef.Type.FREE_DATA);
		overnight.setSelectedItem(table, new ItemDetail("C1", "Acme"));
		ArrayList<ItemDetail> tasks = new ArrayList<>();
		tasks.add(new ItemDetail("3", "Visit"));
		tasks.add(new ItemDetail("5", "Call"));
		overnight.setSelectedItems(free, tasks);
		// getItemDefByType returns a list, and getType gives back the first constructor argument,
		// 12, not the Type enum.
		assertEquals("12", overnight.getItemDefByType(ItemDef.Type.FREE_DATA).get(0).getType());
		assertEquals(2, overnight.getItemsDetails(free).size());
		// The single TABLE_DATA definition leads to the one detail set by setSelectedItem.
		assertEquals("C1", overnight.getItemsDetails(overnight.getItemDefByType(ItemDef.Type.TABLE_DATA).get(0)).get(0).getKey());
	}

	@Test
	public void listsTheDaysEventsSelectsOnTapAndKeepsTheLockedMonth() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		final List<String> calls = new ArrayList<>();
		final CalendarViewEvent meeting = new CalendarViewEvent("m1", at(2024, Calendar.MAY, 1, 9), at(2024, Calendar.MAY, 1, 10));
		meeting.setTitle("Meeting");
		PlannerView planner = new PlannerView(activity);
		// This TestAdapter is read-only and has no item definitions, so only listing and tapping
		// are exercised.
		planner.setCalendarAdapter(new TestAdapter(activity, meeting));
		planner.setCalendarEventListener(new OnCalendarEventListener() {
			public void onEventSelect(CalendarViewEvent e) { calls.add("select:" + e.getEventKey()); }
			public void onEventCreate(CalendarViewEvent e, boolean modified) { }
			public void onEventRemove(CalendarViewEvent e) { }
			public void onEventClick(CalendarViewEvent e) { calls.add("click:" + e.getEventKey()); }
			public void onDateChanged(String yyyyMMdd) { calls.add("date:" + yyyyMMdd); }
			public void onRequestTabGenDetail(String tabGenPk, String tabGenKey) { }
		});
		// The month is locked before setDate, and setDate itself reports the date through
		// onDateChanged.
		planner.lockMonth(true);
		planner.setDate("20240501");

		LinearLayout header = (LinearLayout) planner.getChildAt(0);
		ViewGroup events = (ViewGroup) planner.getChildAt(1);
		assertEquals(1, events.getChildCount());
		// Nothing is selected until an event view is tapped.
		assertNull(planner.getSelectedCalendarViewEvent());
		// The tap fires onEventClick before onEventSelect, as the final calls list shows.
		events.getChildAt(0).performClick();
		assertEquals("m1", planner.getSelectedCalendarViewEvent().getEventKey());

		// first day of a locked month: no previous day; the next day has no events
		assertFalse(header.getChildAt(0).isEnabled());
		// Moving to the next day reports it and empties the list, since the event covers only the
		// first day.
		header.getChildAt(2).performClick();
		assertEquals(0, events.getChildCount());
		assertEquals("[date:20240501, click:m1, select:m1, date:20240502]", calls.toString());
		assertTrue(((TextView) header.getChildAt(1)).getText().length() > 0);
	}

	@Test
	public void editingAnEventKeepsTheItemsNoChooserShows() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// The customer definition is the TABLE_DATA item the adapter offers, while the tasks use a
		// FREE_DATA definition the adapter never supplies.
		final ItemDef table = new ItemDef("customers", "Customer", false, true, false, true, ItemDef.Type.TABLE_DATA);
		final ItemDetail acme = new ItemDetail("C1", "Acme");
		CalendarViewEvent meeting = new CalendarViewEvent("m1", at(2024, Calendar.MAY, 1, 9), at(2024, Calendar.MAY, 1, 10));
		meeting.setSelectedItem(table, acme);
		ArrayList<ItemDetail> tasks = new ArrayList<>();
		tasks.add(new ItemDetail("3", "Visit"));
		tasks.add(new ItemDetail("5", "Call"));
		meeting.setSelectedItems(new ItemDef("12", "Tasks", false, false, true, false, ItemDef.Type.FREE_DATA), tasks);
		final List<CalendarViewEvent> saved = new ArrayList<>();
		PlannerView planner = new PlannerView(activity);
		// Overriding getItemDef1, getItemList1 and isReadOnly makes the event editable, with a
		// customer list holding only acme.
		planner.setCalendarAdapter(new TestAdapter(activity, meeting) {
			public ItemDef getItemDef1() { return table; }
			public ArrayList<ItemDetail> getItemList1() { ArrayList<ItemDetail> l = new ArrayList<>(); l.add(acme); return l; }
			public boolean isReadOnly() { return false; }
		});
		planner.setCalendarEventListener(new OnCalendarEventListener() {
			public void onEventSelect(CalendarViewEvent e) { }
			public void onEventCreate(CalendarViewEvent e, boolean modified) { saved.add(e); }
			public void onEventRemove(CalendarViewEvent e) { }
			public void onEventClick(CalendarViewEvent e) { }
			public void onDateChanged(String yyyyMMdd) { }
			public void onRequestTabGenDetail(String tabGenPk, String tabGenKey) { }
		});
		planner.setCalendarCreateEventType(EventType.LOOKUP_ONLY);
		planner.setDate("20240501");

		// the form has only the customer chooser; the event's tasks stay as they were
		((ViewGroup) planner.getChildAt(1)).getChildAt(0).performLongClick();
		((CustomDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// Pressing the form's positive button saves exactly once through onEventCreate.
		assertEquals(1, saved.size());
		// The customer chosen before editing is still C1.
		assertEquals("C1", saved.get(0).getItemsDetails(saved.get(0).getItemDefByType(ItemDef.Type.TABLE_DATA).get(0)).get(0).getKey());
		assertEquals(1, saved.get(0).getItemDefByType(ItemDef.Type.FREE_DATA).size());
		assertEquals(2, saved.get(0).getItemsDetails(saved.get(0).getItemDefByType(ItemDef.Type.FREE_DATA).get(0)).size());
	}

	/**
	 * Serves the single event given to it: getEvent matches only its key, and getEventsOfDay
	 * returns it just for the days isInDay accepts. The remaining methods report no item
	 * definitions, no colours and read-only unless a subclass overrides them.
	 */
	private static class TestAdapter extends CalendarAdapter {
		private final CalendarViewEvent mEvent;

		TestAdapter(Context context, CalendarViewEvent event) {
			// The adapter's calendar starts at the current time, and the tests pick their day with
			// setDate.
			super(context, Calendar.getInstance());
			mEvent = event;
		}

		public CalendarViewEvent getEvent(String key) { return key.equals(mEvent.getEventKey()) ? mEvent : null; }
		public ArrayList<CalendarViewEvent> getEventsOfDay(String yyyyMMdd) {
			ArrayList<CalendarViewEvent> list = new ArrayList<>();
			if (mEvent.isInDay(yyyyMMdd)) list.add(mEvent);
			return list;
		}
		public ItemDef getItemDef1() { return null; }
		public ArrayList<ItemDetail> getItemList1() { return null; }
		public ItemDef getItemDef2() { return null; }
		public ArrayList<ItemDetail> getItemList2() { return null; }
		public boolean isReadOnly() { return true; }
		public ArrayList<ColorListItem> getCalendarEventColors() { return null; }
	}
}
