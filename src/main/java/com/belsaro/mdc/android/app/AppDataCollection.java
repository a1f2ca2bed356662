/*
 * Runs one questionnaire interview at a time through a process-wide singleton.
 * startNewDataCollection or startDraftDataCollection loads the questions, nextQuestion and
 * prevQuestion move through them, and storeDataCollection or storeDraftDataCollection ends the
 * run. Questions are split into an ordered list that is walked step by step and a separate
 * single-form list. A step map records which ordered indexes were actually reached, and it drives
 * going back, the summary PDF and which questions count as shown. Puppet questions (macro type
 * 10011) are evaluated against earlier answers and turned into continue, jump, message or end
 * actions, but they are never recorded as steps. State can be saved with FST to a private file or
 * a timestamped draft, and a one-shot Timer reports an interview timeout to the registered
 * callback.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.pdf.PdfUtil;
import com.belsaro.mdc.android.app.callback.datacollection.AppDataCollectionCallback;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerExtra;
import com.belsaro.mdc.android.model.AnswerExtraMedia;
import com.belsaro.mdc.android.model.AnswerGroup;
import com.belsaro.mdc.android.model.FileToSend;
import com.belsaro.mdc.android.model.LocationData;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionnaireDraft;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenAcq;
import com.belsaro.mdc.android.model.TabGenExt;
import com.belsaro.mdc.android.model.persistence.QuestionnairePersistence;
import com.belsaro.mdc.android.store.dao.AExtDAOAnswersExt;
import com.belsaro.mdc.android.store.dao.AExtDAOQuestionnairesDrafts;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

/**
 * There is one shared instance, reached through getInstance. Java's default serialization is not
 * used for it: the private readObject and writeObject take file streams and copy fields one by one
 * through FST, and serialize, deserialize and the draft methods call them.
 */
public class AppDataCollection implements AppConfig.ParamsKeys, Serializable {
	/**
	 * When the app bar setting is on, storeDraftDataCollection uses this fixed idr instead of a
	 * fresh uuid. A new draft of the same questionnaire therefore finds and replaces the previous
	 * one.
	 */
	public final static int IDDR_DRAFT_FOR_APP_BAR = -9999; // it identify in draftdb 1 QuestionnairesDraft record for app-bar app.
	private static final long serialVersionUID = 1715573310875973767L;
	public final static String LOOKUP_RECORD_KEY_START = "/^TGK=";
	public final static String LOOKUP_RECORD_KEY_END = "TGK^/";
	/**
	 * This is the separator between key and field inside a lookup value. The replace helpers at
	 * the end swap it with LOOKUP_APP_SEPARATOR so that splitting on a single "|" does not break
	 * it apart.
	 */
	public final static String LOOKUP_KEY_FIELD_VALUE_SEPARATOR = "||";
	public final static String LOOKUP_RECORD_SEPARATOR = "/^0^/";
	/**
	 * This stands in for "||" while a value is tokenized on "|". For example, "A||B|C" becomes
	 * "A<<>>B|C", which gives the tokens "A<<>>B" and "C", and the first token is restored to
	 * "A||B".
	 */
	public final static String LOOKUP_APP_SEPARATOR = "<<>>";
	
	/**
	 * A question description may contain this marker followed directly by a question idd.
	 * getCompleteQuestion replaces the marker and the idd with that question's current answer
	 * value.
	 */
	private final static String REPLACE_VALUE_IN_DESCR_MARKER = "$VALOF_";

	/**
	 * mDataCollectionStatus holds one of these two values. IN_PROGRESS is set only at the end of a
	 * successful start. The store, draft and reset paths put it back to CLOSED.
	 */
	private final static int STATUS_DATACOLLECTION_IN_PROGRESS = 1;
	private final static int STATUS_DATACOLLECTION_CLOSED = 2;
	/**
	 * storeDataCollection writes this text as the Answer value when a question's real values were
	 * saved as AnswerExt records. getTabgenKeyInAnswerOfQuestion looks for it to know that it must
	 * read those records instead.
	 */
	private final static String ANSWER_VALUE_FOR_ANSWERS_EXT = "[[#ext#]]";

	/**
	 * These are the condition keywords that nextQuestion compares with a puppet question's
	 * getCondizione(). The match is exact and case-sensitive. An empty condition skips evaluation.
	 */
	private static final String CONDIZIONE_ALWAYS = "ALWAYS";
	private static final String CONDIZIONE_IFEQUAL = "IFEQUAL";
	private static final String CONDIZIONE_IFNOTEQUAL = "IFNOTEQUAL";
	private static final String CONDIZIONE_GREATER = "GREATER";
	private static final String CONDIZIONE_LESS = "LESS";
	private static final String CONDIZIONE_BETWEEN = "BETWEEN";
	private static final String CONDIZIONE_CONTAINS = "CONTAINS";
	private static final String CONDIZIONE_EXISTINTABLE = "EXISTINTABLE";
	/**
	 * These are the action keywords that doAction maps to NextActionCode values. Any other text,
	 * including an empty string, gives the default DoAction that continues with code OK.
	 */
	private static final String AZIONE_MSGINFO = "MSGINFO";
	private static final String AZIONE_MSGBLOCK = "MSGBLOCK";
	private static final String AZIONE_ENDQOK = "ENDQOK";
	private static final String AZIONE_ENDQNOOK = "ENDQNOOK";
	private static final String AZIONE_GOTO = "GOTO";

	/**
	 * When CONTAINS finds this prefix on condizionep2, it requires an exact match of the whole
	 * lookup value. The check is done on the lowercased parameter, so the prefix is lowercased too
	 * before it is compared.
	 */
	private final static String PREFIX_LOOKUP_FIND_EQUAL_VALUE = "EQUALS_";

	/**
	 * The name of the file in app-private storage that holds the snapshot. serialize overwrites
	 * it, and deserialize reads it and then deletes it.
	 */
	private final static String SERIALIZE_CURRENT_DATA_COLLECTION_FILENAME = "currentdatacollection.osd";

	private AExtQuestionnaire mCurrentQuestionnaire = null;

	/**
	 * The question nextQuestion is currently evaluating. During a walk it can be a puppet
	 * question. At the start of each walk it is set back to mCurrentQuestionView.
	 */
	private Question mCurrentQuestion = null;
	private Question mCurrentSingleFormQuestion = null;
	/**
	 * The non-puppet question currently shown to the user. getCurrentQuestion returns it unless a
	 * single-form question is on top.
	 */
	private Question mCurrentQuestionView = null;

	/**
	 * Every index field, the step map values and mHsQuestionsIDs point into this list. Single-form
	 * questions are kept out of it, so they never take an index.
	 */
	private ArrayList<Question> mListOfSortedQuestions = null;
	private ArrayList<Question> mListOfSingleQuestions = null;

	private HashMap<Integer, Question> mHsIddQuestions = null; // access to Questions object from IDD
	private HashMap<Integer, Integer> mHsQuestionsIDs = null; // known ordered idd of questions
	/**
	 * Keys are step numbers and values are indexes into mListOfSortedQuestions. prevQuestion,
	 * getVisualizedQuestion, storeDataCollection and isJustStart all read this map.
	 */
	private HashMap<Integer, Integer> mHsStepIdx = null; // known only passed 'status' questions (It contain key=Step Index, Value=Question Index)

	/**
	 * prevQuestion will not step below this value. It is 1 when the first question is a puppet and
	 * 0 otherwise.
	 */
	private int mIdxFirstStep = 0; // First step index of questionnaire
	private int mIdxCurrentStep = 0; // current list index
	private int mIdxCurrentQuestion = 0; // current list index
	private int mIdxCurrentQuestionView = 0; // current list index
	/**
	 * This is mListOfSortedQuestions.size() - 1, so it is -1 for a questionnaire with no ordered
	 * questions. nextQuestion never moves past it.
	 */
	private int mIdxLastQuestion = 0;
	private int mDataCollectionStatus = STATUS_DATACOLLECTION_CLOSED;

	/**
	 * Set to true by startDraftDataCollection and to false by startNewDataCollection.
	 * resetDataCollection does not change it, and it is not part of the snapshot.
	 */
	private boolean mCreatedFromDraft = false;
	private boolean mAppBarEnable = false;

	private String mMessageBoxText = "";
	/**
	 * resetDataCollection sets this to null, so a listener has to be registered again after each
	 * start.
	 */
	private AppDataCollectionCallback mAppDataCollectionCallback = null;

	private static AppDataCollection instance = null;
	/**
	 * A one-shot timer for the interview timeout. A new Timer is created on each start, because a
	 * cancelled Timer cannot be scheduled again.
	 */
	private Timer mTimerTimeOut = null;
	/**
	 * A single FST configuration shared by readObject and writeObject to create their object
	 * streams.
	 */
	private static FSTConfiguration conf = FSTConfiguration.createAndroidDefaultConfiguration();  
	/**
	 * A class-wide monitor. The start, store, draft, abort, serialize, deserialize and
	 * delete-draft entry points run under it, but nextQuestion and prevQuestion do not take it.
	 */
	private static final Object _lock = new Object();
	
	/*************************************************************************
	 *                 Inner Class for dataCOllection action                 *
	 *************************************************************************/
	
	public static class NextAction {
		/**
		 * MSG_BLOCK --> questionnaire is block with visualization of p1 as message<br>
		 * OK -->
		 * questionnaire can be continue<br>
		 * END_QUESTIONNAIRE_OK -->
		 * terminate questionnaire with status OK<br>
		 * 
		 */
		public enum NextActionCode {
			OK, MSG_BLOCK, MSG_INFO, END_QUESTIONNAIRE_OK, END_QUESTIONNAIRE_NO_OK, ANSWER_ALREADY_EXIST, GOTO
		}

		private NextActionCode mNextActionCode;
		private int mReturnParam1;
		private String mReturnParam2;

		NextAction(NextActionCode nextActionCode, int returnParam1, String returnParam2) {
			mNextActionCode = nextActionCode;
			mReturnParam1 = returnParam1;
			mReturnParam2 = returnParam2;

		}

		public NextActionCode getNextActionCode() {
			return mNextActionCode;
		}

		public int getReturnParam1() {
			return mReturnParam1;
		}

		public String getReturnParam2() {
			return mReturnParam2;
		}
	}

	@SuppressWarnings("unused")
	private static class DoAction {
		private boolean mNext;
		private NextAction.NextActionCode mNextActionCode;
		private String mP1;

		DoAction(boolean next, NextAction.NextActionCode nextActionCode, String p1) {
			mNext = next;
			mNextActionCode = nextActionCode;
			mP1 = p1;

		}

		public boolean getNext() {
			return mNext;
		}

