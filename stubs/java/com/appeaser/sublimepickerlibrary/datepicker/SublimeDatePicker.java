// Stand-in for SublimePicker's com.appeaser.sublimepickerlibrary.datepicker.SublimeDatePicker
// (the library is not served): the called members, over the platform DatePicker.
package com.appeaser.sublimepickerlibrary.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.FrameLayout;

public class SublimeDatePicker extends FrameLayout {

	private final DatePicker mPicker;

	public SublimeDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPicker = new DatePicker(context);
		addView(mPicker);
	}

	/** month is 0-based, as in Calendar. */
	public void init(int year, int month, int day, final DatePickerFunctions.OnDateChangedListener listener) {
		mPicker.init(year, month, day, (view, y, m, d) -> {
			if (listener != null) listener.onDateChanged(SublimeDatePicker.this, y, m, d);
		});
	}

	public void updateDate(int year, int month, int day) {
		mPicker.updateDate(year, month, day);
	}

	/**
	 * An empty body: the colour is dropped and the platform picker keeps its theme colours, unlike
	 * SublimePicker, which tints the picker with it.
	 */
	public void setAccentColor(int color) {
	}

	public int getYear() { return mPicker.getYear(); }
	public int getMonth() { return mPicker.getMonth(); }
	public int getDayOfMonth() { return mPicker.getDayOfMonth(); }
}
