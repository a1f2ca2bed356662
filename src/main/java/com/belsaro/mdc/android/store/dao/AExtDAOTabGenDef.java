/*
 * Translates tab definition records: their description and up to twenty descval values. It reads
 * type-6 translation rows whose idk is the tab name and whose id and idt are 0. Unlike the other
 * translating DAOs, it changes the record in place through setters instead of copying it. The
 * translation's custom1 column is read as JSON and parsed with Gson into the private DescVals
 * holder, which feeds the twenty setters. The list methods, including the query for counter tabs,
 * pass every record through the same single-record helper.
 */
package com.belsaro.mdc.android.store.dao;

import com.google.gson.Gson;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.Translation;

import java.util.ArrayList;
import java.util.List;

public class AExtDAOTabGenDef extends DAOTabGenDef implements AppConfig.ParamsKeys {

    /**
     * Created in the constructor on the same database and reused for every lookup.
     */
    private AExtDAOTranslation daoT = null;

    AExtDAOTabGenDef(AppDb appDB) {
        super(appDB);
        daoT = new AExtDAOTranslation(appDB);
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * 1) SELECT METHODs ---------------------------------------------------------------------------
     * ---------------------------------------------------------------------------------------------
     */
    @Override
    public TabGenDef getRecord(String tabname) throws Exception {

        // Passed straight to the helper, which returns null unchanged when no tab matches.
        TabGenDef tabGenDef = super.getRecord(tabname);

        tabGenDef = getTranslatedTabGenDef(tabGenDef);

        return tabGenDef;
    }

    @Override
    public List getRecord() throws Exception {
        // The raw list from the base class goes to the typed list helper without a check, so every
        // element must be a TabGenDef.
        List listOfTabGenDef = super.getRecord();
        List listOfTabGenDefTransalated = getTranslatedTabGenDef(listOfTabGenDef);
        return listOfTabGenDefTransalated;
    }

    @SuppressWarnings("nls")
    public List<TabGenDef> getRecordUsedAsCounter() throws Exception {

        // Create statement
        String stmt = "SELECT " + AppDb.TABLE_TABGENDEF.getColumns() + " FROM  " +
                       AppDb.TABLE_TABGENDEF.getName() + " WHERE flag3 > 0";

        // Create prepared statement
        DAOStatement pStmt = DAOStatement.prepareStatement(stmt);

        // Execute and return a list of ALL records
        List<TabGenDef> listOfTabGenDef = executeQuerySQL(pStmt);
        // Selects only rows with flag3 above zero; there are no placeholders, so nothing is bound
        // before execution, and the result is translated like the other reads.
        List<TabGenDef> listOfTabGenDefTransalated = getTranslatedTabGenDef(listOfTabGenDef);

        return listOfTabGenDefTransalated;
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * 2) UTILITY METHODs --------------------------------------------------------------------------
     * ---------------------------------------------------------------------------------------------
     */

    private TabGenDef getTranslatedTabGenDef(TabGenDef tabGenDef) {
        // An empty language string skips all translation, and the record keeps its stored
        // description and values.
        String lang = AppLang.getInstance().getLang();

        if (tabGenDef != null && (lang.length() > 0)) {
            try {

                // Tab names are unique keys here, so id and idt are fixed at 0 and the tab name
                // goes in the idk slot.
                Translation translation = daoT.getRecord(lang, 0, 0, tabGenDef.getTabName(), 6);

                // Only null is checked, so a row with empty translation text still overwrites the
                // description with an empty string.
                if (translation != null) {

                    // The description is set before the JSON is parsed, so it stays translated
                    // even if parsing later fails.
                    tabGenDef.setTabDesc(translation.getTranslation());
                    //parse json
                    
                    String json = translation.getCustom1();
                    Gson gson = new Gson();
                    
                    DescVals vals;
                    // An empty custom1 leaves the descvals untouched; a null custom1 would throw
                    // here and be caught by the outer handler, after the description has been set.
                    if(!json.isEmpty()){
                        try{
                            // Gson matches JSON keys to the DescVals field names descval01 to
                            // descval20; the JSON literal null yields a null vals, and the first
                            // setter call then throws into the inner catch.
                            vals = gson.fromJson(json, DescVals.class);
    
                            // All twenty setters run in order, so each descval on the record is
                            // replaced by the value the parsed holder carries for that slot.
                            tabGenDef.setDescVal01(vals.getDescval01());
                            tabGenDef.setDescVal02(vals.getDescval02());
                            tabGenDef.setDescVal03(vals.getDescval03());
                            tabGenDef.setDescVal04(vals.getDescval04());
                            tabGenDef.setDescVal05(vals.getDescval05());
                            tabGenDef.setDescVal06(vals.getDescval06());
                            tabGenDef.setDescVal07(vals.getDescval07());
                            tabGenDef.setDescVal08(vals.getDescval08());
                            tabGenDef.setDescVal09(vals.getDescval09());
                            tabGenDef.setDescVal10(vals.getDescval10());
                            tabGenDef.setDescVal11(vals.getDescval11());
                            tabGenDef.setDescVal12(vals.getDescval12());
                            tabGenDef.setDescVal13(vals.getDescval13());
                            tabGenDef.setDescVal14(vals.getDescval14());
                            tabGenDef.setDescVal15(vals.getDescval15());
                            tabGenDef.setDescVal16(vals.getDescval16());
                            tabGenDef.setDescVal17(vals.getDescval17());
                            tabGenDef.setDescVal18(vals.getDescval18());
                            tabGenDef.setDescVal19(vals.getDescval19());
                            tabGenDef.setDescVal20(vals.getDescval20());
                        } catch (Exception exGson) {
                            // Malformed JSON is logged at debug level together with the raw text,
                            // and the record is still returned with its translated description.
                            Logger.d("AExtDAOTabGenDef - getTranslatedTabGenDef: json vals= " + json);
                        }
                    }
                }

            } catch (Exception e) {
                // Lookup failures are logged, and the record is returned in whatever state it had
                // reached.
                Logger.e(e);
            }
        }

        // Returns the same object it received, possibly changed, or null when given null.
        return tabGenDef;
    }

