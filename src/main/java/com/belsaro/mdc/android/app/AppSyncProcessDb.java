/*
 * Moves records between the local database and a line-based sync text in both directions, with
 * every table reached through the DAO factory of the AppDb singleton. Incoming rows arrive as a
 * table name plus a list of DataValues. iudDb picks the per-table method, which copies named
 * fields into a model object and passes it to a shared delete or insert-or-replace helper that
 * logs and swallows DAO errors. Outgoing, unloadData asks six DAOs for their modified records,
 * calls markToSend on each record and writes each table as a header block followed by one RO/V/VK
 * line triple per record, while collecting the idq and idgr values written. clearDb empties most
 * tables in one pass, and UnloadData carries the unload text together with the two id lists.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.ActionLog;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerExtra;
import com.belsaro.mdc.android.model.AnswerGroup;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.CalendarEvent;
import com.belsaro.mdc.android.model.Config;
import com.belsaro.mdc.android.model.MdcScript;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionAction;
import com.belsaro.mdc.android.model.QuestionExt;
import com.belsaro.mdc.android.model.Questionnaire;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.QuestionnairesGroups;
import com.belsaro.mdc.android.model.Tab;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenAcq;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenExt;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.Translation;
import com.belsaro.mdc.android.store.dao.AExtDAOActionLog;
import com.belsaro.mdc.android.store.dao.AExtDAOAnswers;
import com.belsaro.mdc.android.store.dao.AExtDAOAnswersExt;
import com.belsaro.mdc.android.store.dao.AExtDAOAnswersExtra;
import com.belsaro.mdc.android.store.dao.AExtDAOAnswersGroups;
import com.belsaro.mdc.android.store.dao.AExtDAOCalendarEvents;
import com.belsaro.mdc.android.sync.DataValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AppSyncProcessDb {

    /**
     * Returns the tab name of every TabGenDef whose isPlayAlarmOnNewRecord() is true, scanning the
     * whole list returned by getRecord(). A null list, an empty list and any exception all give
     * Collections.emptySet(), which is immutable, so callers must not add to the result. Two
     * definitions with the same tab name yield a single entry, because the result is a set.
     */
    Set<String> getTabgenListPlayAlarm(){
        try {
            List<TabGenDef> listTabGenDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord();
            if (listTabGenDef!=null && !listTabGenDef.isEmpty()){
                String tabName;
                // The capacity is the full list size, which is an upper bound on the number of
                // matching names.
                Set<String> set = new HashSet<>(listTabGenDef.size());
                int size = listTabGenDef.size();
                for (int i=0; i<size; i++){
                    TabGenDef def = listTabGenDef.get(i);
                    if (def.isPlayAlarmOnNewRecord()){
                        tabName = def.getTabName();
                        set.add(tabName);
                    }
                }
                return set;
            }
            else {
                return Collections.emptySet();
            }
        }
        catch (Exception ex){
            // Any failure, including a DAO error, is logged and then reported the same way as
            // having no definitions at all.
            Logger.e(ex);
            return Collections.emptySet();
        }
    }

    /**
     * Runs the six table unloaders in a fixed order, and each one calls markToSend on every record
     * it writes. Calling this method therefore changes database state even if the returned text is
     * never sent. Nothing is caught here, so an exception from a later unloader propagates after
     * the records of earlier tables have already been passed to markToSend.
     */
    UnloadData unloadData(){
        // Both lists are filled as side effects. unloadAnswers appends one idq per answers record,
        // so three answers with idq 5 leave this list as [5, 5, 5]. unloadAnswersGroups appends
        // idgr values to listOfIdgrSended in the same way.
        ArrayList<Integer> listOfIdqSended = new ArrayList<>();
        ArrayList<Integer> listOfIdgrSended = new ArrayList<>();

        UnloadData unloadData = new UnloadData();

        // Each StringBuilder is turned into a String at once. The order of these calls is both the
        // order of the sections in the data and the order in which markToSend runs for each table.
        String answers         = unloadAnswers(listOfIdqSended).toString();
        String answersExt      = unloadAnswersExt().toString();
        String answersGroups   = unloadAnswersGroups(listOfIdgrSended).toString();
        String answersExtra    = unloadAnswersExtra().toString();
        String calendarEvents  = unloadCalendarEvents().toString();
        String actionLog       = unloadActionLog().toString();
        unloadData.setListOfIdgrSended(listOfIdgrSended);
        unloadData.setListOfIdqSended(listOfIdqSended);
        // Sections are joined with no extra separator. Each section ends with a newline and the
        // next starts with its own TH line, so a table with no modified records still contributes
        // its six header lines with a count of 0.
        unloadData.setData(answers + answersExt + answersGroups + answersExtra + calendarEvents + actionLog);
        return unloadData;
    }

    /**
     * All deleteAll calls share one try block, so the first one that throws stops the rest and the
     * error is only logged, leaving the database partly cleared. The config, tab and calendar
     * event DAOs used elsewhere in this class are not among those cleared here.
     */
    void clearDb() {
		try {

            AppDb db = AppDb.getInstance();

            db.getDAOFactory().getDAOQuestionnaires().deleteAll();
            db.getDAOFactory().getDAOQuestionnairesExt().deleteAll();
            db.getDAOFactory().getDAOQuestionnairesGroups().deleteAll();

            db.getDAOFactory().getDAOQuestions().deleteAll();
            db.getDAOFactory().getDAOQuestionExt().deleteAll();
            db.getDAOFactory().getDAOQuestionsActions().deleteAll();

            db.getDAOFactory().getDAOAnswersItems().deleteAll();

            db.getDAOFactory().getDAOTabGen().deleteAll();
            db.getDAOFactory().getDAOTabGenSegment().deleteAll();
            db.getDAOFactory().getDAOTabGenDef().deleteAll();
            db.getDAOFactory().getDAOTabGenExt().deleteAll();

            db.getDAOFactory().getDAOAnswers().deleteAll();
            db.getDAOFactory().getDAOAnswersExt().deleteAll();
            db.getDAOFactory().getDAOAnswersGroups().deleteAll();

            db.getDAOFactory().getDAOTabGenAcq().deleteAll();
            db.getDAOFactory().getDAOTranslation().deleteAll();
            db.getDAOFactory().getDAOScript().deleteAll();
            db.getDAOFactory().getDAOAnswersExtra().deleteAll();
            db.getDAOFactory().getDAOTabGenLocalSortOrder().deleteAll();
            db.getDAOFactory().getDAOActionLog().deleteAll();

            db.getDAOFactory().getDAODcPersistence().deleteAll();
            db.getDAOFactory().getDAOMagicData().deleteAll();
		} 
		catch (Exception ex) {
            Logger.e(ex);
		}
	}


    /**
     * Each row in valuesList is turned into a model object and passed to deleteHelper for its
     * table. See iudDb for how the table name is matched.
     */
    void deleteDb(final String tableName, final List<DataValues> valuesList){
        iudDb(true, tableName, valuesList);
    }

    /**
     * Uses the same dispatch as deleteDb, but each row goes to insertOrReplaceHelper instead of
     * deleteHelper.
     */
    void insertOrUpdateDb(final String tableName, final List<DataValues> valuesList) {
        iudDb(false, tableName, valuesList);
    }

    /**
     * Matches tableName with exact, case-sensitive equals against the names of the AppDb table
     * constants, checked in order. A name that matches none is ignored without any log. A null
     * tableName throws NullPointerException before any branch, and valuesList is only iterated
     * once a branch matches, so a null list throws only for a known table. Rows are handled one at
     * a time, and because the helpers swallow DAO errors, a failing row does not stop the rest of
     * the list.
     */
    private void iudDb(final boolean isDelete, final String tableName, final List<DataValues> valuesList){
        if (tableName.equals(AppDb.TABLE_TABGEN.getName())) {
            for (DataValues dataValues : valuesList) {
                iud_TabGen(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName())) {
            // The first-segment table name maps to TabGenSegment objects and the
            // getDAOTabGenSegment DAO.
            for (DataValues dataValues : valuesList) {
                iud_TabGenFirstSegment(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_QUESTIONNAIRES.getName())) {
            for (DataValues dataValues : valuesList) {
                iud_Questionnaires(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_QUESTIONNAIRESEXT.getName())) {
            for (DataValues dataValues : valuesList) {
                iud_QuestionnairesExt(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_QUESTIONNAIRESGROUPS.getName())) {
            for (DataValues dataValues : valuesList) {
                iud_QuestionnairesGroups(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_QUESTIONS.getName())) {
            for (DataValues dataValues : valuesList) {
                iud_Questions(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_QUESTIONSEXT.getName())) {
            for (DataValues dataValues : valuesList) {
                iud_QuestionExt(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_QUESTIONSACTIONS.getName())) {
            for (DataValues dataValues : valuesList) {
                iud_QuestionAction(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_ANSWERSITEMS.getName())   ) {
            // Rows for the answers-items table become AnswerItem objects.
            for (DataValues dataValues : valuesList) {
                iud_AnswersItems(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_TABGENEXT.getName())){
            for (DataValues dataValues : valuesList) {
                iud_TabGenExt(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_TABGENDEF.getName())){
            for (DataValues dataValues : valuesList) {
                iud_TabGenDef(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_CONFIGTABLE.getName())){
            // Config rows go through getDAOConfig, a DAO that clearDb does not touch.
            for (DataValues dataValues : valuesList) {
                iud_ConfigTable(isDelete, dataValues);
            }
        }


        else if (tableName.equals(AppDb.TABLE_TABGENACQ.getName())){
            for (DataValues dataValues : valuesList) {
                iud_TabGenAcq(isDelete, dataValues);
            }
        }


        else if (tableName.equals(AppDb.TABLE_TRANSLATIONS.getName())){
            for (DataValues dataValues : valuesList) {
                iud_Translation(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_SCRIPTS.getName())){
            for (DataValues dataValues : valuesList) {
                iud_Script(isDelete, dataValues);
            }
        }

        else if (tableName.equals(AppDb.TABLE_TABBARS.getName())){
            // The TABBARS table name maps to Tab objects written through getDAOTabs.
            for (DataValues dataValues : valuesList) {
                iud_Tab(isDelete, dataValues);
            }
        }

    }
    

    
    
    
    
    
    /**
     * Passes false as the second argument of massiveInsertOrReplaceRecord for every table. Any
     * exception is logged and swallowed, so the caller cannot tell whether the row was stored. dao
     * is a raw DAO2, so the object's type is not checked at compile time, and each iud_ method
     * must pass the DAO that matches its model class.
     */
    private void insertOrReplaceHelper(DAO2 dao, Object obj){
        try {
            dao.massiveInsertOrReplaceRecord(obj, false);
        }
        catch (Exception ex){
            Logger.e(ex);
        }
    }

    /**
     * Deletes using the whole object built from the incoming row, so delete rows go through the
     * same field mapping as inserts. Errors are logged and swallowed, as in insertOrReplaceHelper.
     */
    private void deleteHelper(DAO2 dao, Object obj){
        try {
            dao.deleteRecord(obj);
        }
        catch (Exception ex){
            Logger.e(ex);
        }
    }
    
    
    

    
    

    /**
     * Each iud_ method reads fields by their sync column names and passes them by position to the
     * model constructor. The order of the getter calls must therefore match the constructor's
     * parameter order: swapping two fields of the same type still compiles but stores values in
     * the wrong columns. Building the object happens outside the helpers' try blocks, so anything
     * thrown by DataValues propagates out of iudDb.
     */
    private void iud_Questionnaires(boolean isDelete, DataValues dt){
        Questionnaire o = new Questionnaire(
                dt.getIntValue(   "idq"),
                dt.getStringValue(  "descrizione"),
                dt.getStringValue(  "lang"),
                dt.getIntValue(   "enable"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnaires(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnaires(), o);
        }
    }

    /**
     * flag1 to flag3 are read as ints, and flag4 and flag5 as strings.
     */
    private void iud_QuestionnairesExt(boolean isDelete, DataValues dt){
        QuestionnaireExt o = new QuestionnaireExt(
                dt.getIntValue(   "idq"),
                dt.getStringValue(  "img"),
                dt.getIntValue(   "flag1"),
                dt.getIntValue(   "flag2"),
                dt.getIntValue(   "flag3"),
                dt.getStringValue(  "flag4"),
                dt.getStringValue(  "flag5"));

        if (isDelete) deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt(), o);
        else insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt(), o);
    }

    /**
     * All string fields come first and the int fields last, following the QuestionnairesGroups
     * constructor rather than the column order used by the other tables with flags.
     */
    private void iud_QuestionnairesGroups(boolean isDelete, DataValues dt){
        QuestionnairesGroups o = new QuestionnairesGroups(
                dt.getStringValue(  "descrizione"),
                dt.getStringValue(  "flag4"),
                dt.getStringValue(  "flag5"),
                dt.getStringValue(  "idqlist"),
                dt.getStringValue(  "img"),
                dt.getIntValue(   "flag1"),
                dt.getIntValue(   "flag2"),
                dt.getIntValue(   "flag3"),
                dt.getIntValue(   "idqg"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnairesGroups(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnairesGroups(), o);
        }
    }


    /**
     * Maps twenty-three columns in constructor order. idq, idd, tipo, idri, qorder and required
     * are read as ints and the rest as strings.
     */
    private void iud_Questions(boolean isDelete, DataValues dt){
        Question o = new Question(
                dt.getIntValue(   "idq"),
                dt.getIntValue(   "idd"),
                dt.getStringValue(  "descrizione"),
                dt.getIntValue(   "tipo"),
                dt.getIntValue(   "idri"),
                dt.getIntValue(   "qorder"),
                dt.getStringValue(  "valdef"),
                dt.getIntValue(   "required"),
                dt.getStringValue(  "condizioneval"),
                dt.getStringValue(  "condizione"),
                dt.getStringValue(  "condizionep1"),
                dt.getStringValue(  "condizionep2"),
                dt.getStringValue(  "azione"),
                dt.getStringValue(  "azioneelse"),
                dt.getStringValue(  "azionep1"),
                dt.getStringValue(  "azionep2"),
                dt.getStringValue(  "azioneelsep1"),
                dt.getStringValue(  "azioneelsep2"),
                dt.getStringValue(  "custom1"),
                dt.getStringValue(  "custom2"),
                dt.getStringValue(  "custom3"),
                dt.getStringValue(  "custom4"),
                dt.getStringValue(  "custom5"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestions(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestions(), o);
        }
    }


    /**
     * The five data fields come first, then idd, idq and type as ints, matching the QuestionExt
     * constructor.
     */
    private void iud_QuestionExt(boolean isDelete, DataValues dt){
        QuestionExt o = new QuestionExt(
                dt.getStringValue(  "data01"),
                dt.getStringValue(  "data02"),
                dt.getStringValue(  "data03"),
                dt.getStringValue(  "data04"),
                dt.getStringValue(  "data05"),
                dt.getIntValue(   "idd"),
                dt.getIntValue(   "idq"),
                dt.getIntValue(   "type"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionExt(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionExt(), o);
        }
    }

    /**
     * The custom fields are passed in text-sort order (custom1, custom10, custom2 through
     * custom9), so custom10 is the fifth argument. Keep that order if the constructor changes.
     */
    private void iud_QuestionAction(boolean isDelete, DataValues dt){
        QuestionAction o = new QuestionAction(
                dt.getStringValue(  "action"),
                dt.getStringValue(  "actionp1"),
                dt.getStringValue(  "actionp2"),
                dt.getStringValue(  "custom1"),
                dt.getStringValue(  "custom10"),
                dt.getStringValue(  "custom2"),
                dt.getStringValue(  "custom3"),
                dt.getStringValue(  "custom4"),
                dt.getStringValue(  "custom5"),
                dt.getStringValue(  "custom6"),
                dt.getStringValue(  "custom7"),
                dt.getStringValue(  "custom8"),
                dt.getStringValue(  "custom9"),
                dt.getStringValue(  "descrizione"),
                dt.getStringValue(  "img"),
                dt.getIntValue(   "ida"),
                dt.getIntValue(   "idd"),
                dt.getIntValue(   "idq"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionsActions(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionsActions(), o);
        }
    }


    /**
     * descrizione and varreturn are read as strings, then idi, idri and itemorder as ints.
     */
    private void iud_AnswersItems(boolean isDelete, DataValues dt){
        AnswerItem o = new AnswerItem(
                dt.getStringValue(  "descrizione"),
                dt.getStringValue(  "varreturn"),
                dt.getIntValue(   "idi"),
                dt.getIntValue(   "idri"),
                dt.getIntValue(   "itemorder"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOAnswersItems(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOAnswersItems(), o);
        }
    }


    /**
     * After the table name and record key come twenty value columns, val01 to val20, all read as
     * strings.
     */
    private void iud_TabGen(final boolean isDelete, final DataValues dt){
        TabGen o = new TabGen(
                dt.getStringValue(  "tabname"),
                dt.getStringValue(  "reckey"),
                dt.getStringValue(  "val01"),
                dt.getStringValue(  "val02"),
                dt.getStringValue(  "val03"),
                dt.getStringValue(  "val04"),
                dt.getStringValue(  "val05"),
                dt.getStringValue(  "val06"),
                dt.getStringValue(  "val07"),
                dt.getStringValue(  "val08"),
                dt.getStringValue(  "val09"),
                dt.getStringValue(  "val10"),
                dt.getStringValue(  "val11"),
                dt.getStringValue(  "val12"),
                dt.getStringValue(  "val13"),
                dt.getStringValue(  "val14"),
                dt.getStringValue(  "val15"),
                dt.getStringValue(  "val16"),
                dt.getStringValue(  "val17"),
                dt.getStringValue(  "val18"),
                dt.getStringValue(  "val19"),
                dt.getStringValue(  "val20"));

        if (isDelete) deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTabGen(), o);
        else insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTabGen(), o);
    }

    /**
     * The segment has ten value columns rather than TabGen's twenty, plus isupdated and
     * downloadsync, which are read as ints.
     */
    private void iud_TabGenFirstSegment (boolean isDelete, DataValues dt){
        TabGenSegment o = new TabGenSegment(
                dt.getStringValue(  "reckey"),
                dt.getStringValue(  "rectype"),
                dt.getStringValue(  "tabname"),
                dt.getIntValue(   "isupdated"),
                dt.getStringValue(  "val01"),
                dt.getStringValue(  "val02"),
                dt.getStringValue(  "val03"),
                dt.getStringValue(  "val04"),
                dt.getStringValue(  "val05"),
                dt.getStringValue(  "val06"),
                dt.getStringValue(  "val07"),
                dt.getStringValue(  "val08"),
                dt.getStringValue(  "val09"),
                dt.getStringValue(  "val10"),
                dt.getIntValue (  "downloadsync"));

        if (isDelete) deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenSegment(), o);
        else insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenSegment(), o);
    }

    /**
     * flag1 to flag3 are ints and flag4 and flag5 are strings, the same as in the questionnaire
     * extension.
     */
    private void iud_TabGenExt(boolean isDelete, DataValues dt){
        TabGenExt o = new TabGenExt(
                dt.getStringValue(  "tabname"),
                dt.getStringValue(  "reckey"),
                dt.getIntValue(   "idd"),
                dt.getStringValue(  "defvalue"),
                dt.getIntValue(   "flag1"),
                dt.getIntValue(   "flag2"),
                dt.getIntValue(   "flag3"),
                dt.getStringValue(  "flag4"),
                dt.getStringValue(  "flag5"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenExt(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenExt(), o);
        }
    }

    /**
     * Besides the flags and idxvalkey, there are twenty descval columns. These records are the
     * ones getTabgenListPlayAlarm later reads through the same DAO.
     */
    private void iud_TabGenDef(boolean isDelete, DataValues dt){
        TabGenDef o = new TabGenDef(
                dt.getStringValue(  "tabname"),
                dt.getStringValue(  "tabdesc"),
                dt.getIntValue(   "flag1"),
                dt.getIntValue(   "flag2"),
                dt.getIntValue(   "flag3"),
                dt.getStringValue(  "flag4"),
                dt.getStringValue(  "flag5"),
                dt.getIntValue(   "idxvalkey"),
                dt.getStringValue(  "descval01"),
                dt.getStringValue(  "descval02"),
                dt.getStringValue(  "descval03"),
                dt.getStringValue(  "descval04"),
                dt.getStringValue(  "descval05"),
                dt.getStringValue(  "descval06"),
                dt.getStringValue(  "descval07"),
                dt.getStringValue(  "descval08"),
                dt.getStringValue(  "descval09"),
                dt.getStringValue(  "descval10"),
                dt.getStringValue(  "descval11"),
                dt.getStringValue(  "descval12"),
                dt.getStringValue(  "descval13"),
                dt.getStringValue(  "descval14"),
                dt.getStringValue(  "descval15"),
                dt.getStringValue(  "descval16"),
                dt.getStringValue(  "descval17"),
                dt.getStringValue(  "descval18"),
                dt.getStringValue(  "descval19"),
                dt.getStringValue(  "descval20"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenDef(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenDef(), o);
        }
    }

    /**
     * Only two columns: a parameter name and a value, both strings.
     */
    private void iud_ConfigTable(boolean isDelete, DataValues dt){
        Config o = new Config(
                dt.getStringValue(  "paramname"),
                dt.getStringValue(  "paramvalue"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOConfig(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOConfig(), o);
        }
    }

    /**
     * The custom columns use the same text-sort order as in QuestionAction, followed by
     * descrizione and the int columns.
     */
    private void iud_TabGenAcq(boolean isDelete, DataValues dt){
        TabGenAcq o = new TabGenAcq(
                dt.getStringValue(  "custom1"),
                dt.getStringValue(  "custom10"),
                dt.getStringValue(  "custom2"),
                dt.getStringValue(  "custom3"),
                dt.getStringValue(  "custom4"),
                dt.getStringValue(  "custom5"),
                dt.getStringValue(  "custom6"),
                dt.getStringValue(  "custom7"),
                dt.getStringValue(  "custom8"),
                dt.getStringValue(  "custom9"),
                dt.getStringValue(  "descrizione"),
                dt.getIntValue(   "acqorder"),
                dt.getIntValue(   "idacq"),
                dt.getIntValue(   "idgracq"),
                dt.getIntValue(   "readonly"),
                dt.getIntValue(   "tipo"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenAcq(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenAcq(), o);
        }
    }

    /**
     * idk is read as a string, while id, idt and tipo are ints.
     */
    private void iud_Translation(boolean isDelete, DataValues dt){
        Translation o = new Translation(
                dt.getStringValue(  "custom1"),
                dt.getStringValue(  "custom2"),
                dt.getStringValue(  "custom3"),
                dt.getStringValue(  "custom4"),
                dt.getStringValue(  "custom5"),
                dt.getStringValue(  "lang"),
                dt.getStringValue(  "translation"),
                dt.getIntValue(   "id"),
                dt.getIntValue(   "idt"),
                dt.getStringValue(  "idk"),
                dt.getIntValue(   "tipo"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTranslation(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTranslation(), o);
        }
    }

    /**
     * The script text and five custom strings come first, then idd, idq, idref and type as ints.
     */
    private void iud_Script(boolean isDelete, DataValues dt){
        MdcScript o = new MdcScript(
                dt.getStringValue(  "custom1"),
                dt.getStringValue(  "custom2"),
                dt.getStringValue(  "custom3"),
                dt.getStringValue(  "custom4"),
                dt.getStringValue(  "custom5"),
                dt.getStringValue(  "script"),
                dt.getIntValue(   "idd"),
                dt.getIntValue(   "idq"),
                dt.getIntValue(   "idref"),
                dt.getIntValue(   "type"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOScript(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOScript(), o);
        }
    }

    /**
     * The custom columns follow the text-sort order seen in QuestionAction, with custom10 second.
     */
    private void iud_Tab(boolean isDelete, DataValues dt){
        Tab o = new Tab(
                dt.getStringValue(  "custom1"),
                dt.getStringValue(  "custom10"),
                dt.getStringValue(  "custom2"),
                dt.getStringValue(  "custom3"),
                dt.getStringValue(  "custom4"),
                dt.getStringValue(  "custom5"),
                dt.getStringValue(  "custom6"),
                dt.getStringValue(  "custom7"),
                dt.getStringValue(  "custom8"),
                dt.getStringValue(  "custom9"),
                dt.getStringValue(  "img"),
                dt.getStringValue(  "tabname"),
                dt.getIntValue(   "idt"),
                dt.getIntValue(   "idtb"));

        if (isDelete){
            deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTabs(), o);
        }
        else {
            insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTabs(), o);
        }
    }
















    /**
     * Writes modified answer-group records in the sync text format. TH gives the table name and
     * record count, T the table name, TF the field names, TFT one type code per TF field in the
     * same position, TKF the key fields and TKT their codes. Each record then adds RO=0, a V line
     * with all values and a VK line with the key values, with fields separated by "|?|".
     * markToSend runs before the record's text is built, and each record's idgr is appended to
     * listOfIdgrSended.
     */
    private StringBuilder unloadAnswersGroups (ArrayList<Integer> listOfIdgrSended) {
        StringBuilder unloadSB = new StringBuilder();
        AExtDAOAnswersGroups daoAnswersGroups = AppDb.getInstance().getDAOFactory().getDAOAnswersGroups();
        // The result of getModifiedRecord is used without a null check. An empty list produces
        // only the six header lines.
        List<AnswerGroup> tableList = daoAnswersGroups.getModifiedRecord();

        // The count in TH comes from the same list the loop walks, so it always equals the number
        // of RO/V/VK triples that follow.
        unloadSB.append("TH=answersgroups|?|" + tableList.size() + "\n");
        unloadSB.append("T=answersgroups\n");
        // TF, TFT and the V line must all list the same number of entries in the same order, so
        // adding a column means changing all three together.
        unloadSB.append("TF=idq|?|idgr|?|dttimestart|?|dtttimeend|?|location|?|custom1|?|custom2|?|custom3|?|custom4|?|custom5" + "\n");
        unloadSB.append("TFT=1|?|1|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3" + "\n");
        unloadSB.append("TKF=idq|?|idgr" + "\n");
        unloadSB.append("TKT=1|?|1" + "\n");

        int size = tableList.size();

        for (int i=0; i<size; i++) {
            AnswerGroup rec = tableList.get(i);
            daoAnswersGroups.markToSend(rec);

            // Values are joined with plain string concatenation, so a null field is written as the
            // text null.
            String V = "V=" +  rec.getIdq()                               + "|?|" +
                               rec.getIdgr()                              + "|?|" +
                               rec.getDttimestart()                       + "|?|" +
                               rec.getDtttimeend()                        + "|?|" +
                               rec.getLocation()                          + "|?|" +
                               rec.getCustom1()                           + "|?|" +
                               rec.getCustom2()                           + "|?|" +
                               rec.getCustom3()                           + "|?|" +
                               rec.getCustom4()                           + "|?|" +
                               rec.getCustom5()                           + "\n";

            String VK = "VK=" +  rec.getIdq() + "|?|" +
                                 rec.getIdgr() + "\n";

            // RO=0 is written as a fixed value for every record.
            unloadSB.append("RO=0" + "\n");
            unloadSB.append(V);
            unloadSB.append(VK);

            // One entry is added per record, so an idgr shared by records with different idq
            // values appears more than once.
            listOfIdgrSended.add(rec.getIdgr());
        }

        return unloadSB;
    }



    /**
     * Uses the same layout as unloadAnswersGroups, keyed by idq, idgr and idd. For example, a
     * record with idq 7, idgr 2, idd 15, val "yes" and dttime "t" produces the lines
     * V=7|?|2|?|15|?|yes|?|t and VK=7|?|2|?|15.
     */
    private StringBuilder unloadAnswers (ArrayList<Integer> listOfIdqSended) {
        StringBuilder unloadSB = new StringBuilder();
        AExtDAOAnswers daoAnswers = AppDb.getInstance().getDAOFactory().getDAOAnswers();
        List<Answer> tableList = daoAnswers.getModifiedRecord();

        unloadSB.append("TH=answers|?|" + tableList.size() + "\n");
        unloadSB.append("T=answers\n");
        unloadSB.append("TF=idq|?|idgr|?|idd|?|val|?|dttime" + "\n");
        unloadSB.append("TFT=1|?|1|?|1|?|3|?|3"           + "\n");
        unloadSB.append("TKF=idq|?|idgr|?|idd"              + "\n");
        unloadSB.append("TKT=1|?|1|?|1"                  + "\n");

        int size = tableList.size();

        for (int i=0; i<size; i++) {
            Answer rec = tableList.get(i);
            daoAnswers.markToSend(rec);

            String V = "V=" +  rec.getIdq()     + "|?|" +
                               rec.getIdgr()    + "|?|" +
                               rec.getIdd()     + "|?|" +
                               rec.getVal()     + "|?|" +
                               rec.getDttime()  + "\n";

            String VK = "VK=" +  rec.getIdq()  + "|?|" +
                                 rec.getIdgr() + "|?|" +
                                 rec.getIdd()  + "\n";

            unloadSB.append("RO=0" + "\n");
            unloadSB.append(V);
            unloadSB.append(VK);

            // Adds one idq per answers record, not per distinct value: two answers with idq 7 add
            // 7 twice.
            listOfIdqSended.add(rec.getIdq());
        }

        return unloadSB;
    }
    
    
    
    /**
     * Calendar events are keyed by eventkey alone, so VK holds a single value, and unlike the two
     * answer tables no id list is collected. The idi column is filled from getIdisString(), and
     * its TFT code differs from the one given to idri.
     */
    private StringBuilder unloadCalendarEvents() {
        StringBuilder unloadSB = new StringBuilder();
        AExtDAOCalendarEvents daoCalendarEvents = AppDb.getInstance().getDAOFactory().getDAOCalendarEvents();
        List<CalendarEvent> tableList = daoCalendarEvents.getModifiedRecord();

        unloadSB.append("TH=calendarevents|?|" + tableList.size() + "\n");
        unloadSB.append("T=calendarevents\n");
        // Declares twenty-four fields. The V line below must keep exactly this order, with
        // eventkey first and flag3 last.
        unloadSB.append("TF=eventkey|?|progressivo|?|deleted|?|sourcetabname|?|sourcereckey|?|reckey|?|tabname|?|idri|?|idi|?|title|?|description|?|idd|?|idq|?|startmillis|?|endmillis|?|color|?|custom1|?|custom2|?|custom3|?|custom4|?|custom5|?|flag1|?|flag2|?|flag3" + "\n");
        unloadSB.append("TFT=3|?|1|?|1|?|3|?|3|?|3|?|3|?|1|?|3|?|3|?|3|?|1|?|1|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|1|?|1|?|1"    + "\n");
        unloadSB.append("TKF=eventkey"   + "\n");
        unloadSB.append("TKT=3"                   + "\n");

        int size = tableList.size();

        for (int i=0; i<size; i++) {
            CalendarEvent rec = tableList.get(i);
            daoCalendarEvents.markToSend(rec);
            String V = "V=" + rec.getEventkey()  + "|?|" +
                    rec.getProgressivo()         + "|?|" +
                    rec.getDeleted()             + "|?|" +
                    rec.getSourcetabname()       + "|?|" +
                    rec.getSourcereckey()        + "|?|" +
                    rec.getReckey()              + "|?|" +
                    rec.getTabname()             + "|?|" +
                    rec.getIdri()                + "|?|" +
                    rec.getIdisString()                + "|?|" +
                    rec.getTitle()               + "|?|" +
                    rec.getDescription()         + "|?|" +
                    rec.getIdd()                 + "|?|" +
                    rec.getIdq()                 + "|?|" +
                    rec.getStartmillis()         + "|?|" +
                    rec.getEndmillis()           + "|?|" +
                    rec.getColor()               + "|?|" +
                    rec.getCustom1()             + "|?|" +
                    rec.getCustom2()             + "|?|" +
                    rec.getCustom3()             + "|?|" +
                    rec.getCustom4()             + "|?|" +
                    rec.getCustom5()             + "|?|" +
                    rec.getFlag1()               + "|?|" +
                    rec.getFlag2()               + "|?|" +
                    rec.getFlag3()               + "\n";
            // VK repeats eventkey, the only key field declared in TKF.
            String VK ="VK="  + rec.getEventkey() + "\n";
            unloadSB.append("RO=0" + "\n");
            unloadSB.append(V);
            unloadSB.append(VK);
        }
        return unloadSB;
    }

    /**
     * Answer extension records have fifteen fields, keyed by idq, idd, idgr and progressivo. TFT
     * gives code 1 to those four key fields and code 3 to keyval and Val01 to Val10.
     */
    private StringBuilder unloadAnswersExt() {
        StringBuilder unloadSB = new StringBuilder();
        AExtDAOAnswersExt daoAnswersExt = AppDb.getInstance().getDAOFactory().getDAOAnswersExt();
        List<AnswerExt> tableList = daoAnswersExt.getModifiedRecord();

        unloadSB.append("TH=answersext|?|" + tableList.size() + "\n");
        unloadSB.append("T=answersext\n");
        unloadSB.append("TF=idq|?|idd|?|idgr|?|progressivo|?|keyval|?|Val01|?|Val02|?|Val03|?|Val04|?|Val05|?|Val06|?|Val07|?|Val08|?|Val09|?|Val10" + "\n");
        unloadSB.append("TFT=1|?|1|?|1|?|1|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3"+ "\n");
        unloadSB.append("TKF=idq|?|idd|?|idgr|?|progressivo"   + "\n");
        unloadSB.append("TKT=1|?|1|?|1|?|1"                         + "\n");

        int size = tableList.size();

        for (int i=0; i<size; i++) {
            AnswerExt rec = tableList.get(i);
            daoAnswersExt.markToSend(rec);
            String V = "V=" +  rec.getIdq()             + "|?|" +
                               rec.getIdd()             + "|?|" +
                               rec.getIdgr()            + "|?|" +
                               rec.getProgressivo()     + "|?|" +
                               rec.getKeyval()          + "|?|" +
                               rec.getVal01()           + "|?|" +
                               rec.getVal02()           + "|?|" +
                               rec.getVal03()           + "|?|" +
                               rec.getVal04()           + "|?|" +
                               rec.getVal05()           + "|?|" +
                               rec.getVal06()           + "|?|" +
                               rec.getVal07()           + "|?|" +
                               rec.getVal08()           + "|?|" +
                               rec.getVal09()           + "|?|" +
                               rec.getVal10()           + "\n";
            String VK = "VK=" +  rec.getIdq()            + "|?|" +
                                 rec.getIdd()            + "|?|" +
                                 rec.getIdgr()           + "|?|" +
                                 rec.getProgressivo()    + "\n";
            // Each record still writes RO=0 before its V and VK lines, so the three lines always
            // appear in this order.
            unloadSB.append("RO=0" + "\n");
            unloadSB.append(V);
            unloadSB.append(VK);
        }
        return unloadSB;
    }


    /**
     * The header, field order and key are identical to unloadAnswersExt; only the table name and
     * DAO differ, so keeping the two formats aligned means editing both.
     */
    private StringBuilder unloadAnswersExtra() {
        StringBuilder unloadSB = new StringBuilder();
        AExtDAOAnswersExtra daoAnswersExtra = AppDb.getInstance().getDAOFactory().getDAOAnswersExtra();
        List<AnswerExtra> tableList = daoAnswersExtra.getModifiedRecord();

        unloadSB.append("TH=answersextra|?|" + tableList.size() + "\n");
        unloadSB.append("T=answersextra\n");
        unloadSB.append("TF=idq|?|idd|?|idgr|?|progressivo|?|keyval|?|Val01|?|Val02|?|Val03|?|Val04|?|Val05|?|Val06|?|Val07|?|Val08|?|Val09|?|Val10" + "\n");
        unloadSB.append("TFT=1|?|1|?|1|?|1|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3"+ "\n");
        unloadSB.append("TKF=idq|?|idd|?|idgr|?|progressivo"   + "\n");
        unloadSB.append("TKT=1|?|1|?|1|?|1"                         + "\n");

        int size = tableList.size();

        for (int i=0; i<size; i++) {
            AnswerExtra rec = tableList.get(i);
            daoAnswersExtra.markToSend(rec);
            String V = "V=" +  rec.getIdq()             + "|?|" +
                    rec.getIdd()             + "|?|" +
                    rec.getIdgr()            + "|?|" +
                    rec.getProgressivo()     + "|?|" +
                    rec.getKeyval()          + "|?|" +
                    rec.getVal01()           + "|?|" +
                    rec.getVal02()           + "|?|" +
                    rec.getVal03()           + "|?|" +
                    rec.getVal04()           + "|?|" +
                    rec.getVal05()           + "|?|" +
                    rec.getVal06()           + "|?|" +
                    rec.getVal07()           + "|?|" +
                    rec.getVal08()           + "|?|" +
                    rec.getVal09()           + "|?|" +
                    rec.getVal10()           + "\n";
            String VK = "VK=" +  rec.getIdq()            + "|?|" +
                    rec.getIdd()            + "|?|" +
                    rec.getIdgr()           + "|?|" +
                    rec.getProgressivo()    + "\n";
            unloadSB.append("RO=0" + "\n");
            unloadSB.append(V);
            unloadSB.append(VK);
        }
        return unloadSB;
    }

    /**
     * Action log records have twelve fields, all with TFT code 3, and are keyed by millis plus
     * action. No id list is collected for this table.
     */
    private StringBuilder unloadActionLog() {
        StringBuilder unloadSB = new StringBuilder();
        AExtDAOActionLog daoActionLog = AppDb.getInstance().getDAOFactory().getDAOActionLog();
        List<ActionLog> tableList = daoActionLog.getModifiedRecord();

        unloadSB.append("TH=actionlog|?|" + tableList.size() + "\n");
        unloadSB.append("T=actionlog\n");
        unloadSB.append("TF=millis|?|action|?|Val01|?|Val02|?|Val03|?|Val04|?|Val05|?|Val06|?|Val07|?|Val08|?|Val09|?|Val10" + "\n");
        unloadSB.append("TFT=3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3"+ "\n");
        unloadSB.append("TKF=millis|?|action"   + "\n");
        unloadSB.append("TKT=3|?|3"                         + "\n");

        int size = tableList.size();

        for (int i=0; i<size; i++) {
            ActionLog rec = tableList.get(i);
            daoActionLog.markToSend(rec);
            String V = "V=" +  rec.getMillis()          + "|?|" +
                    rec.getAction()          + "|?|" +
                    rec.getVal01()           + "|?|" +
                    rec.getVal02()           + "|?|" +
                    rec.getVal03()           + "|?|" +
                    rec.getVal04()           + "|?|" +
                    rec.getVal05()           + "|?|" +
                    rec.getVal06()           + "|?|" +
                    rec.getVal07()           + "|?|" +
                    rec.getVal08()           + "|?|" +
                    rec.getVal09()           + "|?|" +
                    rec.getVal10()           + "\n";
            // The key pair is millis and action, which are also the first two fields of the V
            // line.
            String VK = "VK=" +  rec.getMillis()          + "|?|" +
                    rec.getAction()         + "\n";
            unloadSB.append("RO=0" + "\n");
            unloadSB.append(V);
            unloadSB.append(VK);
        }
        return unloadSB;
    }




    /**
     * Holds the result of unloadData: the joined section text plus the idgr and idq lists filled
     * while unloading. The setters store the given list references and the getters return them
     * directly, so a caller that changes a returned list changes the one held here. The fields
     * stay null until their setters run, and unloadData sets all three.
     */
    final static class UnloadData {
        private String data;
        private ArrayList<Integer> mListOfIdgrSended;
        private ArrayList<Integer> mListOfIdqSended;

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public ArrayList<Integer> getListOfIdqSended() {
            return mListOfIdqSended;
        }

        public void setListOfIdqSended(ArrayList<Integer> listOfIdqSended) {
            this.mListOfIdqSended = listOfIdqSended;
        }

        public ArrayList<Integer> getListOfIdgrSended() {
            return mListOfIdgrSended;
        }

        public void setListOfIdgrSended(ArrayList<Integer> listOfIdgrSended) {
            this.mListOfIdgrSended = listOfIdgrSended;
        }
    }
}
