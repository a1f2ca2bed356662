/*
 * Wraps the questionnaire DAO so every questionnaire read comes back as an AExtQuestionnaire. Each
 * one carries its extension record, its last access and last sync times from the parameter table,
 * and, when a language is set, a translated description. Reads go from the super query through
 * getQExt and getAExtQ to getTranslatedQuestionnaire. Writes go the other way, saving the
 * extension record and both times before updating the questionnaire row itself. getRecordCounter
 * finds the first question of a questionnaire that looks up a counter table and returns that
 * table's record count.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.ParamTableQuestionnaireLastAccess;
import com.belsaro.mdc.android.model.ParamTableQuestionnaireLastSync;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.Questionnaire;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AExtDAOQuestionnaires extends DAOQuestionnaires implements AppConfig.ParamsKeys {

  /**
   * Translation lookups share this one instance, built in the constructor with the same storage.
   */
  private AExtDAOTranslation daoT = null;

  AExtDAOQuestionnaires(AppDb storage) {
    super(storage);
    daoT = new AExtDAOTranslation(storage);
  }

  /**
   * Returns the input unchanged when it is null, when no language is set, when no translation of
   * kind 4 exists for idq with idd 0, when the translation is empty, or when the lookup throws.
   * Otherwise it returns a new object, so the last access and sync times are copied over
   * explicitly, or they would be lost.
   */
  private AExtQuestionnaire getTranslatedQuestionnaire(AExtQuestionnaire questionnaire) {
    String langCode = AppLang.getInstance().getLang();
    if (questionnaire != null && langCode.length() > 0)
      try {
        Translation record = daoT.getRecord(langCode, questionnaire.getIdq(), 0, 4);
        if (record != null && record.getTranslation().length() > 0) {
          AExtQuestionnaire translated = new AExtQuestionnaire(questionnaire.getIdq(), record.getTranslation(), questionnaire.getLang(), questionnaire.getEnabled(), questionnaire.getQuestionnaireExt());
          translated.setLastAccessTime(questionnaire.getLastAccessTime());
          translated.setmLastSyncTime(questionnaire.getLastSyncTime());
          return translated;
        }
      } catch (Exception ex) {
        Logger.e(ex);
      }
    return questionnaire;
  }


  /**
   * Returns null when the lookup fails; the error is logged and the questionnaire is still built.
   */
  private QuestionnaireExt getQExt(int idq) {
    QuestionnaireExt record = null;
    try {
      record = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt().getRecord(idq);
    } catch (Exception ex) {
      Logger.e(ex);
    }
    return record;
  }

  /**
   * Each time is read in its own try block, so a failed last access read does not stop the last
   * sync entry from loading. A failed read leaves that time as the constructor set it.
   */
  private AExtQuestionnaire getAExtQ(Questionnaire questionnaire, QuestionnaireExt questExt) {
    AExtQuestionnaire aQuestionnaire = new AExtQuestionnaire(questionnaire, questExt);
    DAOParamTable daoParamTable = AppDb.getInstance().getDAOFactory().getDAOParamTable();
    try {
      aQuestionnaire.setLastAccessTime(new ParamTableQuestionnaireLastAccess(
          daoParamTable.getRecord("questionnaire_last_access",
              String.valueOf(questionnaire.getIdq()))
      ).getLastAccessTime());
    } catch (Exception ex) {
      Logger.e(ex);
    }
    try {
      aQuestionnaire.setmLastSyncTime(new ParamTableQuestionnaireLastSync(
          daoParamTable.getRecord("questionnaire_last_sync",
              String.valueOf(questionnaire.getIdq()))
      ).getLastSyncTime());
    } catch (Exception ex) {
      Logger.e(ex);
    }

    return aQuestionnaire;
  }

  @Override
  public AExtQuestionnaire getRecord(int idq) throws Exception {
    // Order matters: the ext data and param-table times are attached first, then translation
    // copies them onto the translated questionnaire.
    return getTranslatedQuestionnaire(getAExtQ(super.getRecord(idq), getQExt(idq)));
  }

  @Override
  public List<AExtQuestionnaire> getRecord() throws Exception {
    @SuppressWarnings("rawtypes")
    List dbList = super.getRecord();
    List<AExtQuestionnaire> questionnaireList = new ArrayList<AExtQuestionnaire>();
    for (Questionnaire q : (List<Questionnaire>) dbList) {
      questionnaireList.add(getTranslatedQuestionnaire(getAExtQ(q, getQExt(q.getIdq()))));
    }
    return questionnaireList;
  }

  /**
   * Sorting runs after translation, so it orders the translated objects by the natural ordering of
   * AExtQuestionnaire. With false, the order is that of the underlying query.
   */
  public List<AExtQuestionnaire> getEnabledQuestionnaire(boolean sortByDescription) throws Exception {
    @SuppressWarnings("rawtypes")
    List dbList = super.getEnabledQuestionnaire();
    List<AExtQuestionnaire> questionnaireList = new ArrayList<AExtQuestionnaire>();
    for (Questionnaire q : (List<Questionnaire>) dbList) {
      questionnaireList.add(getTranslatedQuestionnaire(getAExtQ(q, getQExt(q.getIdq()))));
    }
    if (sortByDescription)
      Collections.sort(questionnaireList);
    return questionnaireList;
  }

  @Override
  public int updateRecord(Object record, boolean markAsModified) throws Exception {
    // The extension record and the two param-table times are saved first, each in its own try
    // block. A failure there is logged and does not stop the questionnaire row update, whose count
    // is the only value returned.
    AExtQuestionnaire questionnaire = (AExtQuestionnaire) record;
    try {
      AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt().updateRecord(questionnaire.getQuestionnaireExt(), markAsModified);
    } catch (Exception ex) {
      Logger.e(ex);
    }
    try {
      AppDb.getInstance().getDAOFactory().getDAOParamTable().massiveInsertOrReplaceRecord(
          new ParamTableQuestionnaireLastAccess(questionnaire.getIdq(), questionnaire.getLastAccessTime())
          , true);
    } catch (Exception ex) {
      Logger.e(ex);
    }
    try {
      AppDb.getInstance().getDAOFactory().getDAOParamTable().massiveInsertOrReplaceRecord(
          new ParamTableQuestionnaireLastSync(questionnaire.getIdq(), questionnaire.getLastSyncTime())
          , true);
    } catch (Exception ex) {
      Logger.e(ex);
    }
    return _updateRecordWithoutDescription(record, markAsModified);
  }

  /**
   * Updates the questionnaires table.
   *
   * @param record         the value to update.
   * @param markAsModified true to mark this record as modified.
   * @return the number of records updated by this statement.
   * @throws Exception throwable
   */
  private int _updateRecordWithoutDescription(Object record, boolean markAsModified) throws Exception {
    // Description is left out of the SET list, so a translated description held by a record read
    // through getRecord is never written over the stored one. Only lang, enable and modified
    // change, on the row chosen by idq.
    Questionnaire questionnaire = (Questionnaire) record;
    final StringBuilder sqlCmd = new StringBuilder();
    sqlCmd.append("UPDATE ").append(AppDb.TABLE_QUESTIONNAIRES.getName());
    sqlCmd.append(" SET ");
    sqlCmd.append("lang = ? ,");
    sqlCmd.append("enable = ? ,");
    sqlCmd.append("modified = ? ");
    sqlCmd.append(" WHERE ");
    sqlCmd.append("idq = ? ");
    final DAOStatement sqlStatement = DAOStatement.prepareStatement(sqlCmd.toString());
    sqlStatement.setString(1, questionnaire.getLang());
    sqlStatement.setInt(2, questionnaire.getEnabled());
    sqlStatement.setInt(3, (markAsModified ? 1 : 0));
    sqlStatement.setInt(4, questionnaire.getIdq());

    return executeUpdateSQL(sqlStatement);
  }

  /**
   * Returns the counter of this questionnaire.
   *
   * @param idq the value to search
   * @return the counter of this questionnaire.
   */
  public int getRecordCounter(int idq) {
    return getRecordCounter(idq, null);
  }

  /**
   * Returns a counter that is smarter than the counter returned by the method with only idq as parameter.
   * This counter considers the question that can be put to the counter (tab_def).
   *
   * @param idq         the value to search
   * @param listOfTgNames the list of tg_names to search
   * @return the counter of this questionnaire.
   */
  @SuppressWarnings("ConstantConditions")
  public int getRecordCounter(int idq, List<String> listOfTgNames) {
    // -1 is the result when there are no counter tables, when no question matches, or when an
    // exception occurs.
    int returnValue = -1;
    try {
      // With a null list, the counter tables are those marked as used as counter, lower-cased for
      // matching. A caller-supplied list is used as is, so its names must already be lower case,
      // because only the lookup table name is lower-cased below.
      if (listOfTgNames == null) {
        // Costruisco la lista di TABGEN
        final AExtDAOTabGenDef daoTabGenDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef();
        listOfTgNames = new ArrayList<String>();
        final List<TabGenDef> orderedTabGen = daoTabGenDef.getRecordUsedAsCounter();
        if (orderedTabGen != null) {
          for (TabGenDef tg : orderedTabGen) {
            listOfTgNames.add(tg.getTabName().toLowerCase());
          }
        }
      }
      //Se la lista con gli id dei contatori è vuota non possiamo calcolare il valore del contatore
      if (listOfTgNames.size() <= 0) return returnValue;
      final AExtDAOQuestions daoQ = AppDb.getInstance().getDAOFactory().getDAOQuestions();
      final List<Question> lsQuestionnaire = daoQ.getQuestionsOfQuestionnaire(idq);
      for (int i = 0, count = lsQuestionnaire.size(); i < count; i++) {
        Question q = lsQuestionnaire.get(i);
        // Only questions of these five macro types are checked. The first one whose lookup table
        // is in the list decides the result, and later matches are ignored.
        if (q.getMacroTipo() == 10006
            || q.getMacroTipo() == 10010
            || q.getMacroTipo() == 10009
            || q.getMacroTipo() == 10007
            || q.getMacroTipo() == 10008) {
          String tgName = q.getLookupTableName();
          if (listOfTgNames.contains(tgName.toLowerCase())) {
            final AExtDAOTabGen daoTg = AppDb.getInstance().getDAOFactory().getDAOTabGen();
            // Counts the rows of that lookup table, passing an empty filter string.
            return daoTg.getRecordCount(tgName, "");
          }
        }
      }
    } catch (Exception ex) {
      Logger.e(ex);
    }
    return returnValue;
  }
}