    private List<TabGenDef> getTranslatedTabGenDef(List<TabGenDef> listOfTabGenDef) {
        // The new list holds the same objects as the input, changed in place, so the caller's
        // original list also sees the translated values.
        List<TabGenDef> tmpList = new ArrayList<TabGenDef>(listOfTabGenDef.size());

        for (TabGenDef tabGenDefObject : listOfTabGenDef) {
            TabGenDef tabGenDef = tabGenDefObject;
            tmpList.add(getTranslatedTabGenDef(tabGenDef));
        }

        return tmpList;
    }

    /**
     * Gives the JSON stored in a translation's custom1 column its shape: one string per descval
     * slot, named as the JSON keys must be, with each getter returning its field.
     */
    private class DescVals {
        private String descval01 = "";
        private String descval02 = "";
        private String descval03 = "";
        private String descval04 = "";
        private String descval05 = "";
        private String descval06 = "";
        private String descval07 = "";
        private String descval08 = "";
        private String descval09 = "";
        private String descval10 = "";
        private String descval11 = "";
        private String descval12 = "";
        private String descval13 = "";
        private String descval14 = "";
        private String descval15 = "";
        private String descval16 = "";
        private String descval17 = "";
        private String descval18 = "";
        private String descval19 = "";
        private String descval20 = "";
        
        /**
         * Assigns the twenty values positionally, in the same order as the fields.
         */
        public DescVals(String descval01, String descval02, String descval03,
                String descval04, String descval05, String descval06,
                String descval07, String descval08, String descval09,
                String descval10, String descval11, String descval12,
                String descval13, String descval14, String descval15,
                String descval16, String descval17, String descval18,
                String descval19, String descval20) {
            super();
            this.descval01 = descval01;
            this.descval02 = descval02;
            this.descval03 = descval03;
            this.descval04 = descval04;
            this.descval05 = descval05;
            this.descval06 = descval06;
            this.descval07 = descval07;
            this.descval08 = descval08;
            this.descval09 = descval09;
            this.descval10 = descval10;
            this.descval11 = descval11;
            this.descval12 = descval12;
            this.descval13 = descval13;
            this.descval14 = descval14;
            this.descval15 = descval15;
            this.descval16 = descval16;
            this.descval17 = descval17;
            this.descval18 = descval18;
            this.descval19 = descval19;
            this.descval20 = descval20;
        }
        /**
         * @return the descval01
         */
        public String getDescval01() {
            return descval01;
        }
        /**
         * @return the descval02
         */
        public String getDescval02() {
            return descval02;
        }
        /**
         * @return the descval03
         */
        public String getDescval03() {
            return descval03;
        }
        /**
         * @return the descval04
         */
        public String getDescval04() {
            return descval04;
        }
        /**
         * @return the descval05
         */
        public String getDescval05() {
            return descval05;
        }
        /**
         * @return the descval06
         */
        public String getDescval06() {
            return descval06;
        }
        /**
         * @return the descval07
         */
        public String getDescval07() {
            return descval07;
        }
        /**
         * @return the descval08
         */
        public String getDescval08() {
            return descval08;
        }
        /**
         * @return the descval09
         */
        public String getDescval09() {
            return descval09;
        }
        /**
         * @return the descval10
         */
        public String getDescval10() {
            return descval10;
        }
        /**
         * @return the descval11
         */
        public String getDescval11() {
            return descval11;
        }
        /**
         * @return the descval12
         */
        public String getDescval12() {
            return descval12;
        }
        /**
         * @return the descval13
         */
        public String getDescval13() {
            return descval13;
        }
        /**
         * @return the descval14
         */
        public String getDescval14() {
            return descval14;
        }
        /**
         * @return the descval15
         */
        public String getDescval15() {
            return descval15;
        }
        /**
         * @return the descval16
         */
        public String getDescval16() {
            return descval16;
        }
        /**
         * @return the descval17
         */
        public String getDescval17() {
            return descval17;
        }
        /**
         * @return the descval18
         */
        public String getDescval18() {
            return descval18;
        }
        /**
         * @return the descval19
         */
        public String getDescval19() {
            return descval19;
        }
        /**
         * @return the descval20
         */
        public String getDescval20() {
            return descval20;
        }
    }
}
