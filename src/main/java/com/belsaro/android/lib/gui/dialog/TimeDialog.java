/*
 * Wraps a 24-hour SublimeTimePicker in a CustomDialog so a time of day can be picked and handed to
 * an OnTimeDialogListener. The constructor inflates the layout and seeds the picker with the given
 * hour and minute; show() builds the dialog around that view. On OK the listener gets the hour,
 * minute and a Calendar, each read afresh from the picker.
 */
package com.belsaro.android.lib.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.appeaser.sublimepickerlibrary.timepicker.SublimeTimePicker;
import com.belsaro.android.lib.R;

import java.util.Calendar;

public class TimeDialog {
	
	private SublimeTimePicker 		mTimePicker			= null;
	
  	private View					mainView			= null;
  	private Context					mContext			= null;
  	private LayoutInflater 			inflater			= null;
	private OnTimeDialogListener	mOnTimeDialogListener = null;
	/**
	 * Read by show() when building the dialog, so set it before show() for the frame to match the
	 * picker.
	 */
	private int						mAccentColor;
	private CustomDialog			mDialog				= null;
	
	public TimeDialog(Context context, int hour, int minute) {
		
		mContext = context;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  	mainView = inflater.inflate(R.layout.dialog_time, null);
	  
	 
	  	mTimePicker = (SublimeTimePicker) mainView.findViewById(R.id.tmInput);
	  	// Set before the hour is applied so values are shown as 0 to 23.
	  	mTimePicker.setIs24HourView(true);
	  	mTimePicker.setVisibility(View.VISIBLE);
	  	mTimePicker.setCurrentHour(hour);
	  	mTimePicker.setCurrentMinute(minute);

	}
	
	public void show() {
		
		CustomDialogBuilder builder = new CustomDialogBuilder(mContext);		
		builder.setAccentColor(mAccentColor);
	    builder.setView(mainView);
	    builder.setCancelable(false);
	    builder.setNegativeButton(mContext.getString(R.string.btn_dialog_cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	mDialog.dismiss();
	        }
	    });
	    builder.setPositiveButton(mContext.getString(R.string.btn_dialog_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	if (mOnTimeDialogListener != null) {
		        	// getHour, getMinute and getSelectedCalendarTime each build a separate
		        	// Calendar from the picker; the dismiss runs only when a listener is set.
		        	mOnTimeDialogListener.onTimeChanged(getHour(), getMinute(), getSelectedCalendarTime());
		        	mDialog.dismiss();      	
	        	}
	        }
	    });
	    mDialog = builder.show();
		
	}

	public void setAccentColor(int accentColor) {
		mAccentColor = accentColor;
		mTimePicker.setAccentColor(accentColor);
	}
	public void setOnTimeDialogListener(OnTimeDialogListener onTimeDialogListener) {
		this.mOnTimeDialogListener = onTimeDialogListener;
	}
	
	public int getHour() {
		// HOUR_OF_DAY gives 0 to 23, so 2 PM is returned as 14.
		return getSelectedCalendarTime().get(Calendar.HOUR_OF_DAY);
	}
	public int getMinute() {
		return getSelectedCalendarTime().get(Calendar.MINUTE);
	}	
	
	/** Get Calendar of the selected time */
	@SuppressWarnings("deprecation")
	private Calendar getSelectedCalendarTime() {
		// Starts from now, so the date, seconds and milliseconds are the current ones; only hour
		// and minute come from the picker.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, this.mTimePicker.getCurrentHour());
		calendar.set(Calendar.MINUTE, this.mTimePicker.getCurrentMinute());
		return calendar;
	}	
	
}
