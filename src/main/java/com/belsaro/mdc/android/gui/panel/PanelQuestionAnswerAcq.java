/*
 * Builds a closed-answer question panel that reuses its parent's behaviour and turns the lookup
 * flag off during construction.
 */
package com.belsaro.mdc.android.gui.panel;

import android.view.LayoutInflater;

import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.Question;

public class PanelQuestionAnswerAcq extends APanelQuestionAnswerAcq
{

	public PanelQuestionAnswerAcq(FrmMdcApp frmMdcApp, LayoutInflater mInflater, Question currentQuestion)
	{
		super(frmMdcApp, mInflater, currentQuestion);
		setLookup(false);
	}

}
