/*
 * Holds one row of a local table: a key, a record-type string, a table name, an update counter, a
 * sync value and ten text slots. getRecTypeString and getRecTypeFromString convert between RecType
 * and its text form, and the parse also stores any text from ':' onward on the shared enum
 * constant. Slot 1 serves as an image name, slot 2 as a colour given as JSON or bare hex, and slot
 * 3 as '|'-delimited flags that mark a row as not selectable or define its buttons.
 */
package com.belsaro.mdc.android.model;

import com.google.gson.Gson;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.model.specs.QLookupListButton;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Dati gravati sulla tabella locale
 */
public class TabGenSegment extends JSONModel {

	private static final long serialVersionUID = -2289043902756561591L;

	/**
	 * Every constructor leaves vVals with exactly this many entries and only set is used on it
	 * afterwards, so valid indexes are 0 to 9.
	 */
	final static public int MAX_FIELD_COUNT = 10;
	final static public String FIELD_VALUES_SEPARATOR = "|";
	final static public String FIELD_VALUES_SEPARATOR_SPECS= ":";
	/*
	 * Tipi di record
	 */
	private final static String RECTYPE_LIST         	= "LIST"; 		//Dati per la visualizzazione della lista
	private final static String RECTYPE_DETAIL       	= "DETAIL"; 	//Dati per la visualizzazione di un elemento della lista
	private final static String RECTYPE_ACQSPECS     	= "ACQSPECS";  	//Specifiche per gli acquisition.
	private final static String RECTYPE_ACQITEMSPECS 	= "ACQITEMSPECS";  	//Specifiche per gli acquisition.

	/**
	 * RecType is an enum, so the specs stored here are shared by every caller: they are those of
	 * the latest parse of that type.
	 */
	public enum RecType {
		LIST, DETAIL, ACQSPECS, ACQITEMSPECS; 
		
		/**
		 * Starts empty; in this file only getRecTypeFromString sets it, and only on ACQSPECS and
		 * ACQITEMSPECS.
		 */
		private String mSpecs = "";
		
		public void setSpecs(String specs){
			mSpecs = specs;
		}

		public String getSpecs(){
			return mSpecs;
		}
	}
	
	private String reckey;
	private String rectype;
	private String tabname;
	private int isupdated;
	// 10 variabili che conterranno le informazioni da mostrare a video
	private final ArrayList<String> vVals;
	private int downloaSync;

	public  TabGenSegment() {
		vVals = new ArrayList<>(MAX_FIELD_COUNT);
		for (int a=0; a<MAX_FIELD_COUNT; a++)
			vVals.add(a, "");
	}

	
	/**
	 * clone gives the copy its own list, so setVal on either object leaves the other unchanged;
	 * the String values themselves are shared.
	 */
	public  TabGenSegment(TabGenSegment tabGenSegment) {
		reckey = tabGenSegment.reckey;
		tabname = tabGenSegment.tabname;
		rectype = tabGenSegment.rectype;
		isupdated = tabGenSegment.isupdated;
		vVals = (ArrayList<String>) tabGenSegment.vVals.clone();
		downloaSync = tabGenSegment.downloaSync;
	}
	
	
	public  TabGenSegment(String reckey, String rectype, String tabname, int isupdated,
                          String val01, String val02, String val03, String val04, String val05,
                          String val06, String val07, String val08, String val09, String val10, int downloadSync) {
		
		// Must run first: it fills the ten empty slots that the set calls below replace.
		this();

		this.reckey = reckey;
		this.rectype = rectype;
		this.tabname = tabname;
		this.isupdated = isupdated;
		this.vVals.set(0, val01);
		this.vVals.set(1, val02);
		this.vVals.set(2, val03);
		this.vVals.set(3, val04);
		this.vVals.set(4, val05);
		this.vVals.set(5, val06);
		this.vVals.set(6, val07);
		this.vVals.set(7, val08);
		this.vVals.set(8, val09);
		this.vVals.set(9, val10);
		this.downloaSync = downloadSync;
	}


	/**
	 * Specs kept on the enum constant are not appended, so ACQSPECS always maps to plain
	 * "ACQSPECS"; a null argument throws NullPointerException from the switch.
	 */
	public static String getRecTypeString(RecType recType){
		String sRecType = "";
		switch(recType){
			case LIST: sRecType = RECTYPE_LIST; break;
			case DETAIL: sRecType = RECTYPE_DETAIL; break;
			case ACQSPECS: sRecType = RECTYPE_ACQSPECS; break;
			case ACQITEMSPECS: sRecType = RECTYPE_ACQITEMSPECS; break;
		}
		return sRecType;
	}
	
