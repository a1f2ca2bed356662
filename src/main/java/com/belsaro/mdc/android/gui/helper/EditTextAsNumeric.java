package com.belsaro.mdc.android.gui.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormatSymbols;

/**
 * Filters an EditText to integers, or decimals when allowed, by reverting any change that would
 * not parse.
 */
public class EditTextAsNumeric implements TextWatcher {

	private EditText txt = null;
	private String currentText = "" ;
	private int currentPosition = 0 ;
	private boolean acceptDecimal = false ;
	
	private boolean doneChanged = false ;
	private static final int WATCH_SIGNONLY_DELAY_MS = 2000; // TEMPO IN MS

	/**
	 * The separator follows the device's default locale, e.g. ',' in Italian.
	 */
	public final static char decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator() ;
	
	private EditTextAsNumeric (EditText txt, boolean acceptDecimal) {
		this.txt = txt ;
		this.acceptDecimal = acceptDecimal ;
		txt.addTextChangedListener(this);
	}

	/**
	 * Attiva il text watch sui soli caratteri valori numerici. Se acceptDecimal è impostato true ammette
	 * anche il separatore decimale (in base alla localizzazione del device).
	 */
	public static void watchText (EditText txt, boolean acceptDecimal) {
		new EditTextAsNumeric (txt, acceptDecimal) ;
	}

	private boolean IsValid( CharSequence s) {
		
		// Empty, a lone separator or a lone minus are accepted as partial input still being typed.
		if(s.length() == 0) {
			return true ;
		} else if (s.length() == 1 && s.charAt(0) == decimalSeparator) {
			return true ;
		} else if (s.length() == 1 && s.charAt(0) == '-') { // Ammetto il segno meno come primo carattere
			return true ;
		} else {		
			try {  
				if (acceptDecimal){
					 // Converto la , in . perchè il replace può correggermi da "1.2" a "1,2" dopo un backspace
					Double.parseDouble (s.toString ().replace (',', '.')) ;
				} else {
					Long.parseLong (s.toString ()) ;
				}
				
				return true ;
			} catch (Exception e) {
				return false ;
			}
		}
	}

	@Override
	public void afterTextChanged (Editable s) {
		// Se necessario sostituisco il punto con il separatore decimale (in base alla localizzazione)
		String newText = s.toString().replace('.', decimalSeparator);
		
		// Stops recursion: setText below triggers this callback again, and an unchanged result
		// ends it.
		if (newText.equals (currentText) || newText.equals (s.toString()))
			return ;
		
		if (IsValid (newText)) {
			txt.setText (newText);
			txt.setSelection(s.toString().length());
		}
	}

	

	@Override
	public void beforeTextChanged (CharSequence s, int start, int count, int after) {
		currentText = s.toString() ;
	}
	

	@Override
	public void onTextChanged (CharSequence s, int start, int before, int count) {	
		if (!IsValid (s)) {
			txt.setText (currentText);
			txt.setSelection (start);
		}
	}
	

	
	
}