		public NextAction.NextActionCode getNextActionCode() {
			return mNextActionCode;
		}

		public String getP1() {
			return mP1;
		}

		@Override
		public String toString() {
			return "DoAction [next=" + mNext + ", nextActionCode=" + mNextActionCode + ", p1=" + mP1 + "]";
		}
	}

	/*********************************************************************************************
	 * 
	 *******************************************************************************************/

	public static AppDataCollection getInstance() {
			if (instance == null) {
				instance = new AppDataCollection();
			}
		return instance;
	}

	private AppDataCollection() {
		resetDataCollection();
	}

	/**
	 * Puts every field of the collection back to empty and re-reads the app bar setting each time.
	 * It also cancels any running timeout and drops the callback, which is why listeners must be
	 * set after starting.
	 */
	private void resetDataCollection() {
		mAppBarEnable = AppConfig.getInstance().getBooleanValue("guicustomenableappbar");
		mCurrentQuestionnaire = null;
		mCurrentQuestion = null;
		mCurrentSingleFormQuestion = null;
		mCurrentQuestionView = null;

		mListOfSortedQuestions = new ArrayList<Question>();
		mListOfSingleQuestions = new ArrayList<Question>();

		mHsIddQuestions = new HashMap<Integer, Question>();
		mHsQuestionsIDs = new HashMap<Integer, Integer>();
		mHsStepIdx = new HashMap<Integer, Integer>();

		mIdxFirstStep = 0;
		mIdxCurrentStep = 0;
		mIdxCurrentQuestion = 0;
		mIdxCurrentQuestionView = 0;
		mIdxLastQuestion = 0;

		mDataCollectionStatus = STATUS_DATACOLLECTION_CLOSED;
		mMessageBoxText = "";
		mAppDataCollectionCallback = null;
		cancelTimeoutTimer();
		Logger.d("AppDataCollection.resetDataCollection");
	}
	
	/*****************************************************************************************
	 *  Serialize AppDataCollection  object
	 *****************************************************************************************/
	private void readObject(FileInputStream in) throws Exception {
		long tsStart =  System.currentTimeMillis();
		Logger.d("AppDataCollection.readObject start");		
		// Resetting first cancels the old timer and gives default values to fields that are not in
		// the stream.
		resetDataCollection();

		FSTObjectInput fin = conf.getObjectInput(in);
		mCurrentQuestionnaire = (AExtQuestionnaire) fin.readObject();
		mCurrentQuestion = (Question)fin.readObject();
		mCurrentQuestionView = (Question)fin.readObject();
		mListOfSortedQuestions = (ArrayList<Question>) fin.readObject();
		mHsIddQuestions = (HashMap<Integer, Question>) fin.readObject();
		mHsQuestionsIDs = (HashMap<Integer, Integer>) fin.readObject();
		mHsStepIdx = (HashMap<Integer, Integer>) fin.readObject();
		// The int fields were written through writeObject as boxed Integer objects, so they are
		// read back as Integer and unboxed here.
		mIdxCurrentStep = (Integer) fin.readObject();
		mIdxCurrentQuestion = (Integer) fin.readObject();
		mIdxCurrentQuestionView = (Integer) fin.readObject();
		mIdxLastQuestion = (Integer) fin.readObject();
		mDataCollectionStatus = (Integer)fin.readObject();
		mMessageBoxText = (String)fin.readObject();
		mIdxFirstStep = (Integer) fin.readObject();
		
		try {
			mListOfSingleQuestions = (ArrayList<Question>) fin.readObject();
		} catch (Exception e) {
			mListOfSingleQuestions = new ArrayList<Question>();
		}
		fin.close();
		
		// The setting is in seconds. For example, 300 gives 300000 ms. A value of 0 or less means
		// no timer is started. A restored interview gets the full timeout again, not the time it
		// had left.
		int timeout = AppConfig.getInstance().getIntValue("interviewtimeout") * 1000;
		if(timeout > 0){ startTimeoutTimer(timeout); }

		// Makes the singleton reference point at the object whose fields were just restored.
		instance= this;

		long tsEnd =  System.currentTimeMillis();
		Logger.d("AppDataCollection.readObject end, timeSpent: " + (tsEnd - tsStart));
	}
	
	/**
	 * The write order here is the read order in readObject. A new persisted field must be added at
	 * the same position in both methods, or earlier snapshots and drafts will be read into the
	 * wrong fields.
	 */
	private void writeObject(FileOutputStream ouputStream) throws Exception {
		long tsStart =  System.currentTimeMillis();
		Logger.d("AppDataCollection.writeObject start");		
		FSTObjectOutput fout = conf.getObjectOutput(ouputStream);
		
		//save
		fout.writeObject(mCurrentQuestionnaire);
		fout.writeObject(mCurrentQuestion);
		fout.writeObject(mCurrentQuestionView);
		fout.writeObject(mListOfSortedQuestions);
		fout.writeObject(mHsIddQuestions);
		fout.writeObject(mHsQuestionsIDs);
		fout.writeObject(mHsStepIdx);
		fout.writeObject(mIdxCurrentStep);
		fout.writeObject(mIdxCurrentQuestion);
		fout.writeObject(mIdxCurrentQuestionView);
		fout.writeObject(mIdxLastQuestion);
		fout.writeObject(mDataCollectionStatus);
		fout.writeObject(mMessageBoxText);
		fout.writeObject(mIdxFirstStep);
		fout.writeObject(mListOfSingleQuestions);
		
		fout.flush();
		fout.close();

		long tsEnd =  System.currentTimeMillis();
		Logger.d("AppDataCollection.writeObject end, timeSpent: " + (tsEnd - tsStart));
	}

	/****************************************************************************************/

	/****************************************************************************************
	 * Check if the actual question's value need's to execute a conditional action on p0/p1.<br><br>
	 */
	private DoAction doAction(boolean execThenOrElse_TRUE_IsThen) {

		String azione = execThenOrElse_TRUE_IsThen ? mCurrentQuestion.getAzioneelse() : mCurrentQuestion.getAzione();
		String parametroAzione = execThenOrElse_TRUE_IsThen ? mCurrentQuestion.getAzioneelsep1() : mCurrentQuestion.getAzionep1();

		DoAction doAction = new DoAction(true, NextAction.NextActionCode.OK, parametroAzione); // default action
		switch (azione) {
		case AZIONE_MSGBLOCK:
			doAction = new DoAction(false, NextAction.NextActionCode.MSG_BLOCK, parametroAzione);
			mMessageBoxText = parametroAzione;
			break;
		case AZIONE_MSGINFO:
			doAction = new DoAction(true, NextAction.NextActionCode.MSG_INFO, parametroAzione);
			mMessageBoxText = parametroAzione;
			break;
		case AZIONE_ENDQOK:
			doAction = new DoAction(false, NextAction.NextActionCode.END_QUESTIONNAIRE_OK, parametroAzione);
			break;
		case AZIONE_ENDQNOOK:
			doAction = new DoAction(false, NextAction.NextActionCode.END_QUESTIONNAIRE_NO_OK, parametroAzione);
			break;
		case AZIONE_GOTO:
			doAction = new DoAction(true, NextAction.NextActionCode.GOTO, parametroAzione);
			break;
		}
		return doAction;
	}

	/****************************************************************************************
	 * Listener
	 ****************************************************************************************/
	private class TmrTimeOutTask extends TimerTask {

		@Override
		public void run() {
			if(mAppDataCollectionCallback!=null){
				cancelTimeoutTimer();
				mAppDataCollectionCallback.onDataCollectionTimeout();
			}
		}
	}
	
	/****************************************************************************************
	 * Timer for control Timeout of data collection
	 ****************************************************************************************/

	private void cancelTimeoutTimer(){
		if(mTimerTimeOut!=null){
			mTimerTimeOut.cancel();
			mTimerTimeOut=null;
		}
	}
	 
	/**
	 * Cancels any earlier timer first, so only one timeout is ever pending.
	 */
	private void startTimeoutTimer(int timeoutMillis){
		cancelTimeoutTimer ();
		mTimerTimeOut = new Timer();
		mTimerTimeOut.schedule(new TmrTimeOutTask (), timeoutMillis);		
	}
	
	/****************************************************************************************
	 * Summary
	 ****************************************************************************************/

