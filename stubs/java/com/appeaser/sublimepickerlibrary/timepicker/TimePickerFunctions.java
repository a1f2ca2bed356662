// Stand-in for SublimePicker's com.appeaser.sublimepickerlibrary.timepicker.TimePickerFunctions
// (the library is not served): only the listener the code uses.
package com.appeaser.sublimepickerlibrary.timepicker;

public class TimePickerFunctions {

	public interface OnTimeChangedListener {
		void onTimeChanged(SublimeTimePicker view, int hourOfDay, int minute);
	}
}
