/*
 * Describes one acquisition field and derives its behaviour from a few text columns. The option
 * readers all go through hasOption and getOption, which scan custom1 for "|NAME|" or
 * "|NAME:value|" tokens. The typed limit getters turn absent options into wide defaults, so
 * callers can compare values without null checks. getMacroTipo groups tipo into widget families,
 * and getLookupSpecs parses custom2 with Gson into the nested LookupSpecs, returning null rather
 * than throwing on bad JSON.
 */
package com.belsaro.mdc.android.model;

import com.google.gson.Gson;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * An acquisition field (idacq) of the group idgracq: a value the user enters for each record of an
 * acquisition question. tipo is the kind of value (1 integer, 2 decimal, 3 text, 4 date, 5 time,
 * 6 lookup, 7 photo, 8 file upload); custom5 is its code. Its options are pipe-delimited tokens in
 * custom1, bare "|REQ|" or with a value "|MAX:10|"; a lookup field keeps its {@link LookupSpecs}
 * as JSON in custom2.
 */
public class TabGenAcq extends JSONModel {

	private static final long serialVersionUID = -2390645893116284745L;

	/**
	 * Option names are matched only with a leading '|' and a following '|' or ':'. A name that is
	 * a prefix of another therefore does not collide: "|MINC:5|" is not read as MIN.
	 */
	private static final String OPT_REQUIRED = "REQ";
	private static final String OPT_MIN_VALUE = "MIN";
	private static final String OPT_MAX_VALUE = "MAX";
	private static final String OPT_MIN_CHARS = "MINC";
	private static final String OPT_MAX_CHARS = "MAXC";
	private static final String OPT_MAX_PHOTO = "MPH";
	private static final String OPT_MAPS_ADDRESS_REQUIRED = "MAR";
	private static final String OPT_MAPS_ADDRESS_OPTIONAL = "MAO";
	private static final String OPT_BARCODE_REQUIRED = "BAR";
	private static final String OPT_BARCODE_OPTIONAL = "BAO";
	private static final String OPT_QUANTITY = "QTA";
	private static final String OPT_PLUS_MINUS = "PM";
	private static final String OPT_FILE_EXT = "EXT";

	/**
	 * Options are found only when bounded by bars, so custom1 is expected to start with '|', as in
	 * "|REQ|MAX:10|"; a leading "REQ|" without a bar is not seen.
	 */
	private String custom1;
	private String custom10;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	private String custom6;
	private String custom7;
	private String custom8;
	private String custom9;
	private String descrizione;
	private int acqorder;
	private int idacq;
	private int idgracq;
	private int readonly;
	private int tipo;

	/**
	 * Parameter order follows the table's columns, with custom10 straight after custom1.
	 */
	public TabGenAcq(String custom1, String custom10, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9,
			String descrizione, int acqorder, int idacq, int idgracq, int readonly, int tipo) {
		this.custom1 = custom1;
		this.custom10 = custom10;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.custom6 = custom6;
		this.custom7 = custom7;
		this.custom8 = custom8;
		this.custom9 = custom9;
		this.descrizione = descrizione;
		this.acqorder = acqorder;
		this.idacq = idacq;
		this.idgracq = idgracq;
		this.readonly = readonly;
		this.tipo = tipo;
	}

	public String getCustom1() { return custom1; }
	public String getCustom2() { return custom2; }
	public String getCustom3() { return custom3; }
	public String getCustom4() { return custom4; }
	public String getCustom5() { return custom5; }
	public String getCustom6() { return custom6; }
	public String getCustom7() { return custom7; }
	public String getCustom8() { return custom8; }
	public String getCustom9() { return custom9; }
	public String getCustom10() { return custom10; }
	public String getDescrizione() { return descrizione; }
	public int getAcqorder() { return acqorder; }
	public int getIdacq() { return idacq; }
	public int getIdgracq() { return idgracq; }
	public int getReadonly() { return readonly; }
	public int getTipo() { return tipo; }

	/**
	 * Any positive value means read only; 0 or a negative value does not.
	 */
	public boolean isReadOnly() { return readonly > 0; }

	/**
	 * The widget family of the type: 10 text (integer, decimal, text), 20 date, 30 time, 40
	 * lookup, 50 photo, 60 file upload; 0 for an unknown type.
	 */
	public int getMacroTipo() {
		switch (tipo) {
			// Integer, decimal and text share family 10, so callers that need the exact kind must
			// still read tipo.
			case 1: case 2: case 3: return 10;
			case 4: return 20;
			case 5: return 30;
			case 6: return 40;
			case 7: return 50;
			case 8: return 60;
			default: return 0;
		}
	}

	//-----------------------------------------------------
	//---	Options (custom1 tokens)
	//-----------------------------------------------------

	private boolean hasOption(String name) {
		// Matches either a bare token or one with a value, so "|MAX:10|" makes hasOption(MAX) true
		// just as "|MAX|" does.
		return custom1 != null && (custom1.contains("|" + name + "|") || custom1.contains("|" + name + ":"));
	}

	/** The value of "|name:value|", or "" when absent or bare. */
	private String getOption(String name) {
		if (custom1 == null) return "";
		int inipos = custom1.indexOf("|" + name + ":");
		if (inipos < 0) return "";
		// Skips the bar, the name and the colon: for "|REQ|MAX:10|" and MAX, indexOf gives 4, so
		// the value starts at 4 + 3 + 2 = 9.
		inipos = inipos + name.length() + 2;
		int endpos = custom1.indexOf("|", inipos);
		// The next bar, at 11, gives "10". Without a closing bar the rest of custom1 is taken, and
		// only the first occurrence of the option counts.
		return (endpos >= 0) ? custom1.substring(inipos, endpos).trim() : custom1.substring(inipos).trim();
	}

