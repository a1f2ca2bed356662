/*
 * Static helpers that build and show styled dialogs through CustomDialogBuilder: a message dialog
 * with up to three buttons and an optional timeout action, and a text input dialog. Results reach
 * a DialogCallback. Negative and neutral buttons call back only when the callback is a
 * CompleteDialogCallback, and a plain DialogCallback hears only the positive button. Both methods
 * catch every exception and log it instead of throwing.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.text.Html;
import android.text.InputType;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.dialog.OnDialogInput;
import com.belsaro.materialdialogs.DialogAction;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.log.Logger;

public class MessageDialog {

	/**
	 * onPositiveButton receives the entered text from the input dialog and an empty string from
	 * the message dialog.
	 */
	public static abstract class DialogCallback { public abstract void onPositiveButton(String inputText); }
	public static abstract class CompleteDialogCallback extends DialogCallback { public abstract void onNegativeButton(); public abstract void onNeutralButton(); }
	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private MessageDialog() { }




	/**
	 * Show message dialog with callback
	 * @param title title
	 * @param message message
	 * @param btnPositiveLabel label of the positive button
	 * @param btnNegativeLabel label of the negative button
	 */
	public static void showDialog(final Context context, String title, String message, String btnPositiveLabel,
								  String btnNegativeLabel, String btnNeutralLabel, int timeoutSec, int timeoutButton, final DialogCallback callback){
		try {
			
			CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(context);
			dialogBuilder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			if (title != null && title.trim().length() > 0) dialogBuilder.setTitle(title);
            dialogBuilder.setContent(Html.fromHtml(message));
            // Not cancelable, so the dialog closes only through a button or the timeout.
            dialogBuilder.setCancelable(false);
            // The positive button is always added, even when its label is null or blank.
            dialogBuilder.setPositiveButton(btnPositiveLabel, true, (dialog, which) -> { if (callback != null) callback.onPositiveButton(""); });
			// Negative and neutral buttons are added only for non-blank labels; a null or
			// whitespace label leaves the button out.
			if (btnNegativeLabel != null && btnNegativeLabel.trim().length() > 0){
	            dialogBuilder.setNegativeButton(btnNegativeLabel, true, (dialog, which) -> {
                    if (callback != null && callback instanceof CompleteDialogCallback){
                        ((CompleteDialogCallback)callback).onNegativeButton();
                    }
                });
			}

			if (btnNeutralLabel != null && btnNeutralLabel.trim().length() > 0){
				dialogBuilder.setNeutralButton(btnNeutralLabel, true, (dialog, which) -> {
					if (callback instanceof CompleteDialogCallback){
						((CompleteDialogCallback)callback).onNeutralButton();
					}
				});
			}

			CustomDialog dialog = dialogBuilder.show();

			// Both values must be positive. Codes 1, 2 and 3 map to positive, negative and
			// neutral; for example timeoutSec 10 with timeoutButton 2 calls setTimeout(10,
			// NEGATIVE). Any other code passes a null action.
			if (timeoutSec > 0 && timeoutButton > 0){
				DialogAction action = null;
				switch (timeoutButton){
					case 1 : action = DialogAction.POSITIVE; break;
					case 2 : action = DialogAction.NEGATIVE; break;
					case 3 : action = DialogAction.NEUTRAL; break;
				}

				dialog.setTimeout(timeoutSec, action);
			}
		}
		catch (Exception e) {
			Logger.e(e);
		}
	}
	
	
	
	
	/**
	 * Show input dialog with callback
	 * @param title title
	 * @param message message
	 * @param isPasswordField True if the input field should be a password input field
	 * @param inputMinChar minimum input characters
	 * @param inputMaxChar maximum input characters
	 * @param btnPositiveLabel label of the positive button
	 * @param btnNegativeLabel label of the negative button
	 */
	public static void showInputDialog(Context context, String title, String message, boolean isPasswordField,
									   int inputMinChar, int inputMaxChar, String btnPositiveLabel, String btnNegativeLabel, final DialogCallback callback){
		try {
			CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(context);
			if (title != null && title.trim().length() > 0) dialogBuilder.setTitle(title);
            dialogBuilder.setContent(Html.fromHtml(message));
            dialogBuilder.setCancelable(false);
    	    // Password mode masks the typed characters; otherwise the input is plain text.
    	    if (isPasswordField) dialogBuilder.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	    else dialogBuilder.setInputType(InputType.TYPE_CLASS_TEXT);
		    // The range is set only when both bounds are zero or more, so -1 for either one skips
		    // it.
		    if (inputMinChar >= 0 && inputMaxChar >= 0) dialogBuilder.setInputRange(inputMinChar, inputMaxChar);
		    
    	    // The entered text reaches the caller through this input listener, which forwards it
    	    // to onPositiveButton.
    	    dialogBuilder.setInput(false, new OnDialogInput(){
				@Override
				public void onInput(CustomDialog dialog, CharSequence input) {
					if (callback != null) callback.onPositiveButton(input.toString());
					
				}
    	    });
			// No click listener on the positive button; the input listener above is what reports
			// the text.
			dialogBuilder.setPositiveButton(btnPositiveLabel, null);
			if (btnNegativeLabel != null && btnNegativeLabel.trim().length() > 0){
				// Only a CompleteDialogCallback is notified of the negative button; a plain
				// DialogCallback is not called.
				dialogBuilder.setNegativeButton(btnNegativeLabel, (dialog, id) -> {
					if (callback != null){
						if (callback instanceof CompleteDialogCallback){
							((CompleteDialogCallback)callback).onNegativeButton();
						}
					}
				});
			}
			
		    dialogBuilder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			dialogBuilder.show();			
		}
		catch (Exception e) {
			Logger.e(e);
		}
	}
}
