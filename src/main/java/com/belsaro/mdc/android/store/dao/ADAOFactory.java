/*
 * Hands out one shared DAO per database table, each built lazily over AppDb.getInstance() the
 * first time its getter runs, and lets closeAll release the whole set at once. Every getter and
 * closeAll are synchronized on the factory instance. Two threads therefore can't build the same
 * DAO twice, and no getter can return a DAO that closeAll is in the middle of closing. Callers
 * should treat a returned DAO as valid only until the next closeAll. A reference kept past that
 * point is a closed DAO, so callers fetch again through the getter.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.mdc.android.app.AppDb;

/**
 * One DAO per table of AppDb, each made on first use over the open database and kept until
 * closeAll. After closeAll (the database is closed or reopened) the next getter makes a new DAO
 * over the current connection.
 *
 * getDAOQuestionnaires() (AExtDAOQuestionnaires) and getDAOQuestions() (AExtDAOQuestions) join the
 * set, written like the others, once model.Question compiles (it waits on AppResources, which
 * waits on AppLogin and MdcHttpClient).
 */
public abstract class ADAOFactory {

	/**
	 * Each field stays null until its getter first runs, and closeAll sets it back to null. While
	 * set, it is the one instance every caller of that getter receives.
	 */
	private AExtDAOActionLog mActionLog = null;
	private AExtDAOAnswers mAnswers = null;
	private AExtDAOAnswersExt mAnswersExt = null;
	private AExtDAOAnswersExtra mAnswersExtra = null;
	private AExtDAOAnswersGroups mAnswersGroups = null;
	private AExtDAOAnswersItems mAnswersItems = null;
	private AExtDAOCalendarEvents mCalendarEvents = null;
	/**
	 * DAOConfig, DAOQuestionsExt, DAOQuestionnairesExt and DAOTabs are used directly rather than
	 * through AExtDAO subclasses. closeAll still passes them to close(DAO2), so every field type
	 * here must be a DAO2.
	 */
	private DAOConfig mConfig = null;
	private AExtDAODcPersistence mDcPersistence = null;
	private AExtDAOMagicData mMagicData = null;
	private AExtDAONotificationHistory mNotificationHistory = null;
	private AExtDAOParamTable mParamTable = null;
	private DAOQuestionsExt mQuestionExt = null;
	private AExtDAOQuestionnaires mQuestionnaires = null;
	private AExtDAOQuestions mQuestions = null;
	private AExtDAOQuestionnairesDrafts mQuestionnairesDrafts = null;
	private DAOQuestionnairesExt mQuestionnairesExt = null;
	private AExtDAOQuestionnairesGroups mQuestionnairesGroups = null;
	private AExtDAOQuestionsActions mQuestionsActions = null;
	private AExtDAOScripts mScript = null;
	private AExtDAOTabGen mTabGen = null;
	private AExtDAOTabGenAcq mTabGenAcq = null;
	private AExtDAOTabGenDef mTabGenDef = null;
	private AExtDAOTabGenExt mTabGenExt = null;
	private AExtDAOTabGenLocalSortOrder mTabGenLocalSortOrder = null;
	private AExtDAOTabGenSegment mTabGenSegment = null;
	private DAOTabs mTabs = null;
	private AExtDAOTranslation mTranslation = null;
	private AExtDAOUuid mUuid = null;

	/**
	 * The null check and the assignment run under the factory's lock, so two threads can't both
	 * see null and build two DAOs, one of which closeAll would never reach. Example: the first
	 * call sees mActionLog null, builds the DAO over the AppDb instance current at that moment and
	 * stores it. Every later call returns that same object until closeAll clears the field.
	 */
	public synchronized AExtDAOActionLog getDAOActionLog() {
		if (mActionLog == null) {
			// AppDb.getInstance() is read only here, at creation, not on each getter call.
			mActionLog = new AExtDAOActionLog(AppDb.getInstance());
		}
		return mActionLog;
	}

	public synchronized AExtDAOAnswers getDAOAnswers() {
		if (mAnswers == null) {
			mAnswers = new AExtDAOAnswers(AppDb.getInstance());
		}
		return mAnswers;
	}

	public synchronized AExtDAOAnswersExt getDAOAnswersExt() {
		if (mAnswersExt == null) {
			mAnswersExt = new AExtDAOAnswersExt(AppDb.getInstance());
		}
		return mAnswersExt;
	}

