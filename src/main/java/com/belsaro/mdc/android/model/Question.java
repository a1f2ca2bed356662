/*
 * Wraps one question row and reads every display and behaviour switch out of condizione at call
 * time, so a setCondizione or a script edit shows up on the next getter call with no cache to
 * refresh. Flag options go through hasOption and valued ones through getOption and its int, double
 * and list helpers, each falling back to a default when the token is absent or unreadable. Answer
 * accessors build a QuestionPersitence from the current idq, idd and idgr on every call, so
 * setIdgr must come before reading or writing a group's answers. getMacroTipo maps tipo through a
 * static table filled at class load.
 */
package com.belsaro.mdc.android.model;

import android.graphics.Color;

import com.google.gson.Gson;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.persistence.QuestionPersitence;
import com.belsaro.mdc.android.model.specs.QImageHeader;
import com.belsaro.mdc.android.model.specs.QLookupListButton;
import com.belsaro.mdc.android.model.specs.QLookupListThumbnail;
import com.belsaro.mdc.android.model.specs.QUiTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * A question (idd) of a questionnaire (idq), as the server sends it, plus the state it has during a
 * data collection (answers group idgr, answer items, acquisition fields, forced reference value).
 * <p>
 * The answer and its ext/extra/media values and summary rows are not held here: they are kept in
 * the dcpersistence table under the key (idgr, idq, idd) through {@link QuestionPersitence}, so
 * they survive a restart of the app while the collection is open.
 * <p>
 * The type (tipo) decides the panel through its macro type ({@link #getMacroTipo()}). For every
 * type but the puppet one, condizione carries the question's options as pipe-delimited tokens,
 * bare "|RO|" or with a value "|RMAX:10|" (the form that scripts add and remove with
 * addCurrentFormFlag). A lookup question names its table in custom1 and an alternative table in
 * custom2; acquisition questions keep the group of their acquisition fields in azionep1.
 */
public class Question extends JSONModel {

	private static final long serialVersionUID = 4512290379815614302L;

	public enum LookupOrderType { ASC, DESC }

	public enum CalendarAnswerItemsType { SINGLE, MULTI }

	/**
	 * The constants are chosen by explicit number in getCalendarItemDefType, not by ordinal, so
	 * their order here carries no meaning there.
	 */
	public enum CalendarItemDefType { NOTHING, LOOKUP_ONLY, FREE_ONLY, LOOKUP_AND_FREE }

	public enum CalendarEventVisibility { QUESTION, ALL }

	// Option tokens of condizione
	private static final String OPT_SINGLE_FORM = "SF";
	private static final String OPT_READ_ONLY = "RO";
	private static final String OPT_AUTO_NEXT = "AN";
	private static final String OPT_STOP_BACK = "SB";
	private static final String OPT_STOP_NEXT = "SN";
	private static final String OPT_MIN_CHARS = "MINC";
	private static final String OPT_MAX_CHARS = "MAXC";
	private static final String OPT_RANGE_MIN = "RMIN";
	private static final String OPT_RANGE_MAX = "RMAX";
	private static final String OPT_HIDE_QUESTION_TEXT = "HQT";
	private static final String OPT_QUESTION_IMAGE_HEADER = "QHI";
	private static final String OPT_BACKGROUND_COLOR = "BGC";
	private static final String OPT_UI_THEME = "UIT";
	private static final String OPT_UI_THEME_SPECS = "UITS";
	private static final String OPT_BARCODE_BULK_MODE = "BSC";
	private static final String OPT_LOOKUP_MAPS = "LMAP";
	private static final String OPT_LOOKUP_SEARCH_FIELD = "LSF";
	private static final String OPT_LOOKUP_ORDER_FIELD = "LOF";
	private static final String OPT_LOOKUP_ORDER_DESC = "LOD";
	private static final String OPT_LOOKUP_SEARCH_FILTER = "LFLT";
	private static final String OPT_LOOKUP_FORMATTED_VIEW = "LFV";
	private static final String OPT_LOOKUP_SORT_TITLE = "LST";
	private static final String OPT_LOOKUP_BUTTONS = "LDBT";
	private static final String OPT_LOOKUP_THUMBNAIL = "LDLT";
	private static final String OPT_REFERENCE = "REF";
	/**
	 * SUM, SUMF, SUMH, SUMFT, SUMHO and SUMNG share a prefix but stay apart because hasOption and
	 * getOption need '|' or ':' right after the name; e.g. "|SUMF:1|" does not make
	 * isSummaryPresent true.
	 */
	private static final String OPT_SUMMARY = "SUM";
	private static final String OPT_SUMMARY_FIELDS = "SUMF";
	private static final String OPT_SUMMARY_UNIQUE_ID = "SUID";
	private static final String OPT_SUMMARY_PDF = "SPDF";
	private static final String OPT_CALENDAR_TABLE = "CET";
	private static final String OPT_CALENDAR_TABLE_MASTER = "CETM";
	private static final String OPT_CALENDAR_EVENTS_ALL = "CEVA";
	private static final String OPT_CALENDAR_UNSELECTABLE = "CEU";
	private static final String OPT_CALENDAR_LOCK_MONTH = "CLM";
	private static final String OPT_CALENDAR_ITEM_DEF = "CIDT";
	private static final String OPT_CALENDAR_ITEMS_TITLE = "CAIT";
	private static final String OPT_CALENDAR_ITEMS_REQUIRED = "CAIR";
	/**
	 * Without CAIM the calendar items are SINGLE; CAIR and CAIT are separate tokens, so required,
	 * titled and multi can be combined freely.
	 */
	private static final String OPT_CALENDAR_ITEMS_MULTI = "CAIM";
	// Tokens that scripts add and remove too (JSMDataCollection.addCurrentFormFlag)
	private static final String OPT_KDC_BARCODE_MANDATORY = "KC";
	private static final String OPT_KDC_BARCODE_OPTIONAL = "KO";
	private static final String OPT_KDC_USE_CAMERA = "KUC";
	/**
	 * Written "|BC|" in condizione, so the "|IBC|" of the integrated scanner never matches it: the
	 * '|' in front is part of every test.
	 */
	private static final String OPT_CAMERA_BARCODE_MANDATORY = "BC";
	private static final String OPT_CAMERA_BARCODE_OPTIONAL = "BO";
	private static final String OPT_CLEAR_ON_ENTER = "CF";
	/**
	 * Unlike the flags around it, LEU carries a value, so it has to be written "|LEU:url|" for
	 * getHtmlExternalUrl to see an address; a bare token reads as "".
	 */
	private static final String OPT_HTML_EXTERNAL_URL = "LEU";
	// Other acquisition, lookup, html, payment and summary tokens
	private static final String OPT_INTEGRATED_BARCODE_MANDATORY = "IBC";
	private static final String OPT_MASKED = "MSK";
	private static final String OPT_ACQUIRE_AUTOSTART = "AAS";
	private static final String OPT_PHOTO_FROM_GALLERY = "PFG";
	private static final String OPT_MAX_PHOTO = "MPH";
	private static final String OPT_MAPS_ADDRESS_MANDATORY = "MAR";
	private static final String OPT_MAPS_ADDRESS_OPTIONAL = "MAO";
	private static final String OPT_NFC_MANDATORY = "NFR";
	private static final String OPT_NFC_OPTIONAL = "NFO";
	private static final String OPT_LOOKUP_EXPLODE_ON_START = "LEX";
	private static final String OPT_LOOKUP_NUMBER_INPUT = "LNI";
	private static final String OPT_LOOKUP_HTML_ROW_HEIGHT = "LHRH";
	/**
	 * Read as a double in metres with a decimal comma allowed; when absent there is no distance
	 * limit.
	 */
	private static final String OPT_MAPS_MAX_DISTANCE = "MMD";
	private static final String OPT_AMOUNT_FIELD = "AMT";
	private static final String OPT_ITEMS_REQUIRED_MULTI_ACQ = "AIRM";
	private static final String OPT_ITEMS_TOP_MULTI_ACQ = "AITM";
	private static final String OPT_TGA_ITEMS_SINGLE_SELECT = "AISS";
	private static final String OPT_HTML_BLACK_LIST_URL = "HBL";
	private static final String OPT_HTML_WHITE_LIST_URL = "HWL";
	private static final String OPT_HTML_NAVIGATION_BAR = "HNB";
	private static final String OPT_PAYMENT_LOOKUP_IDD = "PLI";
	private static final String OPT_PAYMENT_REQUIRED_OK = "PRO";
	private static final String OPT_SUMMARY_HEADER = "SUMH";
	private static final String OPT_SUMMARY_FOOTER = "SUMFT";
	private static final String OPT_SUMMARY_HEADER_OMITTED = "SUMHO";
	private static final String OPT_SUMMARY_HIDE_GOTO = "SUMNG";

	/** Macro type of each type (tipo): the panel family the question is shown with. */
	private static final HashMap<Integer, Integer> MACRO_TIPO = new HashMap<Integer, Integer>();
	static {
		// Runs once at class load, before any getMacroTipo call; MACRO_TIPO is declared above this
		// block, which it must be, as static initializers run in text order.
		macro(10001, 1, 2);                              // closed answers (radio, check)
		macro(10002, 3, 4, 5, 6, 7, 8, 30, 49, 63);      // text, number, date/time, message, payment
		macro(10003, 9, 10, 11);                         // grid
		macro(10004, 13, 14);                            // signature, drawing
		macro(10005, 15, 17);                            // photo, file upload
		macro(10006, 125, 126);                          // lookup with search panel
		macro(10007, 12, 121, 18, 134);                  // lookup, calendar, lookup payment
		macro(10008, 1270, 1280, 1290, 1300, 1310, 1320, 1330); // lookup grid with search panel
		macro(10009, 127, 128, 129, 130, 131, 132, 133); // lookup grid
		macro(10010, 16, 161);                           // lookup with acquisition fields
		macro(10011, 50);                                // puppet (condition only, no screen)
		macro(10012, 60);                                // summary
		macro(10013, 20);                                // acquisition fields
		macro(10015, 190);                               // lookup html
		macro(10016, 19);                                // html
	}

	/**
	 * A tipo passed twice keeps the macro type of its last call, since HashMap.put replaces; each
	 * tipo appears once in the block above, so the table has no overlap.
	 */
	private static void macro(int macroTipo, int... tipi) {
		for (int tipo : tipi) MACRO_TIPO.put(tipo, macroTipo);
	}

	// Server fields
	private int idq;
	private int idd;
	private String desc;
	/**
	 * Key into MACRO_TIPO; a tipo missing there gives macro type 0.
	 */
	private int tipo;
	private int idri;
	private int qorder;
	private String valdef;
	private int required;
	private String condizioneval;
	/**
	 * May be null; every option reader checks that first and then answers as if no token were
	 * present.
	 */
	private String condizione;
	private String condizionep1;
	private String condizionep2;
	private String azione;
	private String azioneelse;
	/**
	 * Also read by getIdgrAcq as a number, so for acquisition questions it has to hold digits or
	 * the group reads as 0.
	 */
	private String azionep1;
	private String azionep2;
	private String azioneelsep1;
	private String azioneelsep2;
	/**
	 * Read trimmed as the lookup table name; custom2 is read the same way as the alternative
	 * table.
	 */
	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;

	// Data collection state
	private int idgr;
	/**
	 * Set from desc once in the constructor and never reassigned, so setDesc and setTitle leave it
	 * unchanged.
	 */
	private String originalDesc;
	private ArrayList<AnswerItem> availableAnswerItems = null;
	private ArrayList<TabGenAcq> availableTabGenAcq = null;
	/**
	 * An empty value means no forced value, so setting "" turns the forcing off.
	 */
	private String forcedReferenceValue = "";
	private String lastReferenceValueUsed = "";
	/**
	 * A file path stored after the PDF is made; whether one is wanted comes from the SPDF token
	 * instead.
	 */
	private String summaryPDF = "";

	/**
	 * An empty question, used where a summary row needs one without a question behind it.
	 */
	public Question() {
		// With condizione "" every option reader returns its default, and tipo 0 is not in
		// MACRO_TIPO, so getMacroTipo gives 0.
		this(0, 0, "", 0, 0, 0, "", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
	}

	/**
	 * An empty question with only a description (e.g. the label of a summary's unique id row).
	 */
	public Question(String desc) {
		// desc also becomes originalDesc, through the full constructor.
		this(0, 0, desc, 0, 0, 0, "", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
	}

	/**
	 * Parameter order as the DAO and the sync code pass them: keys, description, type, items list,
	 * order, default value, required, the condition and action fields, then custom1..custom5.
	 */
	public Question(int idq,
			int idd,
			String desc,
			int tipo,
			int idri,
			int qorder,
			String valdef,
			int required,
			String condizioneval,
			String condizione,
			String condizionep1,
			String condizionep2,
			String azione,
			String azioneelse,
			String azionep1,
			String azionep2,
			String azioneelsep1,
			String azioneelsep2,
			String custom1,
			String custom2,
			String custom3,
			String custom4,
			String custom5) {
		// Twenty-three positional values, mostly String, so two swapped arguments still compile
		// and land in the wrong fields; keep the order above.
		this.idq = idq;
		this.idd = idd;
		this.desc = desc;
		this.tipo = tipo;
		this.idri = idri;
		this.qorder = qorder;
		this.valdef = valdef;
		this.required = required;
		this.condizioneval = condizioneval;
		this.condizione = condizione;
		this.condizionep1 = condizionep1;
		this.condizionep2 = condizionep2;
		this.azione = azione;
		this.azioneelse = azioneelse;
		this.azionep1 = azionep1;
		this.azionep2 = azionep2;
		this.azioneelsep1 = azioneelsep1;
		this.azioneelsep2 = azioneelsep2;
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		// Snapshot taken last, after desc is set; later changes to desc do not reach it.
		this.originalDesc = desc;
	}

	//-----------------------------------------------------
	//---	Server fields
	//-----------------------------------------------------

	public int getIdq() { return idq; }
	/**
	 * Server getters apply no defaults and return fields as stored, nulls included, unlike several
	 * readers further down.
	 */
	public int getIdd() { return idd; }
	public String getDesc() { return desc; }
	public int getTipo() { return tipo; }
	public int getIdri() { return idri; }
	public int getQorder() { return qorder; }
	public String getValdef() { return valdef; }
	public int getRequired() { return required; }
	public String getCondizioneval() { return condizioneval; }
	public String getCondizione() { return condizione; }
	public String getCondizionep1() { return condizionep1; }
	public String getCondizionep2() { return condizionep2; }
	public String getAzione() { return azione; }
	public String getAzioneelse() { return azioneelse; }
	public String getAzionep1() { return azionep1; }
	public String getAzionep2() { return azionep2; }
	public String getAzioneelsep1() { return azioneelsep1; }
	public String getAzioneelsep2() { return azioneelsep2; }
	public String getCustom1() { return custom1; }
	public String getCustom2() { return custom2; }
	public String getCustom3() { return custom3; }
	public String getCustom4() { return custom4; }
	public String getCustom5() { return custom5; }

	/**
	 * Changes only the shown text; getOriginalDesc keeps returning the constructor value.
	 */
	public void setDesc(String desc) { this.desc = desc; }

	/** The form title shown for the question; it is its description. */
	public void setTitle(String title) { this.desc = title; }

	/** The description as stored, before any change made during the collection. */
	public String getOriginalDesc() { return originalDesc != null ? originalDesc : ""; }

	/**
	 * Takes effect on the next option read: nothing derived from condizione is cached, so no other
	 * state has to be refreshed here.
	 */
	public void setCondizione(String condizione) { this.condizione = condizione; }

	/** Macro type of {@link #getTipo()}, 0 for an unknown type. */
	public int getMacroTipo() {
		// tipo is boxed for the lookup: 121 gives 10007, while a type not in the table, such as
		// 999, gives null and so 0.
		Integer macroTipo = MACRO_TIPO.get(tipo);
		return macroTipo != null ? macroTipo : 0;
	}

	//-----------------------------------------------------
	//---	Data collection state
	//-----------------------------------------------------

	public int getIdgr() { return idgr; }
	/**
	 * Selects the answers group that persistence() keys on; change it before reading or writing
	 * that group's answers, since each call reads idgr afresh.
	 */
	public void setIdgr(int idgr) { this.idgr = idgr; }

	/** Null until loaded for the collection (then possibly empty). */
	public ArrayList<AnswerItem> getAvailableAnswerItems() { return availableAnswerItems; }
	/**
	 * Stores the list reference as given; later changes to that list show through the getter.
	 */
	public void setAvailaAnswerItems(ArrayList<AnswerItem> availableAnswerItems) { this.availableAnswerItems = availableAnswerItems; }

	/** Null until loaded for the collection (then possibly empty). */
	public ArrayList<TabGenAcq> getAvailableTabGenAcq() { return availableTabGenAcq; }
	public void setAvailableTabGenAcq(ArrayList<TabGenAcq> availableTabGenAcq) { this.availableTabGenAcq = availableTabGenAcq; }

	/** The group of the acquisition fields (azionep1), 0 when not a number. */
	public int getIdgrAcq() { return NumberUtils.convertStringToInteger(azionep1, 0); }

	/** A reference value set by a script, used instead of the one of the referenced questions. */
	public boolean isForcedReferenceValue() { return forcedReferenceValue != null && !forcedReferenceValue.isEmpty(); }
	/**
	 * A null set through the setter reads back as "" here and as false in isForcedReferenceValue.
	 */
	public String getForcedReferenceValue() { return forcedReferenceValue != null ? forcedReferenceValue : ""; }
	public void setForcedReferenceValue(String forcedReferenceValue) { this.forcedReferenceValue = forcedReferenceValue; }

	/** The reference value the answer was stored with. */
	public String getLastRefereceValueUsed() { return lastReferenceValueUsed != null ? lastReferenceValueUsed : ""; }
	public void setLastRefereceValueUsed(String lastReferenceValueUsed) { this.lastReferenceValueUsed = lastReferenceValueUsed; }

	/** True when the question produces a PDF of the summary ("|SPDF|"). */
	public boolean isSummaryPDF() { return hasOption(OPT_SUMMARY_PDF); }

	/** The path of the summary PDF produced for this question. */
	public void setSummaryPDF(String summaryPDF) { this.summaryPDF = summaryPDF; }
	public String getSummaryPDF() { return summaryPDF != null ? summaryPDF : ""; }

	//-----------------------------------------------------
	//---	Answers (kept in dcpersistence)
	//-----------------------------------------------------

	private QuestionPersitence persistence() {
		// A new object per call, built from this question's current idq, idd and idgr, so the
		// group used is whatever idgr holds at that moment.
		return new QuestionPersitence(this);
	}

	/** The answer given in the current answers group, or null. */
	public Answer getAnswer() { return persistence().getAnswer(); }
	/**
	 * Each of these calls builds its own persistence object; a get followed by a set reaches the
	 * same stored entry only while idgr stays unchanged in between.
	 */
	public void setAnswer(Answer answer) { persistence().setAnswer(answer); }

	/** Never null. */
	public ArrayList<AnswerExt> getListOfAnswersExt() { return persistence().getListOfAnswersExt(); }
	public void setListOfAnswersExt(ArrayList<AnswerExt> listOfAnswersExt) { persistence().setListOfAnswersExt(listOfAnswersExt); }

	/** Never null. */
	public ArrayList<AnswerExtra> getListOfExtraValueAnswersExtra() { return persistence().getListOfExtraValueAnswersExtra(); }
	public void setListOfExtraValueAnswersExtra(ArrayList<AnswerExtra> list) { persistence().setListOfExtraValueAnswersExtra(list); }

	public ArrayList<AnswerExtraMedia> getListOfExtraValueAnswersExtraMedia() { return persistence().getListOfExtraValueAnswersExtraMedia(); }
	public void setListOfExtraValueAnswersExtraMedia(ArrayList<AnswerExtraMedia> list) { persistence().setListOfExtraValueAnswersExtraMedia(list); }

	/** The local paths of the media files attached to the answer, in order. */
	public ArrayList<String> getMediaPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		// A null media list gives an empty result, so the return is never null.
		ArrayList<AnswerExtraMedia> medias = getListOfExtraValueAnswersExtraMedia();
		if (medias != null) {
			// One entry per media, in list order, holding whatever getLocalPath returns.
			for (AnswerExtraMedia media : medias) paths.add(media.getLocalPath());
		}
		return paths;
	}

	/**
	 * Summary rows go through the same per-call persistence as the answer, so they follow idgr
	 * too.
	 */
	public ArrayList<AppDataCollectionSummary.SummaryRow> getSummaryRow() { return persistence().getSummaryRow(); }
	public void setSummaryRow(ArrayList<AppDataCollectionSummary.SummaryRow> summaryRow) { persistence().setSummaryRow(summaryRow); }

	/** Never null. */
	public HashMap<String, String> getExtraInfo() { return persistence().getExtraInfo(); }

	/** Adds (or replaces) one extra info value of the answer. */
	public void addExtraInfo(String key, String value) {
		// One persistence object serves the read and the write, so both use the same keys.
		QuestionPersitence persistence = persistence();
		HashMap<String, String> extraInfo = persistence.getExtraInfo();
		extraInfo.put(key, value);
		// Hands the changed map back so it is stored under the question's key.
		persistence.setExtraInfo(extraInfo);
	}

	/**
	 * Clears the answer of answers group idgr with its ext, extra, media values and summary rows;
	 * with clearExtraInfo also the extra info.
	 */
	public void clearAnswerValue(int idgr, boolean clearExtraInfo) {
		// Set first because persistence() reads idgr; the question then stays on this group after
		// the clear.
		this.idgr = idgr;
		QuestionPersitence persistence = persistence();
		persistence.setAnswer(null);
		persistence.clearPersistence();
		// Without the flag the group's extra info is kept, so a caller can reset the answer yet
		// keep values added through addExtraInfo.
		if (clearExtraInfo) persistence.clearExtraInfo();
	}

	//-----------------------------------------------------
	//---	Options (condizione tokens)
	//-----------------------------------------------------

	/** True when condizione holds the token bare ("|RO|") or with a value ("|RO:...|"). */
	private boolean hasOption(String name) {
		// The match needs '|' before the name and '|' or ':' right after, so "|RO|AN|" has RO,
		// "|RMAX:10|" has RMAX but not RM, and "RO|AN|" with no leading '|' has no RO.
		return condizione != null && (condizione.contains("|" + name + "|") || condizione.contains("|" + name + ":"));
	}

	/** The value of "|name:value|", or "" when absent or bare. */
	private String getOption(String name) {
		if (condizione == null) return "";
		// First match only; a valued token written twice gives the first value.
		int inipos = condizione.indexOf("|" + name + ":");
		if (inipos < 0) return "";
		// Skips the '|', the name and the ':': for "|RMAX:10|" inipos goes from 0 to 0 + 4 + 2 =
		// 6.
		inipos = inipos + name.length() + 2;
		int endpos = condizione.indexOf("|", inipos);
		// The value ends at the next '|', so it cannot contain one; "|RMAX:10|" gives "10", and an
		// unterminated "|LSF:3" gives "3" from the rest of the string.
		return (endpos >= 0) ? condizione.substring(inipos, endpos).trim() : condizione.substring(inipos).trim();
	}

	private int getIntOption(String name, int defValue) {
		String value = getOption(name);
		// An empty value, as in bare "|MINC|" or "|MINC:|", returns defValue without parsing;
		// otherwise defValue is passed on to NumberUtils too.
		return value.isEmpty() ? defValue : NumberUtils.convertStringToInteger(value, defValue);
	}

	private double getDoubleOption(String name, double defValue) {
		String value = getOption(name);
		if (value.isEmpty()) return defValue;
		try {
			// A decimal comma is accepted: "|RMIN:2,5|" reads as 2.5.
			return Double.parseDouble(value.replace(',', '.'));
		} catch (NumberFormatException e) {
			// An unreadable number, e.g. "|RMAX:abc|", gives the default rather than an exception.
			return defValue;
		}
	}

	/**
	 * separators is a set of single characters, not a string to match: ",;" splits on either.
	 */
	private ArrayList<String> getListOption(String name, String separators) {
		ArrayList<String> list = new ArrayList<String>();
		// An absent option gives "", which yields no tokens and so an empty list, never null.
		StringTokenizer st = new StringTokenizer(getOption(name), separators);
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			// Parts left blank after trim are dropped, e.g. "a; ;b" split on ';' gives [a, b].
			if (!token.isEmpty()) list.add(token);
		}
		return list;
	}

	/** A single-form question is not a step of the sequence: it opens on its own as a dialog. */
	public boolean isASingleForm() { return hasOption(OPT_SINGLE_FORM); }

	public boolean isReadOnly() { return hasOption(OPT_READ_ONLY); }

	public boolean isAutoNext() { return hasOption(OPT_AUTO_NEXT); }

	public boolean isStopBack() { return hasOption(OPT_STOP_BACK); }

	public boolean isStopNext() { return hasOption(OPT_STOP_NEXT); }

	/** 0 means no limit. */
	public int getMinChars() { return getIntOption(OPT_MIN_CHARS, 0); }

	/** 0 means no limit. */
	public int getMaxChars() { return getIntOption(OPT_MAX_CHARS, 0); }

	/** -Double.MAX_VALUE when no minimum is set. */
	public double getRangeMin() { return getDoubleOption(OPT_RANGE_MIN, -1 * Double.MAX_VALUE); }

	/** Double.MAX_VALUE when no maximum is set. */
	public double getRangeMax() { return getDoubleOption(OPT_RANGE_MAX, Double.MAX_VALUE); }

	/** The question text is shown unless "|HQT|" hides it. */
	public boolean isShowQuestionText() { return !hasOption(OPT_HIDE_QUESTION_TEXT); }

	public boolean isShowQuestionImageHeader() { return hasOption(OPT_QUESTION_IMAGE_HEADER); }

	/** The header image of "|QHI:{json}|", or null when absent or not valid. */
	public QImageHeader getQuestionImageHeader() {
		try {
			// A new Gson per call; parse errors from a malformed value are caught below and turned
			// into null.
			return new Gson().fromJson(getOption(OPT_QUESTION_IMAGE_HEADER), QImageHeader.class);
		} catch (Exception e) {
			// Logs the raw value so a bad header spec can be found in the debug log.
			Logger.d("Question.getQuestionImageHeader invalid json: " + getOption(OPT_QUESTION_IMAGE_HEADER));
			return null;
		}
	}

	/** The colour of "|BGC:#RRGGBB|", 0 when absent or not valid. */
	public int getBackgroundColor() {
		// Absent gives 0 at once, without calling parseColor.
		String color = getOption(OPT_BACKGROUND_COLOR);
		if (color.isEmpty()) return 0;
		try {
			// Android's parser takes forms such as "#RRGGBB" and "#AARRGGBB"; anything it rejects
			// throws and falls back to 0, the value of Color.TRANSPARENT.
			return Color.parseColor(color);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/** The theme of "|UIT:B|" with the specs of "|UITS:{json}|"; STANDARD when absent or unknown. */
	public QUiTheme getUiTheme() {
		QUiTheme.UiThemeName name = QUiTheme.UiThemeName.STANDARD;
		// Upper-cased so a lower-case value still matches an enum name.
		String value = getOption(OPT_UI_THEME).toUpperCase();
		for (QUiTheme.UiThemeName n : QUiTheme.UiThemeName.values()) {
			// No break: the loop keeps the last match, and as enum names are unique at most one
			// can match.
			if (n.name().equals(value)) name = n;
		}
		// The specs text is passed as read, "" when UITS is absent.
		return new QUiTheme(name, getOption(OPT_UI_THEME_SPECS));
	}

	/** Barcodes are read one after the other without closing the scanner ("|BSC|"). */
	public boolean isBarcodeBulkMode() { return hasOption(OPT_BARCODE_BULK_MODE); }

	//-----------------------------------------------------
	//---	Lookup options
	//-----------------------------------------------------

	/** The TabGen table the lookup reads (custom1). */
	public String getLookupTableName() { return custom1 != null ? custom1.trim() : ""; }

	/** A second TabGen table read with the first (custom2), "" when none. */
	public String getLookupAlternativeTableName() { return custom2 != null ? custom2.trim() : ""; }

	/** A single-record lookup shown on a map ("|LMAP|"). */
	public boolean isSingleLookupMapsPresentation() { return hasOption(OPT_LOOKUP_MAPS); }

	/** The TabGen field searched ("|LSF:n|"), val01 by default. */
	public int getLookupSearchFieldIndex() { return getIntOption(OPT_LOOKUP_SEARCH_FIELD, 1); }

	/** The TabGen field the list is sorted on ("|LOF:n|"), val01 by default. */
	public int getLookupOrderFieldIndex() { return getIntOption(OPT_LOOKUP_ORDER_FIELD, 1); }

	/** Descending with "|LOD|", ascending otherwise. */
	public LookupOrderType getLookupOrderType() { return hasOption(OPT_LOOKUP_ORDER_DESC) ? LookupOrderType.DESC : LookupOrderType.ASC; }

	/**
	 * "" when LFLT is absent or bare; the three string options here share that rule.
	 */
	public String getLookupSearchFilter() { return getOption(OPT_LOOKUP_SEARCH_FILTER); }

	public String getLookupFormattedValView() { return getOption(OPT_LOOKUP_FORMATTED_VIEW); }

	public String getLookupSortTitle() { return getOption(OPT_LOOKUP_SORT_TITLE); }

	/** The row buttons of "|LDBT:[json]|", or null when absent or not valid. */
	public QLookupListButton[] getLookupListButtons() {
		String value = getOption(OPT_LOOKUP_BUTTONS);
		// A bare "|LDBT|" also lands here, as it has no value, so it too gives null.
		if (value.isEmpty()) return null;
		try {
			return new Gson().fromJson(value, QLookupListButton[].class);
		} catch (Exception e) {
			return null;
		}
	}

	/** The letter thumbnail of the list rows: "|LDLT|" with defaults, "|LDLT:{json}|"; else null. */
	public QLookupListThumbnail getLookupUseDefaultListThumbnail() {
		if (!hasOption(OPT_LOOKUP_THUMBNAIL)) return null;
		String value = getOption(OPT_LOOKUP_THUMBNAIL);
		QLookupListThumbnail thumbnail = null;
		try {
			// Only a non-empty value is parsed, so bare "|LDLT|" skips Gson and takes the
			// defaults.
			if (!value.isEmpty()) thumbnail = new Gson().fromJson(value, QLookupListThumbnail.class);
		} catch (Exception e) {
			Logger.d("Question.getLookupUseDefaultListThumbnail invalid json: " + value);
		}
		// Invalid JSON is logged above and, like a bare token, ends with the default thumbnail.
		return thumbnail != null ? thumbnail : new QLookupListThumbnail();
	}

	/**
	 * The lookup is filtered by the answer of other lookup questions: "|REF:12;15-3|" lists the
	 * referenced question idd, each optionally with the TabGen field (-n) holding the reference.
	 */
	public boolean isReferenced() { return !getListOption(OPT_REFERENCE, ";").isEmpty(); }

	public ArrayList<Integer> getReferenceLookupQuestionId() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// For "|REF:12;15-3|" the parts are "12" and "15-3", giving ids [12, 15]; the text before
		// '-' is the id.
		for (String ref : getListOption(OPT_REFERENCE, ";")) {
			// indexOf finds the first '-', so in "15-3-4" the id is 15 and the field text "3-4".
			int sep = ref.indexOf('-');
			// 0 is the fallback passed to NumberUtils for an id that is not a number, as in "x-2".
			list.add(NumberUtils.convertStringToInteger(sep >= 0 ? ref.substring(0, sep) : ref, 0));
		}
		return list;
	}

	public ArrayList<String> getReferenceLookupTabgenValRef() {
		ArrayList<String> list = new ArrayList<String>();
		// Same parts as getReferenceLookupQuestionId in the same order, so index i in both lists
		// describes the same reference; "12" gives "" and "15-3" gives "3".
		for (String ref : getListOption(OPT_REFERENCE, ";")) {
			int sep = ref.indexOf('-');
			list.add(sep >= 0 ? ref.substring(sep + 1).trim() : "");
		}
		return list;
	}

	//-----------------------------------------------------
	//---	Summary options
	//-----------------------------------------------------

	public boolean isSummaryPresent() { return hasOption(OPT_SUMMARY); }

	/** The TabGen fields shown in the summary ("|SUMF:1,3|"). */
	public ArrayList<Integer> getSummaryTabGenFields() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Both ',' and ';' split, so "|SUMF:1,3;5|" gives [1, 3, 5].
		for (String idx : getListOption(OPT_SUMMARY_FIELDS, ",;")) list.add(NumberUtils.convertStringToInteger(idx, 0));
		return list;
	}

	/** A summary question that prints a unique id row labelled by "|SUID:label|". */
	public boolean isSummaryUniqueID() { return hasOption(OPT_SUMMARY_UNIQUE_ID); }

	/**
	 * Bare "|SUID|" still makes isSummaryUniqueID true but gives an empty label here.
	 */
	public String getSummaryUniqueIDLabel() { return getOption(OPT_SUMMARY_UNIQUE_ID); }

	//-----------------------------------------------------
	//---	Calendar options
	//-----------------------------------------------------

	/** The TabGen table of the calendar's events ("|CET:name|"), "" when none. */
	public String getCalendarEventsTableName() { return getOption(OPT_CALENDAR_TABLE); }

	/** The events table, not the answer's items, is the reference of other questions ("|CETM|"). */
	public boolean isCalendarEventTableIsMaster() { return hasOption(OPT_CALENDAR_TABLE_MASTER); }

	/** All stored events with "|CEVA|", otherwise only those of this question. */
	public CalendarEventVisibility getCalendarEventVisibility() { return hasOption(OPT_CALENDAR_EVENTS_ALL) ? CalendarEventVisibility.ALL : CalendarEventVisibility.QUESTION; }

	public boolean isCalendarEventsUnselectable() { return hasOption(OPT_CALENDAR_UNSELECTABLE); }

	public boolean isCalendarLockMonth() { return hasOption(OPT_CALENDAR_LOCK_MONTH); }

	/** "|CIDT:n|": 0 nothing, 1 lookup only (default), 2 free only, 3 lookup and free. */
	public CalendarItemDefType getCalendarItemDefType() {
		// Default 1 when absent: "|CIDT:2|" gives FREE_ONLY, while an absent token or an unlisted
		// number such as 7 gives LOOKUP_ONLY.
		switch (getIntOption(OPT_CALENDAR_ITEM_DEF, 1)) {
			case 0: return CalendarItemDefType.NOTHING;
			case 2: return CalendarItemDefType.FREE_ONLY;
			case 3: return CalendarItemDefType.LOOKUP_AND_FREE;
			default: return CalendarItemDefType.LOOKUP_ONLY;
		}
	}

	public String getCalendarAnswerItemsTitle() { return getOption(OPT_CALENDAR_ITEMS_TITLE); }

	public boolean isCalendarAnswerItemsRequired() { return hasOption(OPT_CALENDAR_ITEMS_REQUIRED); }

	public CalendarAnswerItemsType getCalendarAnswerItemsType() { return hasOption(OPT_CALENDAR_ITEMS_MULTI) ? CalendarAnswerItemsType.MULTI : CalendarAnswerItemsType.SINGLE; }

	//-----------------------------------------------------
	//---	Acquisition options (barcode, nfc, maps, photo)
	//-----------------------------------------------------

	public boolean isKdcBarcodeAcquireMandatory() { return hasOption(OPT_KDC_BARCODE_MANDATORY); }

	/**
	 * Read independently of the mandatory token; if condizione holds both, both getters return
	 * true and nothing here ranks them.
	 */
	public boolean isKdcBarcodeAcquireOptional() { return hasOption(OPT_KDC_BARCODE_OPTIONAL); }

	/** The camera reads the barcode when the KDC reader is not available ("|KUC|"). */
	public boolean useCameraIfKdcIsNotAvailable() { return hasOption(OPT_KDC_USE_CAMERA); }

	public boolean isCameraBarcodeAcquireMandatory() { return hasOption(OPT_CAMERA_BARCODE_MANDATORY); }

	public boolean isCameraBarcodeAcquireOptional() { return hasOption(OPT_CAMERA_BARCODE_OPTIONAL); }

	public boolean isIntegratedBarcodeAcquireMandatory() { return hasOption(OPT_INTEGRATED_BARCODE_MANDATORY); }

	/** The field is cleared when the question is entered ("|CF|"). */
	public boolean isClearOnEnter() { return hasOption(OPT_CLEAR_ON_ENTER); }

	/** The typed value is hidden, as for a password ("|MSK|"). */
	public boolean isMasked() { return hasOption(OPT_MASKED); }

	/** The acquisition (camera, scanner) starts as soon as the question is shown ("|AAS|"). */
	public boolean isAcquireAutostart() { return hasOption(OPT_ACQUIRE_AUTOSTART); }

	public boolean isPhotoPickFromGallery() { return hasOption(OPT_PHOTO_FROM_GALLERY); }

	/** One photo when no limit is set (the photo panel takes none past the limit). */
	public int getMaxPhotoCount() { return getIntOption(OPT_MAX_PHOTO, 1); }

	/**
	 * Mandatory and optional are separate tokens read on their own, as for the NFC and barcode
	 * pairs.
	 */
	public boolean isMapsAddressAcquireObligatory() { return hasOption(OPT_MAPS_ADDRESS_MANDATORY); }

	public boolean isMapsAddressAcquireOptional() { return hasOption(OPT_MAPS_ADDRESS_OPTIONAL); }

	public boolean isNfcAcquireObligatory() { return hasOption(OPT_NFC_MANDATORY); }

	public boolean isNfcAcquireOptional() { return hasOption(OPT_NFC_OPTIONAL); }

	public boolean isLookupExplodeOnStart() { return hasOption(OPT_LOOKUP_EXPLODE_ON_START); }

	/** The lookup search field takes numbers ("|LNI|"). */
	public boolean isLookupNumberInputType() { return hasOption(OPT_LOOKUP_NUMBER_INPUT); }

	/** Row height of a lookup html list ("|LHRH:n|"), 0 for the default. */
	public int getLookupHtmlRowHeight() { return getIntOption(OPT_LOOKUP_HTML_ROW_HEIGHT, 0); }

	/** Records farther than this from the reference point are not marked on the map ("|MMD:n|"). */
	public double getMapsPresentationMaxDistanceMeters() { return getDoubleOption(OPT_MAPS_MAX_DISTANCE, Double.MAX_VALUE); }

	/** A TabGen field holds an amount ("|AMT|"), so totals are shown. */
	public boolean isAmountFieldPresent() { return hasOption(OPT_AMOUNT_FIELD); }

	public boolean isAnswerItemsRequiredInMultiAcq() { return hasOption(OPT_ITEMS_REQUIRED_MULTI_ACQ); }

	public boolean isAnswerItemsTopInMultiAcq() { return hasOption(OPT_ITEMS_TOP_MULTI_ACQ); }

	public boolean isTgaAnswerItemsSingleSelect() { return hasOption(OPT_TGA_ITEMS_SINGLE_SELECT); }

	//-----------------------------------------------------
	//---	Html and payment options
	//-----------------------------------------------------

	/** The page an html question loads instead of its own content ("|LEU:url|"), "" for none. */
	public String getHtmlExternalUrl() { return getOption(OPT_HTML_EXTERNAL_URL); }

	/**
	 * URLs are split on ';' and end at the next '|', so neither character can appear inside one;
	 * absent gives an empty list.
	 */
	public ArrayList<String> getHtmlBlackListOverrideUrl() { return getListOption(OPT_HTML_BLACK_LIST_URL, ";"); }

	/**
	 * Same splitting as the black list, on the HWL token.
	 */
	public ArrayList<String> getHtmlWhileListOverrideUrl() { return getListOption(OPT_HTML_WHITE_LIST_URL, ";"); }

	public boolean isHtmlShowNavigationBar() { return hasOption(OPT_HTML_NAVIGATION_BAR); }

	/** The lookup question whose records give the amount to pay ("|PLI:idd|"), 0 for none. */
	public int getIddOfLookupForPayment() { return getIntOption(OPT_PAYMENT_LOOKUP_IDD, 0); }

	/** The question can only be left after a successful payment ("|PRO|"). */
	public boolean isPaymentRequiredOk() { return hasOption(OPT_PAYMENT_REQUIRED_OK); }

	//-----------------------------------------------------
	//---	More summary options
	//-----------------------------------------------------

	public String getSummaryHeader() { return getOption(OPT_SUMMARY_HEADER); }

	/**
	 * Header and footer are "" when their tokens are absent or bare.
	 */
	public String getSummaryFooter() { return getOption(OPT_SUMMARY_FOOTER); }

	/** The question's header row is left out of the summary ("|SUMHO|"). */
	public boolean isHeaderOmittedInSummary() { return hasOption(OPT_SUMMARY_HEADER_OMITTED); }

	/** The summary row has no button to go back to the question ("|SUMNG|"). */
	public boolean isHideGotoInSummary() { return hasOption(OPT_SUMMARY_HIDE_GOTO); }

	@Override
	public String toString() {
		// Prints only keys, type and description; it never calls persistence(), so logging a
		// question does not touch the stored answers.
		return "Question [idq=" + idq + ", idd=" + idd + ", idgr=" + idgr + ", tipo=" + tipo + ", desc=" + desc + "]";
	}
}
