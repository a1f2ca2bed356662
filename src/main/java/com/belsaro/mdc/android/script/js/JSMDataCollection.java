/*
 * Gives page scripts access to data-collection forms. Each call resolves a Question, usually the
 * current one through getCurrentFormIdd and _getQuestion, and then either serialises it to JSON or
 * changes its answer, extra-value lists, title, summary PDF or condition flags in place. Most
 * operations come in pairs, one taking an explicit idd and one for the current form, and the older
 * ones log a deprecation note before doing the same work. Status counts come from AppDb DAOs and
 * the send cache. Icons, timers, NFC and abort are not handled here but passed to the listener as
 * JSMEvents.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppCache;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerExtra;
import com.belsaro.mdc.android.model.AnswerExtraMedia;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.JSAppStatus;
import com.belsaro.mdc.android.script.model.JSForm;
import com.belsaro.mdc.android.script.model.JSFormValue;
import com.belsaro.mdc.android.script.model.JSFormValueExt;
import com.belsaro.mdc.android.script.model.JSFormValueExtra;
import com.belsaro.mdc.android.script.model.JSFormValueExtraMedia;

import java.util.ArrayList;
import java.util.HashMap;

public class JSMDataCollection extends AJSM {

	public JSMDataCollection(JSEvaluator jsEvaluator, FrmMdcApp activity, JSMEventListener jsmEventListener) {
		super(jsEvaluator, activity, jsmEventListener);
	}


	// Api javascript
	@JavascriptInterface
	public String getOriginForm(int idd) {
		// Unlike getForm, this reads the record through the questions DAO, keyed by idd and the
		// current questionnaire's idq, instead of using _getQuestion. Any failure, such as having
		// no current questionnaire, returns an empty string.
		String json = "";

		try {
			AppDataCollection appDataCollection = AppDataCollection.getInstance();
			int idq = appDataCollection.getCurrentQuestionnaire().getIdq();

			AppDb appDb = AppDb.getInstance();

			Question q = appDb.getDAOFactory().getDAOQuestions().getRecord(idd, idq);

			JSForm jsForm = new JSForm(q);
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			json = gson.toJson(jsForm);

		} catch (Exception e) {
			printJsExceprion(getName(), "getOriginForm(int idd)", e);
			Logger.e(e);
		}
		return json;
	}


    @JavascriptInterface
    public String getOriginCurrentForm() {
        // Takes the idd of the form the script is on and delegates to getOriginForm.
        int idd = getCurrentFormIdd();
        return getOriginForm(idd);
    }


    @JavascriptInterface
    public String getForm(int idd) {
        // The question lookup runs outside the try block, so only errors from building and
        // serialising the JSForm are caught. The resulting JSON is also written to the debug log.
        Question q = _getQuestion(idd);

		String json = "";
		try {
            JSForm jsForm = new JSForm(q);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            json = gson.toJson(jsForm);

            Logger.d(json);
        } catch (Exception e) {
            printJsExceprion(getName(), "getForm(int idd)", e);
            Logger.e(e);
        }

        return json;
    }


    @JavascriptInterface
    public String getCurrentForm() {
        int idd = getCurrentFormIdd();
        return getForm(idd);
    }




    @JavascriptInterface
    public void setFormDescription(int idd, String description) {
        // Logs a deprecation note on every call, then sets the description directly; an idd that
        // resolves to no question is silently ignored.
        printJsDeprecated(getName(), "setFormDescription(int idd, String description) Replaced by: setCurrentFormTitle(String title)");
        Question q = _getQuestion(idd);
        if (q != null) {
            q.setDesc(description);
        }
    }


	@JavascriptInterface
	@Deprecated
	public void setFormValue(int idd, String jsonJSValue) {
		// If the question has no Answer yet, one is created for the current idgr with an empty
		// value and time, so the first write to a form creates its answer. Both fields are trimmed
		// before storing, and the Answer is always set back on the question.
		printJsDeprecated(getName(), "setFormValue(int idd, String jsonJSValue) Replaced by: setCurrentFormValue(String jsonJSValue)");
		Question q = _getQuestion(idd);
		if (q != null) {
			Answer a = q.getAnswer();
			if (a == null) {
				AppDataCollection appDataCollection = AppDataCollection.getInstance();
				a = new Answer(q.getIdq(), appDataCollection.getCurrentIdgr(), q.getIdd(), "", "");
			}
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			JSFormValue jsFormValue = gson.fromJson(jsonJSValue, JSFormValue.class);
			String value = StringUtils.trim(jsFormValue.value);
			String dttime = StringUtils.trim(jsFormValue.dttime);

			a.setVal(value);
			a.setDttime(dttime);

			Logger.d("setFormValue:(" + q.getIdd() + "): " + a);

			q.setAnswer(a);
		}
	}


    @JavascriptInterface
    public void setCurrentFormValue(String jsonJSValue) {
        // Follows the same steps as setFormValue, but for the current form and without the
        // deprecation note.
        int idd = getCurrentFormIdd();
        Question q = _getQuestion(idd);
        if (q != null) {
            Answer a = q.getAnswer();
            if (a == null) {
                AppDataCollection appDataCollection = AppDataCollection.getInstance();
                a = new Answer(q.getIdq(), appDataCollection.getCurrentIdgr(), q.getIdd(), "", "");
            }
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JSFormValue jsFormValue = gson.fromJson(jsonJSValue, JSFormValue.class);
            String value = StringUtils.trim(jsFormValue.value);
            String dttime = StringUtils.trim(jsFormValue.dttime);

            a.setVal(value);
            a.setDttime(dttime);

            Logger.d("setCurrentFormValue:(" + q.getIdd() + "): " + a);

            q.setAnswer(a);
        }
    }



	@JavascriptInterface
	@Deprecated
	public void setFormReferenceValue(String referenceValue) {
		// Reference values are stored ending in "||", and this check avoids doubling it: "A"
		// becomes "A||", while "A||" is kept as it is.
		if (!referenceValue.endsWith("||")) referenceValue +="||";

		printJsDeprecated(getName(), "setFormReferenceValue(referenceValue) Replaced by: setCurrentFormReferenceValue(referenceValue)");
		int idd = getCurrentFormIdd();
		Question q = _getQuestion(idd);
		if (q != null) {
			q.setForcedReferenceValue(referenceValue);
		}
	}



    @JavascriptInterface
    public void setCurrentFormReferenceValue(String referenceValue) {
        // Applies the same "||" terminator rule as the deprecated variant before forcing the value
        // on the current question.
        if (!referenceValue.endsWith("||")) referenceValue += "||";

        int idd = getCurrentFormIdd();
        Question q = _getQuestion(idd);
        if (q != null) {
            q.setForcedReferenceValue(referenceValue);
        }
    }


	@JavascriptInterface
	public void clearFormValue(int idd) {
		Question q = _getQuestion(idd);
		if (q != null) {
			// Clearing applies to the current answers group, whose idgr is taken from
			// AppDataCollection at call time.
			int idgr = AppDataCollection.getInstance().getCurrentIdgr();
            q.clearAnswerValue(idgr, false);
		}
	}


    @JavascriptInterface
    public void clearCurrentFormValue() {
        int idd = getCurrentFormIdd();
        Question q = _getQuestion(idd);
        if (q != null) {
            int idgr = AppDataCollection.getInstance().getCurrentIdgr();
            q.clearAnswerValue(idgr, false);
        }
    }


	@JavascriptInterface
	@Deprecated
	public void addFormValueExt(int idd, String jsonJSValueExt) {
		// Appends rather than replaces, and duplicates are kept. When the question has no list, a
		// new one is created and set back so that it becomes attached.
		printJsDeprecated(getName(), "addFormValueExt(int idd, String jsonJSValueExt) Replaced by: addFormExtraValue(int idd, String jsonJSValueExt)");
		Question q = _getQuestion(idd);
		if (q != null) {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			JSFormValueExt jsFormValueExt = gson.fromJson(jsonJSValueExt, JSFormValueExt.class);

			AnswerExt answerExt = jsFormValueExt.getAnswerExt();

			ArrayList<AnswerExt> listOfAnswersExt = q.getListOfAnswersExt();
			if (listOfAnswersExt == null) listOfAnswersExt = new ArrayList<>();

			listOfAnswersExt.add(answerExt);

			q.setListOfAnswersExt(listOfAnswersExt);
		}
	}
	
	
	
	@JavascriptInterface
	@Deprecated
	public void clearFormValueExt(int idd) {
		// Empties the existing list in place; if the question has no list, none is created.
		printJsDeprecated(getName(), "addFormValueExt(int idd, String jsonJSValueExt) Replaced by: clearFormExtraValue(int idd)");
		Question q = _getQuestion(idd);
		if (q != null) {
			ArrayList<AnswerExt> listOfAnswersExt = q.getListOfAnswersExt();
	
			if (listOfAnswersExt != null) {
				listOfAnswersExt.clear();
	
				q.setListOfAnswersExt(listOfAnswersExt);
			}
		}
	}



    @JavascriptInterface
    public void addFormExtraValue(int idd, String jsonJSValueExtra) {
        // Each call appends one AnswerExtra. A missing list is created and set back, and repeated
        // calls keep adding entries.
        Question q = _getQuestion(idd);
        if (q != null) {
            AppDataCollection.getInstance();

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JSFormValueExtra jsFormValueExtra = gson.fromJson(jsonJSValueExtra, JSFormValueExtra.class);

            AnswerExtra answerExtra = jsFormValueExtra.getAnswerExtra();

            ArrayList<AnswerExtra> listOfExtraValueAnswersExtra = q.getListOfExtraValueAnswersExtra();
            if (listOfExtraValueAnswersExtra == null) listOfExtraValueAnswersExtra = new ArrayList<>();

            listOfExtraValueAnswersExtra.add(answerExtra);

            q.setListOfExtraValueAnswersExtra(listOfExtraValueAnswersExtra);
        }
    }


    @JavascriptInterface
    public void clearFormExtraValue(int idd) {
        // Clears the list in place and writes the same list back; a question without a list stays
        // without one.
        Question q = _getQuestion(idd);
        if (q != null) {
            ArrayList<AnswerExtra> listOfExtraValueAnswersExtra = q.getListOfExtraValueAnswersExtra();

            if (listOfExtraValueAnswersExtra != null) {
                listOfExtraValueAnswersExtra.clear();

                q.setListOfExtraValueAnswersExtra(listOfExtraValueAnswersExtra);
            }
        }
    }


    @JavascriptInterface
    public void addFormExtraMediaValue(int idd, String jsonJSValueExtraMedia) {
        // Uses the same append pattern for media entries: one entry per call, with the list
        // created on first use.
        Question q = _getQuestion(idd);
        if (q != null) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JSFormValueExtraMedia jsFormValueExtraMedia = gson.fromJson(jsonJSValueExtraMedia, JSFormValueExtraMedia.class);

            AnswerExtraMedia answerExtraMedia = jsFormValueExtraMedia.getAnswerExtraMedia();

            ArrayList<AnswerExtraMedia> listOfExtraValueAnswersExtraMedia = q.getListOfExtraValueAnswersExtraMedia();
            if (listOfExtraValueAnswersExtraMedia == null) listOfExtraValueAnswersExtraMedia = new ArrayList<>();

            listOfExtraValueAnswersExtraMedia.add(answerExtraMedia);

            q.setListOfExtraValueAnswersExtraMedia(listOfExtraValueAnswersExtraMedia);
        }
    }


    @JavascriptInterface
    public void clearFormExtraMediaValue(int idd) {
        Question q = _getQuestion(idd);
        if (q != null) {
            ArrayList<AnswerExtraMedia> listOfExtraValueAnswersExtraMedia = q.getListOfExtraValueAnswersExtraMedia();

            if (listOfExtraValueAnswersExtraMedia != null) {
                listOfExtraValueAnswersExtraMedia.clear();

                q.setListOfExtraValueAnswersExtraMedia(listOfExtraValueAnswersExtraMedia);
            }
        }
    }


    @JavascriptInterface
    public void abortApplication(boolean askToClose) {
        // The askToClose flag is passed as the event payload; whether to ask for confirmation is
        // decided by the listener.
        fireJSMEvent(JSMEventID.EVENT_ID_JSMDC_ABORT_COLLECTION, null, askToClose);
    }


	@JavascriptInterface
	public void setCurrentFormSummaryPDF(String pdfFileName) {
		// A name is stored only when the question reports isSummaryPDF() as true. A path starting
		// with "/" is stored unchanged; any other name gets the "SUMMARY/" prefix, so "report.pdf"
		// becomes "SUMMARY/report.pdf".
		int idd = getCurrentFormIdd();
		Question q = _getQuestion(idd);

		if (q!=null && q.isSummaryPDF()) {
			if (pdfFileName.startsWith("/")) {
				q.setSummaryPDF(pdfFileName);
			} else
				q.setSummaryPDF("SUMMARY/" + pdfFileName);
		}
	}


    @JavascriptInterface
	public String getCurrentFormExtraInfo() {
    	// Serialises the extra-info map with a compact Gson, so the script receives one JSON
    	// object of string keys and values.
    	int idd = getCurrentFormIdd();
    	Question q = _getQuestion(idd);
    	
    	HashMap<String, String> extraInfoHashMap = q.getExtraInfo();
    	
    	Gson gson = new Gson();
    	String extraInfoJson = gson.toJson(extraInfoHashMap, HashMap.class);

    	return extraInfoJson;
    }



    // Utilities
    private String addFlagToString(String condizione, String flag) {
        // Adds a flag without specification, producing the plain form "|FLAG|".
        return addFlagToString(condizione, flag, "");
    }

    /**
     * Condition strings are pipe-delimited flags, each written as "FLAG" or "FLAG:specs". The flag
     * is first removed in either form, so it appears only once, and is then appended at the end.
     * Example: "|KO|" plus KC gives "|KO||KC|", which collapses to "|KO|KC|". Likewise "|LEU:a|"
     * with LEU and specs b becomes "|" after removal and then "|LEU:b|".
     */
    private String addFlagToString(String condizione, String flag, String specs) {
        // Controllo se sono già presenti, nel caso li rimuovo
        String newCondizione = removeFlagFromString(condizione, flag);

        // Aggiungo il flag in coda, con le eventuali specifiche
        newCondizione += "|" + flag + (specs.isEmpty() ? "|" : ":" + specs + "|");

        // Modifico i caratteri || con | per rimuovere i caratteri doppi
        newCondizione = StringUtils.replace(newCondizione, "||", "|");

        // Return
        return newCondizione;
    }


    /**
     * The plain form "|FLAG|" is checked first; the composed form is cut only when the plain form
     * is absent. Matching includes the surrounding pipes, so KC does not match inside "|KUC|".
     * Example: removing LEU from "|BC|LEU:x|KO|" finds "|LEU:" at 3 and the next pipe at 9. It
     * replaces "|LEU:x" with "|", giving "|BC||KO|", which then collapses to "|BC|KO|".
     */
    private String removeFlagFromString(String condizione, String flag) {
        // Verifico se il flag è presente, semplice o con specifiche
        String newCondizione = condizione;
        String cplusplus = "|" + flag + "|";
        int posFlagSimple = condizione.indexOf(cplusplus);
        String cepsilon = "|" + flag + ":";
        int posFlagComposed = condizione.indexOf(cepsilon);

        // Se sono preseni elimino le parti, altrimenti lascio newcondizione come è
        if (posFlagSimple>=0) {
            // Elimino il flag semplice
            newCondizione = StringUtils.replace(newCondizione, cplusplus, "|");
        } else
        if (posFlagComposed>=0) {
            // Cerco il secondo campo delimitato
            int pos2 = posFlagComposed + cepsilon.length();

            // The search starts at pos2, after the "|FLAG:" prefix, so the pipe found is the one
            // that ends the specification.
            String subDif = newCondizione.substring(posFlagComposed, newCondizione.indexOf("|", pos2));

            // Elimino il flag con le sue specifiche
            newCondizione = StringUtils.replace(newCondizione, subDif, "|");
        }

        // Modifico i caratteri || con | per rimuovere i caratteri doppi
        newCondizione = StringUtils.replace(newCondizione, "||", "|");

        // Return
        return newCondizione;
    }


    @JavascriptInterface
    public void addCurrentFormFlag(int flag) {
        int idd = getCurrentFormIdd();
        addCurrentFormFlag(idd, flag, "");
    }


    @JavascriptInterface
    public void addCurrentFormFlag(int flag, String specs) {
        int idd = getCurrentFormIdd();
        addCurrentFormFlag(idd, flag, specs);
    }


    /**
     * Maps the script's numeric code to a condition flag through the switch below. Unknown codes
     * fall to default, and the unchanged condition is written back. Only 140 uses specs and
     * requires them to be non-empty; other codes ignore specs, so addCurrentFormFlag(110, "x")
     * still adds a plain "|KC|".
     */
    private void addCurrentFormFlag(int idd, int flag, String specs) {
        Question q = _getQuestion(idd);
        if (q != null) {
            String condizione = q.getCondizione();

            // Traduco il codice numerico nel flag della condizione
            switch (flag) {
                case 110:
                    condizione = addFlagToString(condizione, "KC");
                    break;
                case 111:
                    condizione = addFlagToString(condizione, "KO");
                    break;
                case 112:
                    condizione = addFlagToString(condizione, "KUC");
                    break;
                case 120:
                    condizione = addFlagToString(condizione, "BC");
                    break;
                case 121:
                    condizione = addFlagToString(condizione, "BO");
                    break;
                case 123:
                    condizione = addFlagToString(condizione, "CF");
                    break;
                case 130:
                    condizione = addFlagToString(condizione, "BSC");
                    break;
                case 140:
                    if (specs != null && !specs.isEmpty()) {
                        condizione = addFlagToString(condizione, "LEU", specs);
                    } else {
                        printJsError(getName(), "addCurrentFormFlag(int flag, String specs)", "specs must be valued.");
                    }
                    break;
                default:
                    break;
            }

            q.setCondizione(condizione);
        }
    }


    @JavascriptInterface
    public void removeCurrentFormFlag(int flag) {
        int idd = getCurrentFormIdd();
        removeCurrentFormFlag(idd, flag);
    }


    private void removeCurrentFormFlag(int idd, int flag) {
        Question q = _getQuestion(getCurrentFormIdd());
        if (q != null) {
            // Uses the same code-to-flag table as addCurrentFormFlag. A flag that is absent leaves
            // the string unchanged, apart from collapsing any "||".
            String condizione = q.getCondizione();

            // Traduco il codice numerico nel flag della condizione
            switch (flag) {
                case 110:
                    condizione = removeFlagFromString(condizione, "KC");
                    break;
                case 111:
                    condizione = removeFlagFromString(condizione, "KO");
                    break;
                case 112:
                    condizione = removeFlagFromString(condizione, "KUC");
                    break;
                case 120:
                    condizione = removeFlagFromString(condizione, "BC");
                    break;
                case 121:
                    condizione = removeFlagFromString(condizione, "BO");
                    break;
                case 123:
                    condizione = removeFlagFromString(condizione, "CF");
                    break;
                case 130:
                    condizione = removeFlagFromString(condizione, "BSC");
                    break;
                case 140:
                    condizione = removeFlagFromString(condizione, "LEU");
                    break;
                default:
                    break;
            }

            q.setCondizione(condizione);
        }
    }


    @JavascriptInterface
    public int getCurrentDataCollectionIdgr() {
        int idgr = 0;
        try {
            AppDataCollection appDataCollection = AppDataCollection.getInstance();
            idgr = appDataCollection.getCurrentIdgr();
        } catch (Exception e) {
            /// Do nothing
        }
        return idgr;
    }


    @JavascriptInterface
    public void setCurrentFormTitle(String title) {
        int idd = getCurrentFormIdd();
        Question q = _getQuestion(idd);
        if (q!=null) {
            q.setTitle(title);
            fireJSMEvent(JSMEventID.EVENT_ID_JSMDC_SET_FORM_TITLE, null);
        }
    }


    @JavascriptInterface
    public String getCurrentFormMediaPaths() {
        String json = "";
        int idd = getCurrentFormIdd();
        Question q = _getQuestion(idd);

        try {
            ArrayList<String> arrayList = q.getMediaPaths();

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            json = gson.toJson(arrayList, ArrayList.class);

        } catch (Exception e) {
            printJsExceprion(getName(), "getCurrentFormMediaPaths()", e);
            Logger.e(e);
        }

        return json;
    }


	@JavascriptInterface
	public void clearLookupManualSortOrder(int idd) {
		
		Question q = _getQuestion(idd);
		
		try {
            AppDb appDb = AppDb.getInstance();
            appDb.getDAOFactory().getDAOTabGenLocalSortOrder().deleteRecord(q.getIdq(), idd);
		} catch (Exception e) {
			printJsExceprion(getName(), "clearLookupManualSortOrder(idd)", e);
			Logger.e(e);
		}
	}


	@JavascriptInterface
	public void clearCurrentFormLookupManualSortOrder() {
		
		int idd = getCurrentFormIdd();
		Question q = _getQuestion(idd);
		
		try {
            AppDb appDb = AppDb.getInstance();
            appDb.getDAOFactory().getDAOTabGenLocalSortOrder().deleteRecord(q.getIdq(), q.getIdd());
		} catch (Exception e) {
			printJsExceprion(getName(), "clearCurrentFormLookupManualSortOrder()", e);
			Logger.e(e);
		}
	}



    @JavascriptInterface
    public String getCurrentStatus() {
        int idq = AppDataCollection.getInstance().getCurrentQuestionnaire().getIdq();
        return getStatus(idq);
    }


    @JavascriptInterface
    public String getStatus(int idq) {
        int countDrafts = 0;
        int countRecords = 0;
        int countAnswersGroups = 0;

        try {
            AppDb appDb = AppDb.getInstance();
            countDrafts = appDb.getDAOFactory().getDAOQuestionnairesDrafts().getCountOfQuestionnaire(idq);
        } catch (Exception e) {
        }

        try {
            AppCache appCache = AppCache.getCacheFileToSendInstance();
            countRecords = appCache.count(idq);
        } catch (Exception e) {
        }

        try {
            AppDb appDb = AppDb.getInstance();
            countAnswersGroups = appDb.getDAOFactory().getDAOAnswersGroups().getCountOfQuestionnaire(idq);
        } catch (Exception e) {
        }

        JSAppStatus jsAppStatus = new JSAppStatus(countDrafts, countRecords, countAnswersGroups);

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String json = gson.toJson(jsAppStatus, JSAppStatus.class);

        return json;
    }


    @JavascriptInterface
    public void setCurrentIcon(String b64Icon) {
        int idq = AppDataCollection.getInstance().getCurrentQuestionnaire().getIdq();
        setIcon(idq, b64Icon);
    }


    @JavascriptInterface
    public void setIcon(int idq, String b64Icon) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMDC_SET_APP_ICON, null, idq, b64Icon);
    }


    @JavascriptInterface
    public void resetCurrentIcon() {
        int idq = AppDataCollection.getInstance().getCurrentQuestionnaire().getIdq();
        resetIcon(idq);
    }


    @JavascriptInterface
    public void resetIcon(int idq) {
        String b64Icon = "";
        fireJSMEvent(JSMEventID.EVENT_ID_JSMDC_SET_APP_ICON, null, idq, b64Icon);
    }


    @JavascriptInterface
    public void startTimer(int millis) {
        printJsDeprecated(getName(), "startTimer(int millis) Replaced by: JSMSync.startLiveData(int millis)");
        fireJSMEvent(JSMEventID.EVENT_ID_JSMDC_START_TIMER, null, millis);
    }


    @JavascriptInterface
    public void stopTimer() {
        printJsDeprecated(getName(), "stopTimer() Replaced by: JSMSync.stopLiveData()");
        fireJSMEvent(JSMEventID.EVENT_ID_JSMDC_STOP_TIMER, null);
    }


    @JavascriptInterface
    public void startNfcReader() {
        fireJSMEvent(JSMEventID.EVENT_ID_JSMDC_START_NFC_READER, null);
    }


    @JavascriptInterface
    public void stopNfcReader() {
        fireJSMEvent(JSMEventID.EVENT_ID_JSMDC_STOP_NFC_READER, null);
    }

	/**
	 * Tag used in messages from this bridge; note that it differs from the class name.
	 */
	public final static String getName () { return "JSMDc"; }
}
