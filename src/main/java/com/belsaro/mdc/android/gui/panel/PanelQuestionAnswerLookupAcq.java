/*
 * Lookup variant of the acquisition answer panel: it keeps all of APanelQuestionAnswerAcq's
 * behaviour and only switches on lookup mode when built.
 */
package com.belsaro.mdc.android.gui.panel;

import android.view.LayoutInflater;

import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.Question;

public class PanelQuestionAnswerLookupAcq extends APanelQuestionAnswerAcq {

    public PanelQuestionAnswerLookupAcq(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question currentQuestion) {
        super(frmMdcApp, inflater, currentQuestion);
        setLookup(true);
    }

}
