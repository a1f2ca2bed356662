/*
 * Holds one answer item (idri, idi, order, code and description) copied from an AnswerItem; code
 * comes from getVarreturn, and getScript adds no script.
 */
package com.belsaro.mdc.android.script.model;

import com.belsaro.mdc.android.model.AnswerItem;

public class JSItem extends AJSModel {

	public int idri;
	public int idi;
	public int itemorder;
	public String code;
	public String descr;
	
	
	public JSItem() {}
	
	public JSItem(AnswerItem answerItem) {
		idri 	 	= answerItem.getIdri();
		idi 		= answerItem.getIdi();
		itemorder 	= answerItem.getItemorder();
		code 		= answerItem.getVarreturn();
		descr 		= answerItem.getDesc();
	}

	@Override
	public String getScript(){ return ""; }
}