	/**
	 * LIST and DETAIL match ignoring case, but the ACQ prefixes are case-sensitive, so
	 * "acqspecs:x" falls back to LIST; a null argument throws. ACQITEMSPECS does not start with
	 * ACQSPECS, so neither prefix test can catch the other's input.
	 */
	public static RecType getRecTypeFromString(String srecType){
		if (srecType.equalsIgnoreCase(RECTYPE_LIST)){
			return RecType.LIST;
		}
		else if (srecType.equalsIgnoreCase(RECTYPE_DETAIL)){
			return RecType.DETAIL;
		}
		else if (srecType.startsWith(RECTYPE_ACQSPECS)){
			RecType rt = RecType.ACQSPECS;
			int sep = srecType.indexOf(FIELD_VALUES_SEPARATOR_SPECS);
			// The stored specs keep the leading ':'. For example, "ACQSPECS:abc" stores ":abc".
			// When there is no ':', the specs are empty.
			rt.setSpecs(sep>0 ? srecType.substring(sep) : "");
			return rt;
		}
		else if (srecType.startsWith(RECTYPE_ACQITEMSPECS)){			
			RecType rt = RecType.ACQITEMSPECS;
			int sep = srecType.indexOf(FIELD_VALUES_SEPARATOR_SPECS);
			rt.setSpecs(sep>0 ? srecType.substring(sep) : "");
			return rt;
		}
		//di default il modalita' LIST
		else{
			return RecType.LIST;
		}
		
	}
	
	/**
	 * Trims the slot with StringUtils.trim; an idx outside 0 to 9, or any exception from the
	 * lookup or the trim, returns an empty string.
	 */
	public String getVal(int idx){
		String val = "";
		try {
			val = StringUtils.trim(vVals.get(idx));
		}
		catch (Exception e) {			
		}
		return val;
	}
	
	public String getReckey() {
		return reckey;
	}

	public String getRectype() {
		return rectype;
	}

	public String getTabname() {
		return tabname;
	}

	public int getIsUpdated() {
		return isupdated;
	}

	public String getVal01() {
		return getVal(0);
	}

	public String getVal02() {
		return getVal(1);
	}

	public String getVal03() {
		return getVal(2);
	}

	public String getVal04() {
		return getVal(3);
	}

	public String getVal05() {
		return getVal(4);
	}

	public String getVal06() {
		return getVal(5);
	}

	public String getVal07() {
		return getVal(6);
	}

	public String getVal08() {
		return getVal(7);
	}

	public String getVal09() {
		return getVal(8);
	}

	public String getVal10() {
		return getVal(9);
	}
	 
	public int getDownloaSync() {
		return downloaSync;
	}

	public void setReckey(String reckey) {
		this.reckey = reckey;
	}

	public void setRectype(String rectype) {
		this.rectype = rectype;
	}

	public void setTabname(String tabname) {
		this.tabname = tabname;
	}

	public void setIsUpdated(int isupdated) {
		this.isupdated = isupdated;
	}

	public void setVal01(String val01) {
		this.vVals.set(0, val01);
	}

	public void setVal02(String val02) {
		this.vVals.set(1, val02);
	}

	public void setVal03(String val03) {
		this.vVals.set(2, val03);
	}

	public void setVal04(String val04) {
		this.vVals.set(3, val04);
	}

	public void setVal05(String val05) {
		this.vVals.set(4, val05);
	}

	public void setVal06(String val06) {
		this.vVals.set(5, val06);
	}

	public void setVal07(String val07) {
		this.vVals.set(6, val07);
	}

	public void setVal08(String val08) {
		this.vVals.set(7, val08);
	}

	public void setVal09(String val09) {
		this.vVals.set(8, val09);
	}

	public void setVal10(String val10) {
		this.vVals.set(9, val10);
	}
	
	/**
	 * Does not catch errors: an idx outside 0 to 9 throws IndexOutOfBoundsException from
	 * ArrayList.set.
	 */
	public void setVal(int idx, String val) {
		vVals.set(idx, val);
	}

	public boolean isUpdated() {
		return getIsUpdated()>0;
	}

	public String getImageNameForList(){
		return getVal01();
	}
	
	public String getImageNameForDetail(){
		return getVal01();
	}	
	
