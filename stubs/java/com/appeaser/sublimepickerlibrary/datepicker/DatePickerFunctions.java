// Stand-in for SublimePicker's com.appeaser.sublimepickerlibrary.datepicker.DatePickerFunctions
// (the library is not served): only the listener the code uses.
package com.appeaser.sublimepickerlibrary.datepicker;

public class DatePickerFunctions {

	public interface OnDateChangedListener {
		void onDateChanged(SublimeDatePicker view, int year, int monthOfYear, int dayOfMonth);
	}
}
