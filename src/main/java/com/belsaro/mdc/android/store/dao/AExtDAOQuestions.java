/*
 * Wraps the question DAO so every question read passes through getTranslatedQuestion. When a
 * language is set, that step swaps in the translated text. If the translation also carries an
 * image path, it rewrites the image header embedded in the condizione field. The three read
 * methods differ only in which super query feeds that step.
 */
package com.belsaro.mdc.android.store.dao;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.Translation;
import com.belsaro.mdc.android.model.specs.QImageHeader;

import java.util.ArrayList;
import java.util.List;

public class AExtDAOQuestions extends DAOQuestions implements AppConfig.ParamsKeys {

  private AExtDAOTranslation daoT = null;

  AExtDAOQuestions(AppDb storage) {
    super(storage);
    daoT = new AExtDAOTranslation(storage);
  }


  /**
   * Uses translation kind 2 keyed by idq and idd. With no language, no record, or a lookup error,
   * the original question is returned. Any record found replaces the text, even an empty one.
   */
  private Question getTranslatedQuestion(Question question) {
    String langCode = AppLang.getInstance().getLang();
    if (question != null && langCode.length() > 0)
      try {
        Translation record = daoT.getRecord(langCode, question.getIdq(), question.getIdd(), 2);
        if (record != null) {
          String translation = StringUtils.trim(record.getTranslation());
          String condizione = StringUtils.trim(question.getCondizione());
          String translatedImagePath = StringUtils.trim(record.getCustom1());
          /*
            Per attivare la traduzione e sostituzione dell'immagine di sfondo sarà necessario aggiungere
            l'immagine traducia sulla tabella translations nel campo custom1.
            Che poi sarà sostituita all'interno del campo condizione sulla tabella questions
           */
          if(!translatedImagePath.isEmpty()) {
            // The header sits between the five-character marker |QHI: and the next |. For a
            // condizione a|QHI:{...}|b the marker is at index 1, the JSON starts at 6 and ends
            // before the closing |, so the JSON itself must contain no |.
            int imageParamIndex = condizione.indexOf("|QHI:");
            if (imageParamIndex >= 0) {
              int firstSeparatorIndex = condizione.indexOf("|", imageParamIndex + 5);
              if(firstSeparatorIndex >= 0) {
                String jsonQuestionImageHeader = condizione.substring(imageParamIndex + 5, firstSeparatorIndex);
                // If the header JSON does not parse, the exception is dropped and condizione keeps
                // the original image path, while the text is still translated.
                try {
                  Gson gson = new Gson();
                  QImageHeader header = gson.fromJson(jsonQuestionImageHeader, QImageHeader.class);
                  header.setPath(translatedImagePath);
                  String jsonTranslatedQuestionImageHeader = gson.toJson(header);
                  // Replacing the whole delimited segment, markers included, leaves the rest of
                  // condizione untouched.
                  condizione = StringUtils.replace(condizione, "|QHI:" + jsonQuestionImageHeader + "|", "|QHI:" + jsonTranslatedQuestionImageHeader + "|");
                } catch (Exception ignore) {}
              }
            }
          }
          // A new Question is built, so the object returned by the super query is not changed.
          // Every field except the text and condizione is copied across.
          return new Question(question.getIdq(),
              question.getIdd(), translation,
              question.getTipo(), question.getIdri(),
              question.getQorder(), question.getValdef(),
              question.getRequired(), question.getCondizioneval(),
              condizione, question.getCondizionep1(),
              question.getCondizionep2(), question.getAzione(), question.getAzioneelse(),
              question.getAzionep1(), question.getAzionep2(),
              question.getAzioneelsep1(), question.getAzioneelsep2(),
              question.getCustom1(), question.getCustom2(),
              question.getCustom3(), question.getCustom4(), question.getCustom5()
          );
        }
      } catch (Exception ex) {
        Logger.e(ex);
      }
    return question;
  }

  @Override
  public Question getRecord(int idd, int idq) throws Exception {
    return getTranslatedQuestion(super.getRecord(idd, idq));
  }

  @Override
  public List<Question> getRecord() throws Exception {
    List dbList = super.getRecord();
    List<Question> questList = new ArrayList<>();
    for (Question q : (List<Question>) dbList) {
      questList.add(getTranslatedQuestion(q));
    }
    return questList;
  }

  @Override
  public List<Question> getQuestionsOfQuestionnaire(int idq) throws Exception {
    List lsQuest = super.getQuestionsOfQuestionnaire(idq);
    List<Question> questList = new ArrayList<>();
    for (Question q : (List<Question>) lsQuest) {
      questList.add(getTranslatedQuestion(q));
    }
    return questList;
  }
}
