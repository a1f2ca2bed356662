/*
 * Builds its whole UI in code: a header row of previous, date label, next and add buttons over a
 * vertical list. refresh rebuilds that list from the adapter for the shown day and is the single
 * redraw path. Every setter that affects the display calls it, and so does every date move, which
 * then reports the new day as yyyyMMdd to the listener. Event rows are plain views recreated on
 * each refresh, so selection is stored only as an event key and reapplied on every rebuild. The
 * create and edit form is assembled in a CustomDialogBuilder. Its OK handler checks times and
 * required items, builds a new CalendarViewEvent and hands it to the listener.
 */
package com.belsaro.android.lib.gui.widget.planner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belsaro.android.lib.R;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.widget.planner.listener.OnCalendarEventListener;
import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;
import com.belsaro.android.lib.gui.widget.planner.model.ColorListItem;
import com.belsaro.android.lib.gui.widget.planner.model.EventType;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDef;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDetail;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A day planner: a header with the day (previous/next day buttons, and "+" to create an event)
 * over the list of that day's events from the CalendarAdapter. Tapping an event reports a click
 * and, if events are selectable, selects it; a long press opens it for editing or removal when
 * events may be created. With lockMonth the days stay within the shown month.
 */
public class PlannerView extends LinearLayout {

	/**
	 * Day key format shared with the adapter and the listener; Locale.US keeps the digits ASCII
	 * whatever the device locale.
	 */
	private final SimpleDateFormat mSdfDay = new SimpleDateFormat("yyyyMMdd", Locale.US);
	/**
	 * 24-hour times for row labels and form defaults; the form's text is parsed back by timeOfDay,
	 * not by this format.
	 */
	private final SimpleDateFormat mSdfTime = new SimpleDateFormat("HH:mm", Locale.US);
	/**
	 * Starts at the current moment and changes only by whole days, by setDate or by the adapter's
	 * from-date.
	 */
	private final Calendar mDay = Calendar.getInstance();
	private final TextView mDateLabel;
	private final Button mPrev, mNext, mAdd;
	private final LinearLayout mEventList;

	private CalendarAdapter mAdapter;
	private OnCalendarEventListener mListener;
	/**
	 * NOTHING hides the add button and blocks long-press editing. The other values also decide
	 * which item choosers the form shows.
	 */
	private EventType mCreateEventType = EventType.NOTHING;
	private boolean mEventSelectable = true;
	private boolean mLockMonth = false;
	/**
	 * Used for the header buttons, the selected row tint, clickable item lines and the dialog. It
	 * is also the colour of a new event when the adapter offers no colours.
	 */
	private int mAccentColor = 0xFF0099CC;
	/**
	 * Stored only; nothing in the drawing code reads it.
	 */
	private int mCalendarViewType = 0;
	/**
	 * Holds the key, not the object, so selection survives the rebuilt rows and new event objects
	 * from the adapter.
	 */
	private String mSelectedKey;

	public PlannerView(Context context) {
		this(context, null);
	}

