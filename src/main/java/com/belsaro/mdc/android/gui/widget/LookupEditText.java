package com.belsaro.mdc.android.gui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.belsaro.mdc.android.model.TabGen;

/**
 * Text field that shows a chosen LookupItem and keeps it in mItem; the text is only a display of
 * the item, with no cursor shown.
 */
public class LookupEditText extends AppCompatEditText {

	private LookupItem mItem = null; 
	

	/** Costruttore di base */
	public LookupEditText(Context context) {
		super(context);
		init();
	}

	
	/** Costruttore di base */
	public LookupEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	
	/** Costruttore di base */
	public LookupEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	
	/** Ritorna l'oggetto selezionato nella lookup */
	public LookupItem getItem() {
		return mItem; 
	}


	/** Seleziona un oggetto per i valori da visualizzare nella lookup */
	public void setItem(LookupItem item) {
		mItem = item;
		
		// A null item clears the text, so getItem() and the visible text stay in step.
		if (item != null) {
			setText(item.toString());
		} else {
			setText("");
		}
	}


	/** Inizializza l'oggetto */
	private void init() {
		// Cursor hidden because the content comes from setItem rather than from typing.
		setCursorVisible(false);
		
		// Toglie l'errore sul controllo se l'operatore
		// cambia più volte la selezione. In questo modo
		// l'eventuale errore scompare appena cambia il testo
		addTextChangedListener(new TextWatcher() {
         // Any text change, including the one made by setItem, clears a previously shown error.
         public void afterTextChanged(Editable s) {setError(null);}
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
         public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}




	/**
	 * Elemento mostrato nella lookup
	 */
	public static class LookupItem {
		private TabGen tg;
		
		public LookupItem(TabGen tg) {
			this.tg = tg;
		}
		
		public TabGen getTg() {
			return tg;
		}
		
		
		@Override
		public String toString() {
			// val01 may contain HTML markup; it is converted and flattened to plain text. A null
			// TabGen shows as an empty string.
			return (tg != null ? Html.fromHtml(tg.getVal01()).toString() : "");
		}
	}
}
