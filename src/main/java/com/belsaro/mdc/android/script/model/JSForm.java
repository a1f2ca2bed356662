/*
 * Mirrors one form question for script use: the Question constructor copies its scalar settings,
 * then wraps each available TabGenAcq, AnswerItem, answer, extended answer, extra answer and extra
 * media answer in the matching JS model. The no-argument constructor leaves every list and the
 * value null, whereas the Question constructor always creates the five lists, empty when the
 * question has none. getScript does not describe the instance; it emits two lookup tables,
 * FORM_TYPE for question type codes and FORM_FLAGS for the flag constants declared here.
 */
package com.belsaro.mdc.android.script.model;

import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerExtra;
import com.belsaro.mdc.android.model.AnswerExtraMedia;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGenAcq;

import java.util.ArrayList;

public class JSForm extends AJSModel {

	/**
	 * These values must stay equal to the FORM_FLAGS entries emitted by getScript, because script
	 * code sees only those numbers; nothing in the code ties the two together.
	 */
	public static final int FORM_FLAG_KDC_MANDATORY					= 110;
	public static final int FORM_FLAG_KDC_OPTIONAL					= 111;
	public static final int FORM_FLAG_USE_CAMERA_IF_KDC_UNAVAILABLE	= 112;
	public static final int FORM_FLAG_BARCODE_CAMERA_MANDATORY		= 120;
	public static final int FORM_FLAG_BARCODE_CAMERA_OPTIONAL		= 121;
	public static final int FORM_FLAG_BARCODE_CAMERA_FRONT			= 123;
	public static final int FORM_FLAG_BARCODE_INTERNAL_MANDATORY	= 130;
	public static final int FORM_FLAG_LOAD_EXTERNAL_URL				= 140;

	public int			idq;
	public int			idd;
	public String		descr;
	public String		defaultValue;
	public int			idri;
	public int			orderPosition;
	public boolean		isMandatory;
	/**
	 * Copied from question.getTipo() as a raw number, with no check against the FORM_TYPE table.
	 */
	public int			type;
	public String		lookupTableName;
	public String		lookupTableNameAlternative;
	public boolean		isReadOnly;
	public boolean		isAutoNext;
	public boolean		isStopBack;
	public boolean		isStopNext;
	public double		minValue;
	public double		maxValue;
	public int			minChars;
	public int			maxChars;

	public ArrayList<JSTabGenAcq> 		listOfTabGenAcq;
	public ArrayList<JSItem>			listOfItem;
	public JSFormValue					value;
	public ArrayList<JSFormValueExt> 	listofvaluesext;
	public ArrayList<JSFormValueExtra> 	listofvaluesextra;
	public ArrayList<JSFormValueExtraMedia> listofvaluesextramedia;

	/**
	 * Leaves every list and the value null, so code reading a JSForm built this way must check for
	 * null before iterating.
	 */
	public JSForm() {
		idq							= 0;
		idd							= 0;
		descr						= "";
		defaultValue				= "";
		idri						= 0;
		orderPosition				= 0;
		isMandatory					= false;
		type						= 0;
		lookupTableName				= "";
		lookupTableNameAlternative	= "";
		isReadOnly					= false;
		isAutoNext					= false;
		isStopBack					= false;
		isStopNext					= false;
		minValue					= 0;
		maxValue					= 0;
		minChars					= 0;
		maxChars					= 0;
		listOfTabGenAcq				= null;
		listOfItem 					= null;
		value  						= null;
		listofvaluesext  			= null;
		listofvaluesextra  			= null;
		listofvaluesextramedia  	= null;
	}

