// Stand-in for SublimePicker's com.appeaser.sublimepickerlibrary.timepicker.SublimeTimePicker
// (the library is not served): the called members, over the platform TimePicker.
package com.appeaser.sublimepickerlibrary.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class SublimeTimePicker extends FrameLayout {

	private final TimePicker mPicker;

	public SublimeTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPicker = new TimePicker(context);
		addView(mPicker);
	}

	public void setIs24HourView(boolean is24HourView) { mPicker.setIs24HourView(is24HourView); }
	public void setCurrentHour(Integer hour) { mPicker.setHour(hour); }
	public void setCurrentMinute(Integer minute) { mPicker.setMinute(minute); }
	public Integer getCurrentHour() { return mPicker.getHour(); }
	public Integer getCurrentMinute() { return mPicker.getMinute(); }

	/**
	 * An empty body: the colour is dropped and the platform picker keeps its theme colours, unlike
	 * SublimePicker, which tints the picker with it.
	 */
	public void setAccentColor(int color) {
	}

	public void setOnTimeChangedListener(final TimePickerFunctions.OnTimeChangedListener listener) {
		mPicker.setOnTimeChangedListener((view, hour, minute) -> {
			if (listener != null) listener.onTimeChanged(SublimeTimePicker.this, hour, minute);
		});
	}
}
