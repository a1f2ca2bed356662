/*
 * Keys a questionnaire by idgr and idq only, one field fewer than QuestionPersitence.
 * clearPersistence passes that key string to deleteRecordByPartialPKey and logs and swallows any
 * error.
 */
package com.belsaro.mdc.android.model.persistence;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;

public class QuestionnairePersistence extends Persistence {


	public QuestionnairePersistence(AExtQuestionnaire aQuestionnaire) {
		addPKeyField("idgr", aQuestionnaire.getIdgr());
		addPKeyField("idq", aQuestionnaire.getIdq());
	}

	@Override
	public void clearPersistence() {
		try {
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecordByPartialPKey(getPkey());
		}
		catch (Exception e) { Logger.e(e); }
	}

}
