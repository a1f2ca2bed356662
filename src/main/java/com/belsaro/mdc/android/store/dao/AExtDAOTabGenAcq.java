/*
 * Returns acquisition tab records from the base DAO with their text replaced by a type-3
 * translation in the current app language, when one exists. Every read method calls the superclass
 * and maps each record through getTranslatedTabGenAcq, which queries a translation DAO created in
 * the constructor. A translated record is a new copy. When no translation is found, or the lookup
 * throws, the record from the base DAO is returned as is.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGenAcq;
import com.belsaro.mdc.android.model.Translation;

import java.util.ArrayList;
import java.util.List;

public class AExtDAOTabGenAcq extends DAOTabGenAcq implements AppConfig.ParamsKeys {

    /**
     * Shares the database passed to the constructor and is reused for every record.
     */
    private AExtDAOTranslation daoT = null;

    AExtDAOTabGenAcq(AppDb appDB) {
        super(appDB);
        daoT = new AExtDAOTranslation(appDB);
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * 1) SELECT METHODs ---------------------------------------------------------------------------
     * ---------------------------------------------------------------------------------------------
     */
    @Override
    public TabGenAcq getRecord(int idacq, int idgracq) throws Exception {

        // A null result from the base query is returned as is, without a translation lookup.
        TabGenAcq tabGenAcq = super.getRecord(idacq, idgracq);

        if (tabGenAcq != null) {
            tabGenAcq = getTranslatedTabGenAcq(tabGenAcq);
        }

        return tabGenAcq;
    }

    @Override
    public List getRecord() throws Exception {

        List listOfTabGenAcq = super.getRecord();

        // Pre-sized to the base list; each raw element is cast to TabGenAcq, so any other element
        // type would throw ClassCastException.
        List tmpList = new ArrayList(listOfTabGenAcq.size());
        for (Object listOfTabGenAcqObject : listOfTabGenAcq) {
            TabGenAcq tabGenAcq = (TabGenAcq) listOfTabGenAcqObject;
            tmpList.add(getTranslatedTabGenAcq(tabGenAcq));
        }

        return tmpList;
    }

    @Override
    public List<TabGenAcq> getAvailableTabGenAcq(int idgracq) throws Exception {
        List<TabGenAcq> listOfTabGenAcq = super.getAvailableTabGenAcq(idgracq);

        // Same mapping as the raw-list version, but typed; the order of the base list is kept.
        List<TabGenAcq> tmpList = new ArrayList<TabGenAcq>(listOfTabGenAcq.size());
        for (TabGenAcq listOfTabGenAcqObject : listOfTabGenAcq) {
            TabGenAcq tabGenAcq = listOfTabGenAcqObject;
            tmpList.add(getTranslatedTabGenAcq(tabGenAcq));
        }

        return tmpList;
    }
    
    /**
     * ---------------------------------------------------------------------------------------------
     * 2) UTILITY METHODs --------------------------------------------------------------------------
     * ---------------------------------------------------------------------------------------------
     */

    private TabGenAcq getTranslatedTabGenAcq(TabGenAcq tabGenAcq) {
        // An empty language string disables translation, and the record is returned unchanged.
        String lang = AppLang.getInstance().getLang();

        if (tabGenAcq != null && (lang.length() > 0)) {
            try {

                // There is a single lookup with no fallback: idgracq is passed as id, idacq as
                // idt, and the type is 3.
                Translation translation = daoT.getRecord(lang, tabGenAcq.getIdgracq(), tabGenAcq.getIdacq(), 3);

                // A row with empty text counts as missing, so the original text stays.
                if ((translation != null) && (translation.getTranslation().length() > 0)) {
                    TabGenAcq tmpTabGenAcq;
                    // The copy keeps every field of the original and places the translated text
                    // before acqorder in the constructor.
                    tmpTabGenAcq = new TabGenAcq(tabGenAcq.getCustom1(), tabGenAcq.getCustom10(),
                                                       tabGenAcq.getCustom2(), tabGenAcq.getCustom3(),
                                                       tabGenAcq.getCustom4(), tabGenAcq.getCustom5(),
                                                       tabGenAcq.getCustom6(), tabGenAcq.getCustom7(),
                                                       tabGenAcq.getCustom8(), tabGenAcq.getCustom9(),
                                                       translation.getTranslation(),
                                                       tabGenAcq.getAcqorder(), tabGenAcq.getIdacq(),
                                                       tabGenAcq.getIdgracq(), tabGenAcq.getReadonly(),
                                                       tabGenAcq.getTipo());
                    return tmpTabGenAcq;
                }
            } catch (Exception e) {
                // Lookup errors are only logged, and the method falls through to return the
                // untranslated record.
                Logger.e(e);
            }
        }

        return tabGenAcq;
    }
}