	/**
	 * Every field is first reset to the same defaults as the no-argument constructor, then
	 * overwritten from question below; a null question fails at the first getter.
	 */
	public JSForm(Question question) {
		idq 						= 0;
		idd 						= 0;
		descr 						= "";
		defaultValue 				= "";
		idri 						= 0;
		orderPosition 				= 0;
		isMandatory	 				= false;
		type 						= 0;
		lookupTableName 			= "";
		lookupTableNameAlternative 	= "";
		isReadOnly 					= false;
		isAutoNext		 			= false;
		isStopBack 					= false;
		isStopNext		 			= false;
		minValue 					= 0;
		maxValue 					= 0;
		minChars 					= 0;
		maxChars 					= 0;
		listOfTabGenAcq 			= null;
		listOfItem 					= null;
		value 		 				= null;
		listofvaluesext  			= null;
		listofvaluesextra  			= null;
		listofvaluesextramedia  	= null;

		// Metto i dati della domanda nell'oggetto
		idq 						= question.getIdq();
		
		idd 						= question.getIdd();
		descr 						= question.getDesc();
		defaultValue 				= question.getValdef();
		idri 						= question.getIdri();
		orderPosition 				= question.getQorder();
		// Any positive required value, such as 1 or 2, makes the question mandatory; zero or a
		// negative value does not.
		isMandatory	 				= question.getRequired()>0 ? true : false;
		type 						= question.getTipo();
		lookupTableName 			= question.getLookupTableName();
		lookupTableNameAlternative 	= question.getLookupAlternativeTableName();
		isReadOnly 					= question.isReadOnly();
		isAutoNext		 			= question.isAutoNext();
		isStopBack 					= question.isStopBack();
		isStopNext		 			= question.isStopNext();
		minValue 					= question.getRangeMin();
		maxValue 					= question.getRangeMax();
		minChars 					= question.getMinChars();
		maxChars 					= question.getMaxChars();

		// The list is created even when the question has no entries, so after this constructor it
		// is empty rather than null; the null and size checks only skip the loop.
		listOfTabGenAcq 			= new ArrayList<JSTabGenAcq>();
		if (question.getAvailableTabGenAcq()!=null && question.getAvailableTabGenAcq().size()>0) {
			for (TabGenAcq valTMP : question.getAvailableTabGenAcq()) {
				listOfTabGenAcq.add(new JSTabGenAcq(valTMP));
			}
		}

		listOfItem 					= new ArrayList<JSItem>();
		if (question.getAvailableAnswerItems()!=null && question.getAvailableAnswerItems().size()>0) {
			for (AnswerItem valTMP : question.getAvailableAnswerItems()) {
				listOfItem.add(new JSItem(valTMP));
			}
		}

		// value stays null when the question has no answer yet, unlike the lists, which are never
		// null after this constructor.
		value 		 				= null;
		if (question.getAnswer()!=null) {
			value = new JSFormValue(question.getAnswer());
		}

		// Extended answers keep the order the question returns them in; each JSFormValueExt also
		// copies its tabgen when present.
		listofvaluesext  			= new ArrayList<JSFormValueExt>();
		if (question.getListOfAnswersExt()!=null && question.getListOfAnswersExt().size()>0) {
			for (AnswerExt valExt : question.getListOfAnswersExt()) {
				listofvaluesext.add(new JSFormValueExt(valExt));
			}
		}
		// Extra values and extra media are wrapped the same way, one JS model per source entry,
		// with no filtering.
		listofvaluesextra  	= new ArrayList<JSFormValueExtra>();
		if (question.getListOfExtraValueAnswersExtra()!=null && question.getListOfExtraValueAnswersExtra().size()>0) {
			for (AnswerExtra valExtra : question.getListOfExtraValueAnswersExtra()) {
				listofvaluesextra.add(new JSFormValueExtra(valExtra));
			}
		}
		listofvaluesextramedia  	= new ArrayList<JSFormValueExtraMedia>();
		if (question.getListOfExtraValueAnswersExtraMedia()!=null && question.getListOfExtraValueAnswersExtraMedia().size()>0) {
			for (AnswerExtraMedia valExtra : question.getListOfExtraValueAnswersExtraMedia()) {
				listofvaluesextramedia.add(new JSFormValueExtraMedia(valExtra));
			}
		}
	}

