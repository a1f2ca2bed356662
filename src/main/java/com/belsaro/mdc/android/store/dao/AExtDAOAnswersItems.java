/*
 * Wraps the answer-item DAO so that each item it returns is swapped for a translated copy when a
 * translation exists for the current app language. Every lookup goes through
 * getTranslatedAnswerItem, which asks the translation DAO for the item's text and falls back to
 * the stored item when there is no language, no translation, an empty translation, or an error.
 * The list methods return new lists, so the parent's lists are never changed.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.Translation;

import java.util.ArrayList;

/**
 * DAOAnswersItems - Dao extension
 */

public class AExtDAOAnswersItems extends DAOAnswersItems implements AppConfig.ParamsKeys   {

	/**
	 * Translation DAO built on the same database, used for every item lookup.
	 */
	private AExtDAOTranslation daoT = null;
	
	// ===================================================================================================================================================================
	// CONSTRUCTOR
	
	AExtDAOAnswersItems(AppDb database) {
		super(database);
		
		daoT = new AExtDAOTranslation(database);
	}
	

	// ===================================================================================================================================================================
	// PRIVATE METHODS
	
	/**
	 * Translate answer item
	 * @param answerItem item to translate
	 * @return translated answer item
	 */ 
	private AnswerItem getTranslatedAnswerItem(AnswerItem answerItem) {
		// Read on every call, so a language change takes effect on the next read without
		// rebuilding the DAO.
		String lang = AppLang.getInstance().getLang();
		
		// An empty language means no translation is applied, and null items are passed straight
		// through.
		if (answerItem == null || lang.length() == 0) {
			return answerItem;
		}

		AnswerItem translatedAnswerItem = null;

		try {
			// Looks the text up by language, idri and idi; the argument order here is idri before
			// idi, the reverse of getRecord's parameters.
			Translation translation = daoT.getRecord(lang, answerItem.getIdri(), answerItem.getIdi(), 1);
			
			// An empty translated string counts as missing, so the stored text is kept.
			if (translation != null && translation.getTranslation().length() > 0) {
				// Builds a new item carrying the translated text and copies varreturn, idi, idri
				// and itemorder, so the cached or stored original is not changed.
				translatedAnswerItem = new AnswerItem(
															translation.getTranslation(), 
															answerItem.getVarreturn(),
															answerItem.getIdi(),
															answerItem.getIdri(),
															answerItem.getItemorder());
			} else {
				translatedAnswerItem = answerItem;
			}
		} catch (Exception e) {
			// Lookup errors are logged and the untranslated item is returned, so a translation
			// failure never fails the read.
			Logger.e(e);
			translatedAnswerItem = answerItem;
		}

		return translatedAnswerItem;
	}
	
	
	@Override
	public AnswerItem getRecord(int idi, int idri) throws Exception {
		// A null from the parent is passed back as null, since the translation step returns null
		// input unchanged.
		AnswerItem answerItem = super.getRecord(idi, idri);
		AnswerItem translateAnswerItem = getTranslatedAnswerItem(answerItem);
		return translateAnswerItem; 
	}

	
	@Override
	public ArrayList<AnswerItem> getRecord() throws Exception {
		// Relies on the parent's result being an ArrayList; each element is translated separately,
		// so one missing translation leaves only that item untranslated.
		ArrayList<AnswerItem> answers = (ArrayList<AnswerItem>) super.getRecord();

		ArrayList<AnswerItem> transAnswers = new ArrayList<AnswerItem>();
		for(AnswerItem answer : answers) {
			AnswerItem transAnswer = getTranslatedAnswerItem(answer);
			transAnswers.add(transAnswer);
		}

		return transAnswers;
	}


	@Override
	public ArrayList<AnswerItem> getAvailableAnswerItems(int idri) throws Exception {
		// Same per-item translation as getRecord(), applied to the items the parent returns for
		// idri; their order is kept.
		ArrayList<AnswerItem> answers = (ArrayList<AnswerItem>) super.getAvailableAnswerItems(idri);

		ArrayList<AnswerItem> transAnswers = new ArrayList<AnswerItem>();
		for(AnswerItem answer : answers) {
			AnswerItem transAnswer = getTranslatedAnswerItem(answer);
			transAnswers.add(transAnswer);
		}

		return transAnswers;
	}
	
	
}
