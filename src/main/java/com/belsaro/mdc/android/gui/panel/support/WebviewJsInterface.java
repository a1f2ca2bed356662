package com.belsaro.mdc.android.gui.panel.support;

/**
 * An object a panel adds to its WebView as a JavaScript interface, under the name it gives
 * (PanelQuestionAnswerSummary adds it to the summary page).
 */
public interface WebviewJsInterface {

    String getJsInterfaceNameSpace();

}
