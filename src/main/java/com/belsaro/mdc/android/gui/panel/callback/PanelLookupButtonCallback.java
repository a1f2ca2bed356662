/*
 * Callback through which a lookup panel reports a button pressed on one of its rows, giving the
 * row's table definition, the row itself and the button's action code.
 */
package com.belsaro.mdc.android.gui.panel.callback;

import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;

/**
 * Click on a button of a lookup row: the table definition, the row and the button's action.
 */
public interface PanelLookupButtonCallback {
	void onClick(TabGenDef tabGenDef, TabGen tabGen, int action);
}
