/*
 * Adapts a ParamTable row to hold a questionnaire icon: category "questionnaire_icon", name set to
 * idq in decimal, and value set to the icon text. One constructor builds a new row; the other
 * copies a loaded ParamTable field by field so getCustomIcon can read it.
 */
package com.belsaro.mdc.android.model;

import org.apache.commons.lang3.StringUtils;

public class ParamTableQuestionnaireCustomIcon extends ParamTable {

	public static final String PARAM_CATEGORY = "questionnaire_icon";

	public ParamTableQuestionnaireCustomIcon(int idq, String b64Icon) {
		super("", "", "", "", "", PARAM_CATEGORY, String.valueOf(idq), b64Icon, 0, 0, 0, 0, 0);
	}
	
	/**
	 * The category is copied from pt rather than forced to PARAM_CATEGORY; if pt is null, no
	 * setter runs.
	 */
	public ParamTableQuestionnaireCustomIcon(ParamTable pt) {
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
	
	/**
	 * StringUtils.trim drops surrounding whitespace and control characters and returns null for a
	 * null value.
	 */
	public String getCustomIcon() {
		return StringUtils.trim(getParamvalue());	
	}

}
