/*
 * Holds the layout choices for rendering a question panel. The constructor supplies the scrolling
 * container, which has a multicard flag and a bottom-spacer flag. An optional fixed container and
 * the display flags are set afterward through setters. Nothing is validated and unset values keep
 * their defaults, so getFixedPanelConent returns null until a fixed panel is assigned. Question
 * text is shown unless a caller turns it off.
 */
package com.belsaro.mdc.android.gui.panel.support;

import android.widget.LinearLayout;

public class PanelQuestionComponent {
    private LinearLayout scrollPanelConent = null;
    private boolean multicard = false;

    private LinearLayout fixedPanelConent = null;
    /**
     * Defaults to true, unlike every other flag, and the constructor never changes it; only
     * setShowQuestionText does.
     */
    private boolean showQuestionText = true;
    private boolean singleCardDarkBackground = false;
    private boolean scrollBottomSpacer = false;
    private boolean fixedBottomSpacer = false;
    private boolean fixedMatchParent = false;

    public PanelQuestionComponent(LinearLayout scrollLLComponentsPanel, boolean multicard, boolean scrollBottomSpacer) {
        this.scrollPanelConent = scrollLLComponentsPanel;
        this.multicard = multicard;
        this.scrollBottomSpacer = scrollBottomSpacer;
    }

    public LinearLayout getScrollPanelConent() {
        return scrollPanelConent;
    }

    public LinearLayout getFixedPanelConent() {
        return fixedPanelConent;
    }


    public boolean isMulticard() {
        return multicard;
    }

    /**
     * The one- and two-argument overloads chain into the three-argument form and default the
     * spacer and match-parent flags to false. Every call overwrites all three fields, so calling a
     * shorter overload resets flags that an earlier call had set to true.
     */
    public void setFixedPanelConent(LinearLayout fixedPanelConent) {
        this.setFixedPanelConent(fixedPanelConent, false);
    }

    public void setFixedPanelConent(LinearLayout fixedPanelConent, boolean bottomSpacer) {
        this.setFixedPanelConent(fixedPanelConent, bottomSpacer, false);
    }

    public void setFixedPanelConent(LinearLayout fixedPanelConent, boolean bottomSpacer, boolean matchParent) {
        this.fixedPanelConent = fixedPanelConent;
        this.fixedBottomSpacer = bottomSpacer;
        this.fixedMatchParent = matchParent;
    }

    public void setSingleCardDarkBackground(boolean darkBg) {
        this.singleCardDarkBackground = darkBg;
    }

    public boolean isSingleCardDarkBackground() {
        return singleCardDarkBackground;
    }

    public boolean isShowQuestionText() {
        return showQuestionText;
    }

    public void setShowQuestionText(boolean showQuestionText) {
        this.showQuestionText = showQuestionText;
    }

    public boolean isShowScrollBottomSpacer() {
        return this.scrollBottomSpacer;
    }

    public boolean isShowFixedBottomSpacer() {
        return this.fixedBottomSpacer;
    }

    public boolean isFixedMatchAllParent() {
        return this.fixedMatchParent;
    }
}
