/*
 * One-method callback that receives the dialog plus the chosen item's position and label.
 */
package com.belsaro.android.lib.gui.dialog;

/**
 * Receives the item chosen in a single choice dialog when its positive button is pressed.
 */
public interface OnDialogSingleChoice {
	void onSelection(CustomDialog dialog, int position, CharSequence label);
}
