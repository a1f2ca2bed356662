/*
 * Shows a dialog with a SeekBar for picking an integer from mMin to mMax and reports it when OK is
 * pressed. The SeekBar only runs from 0 to mMax-mMin, so show subtracts mMin from the value and
 * the change listener adds it back. Call setMin and setMax before setValue, because setValue
 * checks against the bounds current at that moment.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;

public class SliderDialog {

	public interface SliderDialogListener{
		void onSlideChanged(int value);
	}
	
	private LayoutInflater mInflater = null;
	private FrmModel frmModel = null;
	private SliderDialogListener mSliderDialogListener = null;
	private String mTitle = "";
	private int mMin = 1;
	private int mMax = 10;
	/**
	 * 0 acts as "no valid value"; show replaces any out-of-range value with mMin.
	 */
	private int mValue = 0;

	
	
	
	public SliderDialog(FrmModel model, String title, SliderDialogListener sliderDialogListener){
		super();
		frmModel = model;
		mTitle = title;
		mSliderDialogListener = sliderDialogListener;
		mInflater = (LayoutInflater) frmModel.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setMin(int min){
		mMin = min;
	}
	public void setMax(int max){
		mMax = max;
	}
	/**
	 * Out-of-range input is stored as 0. If 0 lies inside the range, as with mMin <= 0, it
	 * survives show as 0; otherwise it becomes mMin.
	 */
	public void setValue(int value){
		if (value >= mMin && value <= mMax){
			mValue = value;
		}else{
			mValue = 0;
		}
	}
	

	
	public void show(){
 
		
		final View v = mInflater.inflate(R.layout.dialog_slider, null);
		
		final SeekBar seekBar = (SeekBar) v.findViewById(R.id.seekBar);
		if (mValue < mMin || mValue > mMax){
			mValue = mMin;
		}
		// With min 1 and max 10 the bar runs 0-9, and a value of 4 is set as progress 3.
		seekBar.setMax(mMax-mMin);
		seekBar.setProgress(mValue-mMin);
		final TextView txtValue = (TextView) v.findViewById(R.id.txtValue);
		txtValue.setText(String.valueOf(mValue));
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The reverse shift: progress 3 plus mMin 1 gives 4.
				mValue = progress + mMin; 	
				txtValue.setText(String.valueOf(mValue));
			}
		});
		
		try {
			
			// Build the dialog
			CustomDialogBuilder builder = new CustomDialogBuilder(frmModel);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setTitle(mTitle);
			builder.setView(v);
			// Cancelling does not call the listener; only OK reports a value.
			builder.setCancelable(true);
			builder.setPositiveButton(frmModel.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int idOnClick) {
					if (mSliderDialogListener != null){
						// Reports the current value even when the slider was never moved.
						mSliderDialogListener.onSlideChanged(mValue);
					}
					dialog.cancel();
					dialog.dismiss();
				}
			});
			builder.show();
			
		} catch (Exception e) {
			Logger.e(e);
		}		  
		
	}
	
	
	
}
