/*
 * Mutable model of one planner event: the key is fixed at construction, while times, texts,
 * colour, flags and tag can change, and chosen items are kept per ItemDef. The title and
 * description setters turn null into "", so those getters never return null. Every list getter
 * returns a fresh copy, so callers cannot alter the event through a returned list. isInDay ties
 * the event to the day strings the listener reports.
 */
package com.belsaro.android.lib.gui.widget.planner.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An event shown by a PlannerView: key, start and end (epoch millis), title, description,
 * colour, state flags, a caller's tag, and the items chosen for each item definition.
 */
public class CalendarViewEvent {

	private final String mEventKey;
	private long mStartInMillis;
	private long mEndInMillis;
	private String mTitle = "";
	private String mDescription = "";
	private int mColor = 0xFF0099CC;
	private boolean mDeleted = false;
	private boolean mSelectable = true;
	private Object mTag;
	/**
	 * LinkedHashMap keeps the defs in the order they were first put, and putting a def again
	 * replaces its list without moving it. ItemDef has no equals or hashCode, so lookups match
	 * only the same instance, not an equal-looking one.
	 */
	private final Map<ItemDef, List<ItemDetail>> mItems = new LinkedHashMap<>();

	/** An event with no times, listed on whatever day the adapter returns it. */
	public CalendarViewEvent(String eventKey) {
		this(eventKey, 0L, 0L);
	}

	public CalendarViewEvent(String eventKey, long startInMillis, long endInMillis) {
		mEventKey = eventKey;
		mStartInMillis = startInMillis;
		mEndInMillis = endInMillis;
	}

	public String getEventKey() { return mEventKey; }

	public long getStartInMillis() { return mStartInMillis; }
	public void setStartInMillis(long startInMillis) { mStartInMillis = startInMillis; }

	public long getEndInMillis() { return mEndInMillis; }
	public void setEndInMillis(long endInMillis) { mEndInMillis = endInMillis; }

	public String getTitle() { return mTitle; }
	public void setTitle(String title) { mTitle = title != null ? title : ""; }

	public String getDescription() { return mDescription; }
	public void setDescription(String description) { mDescription = description != null ? description : ""; }

	public int getColor() { return mColor; }
	public void setColor(int color) { mColor = color; }

	public boolean isDeleted() { return mDeleted; }
	public void setDeleted(boolean deleted) { mDeleted = deleted; }

	public boolean isSelectable() { return mSelectable; }
	public void setSelectable(boolean selectable) { mSelectable = selectable; }

	public Object getTag() { return mTag; }
	public void setTag(Object tag) { mTag = tag; }

	/** The one item chosen for itemDef (replaces any earlier choice for it). */
	public void setSelectedItem(ItemDef itemDef, ItemDetail itemDetail) {
		List<ItemDetail> list = new ArrayList<>();
		list.add(itemDetail);
		mItems.put(itemDef, list);
	}

	public void setSelectedItems(ItemDef itemDef, ArrayList<ItemDetail> itemDetails) {
		// Copied, so later changes to the caller's list do not reach the event; a null list throws
		// NullPointerException.
		mItems.put(itemDef, new ArrayList<>(itemDetails));
	}

	public List<ItemDef> getItemDefs() {
		return new ArrayList<>(mItems.keySet());
	}

	public List<ItemDef> getItemDefByType(ItemDef.Type type) {
		ArrayList<ItemDef> result = new ArrayList<>();
		for (ItemDef itemDef : mItems.keySet()) {
			if (itemDef.getItemType() == type) result.add(itemDef);
		}
		return result;
	}

	public List<ItemDetail> getItemsDetails(ItemDef itemDef) {
		List<ItemDetail> list = mItems.get(itemDef);
		// An unknown def gives an empty list rather than null.
		return list != null ? new ArrayList<>(list) : new ArrayList<ItemDetail>();
	}

	/** True when the event touches the day yyyyMMdd (local time) anywhere from its start to its end. */
	public boolean isInDay(String yyyyMMdd) {
		// Built on each call, since a SimpleDateFormat holds mutable formatting state. It uses the
		// default time zone, so the days are local ones.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String start = sdf.format(new Date(mStartInMillis));
		// An end before the start (as with an end of 0) counts as ending at the start. The
		// fixed-width yyyyMMdd strings compare in date order, so an event from 23:00 to 01:00 the
		// next day is in both days.
		String end = sdf.format(new Date(Math.max(mStartInMillis, mEndInMillis)));
		return start.compareTo(yyyyMMdd) <= 0 && end.compareTo(yyyyMMdd) >= 0;
	}
}