	private double getDoubleOption(String name, double defValue) {
		String value = getOption(name);
		// A comma decimal separator is accepted, so "|MIN:1,5|" yields 1.5; an empty value keeps
		// the default without parsing.
		return value.isEmpty() ? defValue : NumberUtils.convertStringToDouble(value.replace(',', '.'), defValue);
	}

	private int getIntOption(String name, int defValue) {
		String value = getOption(name);
		// A bare "|MAX|" and an absent option both give the default, e.g. Integer.MAX_VALUE for
		// the maximum.
		return value.isEmpty() ? defValue : NumberUtils.convertStringToInteger(value, defValue);
	}

	public boolean isRequired() { return hasOption(OPT_REQUIRED); }

	/** Integer.MIN_VALUE when no minimum is set. */
	public int getMinIntegerValueLimit() { return getIntOption(OPT_MIN_VALUE, Integer.MIN_VALUE); }

	/** Integer.MAX_VALUE when no maximum is set. */
	public int getMaxIntegerValueLimit() { return getIntOption(OPT_MAX_VALUE, Integer.MAX_VALUE); }

	/** -Double.MAX_VALUE when no minimum is set. */
	public double getMinDoubleValueLimit() { return getDoubleOption(OPT_MIN_VALUE, -1 * Double.MAX_VALUE); }

	/** Double.MAX_VALUE when no maximum is set. */
	public double getMaxDoubleValueLimit() { return getDoubleOption(OPT_MAX_VALUE, Double.MAX_VALUE); }

	/** 0 when no minimum length is set. */
	public int getMinCharsLenght() { return getIntOption(OPT_MIN_CHARS, 0); }

	/** Integer.MAX_VALUE when no maximum length is set. */
	public int getMaxCharsLenght() { return getIntOption(OPT_MAX_CHARS, Integer.MAX_VALUE); }

	/** 0 when no limit is set. */
	public int getMaxPhotoCount() { return getIntOption(OPT_MAX_PHOTO, 0); }

	public boolean isMapsAddressAcquireMandatory() { return hasOption(OPT_MAPS_ADDRESS_REQUIRED); }

	public boolean isMapsAddressAcquireOptional() { return hasOption(OPT_MAPS_ADDRESS_OPTIONAL); }

	public boolean isBarcodeAcquireMandatory() { return hasOption(OPT_BARCODE_REQUIRED); }

	public boolean isBarcodeAcquireOptional() { return hasOption(OPT_BARCODE_OPTIONAL); }

	/** The field is the quantity of the record (its value multiplies the record's amount). */
	public boolean isQta() { return hasOption(OPT_QUANTITY); }

	public boolean isShowPlusMinusButtons() { return hasOption(OPT_PLUS_MINUS); }

	/** The file extensions a file upload field accepts ("|EXT:pdf,jpg|"), empty for any. */
	public String[] getFileUploadAcceptedExt() {
		ArrayList<String> list = new ArrayList<String>();
		// An absent option yields "" and thus an empty array. Extensions split on ',' or ';' only,
		// because a '|' ends the option value, so "|EXT:pdf, jpg;|" gives [pdf, jpg].
		StringTokenizer st = new StringTokenizer(getOption(OPT_FILE_EXT), ",;");
		while (st.hasMoreTokens()) {
			String ext = st.nextToken().trim();
			if (!ext.isEmpty()) list.add(ext);
		}
		return list.toArray(new String[0]);
	}

	/** The lookup of a lookup field (JSON in custom2), or null when not set or not valid. */
	public LookupSpecs getLookupSpecs() {
		// A blank column is treated as no lookup before Gson is asked.
		if (custom2 == null || custom2.trim().isEmpty()) return null;
		try {
			// A new Gson is created per call; because LookupSpecs has a no-argument constructor,
			// keys missing from the JSON keep its field defaults.
			return new Gson().fromJson(custom2, LookupSpecs.class);
		} catch (Exception e) {
			// Malformed JSON is logged and mapped to null, so callers must handle null for both
			// unset and invalid specs.
			Logger.d("TabGenAcq.getLookupSpecs invalid json: " + custom2);
			return null;
		}
	}

	/**
	 * Lookup of an acquisition field: the TabGen table, its search (lfi) and order (lfo) field,
	 * and what filters it: a field of the owning record (recordRefFi, 0 for its key) or the value
	 * chosen in another lookup field (refIdacq).
	 */
	public static class LookupSpecs implements Serializable {
		/**
		 * These defaults apply when the JSON omits a key: empty table, search and order on field
		 * 1, no reference field, and recordRefFi -1, which differs from 0, the record's key.
		 */
		private String tableName = "";
		private int lfi = 1;
		private int lfo = 1;
		private int refIdacq = 0;
		private int recordRefFi = -1;

		public LookupSpecs() {}

		public String getTableName() { return tableName; }
		public int getLfi() { return lfi; }
		public int getLfo() { return lfo; }
		public int getRefIdacq() { return refIdacq; }
		public int getRecordRefFi() { return recordRefFi; }
	}

	@Override
	public String toString() {
		// Options, lookup and custom fields are not printed.
		return "TabGenAcq [idgracq=" + idgracq + ", idacq=" + idacq + ", tipo=" + tipo + ", descrizione=" + descrizione + "]";
	}
}
