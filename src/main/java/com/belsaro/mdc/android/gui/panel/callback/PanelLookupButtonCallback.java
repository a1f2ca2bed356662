package com.belsaro.mdc.android.gui.panel.callback;

import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;

/**
 * Click on a button of a lookup row (PanelQuestion.setLookupRow): the record and the button index.
 */
public interface PanelLookupButtonCallback {

    void onClick(TabGenDef tgDef, TabGen tg, int buttonIndex);

}