	public synchronized AExtDAOAnswersExtra getDAOAnswersExtra() {
		if (mAnswersExtra == null) {
			mAnswersExtra = new AExtDAOAnswersExtra(AppDb.getInstance());
		}
		return mAnswersExtra;
	}

	public synchronized AExtDAOAnswersGroups getDAOAnswersGroups() {
		if (mAnswersGroups == null) {
			mAnswersGroups = new AExtDAOAnswersGroups(AppDb.getInstance());
		}
		return mAnswersGroups;
	}

	public synchronized AExtDAOAnswersItems getDAOAnswersItems() {
		if (mAnswersItems == null) {
			mAnswersItems = new AExtDAOAnswersItems(AppDb.getInstance());
		}
		return mAnswersItems;
	}

	public synchronized AExtDAOCalendarEvents getDAOCalendarEvents() {
		if (mCalendarEvents == null) {
			mCalendarEvents = new AExtDAOCalendarEvents(AppDb.getInstance());
		}
		return mCalendarEvents;
	}

	public synchronized DAOConfig getDAOConfig() {
		if (mConfig == null) {
			mConfig = new DAOConfig(AppDb.getInstance());
		}
		return mConfig;
	}

	public synchronized AExtDAODcPersistence getDAODcPersistence() {
		if (mDcPersistence == null) {
			mDcPersistence = new AExtDAODcPersistence(AppDb.getInstance());
		}
		return mDcPersistence;
	}

	public synchronized AExtDAOMagicData getDAOMagicData() {
		if (mMagicData == null) {
			mMagicData = new AExtDAOMagicData(AppDb.getInstance());
		}
		return mMagicData;
	}

	public synchronized AExtDAONotificationHistory getDAONotificationHistory() {
		if (mNotificationHistory == null) {
			mNotificationHistory = new AExtDAONotificationHistory(AppDb.getInstance());
		}
		return mNotificationHistory;
	}

	public synchronized AExtDAOParamTable getDAOParamTable() {
		if (mParamTable == null) {
			mParamTable = new AExtDAOParamTable(AppDb.getInstance());
		}
		return mParamTable;
	}

	public synchronized DAOQuestionsExt getDAOQuestionExt() {
		if (mQuestionExt == null) {
			mQuestionExt = new DAOQuestionsExt(AppDb.getInstance());
		}
		return mQuestionExt;
	}

	public synchronized AExtDAOQuestionnairesDrafts getDAOQuestionnairesDrafts() {
		if (mQuestionnairesDrafts == null) {
			mQuestionnairesDrafts = new AExtDAOQuestionnairesDrafts(AppDb.getInstance());
		}
		return mQuestionnairesDrafts;
	}

	public synchronized AExtDAOQuestionnaires getDAOQuestionnaires() {
		if (mQuestionnaires == null) {
			mQuestionnaires = new AExtDAOQuestionnaires(AppDb.getInstance());
		}
		return mQuestionnaires;
	}

	public synchronized AExtDAOQuestions getDAOQuestions() {
		if (mQuestions == null) {
			mQuestions = new AExtDAOQuestions(AppDb.getInstance());
		}
		return mQuestions;
	}

	public synchronized DAOQuestionnairesExt getDAOQuestionnairesExt() {
		if (mQuestionnairesExt == null) {
			mQuestionnairesExt = new DAOQuestionnairesExt(AppDb.getInstance());
		}
		return mQuestionnairesExt;
	}

	public synchronized AExtDAOQuestionnairesGroups getDAOQuestionnairesGroups() {
		if (mQuestionnairesGroups == null) {
			mQuestionnairesGroups = new AExtDAOQuestionnairesGroups(AppDb.getInstance());
		}
		return mQuestionnairesGroups;
	}

	public synchronized AExtDAOQuestionsActions getDAOQuestionsActions() {
		if (mQuestionsActions == null) {
			mQuestionsActions = new AExtDAOQuestionsActions(AppDb.getInstance());
		}
		return mQuestionsActions;
	}

	public synchronized AExtDAOScripts getDAOScript() {
		if (mScript == null) {
			mScript = new AExtDAOScripts(AppDb.getInstance());
		}
		return mScript;
	}

	public synchronized AExtDAOTabGen getDAOTabGen() {
		if (mTabGen == null) {
			mTabGen = new AExtDAOTabGen(AppDb.getInstance());
		}
		return mTabGen;
	}

