/*
 * Turns a plain EditText into a date or time field that the user can't type into; touching it
 * opens a date or time dialog preset from the text. The choice is written back into the field, and
 * the optional listener gets the new string. The constructor locks the field, hooks the touch
 * listener and fills in the current date or time, so a fresh field is never empty. setDateTime
 * writes the same text format that the pickers later parse.
 */
package com.belsaro.mdc.android.gui.helper;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belsaro.android.lib.gui.dialog.DateDialog;
import com.belsaro.android.lib.gui.dialog.TimeDialog;
import com.belsaro.mdc.android.app.AppDateTimeFormat;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.util.Calendar;
import java.util.Date;

public class EditTextAsDateTime {

	private static final String TAG = "EditTextAsDateTime";

	public static enum FieldType { DATE , TIME } 

	private Context 		mContext  		= null ;
	private EditText 		mTxt 	  		= null ;
	private FieldType		mFieldType 		= null ;
	private OnDataChangeListener mDataChangeListener = null ;
	
	public interface OnDataChangeListener {
        void onDataChanged(View v, String value);
	}
	
	public EditTextAsDateTime(EditText txt, FieldType type) {
		this(txt, type, null);
	}

	public EditTextAsDateTime(EditText txt, FieldType type, OnDataChangeListener dataChangeListener) {
		mContext = txt.getContext();
		mTxt = txt;
		mFieldType = type;
		mDataChangeListener = dataChangeListener;
		
		// Imposto il campo come selettore di data/ora
		setEditTextAsDateField();

		// Starts with the current moment, so the picker always has a parsable value to preset
		// from.
		setDateTime(new Date());
	}

	/**
	 * Formats the value by field type; if the type is neither DATE nor TIME, the text is left
	 * unchanged.
	 */
	public void setDateTime(Date dateTime) {
		
		if (mFieldType == FieldType.DATE) {
			String dateStr = AppDateTimeFormat.viewFormat(AppDateTimeFormat.Type.DATE, dateTime) ;
			mTxt.setText(dateStr);
		} else if (mFieldType == FieldType.TIME ) {
			// Uses the same DateTimeUtil format code as showTimePicker, so text written here can
			// be parsed back there.
			String dateStr = DateTimeUtil.convertTimeToString(dateTime, 21);
			mTxt.setText(dateStr);
		}
		
	}

	private void setEditTextAsDateField () {
		
		mTxt.setSingleLine(true);
		mTxt.setCursorVisible(false);
		mTxt.setLongClickable(false);
		// With no key listener the keyboard can't edit the text, so the dialogs are the only way
		// to change it.
		mTxt.setKeyListener(null);
		// Opens the picker on ACTION_UP only, so one tap opens one dialog. Returning false lets
		// the EditText still handle the touch itself, such as taking focus.
		mTxt.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                if (mFieldType == FieldType.DATE) {
                    showDatePicker(mContext, mTxt);
                } else if (mFieldType == FieldType.TIME) {
                    showTimePicker(mContext, mTxt);
                }
            }
            return false;
        });
	}

	private void showDatePicker(Context ctx, final EditText txt) {
		// The dialog is preset from the text now shown, so reopening it starts from the last
		// choice, not from today.
		Date dateTimeFiled = AppDateTimeFormat.viewParse(AppDateTimeFormat.Type.DATE, txt.getText().toString());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateTimeFiled);
		
		// The Calendar fields are passed as they are, including the month as Calendar numbers it.
		DateDialog dateFrm = new DateDialog(ctx, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) ;
		dateFrm.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
		dateFrm.show();
		dateFrm.setOnDateDialogListener(calendar1 -> {
			String dateStr = AppDateTimeFormat.viewFormat(AppDateTimeFormat.Type.DATE, calendar1.getTime());
            txt.setText(dateStr);
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChanged(mTxt, dateStr);
            }
        });

	}

	private void showTimePicker(Context ctx, final EditText txt) {
		Date dateTimeFiled = DateTimeUtil.convertStringToTime(txt.getText().toString(), 21, new Date());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateTimeFiled);
		
		TimeDialog timeFrm = new TimeDialog(ctx, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)) ;
		timeFrm.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
		// Builds the text by hand as zero-padded HH:mm, e.g. hours 9 and minutes 5 give "09:05",
		// before setting it and notifying the listener.
		timeFrm.setOnTimeDialogListener((hours, minutes, calendar1) -> {
            // Generate time display string for user
            String hours2 = hours  < 10 ? "0" + hours : String.valueOf(hours);
            String min2   = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
            String timeStr = hours2 + ":" + min2;
            txt.setText(timeStr);
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChanged(mTxt, timeStr);
            }
        });
		timeFrm.show() ;
	}
}
