/*
 * Records a questionnaire's last sync as a ParamTable row with category "questionnaire_last_sync",
 * name set to idq in decimal, and the instant in custom6. getLastSyncTime rebuilds the Date from
 * that slot.
 */
package com.belsaro.mdc.android.model;

import java.util.Date;

public class ParamTableQuestionnaireLastSync extends ParamTable {

	public static final String PARAM_CATEGORY = "questionnaire_last_sync";

	public ParamTableQuestionnaireLastSync(int idq, Date dtLastSyncTime) {
		// getTime() gives epoch milliseconds; a date 1000 ms after the epoch is stored as 1000,
		// and getLastSyncTime returns that same instant. A null date throws here.
		super("", "", "", "", "", PARAM_CATEGORY, String.valueOf(idq), "", dtLastSyncTime.getTime(), 0, 0, 0, 0);
	}

	public ParamTableQuestionnaireLastSync(ParamTable pt) {
		if (pt != null) {
			super.setCustom1(pt.getCustom1());
			super.setCustom2(pt.getCustom2());
			super.setCustom3(pt.getCustom3());
			super.setCustom4(pt.getCustom4());
			super.setCustom5(pt.getCustom5());
			super.setParamcategory(pt.getParamcategory());
			super.setParamname(pt.getParamname());
			super.setParamvalue(pt.getParamvalue());
			super.setCustom6(pt.getCustom6());
			super.setCustom7(pt.getCustom7());
			super.setCustom8(pt.getCustom8());
			super.setCustom9(pt.getCustom9());
			super.setCustom10(pt.getCustom10());
		}
	}
	
	public Date getLastSyncTime() {
		return new Date(getCustom6());
	}
	
}
