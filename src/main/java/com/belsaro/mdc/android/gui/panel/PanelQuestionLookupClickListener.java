/*
 * Passes a tap on a lookup button to the panel's btnLookupClick. It sends the captured definition
 * and record, the button's type, the fixed arguments -1 and 0, and the callback given at
 * construction.
 */
package com.belsaro.mdc.android.gui.panel;

import android.view.View;

import com.belsaro.mdc.android.gui.panel.callback.PanelLookupButtonCallback;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.specs.QLookupListButton;

public final class PanelQuestionLookupClickListener implements View.OnClickListener {
    public final PanelQuestion panel;
    public final QLookupListButton lookupButton;
    public final TabGen tabGen;
    public final TabGenDef tabGenDef;
    public final PanelLookupButtonCallback callback;

    public PanelQuestionLookupClickListener(PanelQuestion panel, QLookupListButton lookupButton, TabGen tabGen, TabGenDef tabGenDef, PanelLookupButtonCallback callback) {
        this.panel = panel;
        this.lookupButton = lookupButton;
        this.tabGen = tabGen;
        this.tabGenDef = tabGenDef;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // getType is read at click time rather than when the listener is built, so a type changed
        // on the button later is still used.
        this.panel.btnLookupClick(this.tabGenDef, this.tabGen, this.lookupButton.getType(), -1, 0, this.callback);
    }
}
