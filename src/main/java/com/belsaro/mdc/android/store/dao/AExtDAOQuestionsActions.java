/*
 * Returns question actions from the base DAO with their text replaced by a translation in the
 * current app language, when one is stored. Each read method calls the superclass query and passes
 * every record through getTranslatedQuestionAction. That helper uses a translation DAO built on
 * the same database in the constructor. It first looks up a type-5 translation keyed by the
 * question id, then one without that key. An exception during the lookup is logged, and the
 * untranslated record is returned in its place.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.QuestionAction;
import com.belsaro.mdc.android.model.Translation;

import java.util.ArrayList;
import java.util.List;

public class AExtDAOQuestionsActions extends DAOQuestionsActions implements AppConfig.ParamsKeys {

    /**
     * Created once in the constructor and reused for every record this DAO translates.
     */
    private AExtDAOTranslation daoT = null;

    AExtDAOQuestionsActions(AppDb appDB) {
        super(appDB);
        daoT = new AExtDAOTranslation(appDB);
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * 1) SELECT METHODs ---------------------------------------------------------------------------
     * ---------------------------------------------------------------------------------------------
     */
    @Override
    public QuestionAction getRecord(int ida, int idd, int idq) throws Exception {

        // The base query gives null when no row matches, and translation is skipped in that case.
        QuestionAction questionAction = super.getRecord(ida, idd, idq);

        if (questionAction != null) {
            questionAction = getTranslatedQuestionAction(questionAction);
        }

        return questionAction;
    }

    @Override
    public List getRecord() throws Exception {

        // The result is a new list in the same order, where each element is either the original
        // record or a translated copy.
        List<QuestionAction> list = super.getRecord();

        List listTranslations = new ArrayList();
        for (QuestionAction action : list) {
            listTranslations.add(getTranslatedQuestionAction(action));
        }

        return listTranslations;
    }

    @Override
    public List<QuestionAction> getQuestionsActionsOfQuestion(int idq, int idd) throws Exception {

        // The base result is cast to a typed list and then translated element by element into a
        // fresh list of the same length.
        List<QuestionAction> list = (List<QuestionAction>) super.getQuestionsActionsOfQuestion(idq, idd);

        List<QuestionAction> listTranslations = new ArrayList<QuestionAction>();
        for (QuestionAction action : list) {
            listTranslations.add(getTranslatedQuestionAction(action));
        }

        return listTranslations;
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * 2) UTILITY METHODs --------------------------------------------------------------------------
     * ---------------------------------------------------------------------------------------------
     */

    private QuestionAction getTranslatedQuestionAction(QuestionAction questionAction)  {

        // The language is read on each call, so a language change affects the next read; an empty
        // language string skips translation entirely.
        String lang = AppLang.getInstance().getLang();

        if (questionAction != null && (lang.length() > 0)) {
            try {
                Translation translation = null;

                //retrieve translation using idq
                translation = daoT.getRecord(lang, questionAction.getIdd(), questionAction.getIda(), String.valueOf(questionAction.getIdq()), 5);
                // The first lookup passes idd as id, ida as idt and idq as the idk key, with type
                // 5; a row with empty text counts as not found and triggers the lookup without
                // idk.
                if ((translation == null) || (translation.getTranslation().length() == 0)) {
                    //if no translation is found, try to search without idq
                    translation = daoT.getRecord(lang, questionAction.getIdd(), questionAction.getIda(), 5);
                }

                //if a translation is found, override model
                if (((translation != null) && (translation.getTranslation().length() > 0))) {
                    // A new QuestionAction is built instead of modifying the base DAO's object,
                    // copying every field and putting the translated text in the slot after
                    // getCustom9().
                    questionAction = new QuestionAction(questionAction.getAction(), questionAction.getActionp1(),
                                                        questionAction.getActionp2(), questionAction.getCustom1(),
                                                        questionAction.getCustom10(), questionAction.getCustom2(),
                                                        questionAction.getCustom3(),  questionAction.getCustom4(),
                                                        questionAction.getCustom5(),  questionAction.getCustom6(),
                                                        questionAction.getCustom7(),  questionAction.getCustom8(),
                                                        questionAction.getCustom9(),  translation.getTranslation(),
                                                        questionAction.getImg(),      questionAction.getIda(),
                                                        questionAction.getIdd(),      questionAction.getIdq());
                }
            } catch (Exception e) {
                // The record is only reassigned after a lookup succeeds, so on an exception the
                // original record is returned.
                Logger.e(e);
            }
        }

        return questionAction;
    }

}
