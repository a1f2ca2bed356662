/*
 * One-method callback that receives the dialog and the text typed into it.
 */
package com.belsaro.android.lib.gui.dialog;

/**
 * Receives the text of an input dialog when its positive button is pressed.
 */
public interface OnDialogInput {
	void onInput(CustomDialog dialog, CharSequence input);
}