	private void saveSummaryHtmlFile( ){
		long tsStart =  System.currentTimeMillis();
		
		try{
			Context oContext = App.getInstance().getApplicationContext();
			AppDataCollectionSummary oSummary = new AppDataCollectionSummary(App.getInstance());

			for (Question question : getVisualizedQuestion()) {
				for (AppDataCollectionSummary.SummaryRow summaryRow : question.getSummaryRow()) {
					if(summaryRow!=null){
						oSummary.addContent(summaryRow);
					}						
				}
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// The name is idq, the current date as yyyyMMdd, idgr and the start time in
			// milliseconds, joined by underscores. For idq 12 and idgr 345 it is
			// "12_<yyyyMMdd>_345_<millis>.pdf".
			String fileName = 
					mCurrentQuestionnaire.getIdq()+"_" +
					sdf.format(new Date()) + "_" +
					getCurrentIdgr() + "_" + 
					mCurrentQuestionnaire.getLastAccessTime().getTime();
			File file = new File(oContext.getFilesDir(), fileName + ".pdf");
			oSummary.getSummary().getPdfSummaryFile(file);
			
		} catch (Exception e){
			Logger.e(e);
		}

		long tsEnd =  System.currentTimeMillis();
		Logger.d("AppDataCollection.saveSummaryHtmlFile: spent " + (tsEnd - tsStart) + " millis" );
	}
	
	/**
	 * Adds an existing local file to the cache of files to send and returns its bare file name. It
	 * returns null for an empty path or a missing file, and storeDataCollection uses that null to
	 * decide how to mark the record.
	 */
	private String addFileToSend( int idq, int idd, int idgr, int progressivo, String localFilePath){
		//Media
		String mediaFileName = null;
		
		if(!localFilePath.isEmpty()){
			File localFile = new File(localFilePath);
			if(localFile.exists()){
				mediaFileName = localFile.getName(); 
				
				if(localFile.exists()){
					//Overwrite file (Optimize for PDF if dalnedor promo code is empty)				
					if((AppConfig.getInstance().getStringValue("namirialpromocodefromstring").isEmpty()) &
						(localFile.getAbsolutePath().toLowerCase().endsWith(".pdf"))){
						PdfUtil.optimize(localFile.getAbsolutePath());
					}			
					
					try{
							// The FileToSend constructor takes idgr before idd, which is the
							// reverse of this method's parameter order.
							FileToSend fileToSend = new FileToSend(idq, idgr, idd, progressivo,
									localFile.getAbsolutePath(), 0);
							
							AppCache.getCacheFileToSendInstance().add(fileToSend);
							
							Logger.d("AppDataCollection.addFileToSend "+localFile.getAbsolutePath());
							
						}catch(Exception e){
							Logger.e(e);
						}		
					}	
				else{
					Logger.d("AppDataCollection.addFileToSend file not found ("+localFile.getAbsolutePath()+")");
				}
			}
		}
		else{
			Logger.d("AppDataCollection.addFileToSend local file path is empty");
		}
		
		return mediaFileName;
	}	
	
	/****************************************************************************************/
	public void serialize() {
		synchronized (_lock) {
			Logger.d("Serialize datacollection...");
			FileOutputStream outputStream=null;
			try {
				outputStream = App.getInstance().openFileOutput(SERIALIZE_CURRENT_DATA_COLLECTION_FILENAME, Context.MODE_PRIVATE);
				writeObject(outputStream);
			} catch (Exception e) {
				Logger.d("Serialize datacollection error: "+e.getMessage());
				Logger.e(e);
			} finally {
				try { if (outputStream != null) { outputStream.close(); } } catch (Exception ex) {}
			}
		}
	}

	/****************************************************************************************/

	public void deserialize() {
		synchronized (_lock) {
			Logger.d("Deserialize datacollection...");
			FileInputStream inputStream=null;
			try {
				inputStream = App.getInstance().openFileInput(SERIALIZE_CURRENT_DATA_COLLECTION_FILENAME);
				readObject(inputStream);
			} catch (Exception e) {
				Logger.d("Deserialize datacollection error: "+e.getMessage());
				Logger.e(e);
			} finally {
				try { if (inputStream != null) { inputStream.close(); } } catch (Exception ex) {}
			}
			App.getInstance().deleteFile(SERIALIZE_CURRENT_DATA_COLLECTION_FILENAME);
		}
	}

	// *****************************************************************************
	// metodi per recupero dati
	// *****************************************************************************

	public void setDataCollectionListener(AppDataCollectionCallback l) {
		mAppDataCollectionCallback = l;
	}

	/**
	 * When the questionnaire id is unknown, it returns with everything reset and the status
	 * CLOSED. Otherwise it clears stored persistence, gets a new answer-group id, sets the start
	 * time and builds the question lists and maps. It starts the timeout, and only then marks the
	 * collection as in progress.
	 */
	public void startNewDataCollection(int idq) throws Exception {
		synchronized (_lock) {
			mCreatedFromDraft = false;
	
			resetDataCollection();
	
			// get questionnaire
			AExtQuestionnaire questionnaire = null;
			try {
				questionnaire = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().getRecord(idq);
	
			} catch (Exception ex) {
				Logger.e(ex);
			}
	
			// Both a failed lookup and a missing record end here, and nothing is started.
			if (questionnaire == null) {
				Logger.w("AppDataCollection.startNewDataCollection idq " + idq + " not exist");
				return;
			}
	
			// clear persistence
			QuestionnairePersistence persistence = new QuestionnairePersistence(questionnaire);
			persistence.clearPersistence();
	
			// get instanceId
			int idgr = AppDb.getInstance().getDAOFactory().getDaoUuid().getNext("answersgroup");
	
			// set data start collection
			mCurrentQuestionnaire = questionnaire;
			mCurrentQuestionnaire.setIdgr(idgr);
			// This time is later used as the start of the AnswerGroup and as part of the summary
			// PDF name.
			mCurrentQuestionnaire.setLastAccessTime(new java.util.Date());
			AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().updateRecord(mCurrentQuestionnaire, true);
	
			// get questions
			ArrayList<Question> listOfQuestions = (ArrayList<Question>) (ArrayList) AppDb.getInstance().getDAOFactory().getDAOQuestions().getQuestionsOfQuestionnaire(idq);
			boolean firstIsQuestionLevel1 = false;
			int idx = 0;
			// idx counts only the ordered questions, so single-form questions do not shift the
			// step indexes or the idd map.
			for (Question question : listOfQuestions) {
				question.setIdgr(idgr);
				if(question.isASingleForm()){
					mListOfSingleQuestions.add(question);
				}else{
					mListOfSortedQuestions.add(question);				
					mHsIddQuestions.put(question.getIdd(), question);
					if(idx== 0){
						mCurrentQuestion = question;
						mCurrentQuestionView = question;
	
						// A first question that is a puppet is not recorded as step 0. The
						// nextQuestion call below evaluates it, and the first real question it
						// reaches becomes step 1. mIdxFirstStep is then 1, so prevQuestion cannot
						// go back to the puppet.
						firstIsQuestionLevel1 = (question.getMacroTipo() == 10011);
						if (!firstIsQuestionLevel1) {
							mHsStepIdx.put(mIdxCurrentStep, idx);
						}
					}
					mHsQuestionsIDs.put(idx, question.getIdd());
	
					idx++;
				}
			}
			
			// For example, 5 ordered questions give 4 here, and none give -1.
			mIdxLastQuestion = mListOfSortedQuestions.size() - 1;
			mIdxFirstStep= mIdxCurrentStep;
			
			if (firstIsQuestionLevel1) {
				nextQuestion();
				mIdxFirstStep= mIdxCurrentStep;
			}
			
			int timeout = AppConfig.getInstance().getIntValue("interviewtimeout") * 1000;
			if(timeout > 0){ startTimeoutTimer(timeout); }
			
			mDataCollectionStatus = STATUS_DATACOLLECTION_IN_PROGRESS;
		}
	}
	
	/****************************************************************************************/
	
	public void startDraftDataCollection(QuestionnaireDraft questionnaireDraft) throws Exception {
		synchronized (_lock) {
			mCreatedFromDraft = true;
			resetDataCollection();
			AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts().deleteRecord(questionnaireDraft);

			String fileName = questionnaireDraft.getDraftFileName();

			try {				
				FileInputStream inputStream = App.getInstance().openFileInput(fileName);
				readObject(inputStream);
				mDataCollectionStatus = STATUS_DATACOLLECTION_IN_PROGRESS;
			} catch (Exception ex) {

				Logger.d("Unable to read serialize data collection... start new");
				startNewDataCollection(questionnaireDraft.getIdq());

			}
			App.getInstance().deleteFile(fileName);
		}
	}

	// *****************************************************************************
	// metodi per recupero dati di governo
	// *****************************************************************************

	public int getCurrentIdgr() {
		// Requires a loaded questionnaire. Before any start, mCurrentQuestionnaire is null.
		return mCurrentQuestionnaire.getIdgr();
	}

	public AExtQuestionnaire getCurrentQuestionnaire() {
		return mCurrentQuestionnaire;
	}

	// *****************************************************************************
	// metodi per recupero dati per questionario
	// *****************************************************************************

	/**
	 * The index of the nearest separator (space, punctuation, slash, newline) at or after from, or
	 * -1 when there is none; ends a $VALOF_ marker's question id.
	 */
	public static int indexOfFirstSeparator(String desc, int from) {
		int end = -1;
		for (String sep : new String[] { " ", ":", "?", ".", ",", ";", "-", "_", "/", "\\", "\n" }) {
			int i = desc.indexOf(sep, from);
			// Keeps the smallest match index at or after from. For example, with "$VALOF_12: x"
			// and from 7, ":" is at 9 and " " is at 10, so the result is 9.
			if (i >= from && (end < from || i < end)) {
				end = i;
			}
		}
		return end;
	}

	/**
	 * Fills in data the question needs before it is shown. Answer items are loaded once when idri
	 * is not 0. For macro types 10009, 10010 and 10013, TabGenAcq rows are loaded for the group
	 * number in azionep1, using 0 if that is not numeric. The description is then rebuilt from the
	 * original text, so later calls show answers that changed since.
	 */
	private Question getCompleteQuestion(Question question) {
		try {
			if ((question.getIdri() != 0) && (question.getAvailableAnswerItems() == null /*need to update*/ )) {
				question.setAvailaAnswerItems(AppDb
						.getInstance()
						.getDAOFactory()
						.getDAOAnswersItems()
						.getAvailableAnswerItems(question.getIdri()));
			}

			if (question.getMacroTipo() == 10009 
					|| question.getMacroTipo() == 10010
					|| question.getMacroTipo() == 10013) {
				int group = 0;
				try {
					group = Integer.parseInt(question.getAzionep1());
				} catch (NumberFormatException e) {
					// nothing
				}
				if (question.getAvailableTabGenAcq() == null) {
					question.setAvailableTabGenAcq((ArrayList) 
							AppDb.getInstance().getDAOFactory().getDAOTabGenAcq().getAvailableTabGenAcq(group));
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}

		// replace value in description if required
		if (question != null) {
			String desc = question.getOriginalDesc();
			// Only the first marker in the description is located. The replace call then changes
			// every copy of that same marker and idd pair.
			int iStartQindex = desc.indexOf(REPLACE_VALUE_IN_DESCR_MARKER);
			if (iStartQindex >= 0) {
				iStartQindex = iStartQindex + REPLACE_VALUE_IN_DESCR_MARKER.length();
				int iEndQindex;

				// find first separator char after marker
				iEndQindex = indexOfFirstSeparator(desc, iStartQindex); // earliest of the separators below
				if (iEndQindex < iStartQindex) {
					iEndQindex = desc.indexOf(":", iStartQindex); // Colon
				}
				if (iEndQindex < iStartQindex) {
					iEndQindex = desc.indexOf("?", iStartQindex); // Question
																	// Mark
				}
				if (iEndQindex < iStartQindex) {
					iEndQindex = desc.indexOf(".", iStartQindex); // Point
				}
				if (iEndQindex < iStartQindex) {
					iEndQindex = desc.indexOf(",", iStartQindex); // Comma
				}
				if (iEndQindex < iStartQindex) {
					iEndQindex = desc.indexOf(";", iStartQindex); // Semicolon
				}
				if (iEndQindex < iStartQindex) {
					iEndQindex = desc.indexOf("-", iStartQindex); // minus
				}
				if (iEndQindex < iStartQindex) {
					iEndQindex = desc.indexOf("_", iStartQindex); // underline
				}
				if (iEndQindex < iStartQindex) {
					iEndQindex = desc.indexOf("/", iStartQindex); // slash
				}
				if (iEndQindex < iStartQindex) {
					iEndQindex = desc.indexOf("\\", iStartQindex); // back slash
				}
				if (iEndQindex < iStartQindex) {
					iEndQindex = desc.indexOf("\n", iStartQindex); // new line
				}

				// When no separator follows the marker, the idd runs to the end of the
				// description.
				if (iEndQindex < iStartQindex) {
					iEndQindex = desc.length(); // Line end
				}

				try {
					// For example, "Total $VALOF_42: ok" gives the idd text "42". If question 42's
					// answer is "7", the description becomes "Total 7: ok". An unknown question
					// gives an empty replacement.
					int quesIdd = NumberUtils.convertStringToInteger(desc.substring(iStartQindex, iEndQindex));
					// An idd of 0 or below leaves the description as it is, including the marker.
					if (quesIdd > 0) {
						String answerVal = getAnswerValueOfQuestion(quesIdd);
						desc = desc.replace(REPLACE_VALUE_IN_DESCR_MARKER + quesIdd, answerVal);
					}

				} catch (Exception e) {
					Logger.e(e);
				}
				question.setDesc(desc);
			}
		}

		return question;
	}

	/**
	 * Searches the ordered list first and then the single-form list. It returns null when neither
	 * list has the idd, and it does not load any data into the question.
	 */
	public Question getRawQuestion(int idd) {
		Question question = null;
		for (Question q : mListOfSortedQuestions) {
			if (q.getIdd() == idd) { question = q; break; }
		}
		if(question==null){
			for (Question q : mListOfSingleQuestions) {
				if (q.getIdd() == idd) { question = q; break; }
			}			
		}
		return question;		
	}
	
	public Question getQuestion(int idd) {
		Question question = getRawQuestion(idd);
		if (question != null) { question = getCompleteQuestion(question); }
		return question;
	}

	/**
	 * A single-form question on top takes priority. Otherwise the shown question is returned, not
	 * mCurrentQuestion, which may be a puppet in the middle of evaluation.
	 */
	public Question getCurrentQuestion() {
		Question q;
		q = getCurrentSingleFormQuestion();
		if(q!=null){
			return q;			
		}				
		return getCompleteQuestion(mCurrentQuestionView);
	}
	
	private Question getCurrentSingleFormQuestion() {
		Question q = mCurrentSingleFormQuestion;
		if(q==null){
			return null;			
		}				
		return getCompleteQuestion(mCurrentSingleFormQuestion);
	}	
	
	/**
	 * This is not part of the snapshot, so a restored interview always starts with no single-form
	 * question on top.
	 */
	public void setCurrentSingleFormQuestion(Question  q) {
		mCurrentSingleFormQuestion=q;
	}	
	
	public void resetCurrentSingleFormQuestion() {
		mCurrentSingleFormQuestion=null;
	}	
	
	public boolean isSingleFormQuestionOnTop() {
		return (mCurrentSingleFormQuestion!=null);
	}	
	
	public String getMessageBoxText() {
		return mMessageBoxText;
	}

	// *****************************************************************************
	// metodi per test condizioni
	// *****************************************************************************

	private NextAction nextQuestion() {
		return nextQuestion(-1);
	}

	/**
	 * Starts from the shown question and captures its trimmed answer and AnswerExt list once.
	 * While it lands on puppet questions, it evaluates their conditions against that captured
	 * value or against the source named in condizioneval. When it reaches a non-puppet question,
	 * that question becomes a new step and the new view. If an action stops the walk, the position
	 * stays where it is and the code of that action is returned. A forceIdd of 0 or more acts as a
	 * GOTO to that idd on the first move.
	 */
	public NextAction nextQuestion(int forceIdd) {

		boolean continueCheck = true;
		boolean checkNextQuestion = true;
		DoAction doAction = null;
		NextAction.NextActionCode nextActionCode = NextAction.NextActionCode.OK;
		// Uguale alla vista attuale nel caso di salto alla domanda
		mCurrentQuestion = mCurrentQuestionView;
		// Starting from the view means that a jump or a back step taken since the last call is
		// where evaluation begins.
		mIdxCurrentQuestion = mIdxCurrentQuestionView;

		if(mCurrentQuestion != null){
			String currentAnswerVal = "";
			ArrayList<AnswerExt> listAnswersExt = new ArrayList<AnswerExt>(); 

			try {
				// If the question has no answer and this throws, the value stays "" and the list
				// stays empty.
				currentAnswerVal = StringUtils.trim(mCurrentQuestion.getAnswer().getVal());	
				listAnswersExt = mCurrentQuestion.getListOfAnswersExt();
			} catch (Exception e) {
				Logger.d("AppDataCollection.nextQuestion(): Question " + mCurrentQuestion.getIdd() + " value is null.");
			}

			Logger.d("AppDataCollection.nextQuestion() currentAnswerVal("+mCurrentQuestion.getIdd()+"): "+currentAnswerVal);		
			Logger.d("AppDataCollection.nextQuestion() currentAnswerValExt("+mCurrentQuestion.getIdd()+"): "+ listAnswersExt);
		
			while (checkNextQuestion) {
				checkNextQuestion = false;
				boolean isPuppetQuestion = (mCurrentQuestion.getMacroTipo() == 10011);

				if (isPuppetQuestion) {

					int puppet_quesIdd = 0;
					Question puppet_question = null;
					String puppet_currentAnswerVal = currentAnswerVal; // init with questionnaire answer val
					ArrayList<AnswerExt> puppet_listAnswersExt = listAnswersExt; // init with questionnaire answer ExtList

					// "Q_42" reads the value from question 42 in mHsIddQuestions. That map holds
					// only ordered questions, so a single-form question cannot be the source.
					if (mCurrentQuestion.getCondizioneval().startsWith("Q_")) {
						puppet_quesIdd = NumberUtils.convertStringToInteger(mCurrentQuestion.getCondizioneval().substring(2), 0);
						if (puppet_quesIdd > 0) {
							puppet_question = mHsIddQuestions.get(puppet_quesIdd);

							try {
								puppet_listAnswersExt = puppet_question.getListOfAnswersExt();
							} catch (Exception e1) {
								puppet_listAnswersExt = new ArrayList<AnswerExt>();
							}

							// For type 18 questions whose event table is not the master, the value
							// is taken from val01 of the second AnswerExt. It is the text between
							// the first "|-|" and the last "|", so "k|-|ABC|2" gives "ABC". If
							// this fails, the value is "".
							if (puppet_question.getTipo() == 18 && !puppet_question.isCalendarEventTableIsMaster()) {
								// the event value is in AnswerExt record index 1
								try {
									if (puppet_listAnswersExt.size() > 1) {
										String answerExtValueKey = puppet_listAnswersExt.get(1).getVal01();
										puppet_currentAnswerVal = answerExtValueKey.substring(answerExtValueKey.indexOf("|-|") + 3,
												answerExtValueKey.lastIndexOf("|"));
									}
								} catch (Exception e) {
									puppet_currentAnswerVal = "";
								}

							} else {
								// the event value is in the answer
								try {
									puppet_currentAnswerVal = StringUtils.trim(puppet_question.getAnswer().getVal());
								} catch (Exception e) {
									puppet_currentAnswerVal = "";
								}
							}
						}
					} else if (mCurrentQuestion.getCondizioneval().startsWith("V_")) {
						puppet_currentAnswerVal = mCurrentQuestion.getCondizioneval().substring(2);
						puppet_listAnswersExt = new ArrayList<AnswerExt>();
					}

					String set_condition = mCurrentQuestion.getCondizione();
					// With an empty condition nothing is evaluated, and doAction and continueCheck
					// keep their earlier values.
					if (!set_condition.equals("")) {
						if (set_condition.equals(CONDIZIONE_IFEQUAL)) {

							// condizionep1 can be a literal, "Q_<idd>" to use that question's
							// answer, or "Q_<idd>:<3 chars><n>". The last form reads column n of
							// the lookup record keyed by that question's answer. For example,
							// "Q_42:VAL3" gives tg.getVal(3). If a lookup fails, the parameter
							// text stays as written.
							String ifEqualString = mCurrentQuestion.getCondizionep1();

							// check if it's a question (Q_) or a text value.
							if (ifEqualString.startsWith("Q_")) {

								int quesIdd = 0;
								Question question2 = null;
								String subQuestValueParam = "";
								if (ifEqualString.contains(":")) { //has to check a subquest value
									quesIdd = NumberUtils.convertStringToInteger(ifEqualString.substring(2, ifEqualString.indexOf(":")), 0);
									subQuestValueParam = ifEqualString.substring(ifEqualString.indexOf(":") + 1);
								} else {
									quesIdd = NumberUtils.convertStringToInteger(ifEqualString.substring(2), 0);
								}

								if (quesIdd > 0) {
									question2 = mHsIddQuestions.get(quesIdd);
									try {
										if (subQuestValueParam.length() > 0) { // get value from tabgen
											String lookupTableRef = question2.getLookupTableName();
											if(question2.getTipo() == 18 && question2.isCalendarEventTableIsMaster()){
												lookupTableRef = question2.getCalendarEventsTableName();
											}												
												
											String lookupRecordKey = question2.getAnswer().getVal();
											int tgSubQindex = NumberUtils.convertStringToInteger(subQuestValueParam.substring(3), 0);

											try {
												TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen()
														.getRecord(lookupTableRef, lookupRecordKey);
												if (tg != null) {
													ifEqualString = tg.getVal(tgSubQindex);
												}
											} catch (Exception e) {
												Logger.e(e);
											}
										} else {
											ifEqualString = StringUtils.trim(question2.getAnswer().getVal());
											
											// the event value is in AnswerExt record index 1
											try {
												// This reads question2's own AnswerExt list.
												if (question2.getTipo() == 18 && !question2.isCalendarEventTableIsMaster() && question2.getListOfAnswersExt().size() > 1){
														String answerExtValueKey = question2.getListOfAnswersExt().get(1).getVal01();
														ifEqualString = answerExtValueKey.substring(answerExtValueKey.indexOf("|-|") + 3, answerExtValueKey.lastIndexOf("|"));
													}													
											} catch (Exception e1) {}												
										}											
									} catch (Exception e) {
										// keep the original parameter
									}
								}
							}
							// The comparison ignores case. A match runs the then action and a
							// mismatch runs the else action.
							if (ifEqualString.equalsIgnoreCase(puppet_currentAnswerVal)) {
								doAction = doAction(false); // true --> then
							} else {
								doAction = doAction(true); // false --> else
							}

						} else if (set_condition.equals(CONDIZIONE_IFNOTEQUAL)) {

							// Unlike IFEQUAL, this accepts only a literal or a plain "Q_<idd>"
							// reference, without a sub-field.
							String ifNotEqualString = mCurrentQuestion.getCondizionep1();

							if (ifNotEqualString.startsWith("Q_")) {
								int quesIdd = NumberUtils.convertStringToInteger(ifNotEqualString.substring(2), 0);
								if (quesIdd > 0) {
									Question question2 = null;
									question2 = mHsIddQuestions.get(quesIdd);

									try {
										ifNotEqualString = StringUtils.trim(question2.getAnswer().getVal());
									} catch (Exception e) {
									}

								}
							}

							if (!ifNotEqualString.equalsIgnoreCase(puppet_currentAnswerVal)) {
								doAction = doAction(false); // true --> then
							} else {
								doAction = doAction(true); // false --> else
							}

						} else if (set_condition.equals(CONDIZIONE_GREATER)) {

							// Both sides are parsed with 0 as the fallback value. For example, an
							// answer of "12.5" against "10" runs the then action, and "abc"
							// against "0" counts as 0 > 0, so the else action runs.
							double p1 = NumberUtils.convertStringToDouble(puppet_currentAnswerVal, 0);

							String p2s = mCurrentQuestion.getCondizionep1();

							if (p2s.startsWith("Q_")) {
								int quesIdd = NumberUtils.convertStringToInteger(p2s.substring(2), 0);
								if (quesIdd > 0) {
									Question question2 = null;
									question2 = mHsIddQuestions.get(quesIdd);

									try {
										p2s = StringUtils.trim(question2.getAnswer().getVal());
									} catch (Exception e) {
									}

								}
							}

							double p2d = NumberUtils.convertStringToDouble(p2s, 0);
							if (p1 > p2d) {
								doAction = doAction(false); // true --> then
							} else {
								doAction = doAction(true); // false --> else
							}

						} else if (set_condition.equals(CONDIZIONE_LESS)) {

							// The comparison is strict, so equal values run the else action.
							double p1 = NumberUtils.convertStringToDouble(puppet_currentAnswerVal, 0);

							String p2s = mCurrentQuestion.getCondizionep1();

							if (p2s.startsWith("Q_")) {
								int quesIdd = NumberUtils.convertStringToInteger(p2s.substring(2), 0);
								if (quesIdd > 0) {
									Question question2 = null;
									question2 = mHsIddQuestions.get(quesIdd);

									try {
										p2s = StringUtils.trim(question2.getAnswer().getVal());
									} catch (Exception e) {
									}

								}
							}

							double p2d = NumberUtils.convertStringToDouble(p2s, 0);
							if (p1 < p2d) {
								doAction = doAction(false); // true --> then
							} else {
								doAction = doAction(true); // false --> else
							}

						} else if (set_condition.equals(CONDIZIONE_BETWEEN)) {

							// Both bounds are inclusive, so 5 is inside 5..10. If the lower bound
							// is above the upper one, no value matches and the else action runs.
							double p0 = NumberUtils.convertStringToDouble(puppet_currentAnswerVal, 0);

							String p1s = mCurrentQuestion.getCondizionep1();

							if (p1s.startsWith("Q_")) {
								int quesIdd = NumberUtils.convertStringToInteger(p1s.substring(2), 0);
								if (quesIdd > 0) {
									Question question2 = null;
									question2 = mHsIddQuestions.get(quesIdd);

									try {
										p1s = StringUtils.trim(question2.getAnswer().getVal());
									} catch (Exception e) {
									}

								}
							}

							String p2s = mCurrentQuestion.getCondizionep2();

							if (p2s.startsWith("Q_")) {
								int quesIdd = NumberUtils.convertStringToInteger(p2s.substring(2), 0);
								if (quesIdd > 0) {
									Question question2 = null;
									question2 = mHsIddQuestions.get(quesIdd);

									try {
										p2s = StringUtils.trim(question2.getAnswer().getVal());
									} catch (Exception e) {
									}

								}
							}

							double p1d = NumberUtils.convertStringToDouble(p1s, 0);
							double p2d = NumberUtils.convertStringToDouble(p2s, 0);
							if (p0 >= p1d && p0 <= p2d) {
								doAction = doAction(false); // true --> then
							} else {
								doAction = doAction(true); // false --> else
							}

						} else if (set_condition.equals(CONDIZIONE_CONTAINS)) {

							// condizionep2 holds the accepted values separated by "|". When the
							// puppet's source question is a lookup of type 10006 or 10007 and
							// condizionep1 starts with "val", the answer keys are first replaced
							// by column n of each lookup record they find, joined with "|".
							String p1s = mCurrentQuestion.getCondizionep1().toLowerCase();
							String p2s = mCurrentQuestion.getCondizionep2().toLowerCase();

							// check if current question has value from lookup
							if ((puppet_question != null) 
									&& (puppet_question.getMacroTipo() == 10006 || puppet_question.getMacroTipo() == 10007) 
									&& p1s.startsWith("val")) {

								int idxColumn2Check = NumberUtils.convertStringToInteger(p1s.substring(3), 0);

								String lookupTableRef = puppet_question.getLookupTableName();
								if(puppet_question.getTipo() == 18 && puppet_question.isCalendarEventTableIsMaster()){
									lookupTableRef = puppet_question.getCalendarEventsTableName();
								}													
								
								// "||" inside a key is protected before splitting on "|" and
								// restored for each key, so a composite key reaches getRecord
								// whole.
								String keysVal = replaceLookupSeparatorWithUtilSeparator(puppet_currentAnswerVal);

								StringTokenizerUtils stk = new StringTokenizerUtils(keysVal, "|");
								TabGen tg = null;
								int count=0;
								while (stk.hasMoreElements()) {
									String key = stk.nextString( );
									key = replaceUtilSeparatorWithLookupSeparator( key );											

									// se il tmDati riguarda il lookup, registro i campi se la chiave e' correttamente trovata
									try {
										tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(lookupTableRef, key);
									} catch (Exception e) {
										Logger.e(e);
									}

									if (tg != null) {
										count++;
										
										if( count==1 ){
											puppet_currentAnswerVal = tg.getVal(idxColumn2Check).toLowerCase();
										} else {
											puppet_currentAnswerVal += "|" +tg.getVal(idxColumn2Check).toLowerCase();
										}
									}
								}

							}

							// check if it's an exact value(EQUALS_) or anyone of values (VAL01|VAL02|...)
							boolean isExactValue = false;
							// "EQUALS_a||b" becomes the single accepted value "a||b". The answer's
							// "||" is protected during splitting, so it has to match as a whole.
							if (p2s.startsWith(PREFIX_LOOKUP_FIND_EQUAL_VALUE.toLowerCase())) {
								p2s = p2s.substring(PREFIX_LOOKUP_FIND_EQUAL_VALUE.length());
								isExactValue = true;
							}

							// For example, p1 "val2" and p2 "red|blue" give "val2|red|blue|". Each
							// answer token is then searched as "|token|", so the first piece,
							// which has no leading bar, can never match. A lookup value "Blue"
							// lowercases to "blue" and matches.
							p1s += "|" + p2s + "|";

							if ( isExactValue ) {
								puppet_currentAnswerVal = replaceLookupSeparatorWithUtilSeparator (puppet_currentAnswerVal);
							}

							boolean foundValue = false;
							StringTokenizerUtils stk = new StringTokenizerUtils(puppet_currentAnswerVal, "|");
							while (stk.hasMoreElements()) {
								String key = stk.nextString().toLowerCase();

								if ( isExactValue ) {
									key = replaceUtilSeparatorWithLookupSeparator(key);
								}
								
								// Empty tokens are skipped, so an empty answer never matches.
								if (key.length() > 0 && p1s.indexOf("|" + key + "|") >= 0) {
									foundValue = true;
									break;
								}
							}

							if (foundValue) {
								doAction = doAction(false); // true --> then
							} else {
								doAction = doAction(true); // false --> else
							}

						} else if (set_condition.equals(CONDIZIONE_EXISTINTABLE)) {

							// condizionep1 is "<mode>|<key>" in lowercase, and condizionep2 names
							// the table to check. A mode of "val<n>" searches column n for the
							// value, and any other mode checks whether a record with that key
							// exists.
							String p1s = mCurrentQuestion.getCondizionep1().toLowerCase();
							String lookupTableRef = mCurrentQuestion.getCondizionep2();
							boolean foundValue=false;
							
							Logger.d("AppDataCollection.nextQuestion() ExistInTable: param1 "+p1s+" - param2 "+lookupTableRef);							

							StringTokenizerUtils stk = new StringTokenizerUtils(p1s, "|");

							// Token numbering starts at 1. The key stays "" when there is only one
							// token.
							String mode = stk.getString(1);
							String key="";
							if(stk.size()>1){
								key = stk.getString(2);								
							}
														
							String lookupAnswerVal = puppet_currentAnswerVal;

							// check if upper question has value from lookup
							if (puppet_question != null && (puppet_question.getMacroTipo() == 10002 ||
									 puppet_question.getTipo() == 2 ||
									 puppet_question.getTipo() == 12 ||
									 puppet_question.getTipo() == 126)) {
								// For type 2 the answer, with its bars removed, is an answer-item
								// id. The value checked is that item's varreturn, or null if the
								// lookup fails.
								if (puppet_question.getTipo() == 2) {	//Just key driver
									int currentIdri = puppet_question.getIdri();
									int keyToLookup = NumberUtils.convertStringToInteger(StringUtils.replace(lookupAnswerVal, "|", ""));
									try {
										lookupAnswerVal = AppDb.getInstance().getDAOFactory().getDAOAnswersItems().getRecord(keyToLookup, currentIdri).getVarreturn();
									} catch (Exception e) {
										Logger.e(e);
										lookupAnswerVal = null;
									}														
								} else if (puppet_question.getTipo() == 12) {
									String lookupTableRef2 = puppet_question.getLookupTableName();
									if(key.startsWith("val")){ //Get field value (assume TAGEN)
										int fieldIndex = NumberUtils.convertStringToInteger(key.substring(3), 0);
										try {
											TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(lookupTableRef2, lookupAnswerVal);
											lookupAnswerVal = tg != null ? tg.getVal(fieldIndex) : null;
										} catch (Exception e) {
											Logger.e(e);
											lookupAnswerVal = null;
										}	
									}
								} else if (puppet_question.getTipo() == 126) { //Format = <keyval>|-|<value>|@<numberSel>
									if(puppet_listAnswersExt == null || puppet_listAnswersExt.size()<=0){
										lookupAnswerVal = null; //No TabgenKey selected
									} else {
										AnswerExt ae = puppet_listAnswersExt.get(0);
										
										// The keyval is split on "|-|". The table name is token 1
										// without its first character, and the key is token 2
										// without its last character. For example, "xTAB|-|K7z"
										// gives table "TAB" and key "K7".
										StringTokenizerUtils stkInternal = new StringTokenizerUtils(ae.getKeyval(), "|-|");
										if(stkInternal.size()<2){ lookupAnswerVal = null; }
										else{
											//Extract data
											String tableName = stkInternal.getString(1).substring(1); 	// first item of tokenizer is not usefull
											String tabgenkey = stkInternal.getString(2);				// second item of tokenizer contains tabgenkey + |@<numberSel>
											lookupAnswerVal = tabgenkey.substring(0, tabgenkey.length()-1);   // remove last char 
											
											if(key.startsWith("val")){ //Get field value (assume TAGEN)
												int fieldIndex = NumberUtils.convertStringToInteger(key.substring(3), 0);
												try {
													TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tableName, lookupAnswerVal);
													lookupAnswerVal = tg != null ? tg.getVal(fieldIndex) : null;
												} catch (Exception e) {
													Logger.e(e);
													lookupAnswerVal = null;
												}												
											}
										}
									}
								}
							}
							
							// A null value, meaning nothing was selected or a lookup failed,
							// counts as not found and runs the else action.
							if(lookupAnswerVal!=null){
							//Check value existence :
								
								if(p1s.startsWith("val")){	
									//Search by search field
									int searchField = NumberUtils.convertStringToInteger(mode.substring(3), 0);
									
									// A column number of 0 or below skips the search. A null or
									// empty result also leaves foundValue false.
									if(searchField > 0){
										try {
											ArrayList<TabGen> results = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupTableRef, searchField, lookupAnswerVal);
											if ( results==null ){
												foundValue= false ;
											} else if ( results.size ( ) >0 ){
												foundValue= true ;
											}											
										} catch (Exception e) {
											Logger.e(e);
										}
									}
									
								} else {
									//Search by TabgenKey
									try {												
										TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(lookupTableRef, lookupAnswerVal);															
										if(tg != null){ foundValue= true; }												
									} catch (Exception e) {					
										Logger.e(e);
									}																			
								}
							}
							
							Logger.d("Exist in table foundValue: "+foundValue);
							if (foundValue) {
								doAction = doAction(false); // true --> then
							} else {
								doAction = doAction(true); // false --> else
							}

						} else if (set_condition.equals(CONDIZIONE_ALWAYS)) {
							doAction = doAction(false); // true --> then
						}

						// When this is false because of MSG_BLOCK or an END action, the move below
						// is skipped and the code goes back to the caller.
						continueCheck = doAction.getNext();
						nextActionCode = doAction.getNextActionCode(); // next action					
					}
				}

				// *****************************************************************************
				// search next question
				// *****************************************************************************
	
				if (continueCheck) {
					// By default the next position is the question right after the one being
					// evaluated.
					int idx = mIdxCurrentQuestion + 1;
					
					// forceIdd is turned into a GOTO and then reset to -1, so it affects only the
					// first move and overrides the puppet's own action for that move.
					if(forceIdd>=0){
						doAction = new DoAction(true, NextAction.NextActionCode.GOTO, String.valueOf(forceIdd));
						forceIdd=-1;
					}
					
					if(doAction!=null){
						// The target idd is searched in the ordered list and may lie before the
						// current index. If it is not found, the default next index is used.
						if ( doAction.getNextActionCode() == NextAction.NextActionCode.GOTO ) {
							// found next question to go
							int gotoIdd = NumberUtils.convertStringToInteger(doAction.getP1(), 0);

							int size = mListOfSortedQuestions.size();
							for (int i = 0; i < size; i++) {
								Question question = mListOfSortedQuestions.get(i);
								
								if ( question.getIdd() == gotoIdd ) {
									idx = i;
									break;
								}
							}
						}					
					}
					
					// Past the last question nothing moves. The current position and the returned
					// code stay as they were.
					if (idx <= mIdxLastQuestion) {
						mIdxCurrentQuestion = idx;
						mCurrentQuestion = mListOfSortedQuestions.get(idx);
						// When it lands on another puppet, the loop evaluates it as well, using
						// the same captured answer unless the puppet names its own source.
						if ( mCurrentQuestion.getMacroTipo() == 10011 ) {
							if (mCurrentQuestion.getCondizioneval().equalsIgnoreCase("") ) {
								mCurrentQuestion.setCondizione(CONDIZIONE_ALWAYS);
							}
							checkNextQuestion = true;
						} else {
							// For example, with steps {0→0, 1→3} and a move to index 5, step 2
							// maps to 5, and any steps above 2 left behind by going back are
							// removed.
							mIdxCurrentStep++;
							mHsStepIdx.put(mIdxCurrentStep, mIdxCurrentQuestion);
							// Steps past this one were left by going back; the new path replaces them.
							int staleStep = mIdxCurrentStep + 1;
							while (mHsStepIdx.remove(staleStep) != null) staleStep++;
							mCurrentQuestionView = mCurrentQuestion;
							Logger.d("AppDataCollection.nextQuestion mCurrentQuestionView: " + mCurrentQuestionView);
							mIdxCurrentQuestionView = mIdxCurrentQuestion;
						}
					}
				}
			}
		
		}else{
			Logger.e("AppDataCollection.nextQuestion(): mCurrentQuestion is null");
		}
		return new NextAction(nextActionCode, -1, null);
	}

	/**
	 * Returns false at the first step and moves nothing. Otherwise the step number goes down by
	 * one and the view returns to that step's index. Steps above it are kept until the next
	 * nextQuestion removes them. For example, with {0→0, 1→2, 2→4} at step 2, it moves to index 2.
	 */
	public boolean prevQuestion() {
		boolean exit = true;
		if (mIdxCurrentStep > mIdxFirstStep) {
			mIdxCurrentStep--;

			mIdxCurrentQuestion = mIdxCurrentQuestionView = mHsStepIdx.get(mIdxCurrentStep);
			mCurrentQuestionView = mListOfSortedQuestions.get(mIdxCurrentQuestionView);
			Logger.d("AppDataCollection.prevQuestion mCurrentQuestionView: " + mCurrentQuestionView);

		} else {
			exit = false;
		}

		return exit;
	}

	// *****************************************************************************
	// METODI DI UTILITY
	// *****************************************************************************

	public String getAnswerValueOfQuestion(int idd) {
		boolean valueFound = false;
		String value = "";
		// Cerco nella lista normale
		for (Question question : mListOfSortedQuestions) {
			if (question.getIdd() == idd && question.getAnswer()!=null) {
				value = question.getAnswer().getVal();
				valueFound = true;
				break;
			}
		}
		// Se ancora non trovo, cerco nelle lista delle SingleForm
		if(!valueFound){
			for (Question question : mListOfSingleQuestions) {
				if (question.getIdd() == idd && question.getAnswer()!=null) {
					value = question.getAnswer().getVal();
					valueFound = true;
					break;
				}
			}			
		}
		return value;
	}

	/**
	 * Returns a new list with the ordered questions followed by the single-form ones, so changing
	 * the list does not change the collection.
	 */
	public ArrayList<Question> getSortedListOfAllQuestions() {
		//Merge sorted with singles only sorted are modified in runtime
		ArrayList<Question> merge = new ArrayList<Question>();
		merge.addAll(mListOfSortedQuestions);
		merge.addAll(mListOfSingleQuestions);
		return merge;
	}

	/**
	 * Returns the ordered questions at or before the current index whose index is a value in the
	 * step map, in list order. For example, with steps {1→0, 2→3, 3→5} and the current question at
	 * index 5, it returns the questions at 0, 3 and 5. If the current question is not found, only
	 * index 0 is checked.
	 */
	public ArrayList<Question> getVisualizedQuestion() {

		ArrayList<Question> listVQ = new ArrayList<Question>();

		try {
			int currentIdd = mCurrentQuestion.getIdd();
			int size = mListOfSortedQuestions.size();
			int i = 0;
			
			//Search till idd equals
			for ( ; i < size; i++ ) {
				if ( mListOfSortedQuestions.get(i).getIdd() == currentIdd ) {
					// found current Question
					break;
				}
			}
			// current question not found: only the first one is checked
			if (i >= size) {
				i = 0;
			}

			for (int index = 0; index <= i; index++) {
				if (mHsStepIdx.containsValue(index)) {
					Question question = mListOfSortedQuestions.get(index);
					listVQ.add(question);
				}
			}
			
		} catch (Exception e) {
			Logger.e(e);
		}
		return listVQ;
	}

	/**
	 * Positions here start at 1. An idd that is not in the list keeps position 0 and counts as
	 * earlier whenever the current question is found. If the current question is not found, the
	 * result is false.
	 */
	public boolean isQuestionPriorThenCurrent(int idd) {
	
		boolean res=false;		
		int currenIndex = 0;
		int targetIndex = 0;
		int index =0;
		
		
		for (Question question : mListOfSortedQuestions) {
			
			index++;

			if (question.getIdd() == mCurrentQuestion.getIdd())   {
				currenIndex = index ;
			}
			
			if (question.getIdd() == idd ) {
				targetIndex = index ;
			}
			
		}
		
		if(targetIndex<currenIndex){
			res=true;
		}
		
		return res;
	}	
	
	/**
	 * Fills the question with a timestamped answer, 20 AnswerExt records and 20 AnswerExtra
	 * records. When pause is above 0, it sleeps that many milliseconds before each record on the
	 * calling thread.
	 */
	private void createDebugData(Question currentQuestion, int idgr, int pause) {
		int idq = currentQuestion.getIdq();
		int idd = currentQuestion.getIdd();
		long ts = DateTimeUtil.getTimeStampFromDate(new Date());
		currentQuestion.setAnswer(new Answer(idq, idgr, idd, "Debug Value", String.valueOf(ts)));

		if (pause > 0) {
			try {
				Thread.sleep(pause);
			} catch (Exception e) {
				// Nothing
			}
		}

		ArrayList<AnswerExt> listOfAnswersExt = new ArrayList<AnswerExt>();
		for (int i = 1; i <= 20; i++) {
			AnswerExt answerExt = new AnswerExt(idq, idd, idgr, i, "key_" + i);
			listOfAnswersExt.add(answerExt);
			if (pause > 0) {
				try {
					Thread.sleep(pause);
				} catch (Exception e) {
					// Nothing
				}
			}
		}
		currentQuestion.setListOfAnswersExt(listOfAnswersExt);

		ArrayList<AnswerExtra> listOfAnswersExtra = new ArrayList<AnswerExtra>();
		for (int i = 1; i <= 20; i++) {
			AnswerExtra answerExtra = new AnswerExtra("keyval_" + i, "val01", "val02", "val03", "val04", "val05", "val06", "val07", "val08", "val09", "val10", idd,
					idgr, idq, i);
			listOfAnswersExtra.add(answerExtra);

			if (pause > 0) {
				try {
					Thread.sleep(pause);
				} catch (Exception e) {
					// Nothing
				}
			}
		}
		currentQuestion.setListOfExtraValueAnswersExtra(listOfAnswersExtra);
	}

	// *****************************************************************************
	// metodi per salvataggio dati
	// *****************************************************************************	
	public void clearPersistence() {
		try {
			QuestionnairePersistence persistence = new QuestionnairePersistence(mCurrentQuestionnaire);
			persistence.clearPersistence();
		} catch (Exception e) {
			Logger.e(e);
		}		
	}

	/**
	 * Writes the answers of the ordered questions, the location answer and an AnswerGroup with the
	 * counts. Single-form questions are not written. It then always tries the summary PDF, can
	 * clear persistence, and sets the status to CLOSED. It returns false if any database step
	 * throws, and records written before that point stay.
	 */
	public boolean storeDataCollection(long endTimeStamp, LocationData locationData, boolean clearPersistance) {
		synchronized (_lock) {
			cancelTimeoutTimer ();
			boolean status = true;
			try {
				int idq = mCurrentQuestionnaire.getIdq();
				int idgr = mCurrentQuestionnaire.getIdgr();
				// The group's start time comes from the lastAccessTime set when the collection
				// started.
				long tsStart = DateTimeUtil.getTimeStampFromDate(new Date(mCurrentQuestionnaire.getLastAccessTime().getTime()));

				AnswerGroup answerGroup = new AnswerGroup(idq, idgr, String.valueOf(tsStart), String.valueOf(endTimeStamp));

				int size = mListOfSortedQuestions.size();

				int countAnsExt = 0, countFileToSend = 0, countAnsExtra = 0, countAnsExtraMedia = 0, countAns = 0;

				for (int i = 0; i < size; i++) {

					Question question = mListOfSortedQuestions.get(i);
					int idd = question.getIdd();

					// Puppet questions and types 49, 130 and 1300 get no Answer record, although
					// their extras below are still stored.
					if (question.getMacroTipo() == 10011 || question.getTipo() == 49 || question.getTipo() == 130
							|| question.getTipo() == 1300) {
						// nothing
					} else {
						Answer answer = question.getAnswer();

						// Only questions that have an Answer object are written. The ids are
						// stamped on it here because the answer may have been created without
						// them.
						if (mHsStepIdx.keySet().contains(i) || answer != null) {
							if (answer != null) {
								
								answer.setIdq(idq);
								answer.setIdd(idd);
								answer.setIdgr(idgr);

								boolean isQuestionWithAnswerExt = false;
								isQuestionWithAnswerExt = isQuestionWithAnswerExt || (question.getMacroTipo() == 10009);
								isQuestionWithAnswerExt = isQuestionWithAnswerExt || (question.getMacroTipo() == 10008);
								isQuestionWithAnswerExt = isQuestionWithAnswerExt || (question.getMacroTipo() == 10010);
								isQuestionWithAnswerExt = isQuestionWithAnswerExt || (question.getMacroTipo() == 10013);
								isQuestionWithAnswerExt = isQuestionWithAnswerExt || (question.getMacroTipo() == 10007);
								isQuestionWithAnswerExt = isQuestionWithAnswerExt || (question.getMacroTipo() == 10005);
								isQuestionWithAnswerExt = isQuestionWithAnswerExt || (question.getMacroTipo() == 10004);
								isQuestionWithAnswerExt = isQuestionWithAnswerExt || (question.getMacroTipo() == 10012);
								isQuestionWithAnswerExt = isQuestionWithAnswerExt || (question.getTipo() == 121);
								isQuestionWithAnswerExt = isQuestionWithAnswerExt || (question.getTipo() == 63);

								if (isQuestionWithAnswerExt) {
									ArrayList<AnswerExt> listAnswerExt = question.getListOfAnswersExt();
									Logger.d("AppDataCollection.storeDataCollection Saved question: " + question + " answerExt count: "
											+ listAnswerExt.size());

									if (listAnswerExt.size() > 0) {
										for (AnswerExt answerExt : listAnswerExt) {
											answerExt.setIdq(idq);
											answerExt.setIdd(idd);
											answerExt.setIdgr(idgr);
											// For these macro types, val01 holds a local file
											// path. The file is queued for sending, and a non-null
											// return, which is the file name, replaces the path in
											// val01.
											if ( question.getMacroTipo() == 10004 ||
													question.getMacroTipo() == 10005 ||
													question.getMacroTipo() == 10012 || 
													question.getMacroTipo() == 10010 ||
													question.getMacroTipo() == 10013){
												
												//Get file name of AnswerExt Item
												String localFilePath = answerExt.getVal01();
												
												//Add in filetosend list
												String dateFromMillis = addFileToSend(idq, idd, idgr, answerExt.getProgressivo(), localFilePath);
												
												if(dateFromMillis!=null){
													countFileToSend++;
													answerExt.setVal01(dateFromMillis);
												}
											}

											countAnsExt++;
											AppDb.getInstance().getDAOFactory().getDAOAnswersExt().insertRecord(answerExt, true);
											Logger.d("AppDataCollection.storeDataCollection Saved question: " + question + " answerExt: " + answerExt);
										}
										// When at least one AnswerExt was stored, the Answer's own
										// value becomes the placeholder that readers check for.
										answer.setVal(ANSWER_VALUE_FOR_ANSWERS_EXT);
									}
								}

								countAns++;
								AppDb.getInstance().getDAOFactory().getDAOAnswers().insertRecord(answer, true);
								Logger.d("AppDataCollection.storeDataCollection Saved question: " + question + " answer: " + answer);
							}
						}
					}

					// Numbering starts again at 1 for each question and continues from extras into
					// media. For example, two extras and one media item get 1, 2 and 3.
					int indexOfYield = 1;
					if (question.getMacroTipo() == 10011) {
						// Puppet non ha yield
					} else {		
						// Yield
						ArrayList<AnswerExtra> listOfExtraValueAnswersExtra = question.getListOfExtraValueAnswersExtra();
						if (listOfExtraValueAnswersExtra != null && listOfExtraValueAnswersExtra.size() > 0) {
							for (AnswerExtra answerExtra : listOfExtraValueAnswersExtra) {
								answerExtra.setIdq(idq);
								answerExtra.setIdd(idd);
								answerExtra.setIdgr(idgr);
	
								answerExtra.setProgressivo(indexOfYield);
								indexOfYield++;
	
								countAnsExtra++;
								AppDb.getInstance().getDAOFactory().getDAOAnswersExtra().insertRecord(answerExtra, true);
								Logger.d("AppDataCollection.storeDataCollection Saved question: " + question + " answerExtra: " + answerExtra);
							}
						}
	
						// Yield media
						ArrayList<AnswerExtraMedia> listOfExtraValueAnswersExtraMedia = question.getListOfExtraValueAnswersExtraMedia();
						if (listOfExtraValueAnswersExtraMedia != null && listOfExtraValueAnswersExtraMedia.size() > 0) {
							for (AnswerExtraMedia answerExtraMedia : listOfExtraValueAnswersExtraMedia) {
								answerExtraMedia.setIdq(idq);
								answerExtraMedia.setIdd(idd);
								answerExtraMedia.setIdgr(idgr);
	
								answerExtraMedia.setProgressivo(indexOfYield);
								indexOfYield++;
	
								// Media
								String localFilePath = answerExtraMedia.getLocalPath();								
								// A missing file keeps the record but adds a note instead of a
								// file name.
								String fileName = addFileToSend(idq, idd, idgr, answerExtraMedia.getProgressivo(), localFilePath);								
								if( fileName != null){
									answerExtraMedia.setFileName (fileName);
								} else {
									answerExtraMedia.setNotes ("Media file not found");
								}
	
								countAnsExtraMedia++;
								// Media items are stored in the AnswerExtra table through their
								// AnswerExtra form.
								AnswerExtra answerExtra = answerExtraMedia.getAnswerExtra();
								AppDb.getInstance().getDAOFactory().getDAOAnswersExtra().insertRecord(answerExtra, true);
								Logger.d("AppDataCollection.storeDataCollection Saved question: " + question + " answerExtraMedia: " + answerExtraMedia);
							}
						}
					}
				}
				
				if (locationData != null) {
					// The location is stored as an ordinary Answer under the fixed idd 999999999
					// and counted in countAns.
					Answer answer999999999 = new Answer(idq, idgr, 999999999, locationData.getLocationString(), String.valueOf(endTimeStamp));
					countAns++;
					AppDb.getInstance().getDAOFactory().getDAOAnswers().insertRecord(answer999999999, true);
				}
				answerGroup.setSummary(countAns, countAnsExt, countFileToSend, countAnsExtra, countAnsExtraMedia);
				AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().insertRecord(answerGroup, true);
				Logger.d("AppDataCollection.storeDataCollection Saved answerGroup: " + answerGroup);

			} catch (Exception e) {
				Logger.e(e);
				status = false;
			}
			
			// This runs after the database writes even if they failed, so a partial run still gets
			// a PDF of the questions shown.
			saveSummaryHtmlFile( );
			
			if (clearPersistance) clearPersistence();
			
			mDataCollectionStatus = STATUS_DATACOLLECTION_CLOSED;
			return status;
		}
	}

	/****************************************************************************************/
	
	public void abortDataCollection() {
		synchronized (_lock) {
			resetDataCollection();
		}
	}

	/****************************************************************************************/
	public void storeDraftDataCollection() {
		storeDraftDataCollection("");
	}

	/**
	 * Writes the current state to a new "<timestamp>.draft" file and records a QuestionnaireDraft
	 * that points to it with the comment. An earlier draft with the same idr and idq is deleted
	 * first. The in-memory state is kept, but the status is set to CLOSED even when saving fails.
	 */
	public void storeDraftDataCollection(String comment) {
		synchronized (_lock) {
			cancelTimeoutTimer ();
			FileOutputStream outputStream = null;
			try {
				long ts = DateTimeUtil.getCurrentTimeStamp();
				String fileName = String.valueOf(ts) + ".draft";
				outputStream = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
				writeObject(outputStream);
				
				int idq = mCurrentQuestionnaire.getIdq();
				// With the app bar on, the fixed idr means the lookup below finds the earlier
				// draft of this questionnaire. With a fresh uuid, normally no match exists.
				int idr = mAppBarEnable? IDDR_DRAFT_FOR_APP_BAR :  AppDb.getInstance().getDAOFactory().getDaoUuid().getNext("questionnairesdrafts");
				Logger.d("AppDataCollection.storeDraftDataCollection: idq " +  mCurrentQuestionnaire.getIdq());

				// remove old questionnaire draft with same idr and idq
				AExtDAOQuestionnairesDrafts dAExtDAOQuestionnairesDrafts = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts();
				try {
					QuestionnaireDraft oldQuestionaryDraft = dAExtDAOQuestionnairesDrafts.getRecord(idr,idq);
					if (oldQuestionaryDraft != null) {
						App.getInstance().deleteFile(oldQuestionaryDraft.getDraftFileName());
						dAExtDAOQuestionnairesDrafts.deleteRecord(oldQuestionaryDraft);
					}
				} catch (Exception e) {
					Logger.e(e);
				}

				// insert questionnaire draft
				QuestionnaireDraft questionnaireDraft = new QuestionnaireDraft(idq, idr, 
						String.valueOf(ts), comment, fileName);
				
				dAExtDAOQuestionnairesDrafts.insertRecord(questionnaireDraft, true);

			} catch (Exception e) {
				Logger.e(e);
			} finally {
				try {
					outputStream.close();
				} catch (Exception ex) {
					// Nothing
				}

			}
			mDataCollectionStatus = STATUS_DATACOLLECTION_CLOSED;
		}
	}
	
	/****************************************************************************************/
	
	public void deleteAllDraft(int idq){
		synchronized (_lock) {
			try {
				// remove old questionnaire draft (all bound with same idq)
				AExtDAOQuestionnairesDrafts dAExtDAOQuestionnairesDrafts = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts();
								
				QuestionnaireDraft draft=null;
				Iterator iterator = dAExtDAOQuestionnairesDrafts.getRecord().iterator();
				
				while(iterator.hasNext()){
					draft = (QuestionnaireDraft) iterator.next();
					if(draft!=null && draft.getIdq()==idq){
						
						try {
							App.getInstance().deleteFile(draft.getDraftFileName());
							dAExtDAOQuestionnairesDrafts.deleteRecord(draft);
							Logger.d("AppDataCollection.deleteAllDraft: deleted "+draft);
						} catch (Exception e) {
							Logger.e(e);
						}
						
					}
				}
				
			} catch (Exception e) {
				Logger.e(e);
			}
		}
	}

	/****************************************************************************************/

	public boolean isFirstQuestion() {
		return (mIdxCurrentStep == mIdxFirstStep);
	}

	/**
	 * This compares the evaluation index, which is the same as the view index except while
	 * nextQuestion is running.
	 */
	public boolean isLastQuestion() {
		return (mIdxCurrentQuestion == mIdxLastQuestion);
	}

	/**
	 * True while at most one step is recorded. Steps left behind by going back still count until
	 * nextQuestion removes them.
	 */
	public boolean isJustStart() {
		return (mHsStepIdx.size() <= 1);
	}

	public int getDataCollectionStatus() {
		return mDataCollectionStatus;
	}

	/**
	 * Only ordered questions are counted, and single-form ones are left out.
	 */
	public int getNumOfQuestions() {
		return mIdxLastQuestion + 1;
	}
	
	/****************************************************************************************/
	
	public String getReferenceValueOfLookup(Question question) {
		String referenceValue = "";
		try {
			if (question.isReferenced() || question.isForcedReferenceValue()) {
				if (question.isForcedReferenceValue()) {
					return question.getForcedReferenceValue();
				} else {
					
					ArrayList<Integer> referenceLookupQuestionId = question.getReferenceLookupQuestionId();
					ArrayList<String> referenceLookupTabgenValRef = question.getReferenceLookupTabgenValRef();
					

					// Search in visualized question (show question)
					ArrayList<Question> showedQuestion = getVisualizedQuestion();

					ArrayList<Integer> showedIdd = new ArrayList<Integer>();
					for (Question q : showedQuestion) { 
						showedIdd.add(q.getIdd());							
					}

					int size = referenceLookupQuestionId.size();
					for (int i = 0; i < size; i++) {
						int idd = referenceLookupQuestionId.get(i);
	
						// lookup question exist in show question ? 
						if (showedIdd.contains(idd)) {
							// get question
							Question q =  getRawQuestion(idd);
							if(q != null){
								
								// get TabgenKey
								String key = q.getAnswer() != null ? q.getAnswer().getVal() : "";
								referenceValue = key;
								
								// check isCalendarEventTableIsMaster
								if (q.getTipo() == 18 && !q.isCalendarEventTableIsMaster()) {
									// get TabGenKey from AnswerExt record index 1
									ArrayList<AnswerExt> listOfAnswersExt = q.getListOfAnswersExt();
									if(listOfAnswersExt != null && listOfAnswersExt.size()>1){
										String answerExtValueKey = listOfAnswersExt.get(1).getVal01();
										key = answerExtValueKey.substring(answerExtValueKey.indexOf("|-|") + 3,	answerExtValueKey.lastIndexOf("|"));
									}
								}							
								
								referenceValue = key;

								// get reference value (from historic tabgen)
								String refValRef = referenceLookupTabgenValRef.get(i);
								if (refValRef.length() > 0 && referenceValue.length() > 0) {

									// get tabgenkey*
									q = getRawQuestion(idd);
									String lookupTableRef = q.getLookupTableName();
									
									// check isCalendarEventTableIsMaster
									if (q.getTipo() == 18 && q.isCalendarEventTableIsMaster()) {
										lookupTableRef = q.getCalendarEventsTableName();
									}
									    
									// refValRef is the column number whose value getReferenceValue
									// takes from the lookup record found by the key.
									int refval = NumberUtils.convertStringToInteger(refValRef); 
									TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(lookupTableRef, referenceValue);
									referenceValue = AppDb.getInstance().getDAOFactory().getDAOTabGen().getReferenceValue(refval, tg);
								}
								
								if (referenceValue.length() > 0)
									break;
							}
						}
					}

					// Search in all question
					if (referenceValue.length() == 0) {
						size = referenceLookupQuestionId.size();
						for (int i = 0; i < size; i++) {

							int idd = referenceLookupQuestionId.get(i);

							// get question
							Question q =  getRawQuestion(idd);
							if(q != null){
							
								//Search in tabgenext by idd
								String lookupTableRef = q.getLookupTableName();
								
								// This fallback does not need an answer. It reads stored TabGenExt
								// rows for the question's lookup table and idd.
								ArrayList<TabGenExt> listTabGenExt = (ArrayList<TabGenExt>) AppDb.getInstance().getDAOFactory().getDAOTabGenExt().getRecord(lookupTableRef, idd);
								String key = listTabGenExt.size()>0? listTabGenExt.get(0).getKey() : "";
								referenceValue = key;
								
								if (referenceValue.length() > 0)
									break;
							}
						}
					}

					// For example, a key "K7" gives "K7||", the same key-field separator that the
					// lookup values use.
					referenceValue += LOOKUP_KEY_FIELD_VALUE_SEPARATOR;
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}

		return referenceValue;
	}	
	
	/****************************************************************************************/
	public ArrayList<String> getTabgenKeyInAnswerOfQuestion(Question question){
		ArrayList<String> listTabgenKey = new ArrayList<String>();

		int macroTipo = question.getMacroTipo();
		if(macroTipo == 10006 || macroTipo == 10007 || macroTipo == 10009 || macroTipo == 10010 || macroTipo == 10008){
			int idq = question.getIdq();
			int idd = question.getIdd();
			try {
				AExtDAOAnswersExt daoAnswersExt = AppDb.getInstance().getDAOFactory().getDAOAnswersExt();
				for (Answer answer : AppDb.getInstance().getDAOFactory().getDAOAnswers().getRecord(idq, idd)) {
					String val = answer.getVal();
					if(val.equals(ANSWER_VALUE_FOR_ANSWERS_EXT)){
						for (Object item : daoAnswersExt.getRecord(idq, idd)) {
							AnswerExt answerExt = (AnswerExt) item;
							String keyval = answerExt.getKeyval();
							int indexKeyStart = keyval.indexOf("|-|");
							// The key is the text after the first "|-|" without the last
							// character, so "a|-|K7;" gives "K7".
							String key = keyval.substring(indexKeyStart+3, keyval.length()-1);
							listTabgenKey.add(key);
						}
					}else{
						listTabgenKey.add(val);
					}
				}
			} catch (Exception e) {
				Logger.e( e );
			}
		}
		return listTabgenKey;
	}
	
	/****************************************************************************************/

	public double getComputeValueOfLookupQuestion(int idd, int tgHiperlinkType) {
		double value = 0.0;

		try {
			Question question = getRawQuestion(idd);

			if (question != null && (question.getMacroTipo() == 10010 
					|| question.getMacroTipo() == 10009 
					|| question.getMacroTipo() == 10007
					|| question.getMacroTipo() == 10006
					|| question.getMacroTipo() == 10008)) {

				ArrayList<AnswerExt> answerExtList = question.getListOfAnswersExt();
				if (answerExtList != null ) {	
					Iterator<AnswerExt> iterAExt = answerExtList.iterator ( );
					
					while(iterAExt.hasNext()) {
						AnswerExt ae = iterAExt.next();
	
						TabGen tg = ae.getTg();
						if(tg!=null){
							//Get value of special field getAmount
							if (tgHiperlinkType == 6) {
								// For types 128 and 129, the amount is multiplied by the quantity
								// in val01. For example, 2.5 × "4" gives 10.0, and a value that is
								// not a number counts as 0.
								if( question.getTipo() == 128 || question.getTipo() == 129 ){
									double val01 = NumberUtils.convertStringToDouble(ae.getVal01(), 0 );
									value += ( tg.getAmount ( ) * val01 );
								} else if ( question.getTipo() == 16 ) {
									// For type 16, the amount is added only when the acquisition
									// row is marked as a quantity, and it is multiplied by val01
									// as well.
									TabGenAcq tga = ae.getTga();
									if(tga != null && tga.isQta()){
										double val01 = NumberUtils.convertStringToDouble(ae.getVal01(), 0 );
										value += ( tg.getAmount ( ) * val01 );
									}
								} else {
									value += tg.getAmount ( );
								}
							}							
						}
					}	
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return value;
	}

	/****************************************************************************************/
	
	public static String replaceLookupSeparatorWithUtilSeparator ( String value ) {
		return StringUtils.replace(value, AppDataCollection.LOOKUP_KEY_FIELD_VALUE_SEPARATOR, LOOKUP_APP_SEPARATOR);
	 }
	
	/**
	 * Restores "||" after tokenizing. It reverses the method above for any text that had no "<<>>"
	 * of its own.
	 */
	public static String replaceUtilSeparatorWithLookupSeparator ( String value ) {
		return StringUtils.replace(value, LOOKUP_APP_SEPARATOR, AppDataCollection.LOOKUP_KEY_FIELD_VALUE_SEPARATOR);
	 }	
}