	/**
	 * Slot 2 is tried as JSON first, e.g. {"fg":"FF0000","bg":"FFFFFF"}; bare text like FF0000 is
	 * not a JSON object, so Gson throws and the whole text becomes the foreground. An empty slot
	 * gives a TextColor whose getters both return -1.
	 */
	public TextColor getTextColorForList(){
		TextColor textColor = new TextColor();
				
		String val = getVal02();
		if (!val.isEmpty()){
			try {				
				textColor = new Gson().fromJson(val, TextColor.class);
			}
			catch (Exception e) {
				textColor = new TextColor(val);
			}
		}
		
		return textColor;
	}
	
	/**
	 * The flag needs a '|' on both sides; e.g. "|NS||LDBT:3|" is not selectable.
	 */
	public boolean isNotSelectable(){
		return getVal03().indexOf("|NS|")>=0;
	}
	
	/**
	 * The value after |LDBT: runs to the next '|', so it cannot contain '|'. In "|NS||LDBT:3|" the
	 * marker sits at 4, so the value starts at 10 and ends before the '|' at 11, giving "3".
	 * Returns null when the marker is absent or nothing usable is found.
	 */
	public QLookupListButton[] getLookupListButtons(){
		QLookupListButton[] qLookupListButton = null;
		
		int iStart = getVal03().indexOf("|LDBT:");
		if (iStart>=0){
			iStart += 6; // 6= "|LDBT:".length()
			int iLen = getVal03().indexOf("|", iStart);
			
			// Without a closing '|' the value runs to the end of the string.
			if (iLen<0) iLen = getVal03().length();
			if (iStart>=6){
				String fieldValue = getVal03().substring(iStart, iLen);
				try { // Prova a far tornare i dati con una lista di QLookupListButton			
					qLookupListButton = new Gson().fromJson(fieldValue, QLookupListButton[].class);
				}
				catch (Exception e) {}
			
				// Reached when Gson threw or returned null, e.g. for "3", which is not a JSON
				// array; the value is then read as an integer code.
				if (qLookupListButton==null){
				
					// Se non sono stati ritornati i QLookupListButton allora prova a vedere se
					// e' un codice numerico
					int code = NumberUtils.convertStringToInteger(fieldValue, 0);
					// Codes 1 to 9 each pick a fixed string, and other positive codes keep the
					// default; the result is one button built from that string and the code. A
					// code of zero or below leaves the result null.
					if (code>0){
						String bitIcon = "\ue946"; // default
						switch (code) {
							case 1:
								bitIcon = "\ue105"; break;
							case 2:
								bitIcon = "\ue122"; break;
							case 3:
								bitIcon = "\ue108"; break;
							case 4:
								bitIcon = "\ue149"; break;
							case 5:
								bitIcon = "\ue722"; break;
							case 6:
								bitIcon = "\ue1a3"; break;
							case 7:
								bitIcon = "\ue107"; break;
							case 8:
								bitIcon = "\ue10c"; break;
							case 9:
								bitIcon = "\ue0e3"; break;
							default:
								break;
						}				
						qLookupListButton = new QLookupListButton[1];
						qLookupListButton[0] = new QLookupListButton(bitIcon, code);
					}
				}				
			}
		}
		
		return qLookupListButton;
	}
	
	/**
	 * Fields missing from the JSON stay empty because Gson fills an instance made by the
	 * no-argument constructor.
	 */
	public static class TextColor implements Serializable{
		
		private String fg;
		private String bg;
		
		public TextColor() {
			super();
			this.fg = "";
			this.bg = "";
		}
		
		public TextColor(String fgColor) {
			super();
			this.fg = fgColor;
			this.bg = "";
		}
		
		public TextColor(String fgColor, String bgColor) {
			super();
			this.fg = fgColor;
			this.bg = bgColor;
		}
		
		
		/**
		 * Base-16 parse: "FF0000" gives 16711680. Empty or unparsable text gives -1, as does
		 * "FFFF0000", which exceeds the int range; getBg follows the same rules for bg.
		 */
		public int getFg() {	
			if (fg.isEmpty())
				return -1;
			try {
				return Integer.parseInt(fg, 16);
			}
			catch (Exception e) {
				return -1;
			}
		}
		public int getBg() {
			if (bg.isEmpty())
				return -1;
			try {
				return Integer.parseInt(bg, 16);
			}
			catch (Exception e) {
				return -1;
			}
		}
	}
		
	
	@Override
	public String toString() {
		return "TabGenSegment [reckey=" + reckey + ", rectype=" + rectype
				+ ", tabname=" + tabname + ", isupdated=" + isupdated + ", vVals="
				+ vVals + "]";
	}

	
}