	@Override
	public String getScript(){
		// Emits only fixed table definitions and reads no instance field, so the output is the
		// same for every JSForm.
		String script = "";
		script += "var FORM_TYPE = {\n";
		script += "      'TIPO_RISPOSTA_MULTIPLA' : 1,\n";
		script += "      'TIPO_RISPOSTA_SINGOLA' : 2,\n";
		script += "      'TIPO_RISPOSTA_TESTO' : 3,\n";
		script += "      'TIPO_RISPOSTA_INTERA' : 4,\n";
		script += "      'TIPO_RISPOSTA_DECIMALE' : 5,\n";
		script += "      'TIPO_RISPOSTA_TIME' : 6,\n";
		script += "      'TIPO_RISPOSTA_DATE' : 7,\n";
		script += "      'TIPO_RISPOSTA_DATE_TIME' : 8,\n";
		script += "      'TIPO_RISPOSTA_MEMO' : 30,\n";
		script += "      'TIPO_RISPOSTA_GRIGLIA_TESTUALE' : 9,\n";
		script += "      'TIPO_RISPOSTA_GRIGLIA_INTERA' : 10,\n";
		script += "      'TIPO_RISPOSTA_GRIGLIA_DECIMALE' : 11,\n";
		script += "      'TIPO_RISPOSTA_PAYMENT' : 63,\n";
		script += "      'TIPO_RISPOSTA_HTML' : 19,\n";
		script += "      'TIPO_RISPOSTA_ACQUISIZIONE_TABGENACQ' : 20,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_RICERCA_SINGOLA' : 12,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_RICERCA_MULTI' : 121,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_CHIUSA_MULTI' : 125,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_CHIUSA_SINGOLA' : 126,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_TESTUALE' : 127,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_INTERA' : 128,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_DECIMALE' : 129,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_MESSAGE' : 130,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_DATE' : 131,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_TIME' : 132,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_MEMO' : 133,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_PAYMENT' : 134,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ACQUISIZIONE_TABGENACQ' : 16,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_ACQUISIZIONE_TABGENACQ_FRM' : 161,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_CALENDARIO_SINGOLA' : 18,\n";
		script += "      'TIPO_RISPOSTA_LOOKUP_HTML' : 190,\n";
		script += "      'TIPO_RISPOSTA_SIGN' : 13,\n";
		script += "      'TIPO_RISPOSTA_FREEDRAW' : 14,\n";
		script += "      'TIPO_RISPOSTA_FOTO' : 15,\n";
		script += "      'TIPO_RISPOSTA_FILE_UPLOAD' : 17,\n";
		script += "      'TIPO_RISPOSTA_SUMMARY' : 48,\n";
		script += "      'TIPO_RISPOSTA_MESSAGGIO' : 49,\n";
		// The last entry has no trailing comma; an entry added after FUNZIONE needs a comma added
		// to this line.
		script += "      'TIPO_RISPOSTA_FUNZIONE' : 50\n";
		script += "};\n\n";

		// FORM_FLAGS is a separate table from FORM_TYPE, so one number can mean two things: 121 is
		// a lookup type in FORM_TYPE and the optional camera barcode flag here, and 130 likewise
		// appears in both.
		script += "var FORM_FLAGS = {\n";
		script += "      'FORM_FLAG_KDC_MANDATORY' : 110,\n";
		script += "      'FORM_FLAG_KDC_OPTIONAL' : 111,\n";
		script += "      'FORM_FLAG_USE_CAMERA_IF_KDC_UNAVAILABLE' : 112,\n";
		script += "      'FORM_FLAG_BARCODE_CAMERA_MANDATORY' : 120,\n";
		script += "      'FORM_FLAG_BARCODE_CAMERA_OPTIONAL' : 121,\n";
		script += "      'FORM_FLAG_BARCODE_CAMERA_FRONT' : 123,\n";
		script += "      'FORM_FLAG_BARCODE_INTERNAL_MANDATORY' : 130,\n";
		script += "      'FORM_FLAG_LOAD_EXTERNAL_URL' : 140\n";
		script += "};\n\n";

		return script;
	}
}
