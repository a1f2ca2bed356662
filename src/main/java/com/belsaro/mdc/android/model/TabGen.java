package com.belsaro.mdc.android.model;

import com.google.gson.Gson;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public class TabGen extends JSONModel {
	
	private static final long serialVersionUID = -1765993439704304901L;
	private static final String HIPERLINK_TYPE_SEPARATOR = "://";
	private static final String HIPERLINK_NAME_NAVIGATE = "navigate";
	private static final String HIPERLINK_NAME_MAPS = "maps";
	private static final String HIPERLINK_NAME_PHONE = "phone";
	private static final String HIPERLINK_NAME_EMAIL = "email";
	private static final String HIPERLINK_NAME_WEB = "web";
	private static final String HIPERLINK_NAME_AMOUNT = "amount";
    private static final String HIPERLINK_NAME_CALENDAR_EVENT = "event";
    private static final String HIPERLINK_NAME_SECURE_FILE = "files";
	/**
	 * The three code families use separate ranges: link types 0 to 8, web attachments 100 to 140,
	 * and secure-file attachments 1000 to 1300. No value is shared between them.
	 */
	public static final int HIPERLINK_TYPE_NONE = 0; 
	public static final int HIPERLINK_TYPE_NAVIGATE = 1; 
	public static final int HIPERLINK_TYPE_MAPS = 2; 
	public static final int HIPERLINK_TYPE_PHONE = 3; 
	public static final int HIPERLINK_TYPE_EMAIL = 4; 
	public static final int HIPERLINK_TYPE_WEB = 5;
	public static final int HIPERLINK_TYPE_AMOUNT = 6;
	public static final int HIPERLINK_TYPE_CALENDAR_EVENT = 7;
    public static final int HIPERLINK_TYPE_SECURE_FILE = 8;
	/**
	 * Field indexes run from 1 to this value. Index 0 is reserved for the key in getCompleteVal,
	 * so field n lives at list position n-1.
	 */
	public static final int MAX_FIELD_COUNT = 20;
	
	/**
	 * Extensions are matched as substrings anywhere after position 0 of the lower-cased link, not
	 * only at its end. ".doc" also matches ".docx", ".xls" matches ".xlsx" and ".ppt" matches
	 * ".pptx".
	 */
	private static final String WEB_HIPERLINK_ATTACHMENT_EXT_PDF = ".pdf";
	private static final String WEB_HIPERLINK_ATTACHMENT_EXT_WORD = ".doc";
	private static final String WEB_HIPERLINK_ATTACHMENT_EXT_WORD_2 = ".docx";
	private static final String WEB_HIPERLINK_ATTACHMENT_EXT_EXCEL = ".xls";
	private static final String WEB_HIPERLINK_ATTACHMENT_EXT_EXCEL_2 = ".xlsx";
	private static final String WEB_HIPERLINK_ATTACHMENT_EXT_PPT = ".ppt";
	private static final String WEB_HIPERLINK_ATTACHMENT_EXT_PPT_2 = ".pptx";
	private static final String WEB_HIPERLINK_ATTACHMENT_EXT_PPT_3 = ".pps";
	private static final String SECURE_FILE_HIPERLINK_ATTACHMENT_EXT_PDF = ".pdf";
    private static final String SECURE_FILE_HIPERLINK_ATTACHMENT_EXT_TXT = ".txt";
    private static final String SECURE_FILE_HIPERLINK_ATTACHMENT_EXT_JPG = ".jpg";
    private static final String SECURE_FILE_HIPERLINK_ATTACHMENT_EXT_JPG_2 = ".jpeg";

	public static final int WEB_HIPERLINK_NO_ATTACHMENT = 100; 
	public static final int WEB_HIPERLINK_ATTACHMENT_TYPE_PDF = 110; 
	public static final int WEB_HIPERLINK_ATTACHMENT_TYPE_WORD = 120; 
	public static final int WEB_HIPERLINK_ATTACHMENT_TYPE_EXCEL = 130; 
	public static final int WEB_HIPERLINK_ATTACHMENT_TYPE_PPT = 140;

    public static final int SECURE_FILE_HIPERLINK_NO_ATTACHMENT = 1000;
    public static final int SECURE_FILE_HIPERLINK_ATTACHMENT_TYPE_PDF = 1100;
    public static final int SECURE_FILE_HIPERLINK_ATTACHMENT_TYPE_TXT = 1200;
    public static final int SECURE_FILE_HIPERLINK_ATTACHMENT_TYPE_JPG = 1300;



	/** Il nome del report a cui appartiene il tuplo */
	private String tabName;
	
	/** La chiave del tuplo nel report */
	private String key;
	
	/** Il vettore dei 20 campi */
	private final ArrayList<String> vVals;
	/** I due segmenti possibili */
	private TabGenSegment tgS1 = null, tgS2 = null;
	
	/**
	 * Pre-fills the list with 20 empty strings because ArrayList.set only replaces existing
	 * elements. Without these slots, every set call in the other constructor and in setCompleteVal
	 * would throw IndexOutOfBoundsException.
	 */
	public TabGen() { 
		// Creo il vettore di 20 celle vuote
		vVals = new ArrayList<String>(MAX_FIELD_COUNT);
		for (int i=0; i<MAX_FIELD_COUNT; i++) vVals.add("");
	}
	
	public TabGen(String tabName, String key, 
			String val01, String val02, String val03, String val04, String val05,
			String val06, String val07, String val08, String val09, String val10,
			String val11, String val12, String val13, String val14, String val15,
			String val16, String val17, String val18, String val19, String val20) { 
	
		// Must run first so the 20 slots exist before the set calls below.
		this();
		
		// Salvo i parametri nella classe 
		this.tabName = tabName;
		this.key = key;
		// Parameters val01..val20 go to positions 0..19 untrimmed; trimming happens later in
		// getCompleteVal.
		vVals.set(0, val01); vVals.set(1, val02); vVals.set(2, val03); vVals.set(3, val04); vVals.set(4, val05);
		vVals.set(5, val06); vVals.set(6, val07); vVals.set(7, val08); vVals.set(8, val09); vVals.set(9, val10);
		vVals.set(10, val11); vVals.set(11, val12); vVals.set(12, val13); vVals.set(13, val14); vVals.set(14, val15);
		vVals.set(15, val16); vVals.set(16, val17); vVals.set(17, val18); vVals.set(18, val19); vVals.set(19, val20);
	}
	
	
	/** Recupera il valore visualizzabile del campo indicato */
	private String getValView(int idxVal) {
		// Goes through getCompleteVal, so index 0 yields the key and indexes above 20 yield "".
		// The value reaching getValView(String) is therefore already trimmed.
		return getValView(getCompleteVal(idxVal));
	}
	
	/** Elabora il campo indicato per poterlo visualizzare su grafica */
	private String getValView(String val) {
		switch (getHiperLink(val)) {
		case HIPERLINK_TYPE_NAVIGATE: 
			// Rimuovo il tipo di link
			val = getTgAddressFromValue(val.substring((HIPERLINK_NAME_NAVIGATE+HIPERLINK_TYPE_SEPARATOR).length())).toString(); 
			break;
		case HIPERLINK_TYPE_MAPS: 
			// Rimuovo il tipo di link
			val = getTgAddressFromValue(val.substring((HIPERLINK_NAME_MAPS+HIPERLINK_TYPE_SEPARATOR).length())).toString(); 
			break;
		case HIPERLINK_TYPE_PHONE:
			// Rimuovo il tipo di link
			val = val.substring((HIPERLINK_NAME_PHONE+HIPERLINK_TYPE_SEPARATOR).length()); 
			break;
		case HIPERLINK_TYPE_EMAIL:
			// Rimuovo il tipo di link
			val = val.substring((HIPERLINK_NAME_EMAIL+HIPERLINK_TYPE_SEPARATOR).length()); 
			break;
		case HIPERLINK_TYPE_WEB:
			// Rimuovo il tipo di link
			val = val.substring((HIPERLINK_NAME_WEB+HIPERLINK_TYPE_SEPARATOR).length()); 
			break;
		case HIPERLINK_TYPE_AMOUNT:
			// Rimuovo il tipo di link
			val = val.substring((HIPERLINK_NAME_AMOUNT+HIPERLINK_TYPE_SEPARATOR).length()); 
			break;
		case HIPERLINK_TYPE_CALENDAR_EVENT:
			// Rimuovo il tipo di link
			val = val.substring((HIPERLINK_NAME_CALENDAR_EVENT+HIPERLINK_TYPE_SEPARATOR).length()); 
			break;
        case HIPERLINK_TYPE_SECURE_FILE:
            // Rimuovo il tipo di link
            val = val.substring((HIPERLINK_NAME_SECURE_FILE+HIPERLINK_TYPE_SEPARATOR).length());
            break;
        }
		// A null value reaches this point unchanged, because getHiperLink maps null to
		// HIPERLINK_TYPE_NONE.
		return val;
	}
	
	/** Imposta il valore del campo richiesto */
	private void setCompleteVal(String val, int idxVal) {
		// Controllo la conformità dell'indice del campo
		if (idxVal>MAX_FIELD_COUNT) return;
		// Imposto il valore
		vVals.set(idxVal-1, val);
	}

	/** Ritornal il valore completo del campo richiesto */
	public String getCompleteVal(int idxVal) {
		// Controllo la conformità dell'indice del campo
		if (idxVal>MAX_FIELD_COUNT) return "";
		// Alla chiave è associato idxVal = 0
		// Ritorno il valore
		if (idxVal==0) return getKey(); 
		// Ritorno il valore pulito da spazi
		return StringUtils.trim(vVals.get(idxVal-1));
	}
	
	/**
	 * True when the trimmed field, or the key for index 0, starts with any recognised prefix,
	 * ignoring case.
	 */
	public boolean isHiperLink(int idxVal) {
		return getHiperLink(getCompleteVal(idxVal))!=HIPERLINK_TYPE_NONE;
	}
	
	/** Determina se la stringa inizia con uno dei tipi di link gestiti (es. "navigate://", "maps://", "phone://") <p>
	 * I valori possibili ritornati sono:
	 * <li> {@link #HIPERLINK_TYPE_NONE}
	 * <li> {@link #HIPERLINK_TYPE_NAVIGATE}
	 * <li> {@link #HIPERLINK_TYPE_MAPS}
	 * <li> {@link #HIPERLINK_TYPE_PHONE}
	 * <li> {@link #HIPERLINK_TYPE_EMAIL}
	 * <li> {@link #HIPERLINK_TYPE_WEB}
	 * <li> {@link #HIPERLINK_TYPE_AMOUNT}
	 * <li> {@link #HIPERLINK_TYPE_CALENDAR_EVENT}
	 * <li> {@link #HIPERLINK_TYPE_SECURE_FILE}
	 */
	private int getHiperLink(String val) {
		val = (val!=null ? val.trim().toLowerCase() : ""); 
		if (val.startsWith(HIPERLINK_NAME_NAVIGATE+HIPERLINK_TYPE_SEPARATOR)) return HIPERLINK_TYPE_NAVIGATE;
		else if (val.startsWith(HIPERLINK_NAME_PHONE+HIPERLINK_TYPE_SEPARATOR)) return HIPERLINK_TYPE_PHONE;
		else if (val.startsWith(HIPERLINK_NAME_MAPS+HIPERLINK_TYPE_SEPARATOR)) return HIPERLINK_TYPE_MAPS;
		else if (val.startsWith(HIPERLINK_NAME_EMAIL+HIPERLINK_TYPE_SEPARATOR)) return HIPERLINK_TYPE_EMAIL;
		else if (val.startsWith(HIPERLINK_NAME_WEB+HIPERLINK_TYPE_SEPARATOR)) return HIPERLINK_TYPE_WEB;
		else if (val.startsWith(HIPERLINK_NAME_AMOUNT+HIPERLINK_TYPE_SEPARATOR)) return HIPERLINK_TYPE_AMOUNT;
		else if (val.startsWith(HIPERLINK_NAME_CALENDAR_EVENT+HIPERLINK_TYPE_SEPARATOR)) return HIPERLINK_TYPE_CALENDAR_EVENT;
        else if (val.startsWith(HIPERLINK_NAME_SECURE_FILE+HIPERLINK_TYPE_SEPARATOR)) return HIPERLINK_TYPE_SECURE_FILE;
		else return HIPERLINK_TYPE_NONE;
	}
	
	/**
	 * Compares the detected link type of the field with hlType. Passing HIPERLINK_TYPE_NONE
	 * returns true for plain fields.
	 */
	public boolean containsHiperlink(int idxVal, int hlType) {
		return getHiperLink(getCompleteVal(idxVal))==hlType;
	}
	
	/**
	 * Restituisce l'id del tipo di allegato (PDF, Word, ...) specificato per il campo indicato.
	 */
	public int getWebHiperlinkAttachmentType(int idxVal) { 
		// Index rules follow getCompleteVal: 0 checks the key, and above 20 checks "", which gives
		// no attachment.
		return getWebHiperlinkAttachmentType(getCompleteVal(idxVal));
	}
	
	/**
	 * Restituisce l'id del tipo di allegato (PDF, Word, ...) specificato per il valore indicato.
	 */
	public int getWebHiperlinkAttachmentType(String val) { 
		val = val.toLowerCase();
		if (val.indexOf('[')>=0) val = val.substring(0, val.indexOf('['));
		// Analizzo il tipo di link ad allegato
		if (getHiperLink(val)==HIPERLINK_TYPE_WEB) {
			if (val.indexOf(WEB_HIPERLINK_ATTACHMENT_EXT_PDF)>0) return WEB_HIPERLINK_ATTACHMENT_TYPE_PDF;
			else if (val.indexOf(WEB_HIPERLINK_ATTACHMENT_EXT_WORD)>0||val.indexOf(WEB_HIPERLINK_ATTACHMENT_EXT_WORD_2)>0) return WEB_HIPERLINK_ATTACHMENT_TYPE_WORD;
			else if (val.indexOf(WEB_HIPERLINK_ATTACHMENT_EXT_EXCEL)>0||val.indexOf(WEB_HIPERLINK_ATTACHMENT_EXT_EXCEL_2)>0) return WEB_HIPERLINK_ATTACHMENT_TYPE_EXCEL;
			else if (val.indexOf(WEB_HIPERLINK_ATTACHMENT_EXT_PPT)>0||val.indexOf(WEB_HIPERLINK_ATTACHMENT_EXT_PPT_2)>0||val.indexOf(WEB_HIPERLINK_ATTACHMENT_EXT_PPT_3)>0) return WEB_HIPERLINK_ATTACHMENT_TYPE_PPT;
			else return WEB_HIPERLINK_NO_ATTACHMENT;
		}
		return WEB_HIPERLINK_NO_ATTACHMENT;
	}

    /**
     * Same index handling as getWebHiperlinkAttachmentType(int), but checks secure-file links.
     */
    public int getSecureFileHiperlinkAttachmentType(int idxVal) {
        return getSecureFileHiperlinkAttachmentType(getCompleteVal(idxVal));
    }

    public int getSecureFileHiperlinkAttachmentType(String val) {
        val = val.toLowerCase();
        if (val.indexOf('[')>=0) val = val.substring(0, val.indexOf('['));
        // Analizzo il tipo di link ad allegato
        if (getHiperLink(val)==HIPERLINK_TYPE_SECURE_FILE) {
            if (val.indexOf(SECURE_FILE_HIPERLINK_ATTACHMENT_EXT_PDF)>0) return SECURE_FILE_HIPERLINK_ATTACHMENT_TYPE_PDF;
            else if (val.indexOf(SECURE_FILE_HIPERLINK_ATTACHMENT_EXT_TXT)>0) return SECURE_FILE_HIPERLINK_ATTACHMENT_TYPE_TXT;
            else if (val.indexOf(SECURE_FILE_HIPERLINK_ATTACHMENT_EXT_JPG )>0|| val.indexOf(SECURE_FILE_HIPERLINK_ATTACHMENT_EXT_JPG_2)>0) return SECURE_FILE_HIPERLINK_ATTACHMENT_TYPE_JPG;
            else return SECURE_FILE_HIPERLINK_NO_ATTACHMENT;
        }
        return SECURE_FILE_HIPERLINK_NO_ATTACHMENT;
    }
	
	public String getKey() {return key;}
	public void setKey(String key) {this.key = key;}
	
	public String getTabName() {return tabName;}
	public void setTabName(String tabName) {this.tabName = tabName;}
	
	public void setTabGenFirstSegment(TabGenSegment tgS1) {this.tgS1 = tgS1;}
	public TabGenSegment getTabGenFirstSegment() {return tgS1;}
	public boolean hasTabGenFirstSegment() {return (tgS1!=null);}
	
	public void setTabGenSecondSegment(TabGenSegment tgS2) {this.tgS2 = tgS2;}
	public TabGenSegment getTabGenSecondSegment() {return tgS2;}
	public boolean hasTabGenSecondSegment() {return (tgS2!=null);}
	
	/**
	 * Compares each segment's record-type string with the text for recType, ignoring case. The
	 * first segment is checked first, so if both match it wins. Returns null when neither is set
	 * or neither matches.
	 */
	public TabGenSegment getTabGenSegment(TabGenSegment.RecType recType) {
		// Ricerco il recordType nel primo segmento
		if (tgS1!=null && tgS1.getRectype().equalsIgnoreCase(TabGenSegment.getRecTypeString(recType))) return tgS1;
		// Ricerco il recordType nel secondo segmento
		if (tgS2!=null && tgS2.getRectype().equalsIgnoreCase(TabGenSegment.getRecTypeString(recType))) return tgS2;
		return null;
	}
	
	/**
	 * Each field has three accessors. getValNN returns the display text with the prefix removed.
	 * getCompleteValNN returns the trimmed raw value. setValNN stores the value exactly as given
	 * at position NN-1.
	 */
	public String getVal01() {return getValView(1);}
	public String getCompleteVal01() {return getCompleteVal(1);}
	public void setVal01(String val) {setCompleteVal(val, 1);}
	
	public String getVal02() {return getValView(2);}
	public String getCompleteVal02() {return getCompleteVal(2);}
	public void setVal02(String val) {setCompleteVal(val, 2);}
	
	public String getVal03() {return getValView(3);}
	public String getCompleteVal03() {return getCompleteVal(3);}
	public void setVal03(String val) {setCompleteVal(val, 3);}
	
	public String getVal04() {return getValView(4);}
	public String getCompleteVal04() {return getCompleteVal(4);}
	public void setVal04(String val) {setCompleteVal(val, 4);}
	
	public String getVal05() {return getValView(5);}
	public String getCompleteVal05() {return getCompleteVal(5);}
	public void setVal05(String val) {setCompleteVal(val, 5);}
	
	public String getVal06() {return getValView(6);}
	public String getCompleteVal06() {return getCompleteVal(6);}
	public void setVal06(String val) {setCompleteVal(val, 6);}
	
	public String getVal07() {return getValView(7);}
	public String getCompleteVal07() {return getCompleteVal(7);}
	public void setVal07(String val) {setCompleteVal(val, 7);}
	
	public String getVal08() {return getValView(8);}
	public String getCompleteVal08() {return getCompleteVal(8);}
	public void setVal08(String val) {setCompleteVal(val, 8);}
	
	public String getVal09() {return getValView(9);}
	public String getCompleteVal09() {return getCompleteVal(9);}
	public void setVal09(String val) {setCompleteVal(val, 9);}
	
	public String getVal10() {return getValView(10);}
	public String getCompleteVal10() {return getCompleteVal(10);}
	public void setVal10(String val) {setCompleteVal(val, 10);}
	
	public String getVal11() {return getValView(11);}
	public String getCompleteVal11() {return getCompleteVal(11);}
	public void setVal11(String val) {setCompleteVal(val, 11);}
	
	public String getVal12() {return getValView(12);}
	public String getCompleteVal12() {return getCompleteVal(12);}
	public void setVal12(String val) {setCompleteVal(val, 12);}
	
	public String getVal13() {return getValView(13);}
	public String getCompleteVal13() {return getCompleteVal(13);}
	public void setVal13(String val) {setCompleteVal(val, 13);}
	
	public String getVal14() {return getValView(14);}
	public String getCompleteVal14() {return getCompleteVal(14);}
	public void setVal14(String val) {setCompleteVal(val, 14);}
	
	public String getVal15() {return getValView(15);}
	public String getCompleteVal15() {return getCompleteVal(15);}
	public void setVal15(String val) {setCompleteVal(val, 15);}
	
	public String getVal16() {return getValView(16);}
	public String getCompleteVal16() {return getCompleteVal(16);}
	public void setVal16(String val) {setCompleteVal(val, 16);}
	
	public String getVal17() {return getValView(17);}
	public String getCompleteVal17() {return getCompleteVal(17);}
	public void setVal17(String val) {setCompleteVal(val, 17);}
	
	public String getVal18() {return getValView(18);}
	public String getCompleteVal18() {return getCompleteVal(18);}
	public void setVal18(String val) {setCompleteVal(val, 18);}
	
	public String getVal19() {return getValView(19);}
	public String getCompleteVal19() {return getCompleteVal(19);}
	public void setVal19(String val) {setCompleteVal(val, 19);}
	
	public String getVal20() {return getValView(20);}
	public String getCompleteVal20() {return getCompleteVal(20);}
	public void setVal20(String val) {setCompleteVal(val, 20);}
	
	/**
	 * Accepts any index. Index 0 yields the key (after link processing), and indexes above 20
	 * yield "".
	 */
	public String getVal(int idxVal) {return getValView(idxVal);}

	/** Ritorna l'indirizzo di navigazione se il tuplo 
	 * contiene l'hiperLink navigate:// oppure maps:// */
	public TabGenAddress getAddress() {
		// Cerco l'indirizzo nei campi val01 - val20 
		for (int i=1; i<=TabGen.MAX_FIELD_COUNT; i++) {
			// The first field from 1 to 20 that holds either prefix supplies the address. Later
			// fields are ignored.
			String val = getCompleteVal(i);
			// Unlike getHiperLink, this check is case-sensitive and finds the prefix anywhere in
			// the text. A field with a prefix in the middle is passed whole to
			// getTgAddressFromValue, where no prefix is stripped.
			if (val.contains(HIPERLINK_NAME_NAVIGATE+HIPERLINK_TYPE_SEPARATOR) || val.contains(HIPERLINK_NAME_MAPS+HIPERLINK_TYPE_SEPARATOR)) return getTgAddressFromValue(val);
		}
		return null;
	}
	
	public TabGenAddress getTgAddressFromValue(String val) {
		// Rimuovo il tipo di link
		val = StringUtils.trim(val);
		// The prefix is stripped only when it starts the trimmed value, so input that was already
		// stripped by getValView passes through untouched.
		if (val.startsWith(HIPERLINK_NAME_NAVIGATE+HIPERLINK_TYPE_SEPARATOR)) val = val.substring((HIPERLINK_NAME_NAVIGATE+HIPERLINK_TYPE_SEPARATOR).length());
		else if (val.startsWith(HIPERLINK_NAME_MAPS+HIPERLINK_TYPE_SEPARATOR)) val = val.substring((HIPERLINK_NAME_MAPS+HIPERLINK_TYPE_SEPARATOR).length());
		
		// Parsifico il valore 
		Gson g = new Gson();
		TabGenAddress addr = null;
		try { 
			// Any exception from Gson is logged and swallowed, leaving addr null.
			addr = g.fromJson(val, TabGenAddress.class); 
		} catch (Exception e) { 
			Logger.d("TabGenAddress.getTgAddressFromValue invalid json: "+val); 
		}
		
		// Verifico che sia corretto 
		if (addr==null) addr = new TabGenAddress(val, 0, 0, "");
		
		// Never returns null, so callers of getValView and getAddress can call toString directly.
		return addr;
	}
	
	/** Ritorna l'importo se il tuplo contiene l'hiperLink amount://123.00 */
	public double getAmount() {
		// Cerco l'importo nei campi val01 - val20 
		for (int i=1; i<=TabGen.MAX_FIELD_COUNT; i++) if (getCompleteVal(i).indexOf(HIPERLINK_NAME_AMOUNT+HIPERLINK_TYPE_SEPARATOR)>=0) return NumberUtils.convertStringToDouble(getValView(i));  
		return 0;
	}

	/** Ritorna l'evento di calendario se il tuplo 
	 * contiene l'hiperLink event:// */
	public TabGenCalendarEvent getCalendarEvent() {
		// Cerco il pattern nei campi val01 - val20 
		for (int i=1; i<=TabGen.MAX_FIELD_COUNT; i++) {
			String val = getCompleteVal(i);
			if (val.indexOf(HIPERLINK_NAME_CALENDAR_EVENT+HIPERLINK_TYPE_SEPARATOR)>=0) {
				// Rimuovo il tipo di link
				val = getValView(i);
				// Parsifico il valore 
				Gson g = new Gson(); 
				// getValView strips the prefix, then Gson maps the JSON keys onto the event's
				// fields by name. Exceptions are not caught here, unlike in getTgAddressFromValue,
				// so a parse failure reaches the caller.
				return  g.fromJson(val, TabGenCalendarEvent.class);
			}
		}
		// No field holds an event link.
		return null;
	}
	
	/** 
	 * Rappresenta un evento di calendario.<br>
	 * Il JSON che segue l'hiperlink "event://" in uno dei campi del tuplo 
	 * viene parsificato con questa classe (vedi {@link #getCalendarEvent()}).
	 */
	public class TabGenCalendarEvent implements Serializable {
		private String eventID, recKey, title, description, tabName, idi, color;
		private long startTime, endTime;
		private int selectable, idri, deleted;
		/**
		 * Instances are built only by Gson during getCalendarEvent. Fields left absent in the JSON
		 * keep Java defaults: null, 0 or 0L.
		 */
		private TabGenCalendarEvent() {}
		public String getEventID() { return eventID; }
		public String getRecKey() { return recKey; }
		public String getTitle() { return title; }
		public String getDescription() { return description; }
		public String getTabName() { return tabName; }
		public int getIdri() { return idri; }
		/**
		 * Splits idi on "|" and converts each token to an Integer, keeping their order. For
		 * example, "3|7" gives [3, 7].
		 */
		public ArrayList<Integer> getIdis() { 
			ArrayList<Integer> vals = new ArrayList<Integer>(); 
			StringTokenizerUtils st = new StringTokenizerUtils(idi, "|");
			while (st.hasMoreElements()) vals.add(NumberUtils.convertStringToInteger(st.nextString()));
			return vals;
		}
		public long getStartTime() { return startTime; }
		public long getEndTime() { return endTime; }
		public String getColor() { return color; }
		public int getSelectable() { return selectable; }
		public int getDeleted() { return deleted; }
	}
	
	public class TabGenAddress implements Serializable {
		private String address, pushpinColor;
		private double latitude, longitude;

		/**
		 * Used by getTgAddressFromValue as the fallback when JSON parsing fails or yields null.
		 */
		public TabGenAddress(String address, double latitude, double longitude, String pushPinColor) {
			this.address = address;
			this.latitude = latitude;
			this.longitude = longitude;
			this.pushpinColor = pushPinColor;
		}
		
		/**
		 * Returns the trimmed address, which toString relies on to decide whether any text is
		 * present.
		 */
		public String getAddress() {return StringUtils.trim(address); }
		public double getLatitude() { return latitude; }
		public double getLongitude() { return longitude; }
		public String getPushpinColor() { return pushpinColor; }

		@Override
		public String toString() {
			// Prefers the address text. Coordinates are shown only when the address is empty and
			// both values are non-zero. For example, an empty address with latitude 45.0 and
			// longitude 9.0 gives "[Lat. 45.0 Lng. 9.0]", while a zero latitude gives "".
			String addr = "";
			if (!getAddress().isEmpty()) addr = addr + getAddress();
			else if (latitude!=0 && longitude!=0) addr = addr + "[Lat. "+latitude+" Lng. "+longitude+"]";
			return addr;
		}
	}

	public String toXML() {
		return "";
	}
	
	@Override
	public String toString() {
		// Prints the key, the table name, the raw untrimmed field list and the first segment.
		return "TabGen [tabName="+tabName+", key="+key+", vVals="+vVals+", tgS1="+tgS1+"]";
	}
	
}