	public synchronized AExtDAOTabGenAcq getDAOTabGenAcq() {
		if (mTabGenAcq == null) {
			mTabGenAcq = new AExtDAOTabGenAcq(AppDb.getInstance());
		}
		return mTabGenAcq;
	}

	public synchronized AExtDAOTabGenDef getDAOTabGenDef() {
		if (mTabGenDef == null) {
			mTabGenDef = new AExtDAOTabGenDef(AppDb.getInstance());
		}
		return mTabGenDef;
	}

	public synchronized AExtDAOTabGenExt getDAOTabGenExt() {
		if (mTabGenExt == null) {
			mTabGenExt = new AExtDAOTabGenExt(AppDb.getInstance());
		}
		return mTabGenExt;
	}

	public synchronized AExtDAOTabGenLocalSortOrder getDAOTabGenLocalSortOrder() {
		if (mTabGenLocalSortOrder == null) {
			mTabGenLocalSortOrder = new AExtDAOTabGenLocalSortOrder(AppDb.getInstance());
		}
		return mTabGenLocalSortOrder;
	}

	public synchronized AExtDAOTabGenSegment getDAOTabGenSegment() {
		if (mTabGenSegment == null) {
			mTabGenSegment = new AExtDAOTabGenSegment(AppDb.getInstance());
		}
		return mTabGenSegment;
	}

	public synchronized DAOTabs getDAOTabs() {
		if (mTabs == null) {
			mTabs = new DAOTabs(AppDb.getInstance());
		}
		return mTabs;
	}

	public synchronized AExtDAOTranslation getDAOTranslation() {
		if (mTranslation == null) {
			mTranslation = new AExtDAOTranslation(AppDb.getInstance());
		}
		return mTranslation;
	}

	/**
	 * Spelled getDaoUuid, with different casing from the other getters, so callers must use this
	 * exact name.
	 */
	public synchronized AExtDAOUuid getDaoUuid() {
		if (mUuid == null) {
			mUuid = new AExtDAOUuid(AppDb.getInstance());
		}
		return mUuid;
	}

	/**
	 * Closes the statements of every DAO made so far and forgets them.
	 */
	public synchronized void closeAll() {
		// Each field is handed to close before being nulled. The helper skips fields that are
		// already null, so calling closeAll twice in a row, or before any getter has run, does
		// nothing. If a dao.close() throws, closeAll stops there: fields already handled are null,
		// the rest keep their DAOs, and a later closeAll reaches them.
		close(mActionLog);
		mActionLog = null;
		close(mAnswers);
		mAnswers = null;
		close(mAnswersExt);
		mAnswersExt = null;
		close(mAnswersExtra);
		mAnswersExtra = null;
		close(mAnswersGroups);
		mAnswersGroups = null;
		close(mAnswersItems);
		mAnswersItems = null;
		close(mCalendarEvents);
		mCalendarEvents = null;
		close(mConfig);
		mConfig = null;
		close(mDcPersistence);
		mDcPersistence = null;
		close(mMagicData);
		mMagicData = null;
		close(mNotificationHistory);
		mNotificationHistory = null;
		close(mQuestionnaires);
		mQuestionnaires = null;
		close(mQuestions);
		mQuestions = null;
		close(mParamTable);
		mParamTable = null;
		close(mQuestionExt);
		mQuestionExt = null;
		close(mQuestionnairesDrafts);
		mQuestionnairesDrafts = null;
		close(mQuestionnairesExt);
		mQuestionnairesExt = null;
		close(mQuestionnairesGroups);
		mQuestionnairesGroups = null;
		close(mQuestionsActions);
		mQuestionsActions = null;
		close(mScript);
		mScript = null;
		close(mTabGen);
		mTabGen = null;
		close(mTabGenAcq);
		mTabGenAcq = null;
		close(mTabGenDef);
		mTabGenDef = null;
		close(mTabGenExt);
		mTabGenExt = null;
		close(mTabGenLocalSortOrder);
		mTabGenLocalSortOrder = null;
		close(mTabGenSegment);
		mTabGenSegment = null;
		close(mTabs);
		mTabs = null;
		close(mTranslation);
		mTranslation = null;
		close(mUuid);
		mUuid = null;
	}

	/**
	 * Takes the DAO2 supertype so one helper covers every field type. A null argument means that
	 * DAO was not requested since the factory was created or last closed, and the helper then does
	 * nothing.
	 */
	private static void close(DAO2 dao) {
		if (dao != null) {
			dao.close();
		}
	}
}
