/*
 * Passes a tap on an acquisition row to the owning panel. The panel, tab, text view and two image
 * buttons are fixed at construction and handed unchanged to clickAddFile on every click.
 */
package com.belsaro.mdc.android.gui.panel;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belsaro.mdc.android.model.TabGenAcq;

public final class AnswerAcqRowClickListener implements View.OnClickListener {
    public final APanelQuestionAnswerAcq panel;
    public final TextView textView;
    public final TabGenAcq tab;
    public final ImageButton firstButton;
    public final ImageButton secondButton;

    public AnswerAcqRowClickListener(APanelQuestionAnswerAcq panel, TextView textView, TabGenAcq tab, ImageButton firstButton, ImageButton secondButton) {
        this.panel = panel;
        this.textView = textView;
        this.tab = tab;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    @Override
    public final void onClick(View view) {
        // The error is cleared before the panel runs, so an earlier validation message on the row
        // disappears as soon as the user acts on it.
        this.textView.setError(null);
        this.panel.clickAddFile(this.tab, this.textView, this.firstButton, this.secondButton);
    }
}
