/*
 * Shows a lookup question as HTML cards in a web view, one card per record read from the lookup
 * table. refresh fills mListOfData, searching the main table first and an alternative table when
 * the main one yields nothing, and then calls initWebView. getUserContent turns that list into
 * per-record markup, and getMainStyleSheet supplies the matching CSS. Sorting goes back through
 * refresh, so the list is searched again. mListOfData is null until a search has run, so
 * getUserContent relies on refresh having filled it first.
 */
package com.belsaro.mdc.android.gui.panel;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.widget.WebViewExtended;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.specs.QUiTheme;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.JSTabGen;
import com.belsaro.mdc.android.store.dao.DAOTabGen;

import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;

public class PanelQuestionAnswerLookupHtml extends PanelQuestionAnswerHtml implements View.OnClickListener {

    /**
     * Records behind the cards, in display order; replaced on each refresh.
     */
    private ArrayList<TabGen> mListOfData = null;

    public PanelQuestionAnswerLookupHtml(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question currentQuestion, JSMEventListener jsmEventListener) {
        super(frmMdcApp, inflater, currentQuestion, jsmEventListener);
    }

    @Override
    public PanelQuestionComponent onAddComponents() {

        // Get Panel and main layout
        panelContent = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_html, null);
        webViewContent = (WebViewExtended) panelContent.findViewById(R.id.webViewContent);
        // Starts hidden while refresh loads the data.
        webViewContent.setVisibility(View.INVISIBLE);

        // Refresh
        refresh();

