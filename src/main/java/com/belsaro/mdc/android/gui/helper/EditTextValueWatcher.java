/*
 * Reports an EditText's value to a listener when the text changes while the field has focus, and
 * again when focus is lost. An event fires only if the trimmed value differs from the last one
 * reported. Each event goes through an MHandler message, so the listener runs in handleMessage and
 * not inside the text or focus callback.
 */
package com.belsaro.mdc.android.gui.helper;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;

public class EditTextValueWatcher {

	public interface OnValueChangeListener {
		void onValueChanged(View view, String value);
	}

	private static final int DELAY_MS = 350 ;
	private static final int WHAT_FROM_DELAY = 1 ;
	private static final int WHAT_FROM_FOCUS_LOST = 2 ;
	private MHandler mHandler = null ;
	
	private boolean mHasFocus = false ;
	/**
	 * Last value sent to the listener. It is compared trimmed, so "12 " after "12" fires no event.
	 */
	private String mValueOfLastValueChangeEvent ;
	
	
	public EditTextValueWatcher(final EditText txt, final OnValueChangeListener listener) {
		
		// Ricevo i messaggi da cambio testo e perdita del focus
		mHandler = new MHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				String value = (String) msg.obj ;
				
				switch (msg.what) {
					case WHAT_FROM_DELAY: {
						Logger.d("EditTextValueWatcher onValueChanged(WHAT_FROM_DELAY): " + value);
						break ;
					}
					case WHAT_FROM_FOCUS_LOST: {
						Logger.d("EditTextValueWatcher onValueChanged(WHAT_FROM_FOCUS_LOST): " + value);
						break ;
					}
				}
				
				// Runs for both message kinds; the switch above only changes the log line.
				listener.onValueChanged(txt, value) ;
			}
		};

		// Listener Text change
		txt.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				synchronized (txt) {
					// Edits made while the field has no focus, such as a setText from code, fire
					// nothing here. They are caught on the next focus loss if the value then
					// differs.
					if (mHasFocus) {
						// Catturo il valore
						String value = txt.getText().toString() ;
						// Se diverso dall'ultimo valore inviato
						// allora propago l'evento
						if (isValueChanged(value)) {
							fireEvent(WHAT_FROM_DELAY, value) ;
						}
					}
				}
			}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start,int before, int count) {}
		});
		
		// Listener FocusChange
		txt.setOnFocusChangeListener((view, hasFocus) -> {
            Logger.d("EditTextValueWatcher onFocusChange: " + hasFocus);

            synchronized (txt) {
                mHasFocus = hasFocus;
                String value = txt.getText().toString();
                // Fires only when focus is lost, and only if typing hasn't already reported this
                // same value.
                if (mHasFocus == false && isValueChanged(value)) {
                    fireEvent(WHAT_FROM_FOCUS_LOST, value);
                }
            }

        });

		// Inizializzo il valore
		mHasFocus = txt.hasFocus() ;
		// Seeds the last value with the initial text, so the starting content never fires an event
		// by itself.
		mValueOfLastValueChangeEvent = txt.getText().toString() ;
	}
	
	// Controllo se il nuovo valore è diverso da quello passato nell'ultimo evento
	private boolean isValueChanged(String value) {
		// Example: the last value "5" and a new value " 5" trim to equal, so this returns false.
		if (value.trim().equals(mValueOfLastValueChangeEvent.trim())) {
			return false ;
		} else {
			return true ;
		}
	}

	// Propagazione di un evento
	private synchronized void fireEvent(int from, String value) {
		
		// Memorizzo l'ultimo valore
		mValueOfLastValueChangeEvent = value ;
		
		// The last value is stored before the message is sent, so a second event with the same
		// value is blocked even before the first one is delivered.
		final Message msg = mHandler.obtainMessage();
		msg.what = from ;
		msg.obj = value ;
		mHandler.sendMessage(msg);
	}
	
}
