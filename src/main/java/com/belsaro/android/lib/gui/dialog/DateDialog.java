/*
 * Wraps a SublimeDatePicker in a CustomDialog so a date can be picked and handed to an
 * OnDateDialogListener. The constructor inflates the layout and seeds the picker with the given
 * date; show() then builds the dialog around that same view. Accent colour and listener are read
 * when show() runs or a button is clicked, so set them before show(). The getters rebuild a
 * Calendar from the picker on each call.
 */
package com.belsaro.android.lib.gui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.appeaser.sublimepickerlibrary.datepicker.DatePickerFunctions;
import com.appeaser.sublimepickerlibrary.datepicker.SublimeDatePicker;
import com.belsaro.android.lib.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateDialog {
	
	private SublimeDatePicker 		mDatePicker			= null;
	
  	private View					mainView			= null;
  	private Context					mContext			= null;
  	private LayoutInflater 			inflater			= null;
	private OnDateDialogListener	mOnDateDialogListener = null;
	/**
	 * Stored here because show() passes it to the builder; the picker gets it at once in
	 * setAccentColor.
	 */
	private int						mAccentColor;
	/**
	 * Assigned from builder.show(); the button handlers read it at click time to dismiss the
	 * dialog.
	 */
	private CustomDialog			mDialog				= null;
	
	public DateDialog(Context context, int year , int month, int day) {
		
		mContext = context;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  	mainView = inflater.inflate(R.layout.dialog_date, null);
	  
	  	mDatePicker = (SublimeDatePicker) mainView.findViewById(R.id.dtInput);
	  	mDatePicker.setVisibility(View.VISIBLE);
		// The change listener does nothing; the chosen date is only read back from the picker when
		// OK is clicked.
		mDatePicker.init(year, month, day, new DatePickerFunctions.OnDateChangedListener() {
			@Override
			public void onDateChanged(SublimeDatePicker view, int year, int month, int day) {
			}
		});

	}
	
	public void show() {
		
		CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
		builder.setAccentColor(mAccentColor);
	    builder.setView(mainView, false);
	    builder.setCancelable(false);
	    builder.setNegativeButton(mContext.getString(R.string.btn_dialog_cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
      	    	mDialog.dismiss();
	        }
	    });
	    builder.setPositiveButton(mContext.getString(R.string.btn_dialog_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
      	    	// The listener gets a fresh Calendar, then the dialog is dismissed; both happen
      	    	// only when a listener is set.
      	    	if (mOnDateDialogListener != null) {
	      	    	mOnDateDialogListener.onDateChanged(getSelectedCalendar());
	      	    	mDialog.dismiss();
      	    	}
	        }
	    });
	    mDialog = builder.show();
		
	}

	public void setAccentColor(int accentColor) {
		this.mAccentColor = accentColor;
		this.mDatePicker.setAccentColor(accentColor);
	}
	public void setOnDateDialogListener(OnDateDialogListener onDateDialogListener) {
		this.mOnDateDialogListener = onDateDialogListener;
	}	

	/**
	 * Each getter builds its own Calendar through getSelectedCalendar, so values reflect the
	 * picker at call time.
	 */
	public int getYear() {
		return getSelectedCalendar().get(Calendar.YEAR);
	}
	public int getMonth() {
		return getSelectedCalendar().get(Calendar.MONTH);
	}
	public int getDayOfMonth() {
		return getSelectedCalendar().get(Calendar.DAY_OF_MONTH);
	}
	
	/** Get Calendar of the selected date */
	@SuppressWarnings("deprecation")
	private Calendar getSelectedCalendar() {
		// Starts from the current moment, so hour, minute and seconds keep the present time; only
		// day, month and year are overwritten. Month is zero-based, as Calendar.MONTH expects, so
		// 0 means January.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, this.mDatePicker.getDayOfMonth());
		calendar.set(Calendar.MONTH, this.mDatePicker.getMonth());
		calendar.set(Calendar.YEAR, this.mDatePicker.getYear());
		return calendar;
	}	
	
	/** Get the selected date formatted for display */
	@SuppressLint("SimpleDateFormat")
	private String getSelectedFormattedDate() {
		// Gives abbreviated weekday, day without leading zero, abbreviated month and four-digit
		// year, using the default locale's names.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy");
		return sdf.format(getSelectedCalendar().getTime());
	}
	
}