        // Inizialize panel component
        final PanelQuestionComponent panelQuestionComponent = new PanelQuestionComponent(null, false, false);
        // The component carries no main panel (null); the web view layout goes in as its fixed
        // content instead.
        panelQuestionComponent.setFixedPanelConent(panelContent, false, true);
        return panelQuestionComponent;
    }

    @Override
    public void refresh() {

        // Read params
        String lookupTableName = mCurrentQuestion.getLookupTableName();
        String lookupAlternativeTableName = mCurrentQuestion.getLookupAlternativeTableName();
        // A non-empty reference value restricts each search to records matching it at the search
        // field index; an empty one searches the whole table.
        String referenceValueOfLookup = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
        int lookupSearchFieldIndex = mCurrentQuestion.getLookupSearchFieldIndex();
        int lookupOrderFieldIndex = mCurrentQuestion.getLookupOrderFieldIndex();
        DAOTabGen.SearchOrderType lookupOrderType = (mCurrentQuestion.getLookupOrderType() == Question.LookupOrderType.ASC) ? DAOTabGen.SearchOrderType.ASC : DAOTabGen.SearchOrderType.DESC;

        try {

            // Read data
            TabGenSegment.RecType searchRecTypeFilter = (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A)
                    ? TabGenSegment.RecType.DETAIL : TabGenSegment.RecType.LIST;

            if (referenceValueOfLookup.length() > 0) {
                // Search in main table
                mListOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
                        lookupTableName,
                        referenceValueOfLookup, lookupSearchFieldIndex,
                        "", lookupOrderFieldIndex, lookupOrderType,
                        300, searchRecTypeFilter,
                        mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
            } else {
                // Search in main table
                mListOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
                        lookupTableName,
                        lookupSearchFieldIndex,
                        "", lookupOrderFieldIndex, lookupOrderType,
                        300, searchRecTypeFilter,
                        mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
            }

            // If no item has been found in main table, search in alternative
            if ((mListOfData.size() == 0) && (lookupAlternativeTableName.length() > 0)) {
                if (referenceValueOfLookup.length() > 0) {
                    // Search in alternative table by reference value
                    mListOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
                            lookupAlternativeTableName,
                            referenceValueOfLookup, lookupSearchFieldIndex,
                            "", lookupOrderFieldIndex, lookupOrderType,
                            300, searchRecTypeFilter,
                            mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
                }
                // If nothing found by reference value, search the whole alternative table
                if ((referenceValueOfLookup.length() == 0) || (mListOfData.size() == 0)) {
                    mListOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
                            lookupAlternativeTableName,
                            lookupSearchFieldIndex,
                            "", lookupOrderFieldIndex, lookupOrderType,
                            300, searchRecTypeFilter,
                            mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
                }
            }

            // If results are more than limit, show a message
            int foundItem = mListOfData.size();
            // Every search is called with 300 as its limit, so exactly 300 hits means more rows
            // may exist than are shown, and the user is told so with a toast.
            if (foundItem == 300) {
                CharSequence text = String.format(mFrmMdcApp.getString(R.string.msgFoundMoreThan), foundItem);
                mFrmMdcApp.showToast(text.toString());
            }

            // Init web view
            initWebView();

        } catch (Exception e) {
            // If a search throws, initWebView is skipped and the error is only logged.
            Logger.e(e);
        }

    }

    @Override
    public void onSortButtonClick(final OnSortCallback callback) {
        // After the drag sort finishes, the data is searched again before the sorted list is
        // passed on to the caller's callback.
        showLookupDragSort(mListOfData, (listOfData, whereSaveLastValues) -> {
            refresh();
            callback.onSort(listOfData, whereSaveLastValues);
        });
    }

    @Override
    public void onActivityScreenRotation(int newOrientation) {
    }





    /* **************** */
    /* CSS */
    /* **************** */
    @Override
    protected String getMainStyleSheet() {
        // The pixel size of dp_reference serves as the density, so pixel dimensions divided by it
        // become CSS px. If it resolves to 3 pixels, a cards_spacing of 24 pixels gives 8.0px and
        // the border 0.333...px.
        float density = mFrmMdcApp.getResources().getDimension(R.dimen.dp_reference);
        String mdc_background = ColorHelper.getHexColor(mFrmMdcApp.getResources().getColor(R.color.colorDefaultBackground));
        String mdc_card_background = ColorHelper.getHexColor(mFrmMdcApp.getResources().getColor(R.color.cardBackground));
        String mdc_card_border = ColorHelper.getHexColor(mFrmMdcApp.getResources().getColor(R.color.cardBorder));

        int margin_bottom_pixel = (int) mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
        String mdc_row_margin_bottom = String.valueOf(margin_bottom_pixel/density) + "px";
        String mdc_border_width = String.valueOf(1.0/density) + "px";

        int padding_pixel = (int) mFrmMdcApp.getResources().getDimension(R.dimen.panel_html_question_padding);
        // Padding is cut to a whole number of px, while the margin and border keep their
        // fractions.
        String mdc_row_padding = String.valueOf((int) (padding_pixel/density)) + "px";

        int rowHeight = mCurrentQuestion.getLookupHtmlRowHeight();
        // A positive row height from the question fixes each card's height; otherwise cards size
        // to their content.
        String mdc_row_height = (rowHeight > 0) ? (String.valueOf(rowHeight) + "px !important") : "auto";

        // CSS
        StringBuilder style = new StringBuilder();
        style.append("        html {\n");
        style.append("            margin: 1px 0 0 0 !important;\n");
        style.append("            height: 100% !important;\n");
        style.append("            width: 100% !important;\n");
        style.append("        }\n");
        style.append("\n");
        style.append("        .MDC_template_body {\n");
        style.append("            margin: 0 !important;\n");
        style.append("            padding: 0 !important;\n");
        style.append("            background-color: ").append(mdc_background).append(" !important;\n");
        style.append("            height: 100% !important;\n");
        style.append("            width: 100% !important;\n");
        style.append("        }\n");
        style.append("\n");
        style.append("        .MDC_template_main_content {\n");
        style.append("            height: 100% !important;\n");
        style.append("            width: 100% !important;\n");
        style.append("        }\n");
        style.append("\n");
        style.append("        .MDC_template_row_layout {\n");
        style.append("            margin: 0 !important;\n");
        style.append("            padding: 0 !important;\n");
        style.append("            margin-bottom: ").append(mdc_row_margin_bottom).append(" !important;\n");
        style.append("            height: ").append(mdc_row_height).append(";\n");
        style.append("            background-color: ").append(mdc_card_background).append(" !important;\n");
        // Two thin shadows, one below and one above, draw the card's bottom and top borders.
        style.append("            box-shadow: 0 ").append(mdc_border_width).append(" 0 ").append(mdc_card_border).append(",").append(" 0 -").append(mdc_border_width).append(" 0 ").append(mdc_card_border).append(";\n");
        style.append("            overflow: hidden !important;\n");
        style.append("        }\n");
        style.append("\n");
        style.append("        .MDC_template_row_user {\n");
        style.append("            margin: 0px !important;\n");
        style.append("            padding: ").append(mdc_row_padding).append(" !important;\n");
        style.append("            overflow: hidden !important;\n");
        style.append("        }\n");
        style.append("\n");
        style.append("        @font-face {\n");
        style.append("            font-family: SegoeMDL2Assets;\n");
        style.append("            src: url('/android_asset/fonts/segmdl2.ttf');\n");
        style.append("        }\n");
        style.append("\n");
        return style.toString();
    }

    @Override
    protected String getUserContent(String htmlUser) {

        final StringBuilder buffer = new StringBuilder();

        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        String json;

        // Scan rows
        for (TabGen tg : mListOfData) {

            buffer.append("<div class=\"MDC_template_row_layout\">\n");
            buffer.append("    <div class=\"MDC_template_row_content\">\n");
            buffer.append("        <div id=\"TG_KEY_").append(tg.getKey()).append("\" class=\"MDC_template_row_user\">\n\n");

            // Write the json object
            JSTabGen jstg = new JSTabGen(tg, true);
            // The record is serialised to JSON and escaped so that its double quotes, backslashes
            // and control characters survive inside the single-quoted string given to JSON.parse.
            json = gson.toJson(jstg);
            json = StringEscapeUtils.escapeJson(json);
            // This template block defines tg for the user template written right after it, so that
            // template can read the record.
            buffer.append("            <% var tg = JSON.parse('").append(json).append("'); %>\n");

            // Write User template
            buffer.append(indent(htmlUser, 12)).append("\n");

            // Close body
            buffer.append("        </div>\n");
            buffer.append("    </div>\n");
            buffer.append("</div>");
            buffer.append("\n");
            buffer.append("\n");

        }

        return buffer.toString();
    }


}