	public PlannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout header = new LinearLayout(context);
		header.setGravity(android.view.Gravity.CENTER_VERTICAL);
		// Buttons are added in creation order, so the label sits between previous and next, with
		// add at the far right.
		mPrev = headerButton(header, "\u2039", v -> moveDays(-1));
		mDateLabel = new TextView(context);
		mDateLabel.setTypeface(Typeface.DEFAULT_BOLD);
		mDateLabel.setGravity(android.view.Gravity.CENTER);
		// Zero width with weight 1 lets the label take all the space the buttons leave.
		header.addView(mDateLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		mNext = headerButton(header, "\u203A", v -> moveDays(1));
		mAdd = headerButton(header, "+", v -> showEventDialog(null));
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mEventList = new LinearLayout(context);
		mEventList.setOrientation(VERTICAL);
		addView(mEventList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The first draw happens before any adapter is set, showing the current date and an empty
		// list.
		refresh();
	}

	private Button headerButton(LinearLayout header, String text, OnClickListener listener) {
		// The borderless style attribute is passed as defStyleAttr, which gives flat buttons.
		Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
		button.setText(text);
		button.setOnClickListener(listener);
		header.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return button;
	}

	// =================================================================
	// Settings
	// =================================================================

	/** 0: the day list (the only view this planner has). */
	public void setCalendarViewType(int calendarViewType) {
		mCalendarViewType = calendarViewType;
	}

	public void setAccentColor(int accentColor) {
		mAccentColor = accentColor;
		// Button text colours change at once; refresh then redraws the selected row and the item
		// lines in the new colour.
		mPrev.setTextColor(accentColor);
		mNext.setTextColor(accentColor);
		mAdd.setTextColor(accentColor);
		refresh();
	}

	public void setCalendarCreateEventType(EventType eventType) {
		mCreateEventType = eventType;
		refresh();
	}

	public void setEventSelectable(boolean eventSelectable) {
		// No redraw: the flag only governs later taps, and a row already selected stays selected.
		mEventSelectable = eventSelectable;
	}

	public void lockMonth(boolean lock) {
		mLockMonth = lock;
		refresh();
	}

	public void setCalendarAdapter(CalendarAdapter adapter) {
		mAdapter = adapter;
		// Only the millis are copied, so later changes to the adapter's Calendar do not move the
		// view; a null from-date keeps the current day.
		if (adapter.getFromDate() != null) mDay.setTimeInMillis(adapter.getFromDate().getTimeInMillis());
		refresh();
	}

	public void setCalendarEventListener(OnCalendarEventListener listener) {
		mListener = listener;
	}

	public void setSelectedCalendarViewEvent(String eventKey) {
		// Any string is kept; a key with no row on the shown day just highlights nothing.
		mSelectedKey = eventKey;
		refresh();
	}

	/** The selected event as the adapter gives it now, or null. */
	public CalendarViewEvent getSelectedCalendarViewEvent() {
		if (mSelectedKey == null || mAdapter == null) return null;
		// Asked of the adapter each time, so the result is whatever the adapter holds for the key
		// now.
		return mAdapter.getEvent(mSelectedKey);
	}

	/** Shows the day yyyyMMdd (an unreadable date is ignored). */
	public void setDate(String yyyyMMdd) {
		try {
			// Replaces both date and time of day. Text that does not parse leaves the day
			// unchanged and the listener silent. SimpleDateFormat is lenient by default, so an
			// out-of-range day such as 32 rolls into the next month instead of failing.
			mDay.setTime(mSdfDay.parse(yyyyMMdd));
		} catch (ParseException e) {
			return;
		}
		dateChanged();
	}

	// =================================================================
	// Days and events
	// =================================================================

	private void moveDays(int days) {
		// Calendar.add carries into month and year, so moving forward from a month's last day
		// reaches the first of the next.
		mDay.add(Calendar.DAY_OF_MONTH, days);
		dateChanged();
	}

	private void dateChanged() {
		refresh();
		// Refresh runs first so the listener is told of a day that is already drawn.
		if (mListener != null) mListener.onDateChanged(mSdfDay.format(mDay.getTime()));
	}

	private boolean canCreate() {
		// The add button and long-press editing both need a create type, an adapter and an adapter
		// that is not read-only.
		return mCreateEventType != EventType.NOTHING && mAdapter != null && !mAdapter.isReadOnly();
	}

	private void refresh() {
		mDateLabel.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mDay.getTime()));
		int dayOfMonth = mDay.get(Calendar.DAY_OF_MONTH);
		// Under lockMonth, previous is off on day 1 and next is off on the month's last day, for
		// example day 30 in a 30-day month. setDate and the adapter's from-date can still reach
		// any day.
		mPrev.setEnabled(!mLockMonth || dayOfMonth > 1);
		mNext.setEnabled(!mLockMonth || dayOfMonth < mDay.getActualMaximum(Calendar.DAY_OF_MONTH));
		mAdd.setVisibility(canCreate() ? VISIBLE : GONE);
		// Every row is discarded and rebuilt; no row view is kept between refreshes.
		mEventList.removeAllViews();
		if (mAdapter == null) return;
		List<CalendarViewEvent> events = mAdapter.getEventsOfDay(mSdfDay.format(mDay.getTime()));
		if (events == null) return;
		// Copied before sorting so the adapter's own list is never reordered.
		events = new ArrayList<>(events);
		// Long.compare avoids the overflow that subtracting millis could cause; events without
		// times, whose start is 0, sort first.
		Collections.sort(events, (a, b) -> Long.compare(a.getStartInMillis(), b.getStartInMillis()));
		for (CalendarViewEvent event : events) {
			// Events flagged deleted may stay in the adapter's data but are not drawn.
			if (!event.isDeleted()) mEventList.addView(eventRow(event));
		}
	}

	private View eventRow(final CalendarViewEvent event) {
		Context context = getContext();
		// 8 dp in pixels, used for the row padding, the strip width and the text indent.
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		LinearLayout row = new LinearLayout(context);
		row.setPadding(pad, pad, pad, pad);
		// Comparing keys instead of objects keeps the highlight when the adapter returns new event
		// objects.
		if (event.getEventKey().equals(mSelectedKey)) {
			// An alpha of 48 out of 255 over the accent's RGB gives a faint highlight that leaves
			// the text readable.
			row.setBackgroundColor(Color.argb(48, Color.red(mAccentColor), Color.green(mAccentColor), Color.blue(mAccentColor)));
		}
		View strip = new View(context);
		strip.setBackgroundColor(event.getColor());
		// A coloured strip one padding wide runs the full row height.
		row.addView(strip, new LayoutParams(pad, LayoutParams.MATCH_PARENT));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setPadding(pad, 0, 0, 0);
		row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		TextView title = new TextView(context);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setText(event.getTitle());
		texts.addView(title);
		// A start of 0 or less marks an event without times, so no time line is shown.
		if (event.getStartInMillis() > 0) {
			addLine(texts, mSdfTime.format(event.getStartInMillis()) + " - " + mSdfTime.format(event.getEndInMillis()));
		}
		// The description has to be non-null here; an empty one adds no line.
		if (!event.getDescription().isEmpty()) addLine(texts, event.getDescription());
		for (final ItemDef itemDef : event.getItemDefs()) {
			final List<ItemDetail> details = event.getItemsDetails(itemDef);
			// Each line reads "Title: a, b", or just "a, b" when the definition has no title; an
			// empty detail list leaves only the title prefix.
			StringBuilder sb = new StringBuilder(itemDef.getTitle() != null ? itemDef.getTitle() + ": " : "");
			for (int i = 0; i < details.size(); i++) sb.append(i > 0 ? ", " : "").append(details.get(i).getDescription());
			TextView line = addLine(texts, sb.toString());
			// Only a lookup-table definition with detail and at least one item becomes clickable,
			// and the request names its first item only.
			if (itemDef.hasDetail() && itemDef.getItemType() == ItemDef.Type.TABLE_DATA && !details.isEmpty()) {
				line.setTextColor(mAccentColor);
				line.setOnClickListener(v -> {
					if (mListener != null) mListener.onRequestTabGenDetail(itemDef.getType(), details.get(0).getKey());
				});
			}
		}

		// Every tap reports a click. Selection also needs both the view and the event to allow it;
		// it then redraws and reports the selection after the redraw.
		row.setOnClickListener(v -> {
			if (mListener != null) mListener.onEventClick(event);
			if (mEventSelectable && event.isSelectable()) {
				mSelectedKey = event.getEventKey();
				refresh();
				if (mListener != null) mListener.onEventSelect(event);
			}
		});
		row.setOnLongClickListener(v -> {
			// Returning false when editing is off leaves the long press unhandled.
			if (!canCreate()) return false;
			showEventDialog(event);
			return true;
		});
		return row;
	}

	private TextView addLine(LinearLayout parent, String text) {
		TextView line = new TextView(getContext());
		line.setText(text);
		parent.addView(line);
		return line;
	}

	// =================================================================
	// Create, edit, remove
	// =================================================================

	/** The form for a new event (existing null) or for changing or removing existing. */
	private void showEventDialog(final CalendarViewEvent existing) {
		final Context context = getContext();
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		form.setPadding(pad, 0, pad, 0);

		// An edit fills the form from the event; a new event gets empty texts and 09:00 to 10:00.
		// Those times are also the defaults when an edited event has none.
		final EditText title = field(form, R.string.lib_planner_title, existing != null ? existing.getTitle() : "");
		final EditText description = field(form, R.string.lib_planner_description, existing != null ? existing.getDescription() : "");
		final EditText start = field(form, R.string.lib_planner_start, existing != null && existing.getStartInMillis() > 0 ? mSdfTime.format(existing.getStartInMillis()) : "09:00");
		final EditText end = field(form, R.string.lib_planner_end, existing != null && existing.getEndInMillis() > 0 ? mSdfTime.format(existing.getEndInMillis()) : "10:00");
		start.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
		end.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);

		// An adapter is present here, because the add button and long press only act when
		// canCreate found one.
		final List<ColorListItem> colors = mAdapter.getCalendarEventColors();
		// Without colours there is no spinner, and the OK handler falls back to another colour.
		final Spinner colorSpinner = colors != null && !colors.isEmpty() ? spinner(form, colors, 0) : null;
		if (colorSpinner != null && existing != null) {
			// There is no break, so if several entries share the event's colour the last one wins;
			// with no match the first entry stays selected.
			for (int i = 0; i < colors.size(); i++) if (colors.get(i).getColor() == existing.getColor()) colorSpinner.setSelection(i);
		}

		// LOOKUP_AND_FREE turns on both choosers; the lookup one uses item list 1 and the free one
		// uses item list 2.
		boolean lookup = mCreateEventType == EventType.LOOKUP_ONLY || mCreateEventType == EventType.LOOKUP_AND_FREE;
		boolean free = mCreateEventType == EventType.FREE_ONLY || mCreateEventType == EventType.LOOKUP_AND_FREE;
		final ItemChooser chooser1 = lookup ? new ItemChooser(form, mAdapter.getItemDef1(), mAdapter.getItemList1(), existing) : null;
		final ItemChooser chooser2 = free ? new ItemChooser(form, mAdapter.getItemDef2(), mAdapter.getItemList2(), existing) : null;

		CustomDialogBuilder builder = new CustomDialogBuilder(context);
		builder.setAccentColor(mAccentColor);
		builder.setTitle(context.getString(existing == null ? R.string.lib_planner_new_event : R.string.lib_planner_edit_event));
		builder.setView(form, true);
		builder.setCancelable(true);
		// Auto-dismiss is off so the OK handler can keep the dialog open after a validation error
		// and dismiss it itself on success.
		builder.setAutoDismiss(false);
		builder.setPositiveButton(context.getString(R.string.btn_dialog_ok), (d, which) -> {
			long startMillis = timeOfDay(start.getText().toString());
			long endMillis = timeOfDay(end.getText().toString());
			// End before start is refused but equal times pass; 10:00 to 09:30 puts the error on
			// the end field.
			if (startMillis < 0 || endMillis < startMillis) {
				end.setError(context.getString(R.string.lib_planner_bad_time));
				return;
			}
			// A failing chooser has already marked its own label, so no message is set here.
			if ((chooser1 != null && !chooser1.isValid()) || (chooser2 != null && !chooser2.isValid())) return;
			// An edit keeps the key, so the listener and the selection see the same event; a new
			// event gets a random UUID key.
			CalendarViewEvent event = new CalendarViewEvent(existing != null ? existing.getEventKey() : UUID.randomUUID().toString(), startMillis, endMillis);
			event.setTitle(title.getText().toString());
			event.setDescription(description.getText().toString());
			// Colour order: the chosen spinner entry, else the edited event's colour, else the
			// accent colour.
			event.setColor(colorSpinner != null ? colors.get(colorSpinner.getSelectedItemPosition()).getColor()
					: existing != null ? existing.getColor() : mAccentColor);
			if (existing != null) event.setTag(existing.getTag());
			// Item definitions that no chooser on this form covers are copied over unchanged, so
			// an edit keeps items the form could not show.
			if (existing != null) {
				for (ItemDef def : existing.getItemDefs()) {
					if ((chooser1 == null || !chooser1.covers(def)) && (chooser2 == null || !chooser2.covers(def))) {
						event.setSelectedItems(def, new ArrayList<>(existing.getItemsDetails(def)));
					}
				}
			}
			// Choosers write last, so their picks replace copied items of the same definition; a
			// chooser with nothing chosen writes nothing.
			if (chooser1 != null) chooser1.put(event);
			if (chooser2 != null) chooser2.put(event);
			d.dismiss();
			// The flag tells the listener whether this was an edit. Storing the event is up to the
			// listener, and the refresh then shows whatever the adapter returns.
			if (mListener != null) mListener.onEventCreate(event, existing != null);
			refresh();
		});
		builder.setNegativeButton(context.getString(R.string.btn_dialog_cancel), true, null);
		if (existing != null) {
			// Delete only flags the existing object. The row disappears because refresh skips
			// flagged events, and the listener is told to remove the event.
			builder.setNeutralButton(context.getString(R.string.lib_planner_delete), true, (d, which) -> {
				existing.setDeleted(true);
				// A deleted selected event is unselected so no stale key remains.
				if (existing.getEventKey().equals(mSelectedKey)) mSelectedKey = null;
				if (mListener != null) mListener.onEventRemove(existing);
				refresh();
			});
		}
		builder.show();
	}

	/** Millis of HH:mm on the shown day, or -1 for an unreadable time. */
	private long timeOfDay(String hhmm) {
		// Accepts H, H:m or HH:mm: "9" gives 09:00 and "7:5" gives 07:05, while "24:00", "9:60"
		// and three parts give -1.
		String[] parts = hhmm.trim().split(":");
		try {
			int hour = Integer.parseInt(parts[0]);
			int minute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			if (parts.length > 2 || hour < 0 || hour > 23 || minute < 0 || minute > 59) return -1;
			// A clone leaves the shown day untouched; only hour and minute change, and seconds and
			// millis are zeroed.
			Calendar c = (Calendar) mDay.clone();
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTimeInMillis();
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private EditText field(LinearLayout form, int hintRes, String text) {
		EditText field = new EditText(getContext());
		field.setHint(hintRes);
		field.setText(text);
		form.addView(field);
		return field;
	}

	private <T> Spinner spinner(LinearLayout form, List<T> values, int selection) {
		Spinner spinner = new Spinner(getContext());
		// ArrayAdapter labels each row with its value's toString.
		spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, values));
		spinner.setSelection(selection);
		form.addView(spinner);
		return spinner;
	}

	/** The choice of items of one ItemDef: a spinner, or check boxes for a multi selection list. */
	private class ItemChooser {

		private final ItemDef mItemDef;
		/**
		 * A copy of the adapter's list; spinner position minus one, or check box index, points
		 * into it.
		 */
		private final List<ItemDetail> mItems = new ArrayList<>();
		private final List<CheckBox> mChecks = new ArrayList<>();
		private Spinner mSpinner;
		private TextView mLabel;

		ItemChooser(LinearLayout form, ItemDef itemDef, List<ItemDetail> items, CalendarViewEvent existing) {
			mItemDef = itemDef;
			// A missing definition or list leaves an empty chooser with no label. It adds no
			// views, always validates, covers nothing and puts nothing.
			if (itemDef == null || items == null) return;
			mItems.addAll(items);
			List<String> chosen = new ArrayList<>();
			if (existing != null) {
				// Pre-selection matches by item type, not by the exact definition, and collects
				// the keys of every item the event holds for that type.
				for (ItemDef def : existing.getItemDefByType(itemDef.getItemType())) {
					for (ItemDetail detail : existing.getItemsDetails(def)) chosen.add(detail.getKey());
				}
			}
			mLabel = new TextView(getContext());
			mLabel.setText(itemDef.getTitle());
			form.addView(mLabel);
			if (itemDef.isMultiSelection()) {
				for (ItemDetail item : mItems) {
					CheckBox check = new CheckBox(getContext());
					check.setText(item.getDescription());
					check.setChecked(chosen.contains(item.getKey()));
					form.addView(check);
					mChecks.add(check);
				}
			} else {
				List<String> labels = new ArrayList<>();
				// Entry 0 is a no-item label, so spinner positions are one ahead of mItems.
				labels.add(getContext().getString(R.string.lib_planner_no_item));
				int selection = 0;
				for (int i = 0; i < mItems.size(); i++) {
					labels.add(mItems.get(i).getDescription());
					// If several chosen keys match, the last list position wins.
					if (chosen.contains(mItems.get(i).getKey())) selection = i + 1;
				}
				mSpinner = spinner(form, labels, selection);
			}
		}

		ArrayList<ItemDetail> getChosen() {
			ArrayList<ItemDetail> chosen = new ArrayList<>();
			// Position 0, the no-item entry, adds nothing.
			if (mSpinner != null && mSpinner.getSelectedItemPosition() > 0) {
				chosen.add(mItems.get(mSpinner.getSelectedItemPosition() - 1));
			}
			for (int i = 0; i < mChecks.size(); i++) {
				if (mChecks.get(i).isChecked()) chosen.add(mItems.get(i));
			}
			return chosen;
		}

		boolean isValid() {
			// Only a required definition with nothing chosen fails, and it then marks the label
			// with an error.
			if (mItemDef == null || mLabel == null || !mItemDef.isRequired() || !getChosen().isEmpty()) return true;
			mLabel.setError(getContext().getString(R.string.lib_planner_required));
			return false;
		}

		boolean covers(ItemDef def) {
			// Matches by item type, like pre-selection, so the edit path treats any definition of
			// that type as owned by this chooser.
			return mLabel != null && def.getItemType() == mItemDef.getItemType();
		}

		void put(CalendarViewEvent event) {
			ArrayList<ItemDetail> chosen = getChosen();
			if (mItemDef != null && !chosen.isEmpty()) event.setSelectedItems(mItemDef, chosen);
		}
	}
}
