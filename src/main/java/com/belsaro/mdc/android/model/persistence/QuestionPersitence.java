/*
 * Stores the data attached to one question as JSON text in DcPersistence rows, reached through
 * AppDb's DAO factory. The constructor fixes the key from the question's idgr, idq and idd, and
 * every accessor pairs that key with a type tag. Setters serialise with Gson and write the row,
 * getters read and deserialise it, and the clear methods delete it. Each get, set and clear method
 * catches its exceptions and logs them. List and map getters fall back to empty collections, while
 * getAnswer can return null.
 */
package com.belsaro.mdc.android.model.persistence;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerExtra;
import com.belsaro.mdc.android.model.AnswerExtraMedia;
import com.belsaro.mdc.android.model.DcPersistence;
import com.belsaro.mdc.android.model.Question;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class QuestionPersitence extends Persistence {

	/**
	 * Type tags: each kind of data is a separate row under the same question key, told apart by
	 * one of these strings.
	 */
	private static final String PTYPE_QUESTION_ANSWER = "QA";
	private static final String PTYPE_QUESTION_ANSWER_EXT = "QAEXT";
	private static final String PTYPE_QUESTION_ANSWER_EXTRA = "QAEXTRA";
	private static final String PTYPE_QUESTION_ANSWER_EXTRA_MEDIA = "QAEXTRAMEDIA";
	private static final String PTYPE_QUESTION_SUMMARY_ROW = "QSUMMARYROW";
	private static final String PTYPE_QUESTION_EXTRA_INFO = "QEXTRAINFO";

	/**
	 * All three key fields must be added here, before any getter or setter first calls getPkey,
	 * which caches the string.
	 */
	public QuestionPersitence(Question question) {
		addPKeyField("idgr", question.getIdgr());
		addPKeyField("idq", question.getIdq());
		addPKeyField("idd", question.getIdd());
	}


	//******************************************************************
	// Risposta
	//******************************************************************

	public Answer getAnswer() {
		// Returns null when no row exists, when the lookup or parse throws (the error is logged),
		// or when the stored JSON is the literal null that setAnswer(null) writes.
		Answer answer = null;
		try {
			DcPersistence persistence = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_ANSWER);
			if (persistence!=null){
				answer = new Gson().fromJson(persistence.getData(), Answer.class);
			}
		}
		catch (Exception e) { Logger.e(e); }
		return answer;
	}
	
	public void setAnswer(Answer answer) {
		try {
			// Gson writes a null argument as the text null, so setAnswer(null) stores a row that
			// getAnswer reads back as null rather than deleting it.
			String json = new Gson().toJson(answer);
			DcPersistence persistence = new DcPersistence(json, getPkey(), PTYPE_QUESTION_ANSWER);
			// Errors are logged and swallowed, so the caller cannot tell that a write failed.
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(persistence, true);
		}
		catch (Exception e) { Logger.e(e); }
	}


	//******************************************************************
	// AnswerExtra
	//******************************************************************
	public ArrayList<AnswerExtra> getListOfExtraValueAnswersExtra(){
		// Starts as an empty list, so a missing row, an exception, or stored JSON null all return
		// an empty list, never null.
		ArrayList<AnswerExtra> listOfExtraValueAnswersExtra = new ArrayList<>();
		try {
			DcPersistence persistence = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXTRA);
			if (persistence!=null){
				Gson gson = new Gson();            
				// The TypeToken keeps the element type; without it Gson would fill the list with
				// generic maps instead of AnswerExtra objects.
				Type type = new TypeToken<ArrayList<AnswerExtra>>(){}.getType();
				listOfExtraValueAnswersExtra = gson.fromJson(persistence.getData(), type);
				if (listOfExtraValueAnswersExtra==null){
					listOfExtraValueAnswersExtra = new ArrayList<>();
				}
			}
		}
		catch (Exception e) { Logger.e(e); }
		return listOfExtraValueAnswersExtra;
	}

	public void setListOfExtraValueAnswersExtra(ArrayList<AnswerExtra> listOfExtraValueAnswersExtra) {
		try {
			String json = new Gson().toJson(listOfExtraValueAnswersExtra);
			DcPersistence persistence = new DcPersistence(json, getPkey(), PTYPE_QUESTION_ANSWER_EXTRA);
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(persistence, true);
		}
		catch (Exception e) { Logger.e(e); }
	}

	/**
	 * Deletes only the QAEXTRA row for this question; the other kinds under the same key stay.
	 */
	public void clearListOfExtraValueAnswersExtra() {
		try {
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXTRA);
		}
		catch (Exception e) { Logger.e(e); }
	}


	//******************************************************************
	// AnswerExt
	//******************************************************************
	public ArrayList<AnswerExt> getListOfAnswersExt() {
		ArrayList<AnswerExt> listOfAnswerExt = new ArrayList<>();
		try {
			DcPersistence persistence = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXT);
			if (persistence!=null){
				Gson gson = new Gson();            
				// The element type here is AnswerExt, not AnswerExtra; the two kinds use the
				// separate tags QAEXT and QAEXTRA.
				Type type = new TypeToken<ArrayList<AnswerExt>>(){}.getType();
				listOfAnswerExt = gson.fromJson(persistence.getData(), type);
				if (listOfAnswerExt==null){
					listOfAnswerExt = new ArrayList<>();
				}				
			}
		}
		catch (Exception e) { Logger.e(e); }
		return listOfAnswerExt;
	}

	public void setListOfAnswersExt(ArrayList<AnswerExt> listOfAnswersExt) {
		try {
			String json = new Gson().toJson(listOfAnswersExt);
			DcPersistence persistence = new DcPersistence(json, getPkey(), PTYPE_QUESTION_ANSWER_EXT);
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(persistence, true);
		}
		catch (Exception e) { Logger.e(e); }
	}

	public void clearAnswersExt() {
		try {
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXT);
		}
		catch (Exception e) { Logger.e(e); }
	}


	//******************************************************************
	// AnswerExtraMedia
	//******************************************************************
	public ArrayList<AnswerExtraMedia> getListOfExtraValueAnswersExtraMedia() {
		ArrayList<AnswerExtraMedia> listOfExtraValueAnswersExtraMedia = new ArrayList<>();
		try {
			DcPersistence persistence = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXTRA_MEDIA);
			if (persistence!=null){
				Gson gson = new Gson();            
				Type type = new TypeToken<ArrayList<AnswerExtraMedia>>(){}.getType();
				listOfExtraValueAnswersExtraMedia = gson.fromJson(persistence.getData(), type);
				if (listOfExtraValueAnswersExtraMedia==null){
					listOfExtraValueAnswersExtraMedia = new ArrayList<>();
				}
			}
		}
		catch (Exception e) { Logger.e(e); }
		return listOfExtraValueAnswersExtraMedia;
	}

	public void setListOfExtraValueAnswersExtraMedia(ArrayList<AnswerExtraMedia> listOfExtraValueAnswersExtraMedia) {
		try {
			String json = new Gson().toJson(listOfExtraValueAnswersExtraMedia);
			DcPersistence persistence = new DcPersistence(json, getPkey(), PTYPE_QUESTION_ANSWER_EXTRA_MEDIA);
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(persistence, true);
		}
		catch (Exception e) { Logger.e(e); }

	}

	public void clearListOfExtraValueAnswersExtraMedia() {
		try {
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXTRA_MEDIA);
		}
		catch (Exception e) { Logger.e(e); }
	}


	//******************************************************************
	// Riga di riepilogo nella pagina riepilogo questionari
	//******************************************************************
	public ArrayList<AppDataCollectionSummary.SummaryRow> getSummaryRow() {
		ArrayList<AppDataCollectionSummary.SummaryRow> listOfSummaryRow = new ArrayList<>();
		try {
			DcPersistence persistence = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_SUMMARY_ROW);
			if (persistence!=null){
				Gson gson = new Gson();            
				Type type = new TypeToken<ArrayList<AppDataCollectionSummary.SummaryRow>>(){}.getType();
				listOfSummaryRow = gson.fromJson(persistence.getData(), type);
				if (listOfSummaryRow==null){
					listOfSummaryRow = new ArrayList<>();
				}
			}
		}
		catch (Exception e) { Logger.e(e); }
		return listOfSummaryRow;
	}

	public void setSummaryRow(ArrayList<AppDataCollectionSummary.SummaryRow> listOfSummaryRow) {
		try {
			String json = new Gson().toJson(listOfSummaryRow);
			DcPersistence persistence = new DcPersistence(json, getPkey(), PTYPE_QUESTION_SUMMARY_ROW);
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(persistence, true);
		}
		catch (Exception e) { Logger.e(e); }
	}

	public void clearSummaryRow() {
		try {
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecord(getPkey(), PTYPE_QUESTION_SUMMARY_ROW);
		}
		catch (Exception e) { Logger.e(e); }
	}


	//******************************************************************
	// Informazioni extra
	//******************************************************************
	public HashMap<String, String> getExtraInfo() {
		// Returns an empty map rather than null in the same three cases as the list getters; Gson
		// builds a HashMap because the TypeToken names HashMap.
		HashMap<String, String> listOfExtraInfo = new HashMap<String, String>();
		try {
			DcPersistence persistence = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_EXTRA_INFO);
			if (persistence!=null){
				Gson gson = new Gson();            
				Type type = new TypeToken<HashMap<String, String>>(){}.getType();
				listOfExtraInfo = gson.fromJson(persistence.getData(), type);
				if (listOfExtraInfo==null){
					listOfExtraInfo = new HashMap<>();
				}
			}
		}
		catch (Exception e) { Logger.e(e); }
		return listOfExtraInfo;
	}

	public void setExtraInfo(HashMap<String, String> listOfExtraInfo) {
		try {
			// A HashMap serialises as a JSON object, e.g. {"k":"v"}, which is the form
			// getExtraInfo reads back.
			String json = new Gson().toJson(listOfExtraInfo);
			DcPersistence persistence = new DcPersistence(json, getPkey(), PTYPE_QUESTION_EXTRA_INFO);
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(persistence, true);
		}
		catch (Exception e) { Logger.e(e); }
	}

	/**
	 * clearPersistence does not call this, so the extra info survives clearPersistence unless this
	 * method is called directly.
	 */
	public void clearExtraInfo() {
		try {
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecord(getPkey(), PTYPE_QUESTION_EXTRA_INFO);
		}
		catch (Exception e) { Logger.e(e); }
	}

	/**
	 * Deletes the AnswerExt, AnswerExtra, AnswerExtraMedia and summary-row records, leaving the QA
	 * answer row and the QEXTRAINFO row in place. Each clear call logs and swallows its own error,
	 * so a failure in one does not stop the rest.
	 */
	@Override
	public void clearPersistence() {
		clearAnswersExt();
		clearListOfExtraValueAnswersExtra();
		clearListOfExtraValueAnswersExtraMedia();
		clearSummaryRow();
	}
}
