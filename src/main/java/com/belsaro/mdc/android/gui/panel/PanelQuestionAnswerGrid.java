/*
 * Shows a grid question as one card per available answer item, each with an edit field that holds
 * free text (tipo 9), a signed integer (tipo 10) or a signed decimal (tipo 11). The numeric kinds
 * also get plus and minus buttons. onAddComponents parses the stored answer back into the fields,
 * and getCurrentAnswerValue writes them out again in the same form, idri-idi{value}|idi{value}|...
 * Empty rows are written as empty slots between separators, so positions follow the item list.
 * Each field carries its AnswerItem as its view tag. listOfTxt keeps the fields in item order for
 * validation, saving, the summary and the running total.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.EditTextAsNumeric;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.Question;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class PanelQuestionAnswerGrid extends PanelQuestion implements TextWatcher {

    /**
     * Marks the end of the idri prefix that only the first row of the stored value carries, e.g.
     * the R in R-A{5}.
     */
    private final static String GRID_IDRI_SEPARATOR = "-";
    /**
     * A row's value sits between this marker and GRID_ITEMVALUE_END, right after the item's idi.
     */
    private final static String GRID_ITEMVALUE_BEGIN = "{";
    private final static String GRID_ITEMVALUE_END = "}";

    /**
     * Attached to each edit field as its tag, so that saving and the summary can get back the
     * AnswerItem (idi, idri, desc) behind that field.
     */
    private class ViewTag {
        private AnswerItem answerItem = null;
        public ViewTag(AnswerItem answerItem) {
            this.answerItem = answerItem;
        }
        public AnswerItem getAnswerItem() {
            return answerItem;
        }
    }

    /**
     * One edit field per answer item, in the order of getAvailableAnswerItems; a field's index is
     * also its row index in the stored value.
     */
    private ArrayList<EditText> listOfTxt = null;
    /**
     * Set only when the question shows an amount field and is numeric; afterTextChanged then
     * recomputes the total on every edit.
     */
    private boolean calcAmountRequired = false;
    private int numberFieldWhidth = 0;
    private TextView txtSum = null;

    public PanelQuestionAnswerGrid(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question currentQuestion) {
        super(frmMdcApp, inflater, currentQuestion);
        // Init
        listOfTxt = new ArrayList<>();
        // Read dimension
        numberFieldWhidth = (int) frmMdcApp.getResources().getDimension(R.dimen.question_grid_number_txt_field_width);

    }

    @Override
    public PanelQuestionComponent onAddComponents() {

        // Read list of Answers Items
        ArrayList<AnswerItem> listOfAnswer = mCurrentQuestion.getAvailableAnswerItems();

        // Read current value of selectedAnswerItem
        ArrayList<String> currAnswersValues = new ArrayList<>(listOfAnswer.size());
        // Rebuild the per-row values from the stored answer, one entry per |-separated token, so
        // entry i belongs to answer item i.
        if (mCurrentQuestion.getAnswer() != null) {
            String rows = mCurrentQuestion.getAnswer().getVal();
            StringTokenizerUtils ts = new StringTokenizerUtils(rows, "|");
            String val;
            int rowIndex = 0;
            while (ts.hasMoreElements()) {
                val = ts.nextString();
                // Only the first token carries the idri prefix; dropping everything up to the
                // first dash leaves idi{value}.
                if (rowIndex == 0) {
                    val = val.substring(val.indexOf(GRID_IDRI_SEPARATOR)+1);
                }
                // Keep only the text between the braces, e.g. A{5} gives 5. A token with no
                // closing brace, such as an empty slot, gives substring an end index of -1, which
                // throws, so the token is kept unchanged.
                try {
                    val = val.substring(val.indexOf(GRID_ITEMVALUE_BEGIN)+1, val.indexOf(GRID_ITEMVALUE_END));
                } catch (Exception ex) {
                    // No itemValue for this row
                }
                currAnswersValues.add(val);
                rowIndex++;
            }
        }

        // Read max char
        int numberOfMaxChar = mCurrentQuestion.getMaxChars();
        // A zero or negative maximum falls back to 250 characters for text rows.
        if (numberOfMaxChar <= 0)
            numberOfMaxChar = 250;

        // Init filters
        InputFilter[] txtFilters = new InputFilter[2];
        txtFilters[0] = UiUtils.getEmojiFilter();
        txtFilters[1] = new InputFilter.LengthFilter(numberOfMaxChar);

        InputFilter[] intFilters = new InputFilter[1];
        intFilters[0] = new InputFilter.LengthFilter(20);

        InputFilter[] decFilters = new InputFilter[1];
        decFilters[0] = new InputFilter.LengthFilter(20);


        // Get Panel and main layout
        LinearLayout panel = (LinearLayout) mInflater.inflate(R.layout.panel_question_grid, null);
        LinearLayout listLayoutResult = panel.findViewById(R.id.listLayoutResult);
        txtSum = panel.findViewById(R.id.txtSum);

        // Loop item answer
        AnswerItem answerItem;
        int numOfAnswersItemInGrid = listOfAnswer.size();
        for (int i=0; i<numOfAnswersItemInGrid; i++) {

            // Read Answer Item
            answerItem = listOfAnswer.get(i);

            // Inflate row
            LinearLayout rowLayoutItem = (LinearLayout) mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext, null);
            TextView itemSpacer = rowLayoutItem.findViewById(R.id.itemSpacer);
            TextView itemDesc = rowLayoutItem.findViewById(R.id.itemDesc);
            itemDesc.setText(Html.fromHtml(answerItem.getDesc()));
            EditText txtTmp = rowLayoutItem.findViewById(R.id.itemValue);
            txtTmp.setEnabled(!mCurrentQuestion.isReadOnly());
            // On API levels up to 10 the keyboard action is forced to Done.
            if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1)
                txtTmp.setImeOptions(EditorInfo.IME_ACTION_DONE);
            if (mCurrentQuestion.getTipo() == 9) {
                itemSpacer.setVisibility(View.GONE);
                txtTmp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                txtTmp.setFilters(txtFilters);
                txtTmp.setGravity(Gravity.NO_GRAVITY);
            }
            else if (mCurrentQuestion.getTipo() == 10) {
                itemSpacer.setVisibility(View.VISIBLE);
                txtTmp.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                txtTmp.setFilters(intFilters);
                txtTmp.setGravity(Gravity.RIGHT);
                txtTmp.setHint("0");
                EditTextAsNumeric.watchText(txtTmp, false);
                ImageButton btnInc = rowLayoutItem.findViewById(R.id.btnInc);
                btnInc.setVisibility(View.VISIBLE);
                btnInc.setEnabled(!mCurrentQuestion.isReadOnly());
                // Plus and minus step the integer by one and clear any range error left by
                // onValidate, since the new value may be back in range.
                btnInc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int val = NumberUtils.convertStringToInteger(txtTmp.getText().toString());
                        txtTmp.setText(String.valueOf(val+1));
                        txtTmp.setError(null);
                    }
                });
                ImageButton btnDec = rowLayoutItem.findViewById(R.id.btnDec);
                btnDec.setVisibility(View.VISIBLE);
                btnDec.setEnabled(!mCurrentQuestion.isReadOnly());
                btnDec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int val = NumberUtils.convertStringToInteger(txtTmp.getText().toString());
                        txtTmp.setText(String.valueOf(val-1));
                        txtTmp.setError(null);
                    }
                });
            }
            else if (mCurrentQuestion.getTipo() == 11) {
                itemSpacer.setVisibility(View.VISIBLE);
                txtTmp.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                txtTmp.setFilters(decFilters);
                txtTmp.setGravity(Gravity.RIGHT);
                DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                char decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
                // The hint uses the default locale's decimal separator, e.g. 0,00 where the comma
                // is the separator.
                txtTmp.setHint("0" + decimalSeparator + "00");
                EditTextAsNumeric.watchText(txtTmp, true);
                ImageButton btnInc = rowLayoutItem.findViewById(R.id.btnInc);
                btnInc.setVisibility(View.VISIBLE);
                btnInc.setEnabled(!mCurrentQuestion.isReadOnly());
                // Steps by one and reformats with two decimals through DecimalFormat, which also
                // follows the default locale, e.g. 1.5 becomes 2.50.
                btnInc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double val = NumberUtils.convertStringToDouble(txtTmp.getText().toString());
                        DecimalFormat formatter = new DecimalFormat("0.00");
                        txtTmp.setText(String.valueOf(formatter.format(val+1)));
                        txtTmp.setError(null);
                    }
                });
                ImageButton btnDec = rowLayoutItem.findViewById(R.id.btnDec);
                btnDec.setVisibility(View.VISIBLE);
                btnDec.setEnabled(!mCurrentQuestion.isReadOnly());
                btnDec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Double val = NumberUtils.convertStringToDouble(txtTmp.getText().toString());
                        DecimalFormat formatter = new DecimalFormat("0.00");
                        txtTmp.setText(String.valueOf(formatter.format(val-1)));
                        txtTmp.setError(null);
                    }
                });
            }
            // Store answerItem -> TAG
            txtTmp.setTag(new ViewTag(answerItem));
            // The listener is added before the stored value is set, so setText below reaches
            // afterTextChanged, but no total is computed yet because calcAmountRequired is only
            // set after the loop.
            txtTmp.addTextChangedListener(this);
            // Items beyond the number of stored rows make get throw; those fields are left empty.
            try {
                txtTmp.setText(currAnswersValues.get(i));
            } catch (Exception ex) {
                // Do nothing
            }
            listOfTxt.add(txtTmp);

            //// -- TRANSFORM LAYOUT -- ////

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every card but the first is spaced 10dp from the one above.
            int topMargin = (i==0) ? 0 : UiUtils.dipToPixel(mFrmMdcApp, 10);
            layoutParams.setMargins(0, topMargin, 0, 0);
            // Padding is saved and reapplied around setting the card background, because setting a
            // background drawable can replace the view's padding with the drawable's own.
            int paddingLeft = rowLayoutItem.getPaddingLeft();
            int paddingTop = rowLayoutItem.getPaddingTop();
            int paddingRight = rowLayoutItem.getPaddingRight();
            int paddingBottom = rowLayoutItem.getPaddingBottom();
            rowLayoutItem.setBackgroundResource(R.drawable.bg_card);
            rowLayoutItem.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            //// -------------------- ////

            // Add row to the layout
            listLayoutResult.addView(rowLayoutItem, layoutParams);

        }

        // Set focus on the first editText
        if (listOfTxt.size() > 0)
            listOfTxt.get(0).requestFocus();

        // Check if amount field has to be shown
        if (mCurrentQuestion.isAmountFieldPresent()) {
            // The total is only offered for numeric grids. setAmount is called once here because
            // the fields were filled before calcAmountRequired was set.
            if ((mCurrentQuestion.getTipo() == 10) || (mCurrentQuestion.getTipo() == 11)) {
                calcAmountRequired = true;
                txtSum.setVisibility(View.VISIBLE);
                setAmount();
            }
        }

        return new PanelQuestionComponent(panel, true, true);
    }

    @Override
    public boolean onValidate() {

        // Only numeric grids are range checked; text grids always pass.
        if ((mCurrentQuestion.getTipo() == 10) || (mCurrentQuestion.getTipo() == 11)) {

            // Get hint for min and max
            String stringHint = "";
            // A bound at plus or minus Double.MAX_VALUE counts as unset and is left out of the
            // hint. For example, min 0 and max 100 give min: 0.0 max: 100.0, and a max alone gives
            // max: 100.0 after the trim.
            if (mCurrentQuestion.getRangeMin() != -1 * Double.MAX_VALUE) {
                stringHint = "min: " + String.valueOf(mCurrentQuestion.getRangeMin());
            }
            if (mCurrentQuestion.getRangeMax() != Double.MAX_VALUE) {
                stringHint += " max: " + String.valueOf(mCurrentQuestion.getRangeMax());
            }
            stringHint = stringHint.trim();

            // Loop on EditText
            String txt;
            double val;
            // Each field is focused as it is checked, so the first out-of-range field keeps focus
            // and shows the error when false is returned; empty fields are not checked.
            for (final EditText item : listOfTxt) {
                item.requestFocus();
                txt = item.getText().toString();
                txt = StringUtils.trimAndRemoveNewLine(txt);
                if (!txt.isEmpty()) {
                    val = NumberUtils.convertStringToDouble(txt);
                    if (val < mCurrentQuestion.getRangeMin()) {
                        item.setError(stringHint);
                        return false;
                    } else if (val > mCurrentQuestion.getRangeMax()) {
                        item.setError(stringHint);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public String getCurrentAnswerValue() {

        // Stays false when every field is empty, in which case an empty string is returned instead
        // of bare separators.
        boolean isAnyValue = false;

        StringBuilder builderForLabel = new StringBuilder();
        builderForLabel.setLength(0);

        // Read data from editText
        int numOfComponent = listOfTxt.size();
        for (int i=0; i<numOfComponent; i++) {
            EditText item = listOfTxt.get(i);
            ViewTag tag = (ViewTag)item.getTag();
            String value = item.getText().toString();
            // No allowed value = dash or empty
            value = StringUtils.trimAndRemoveNewLine(value);
            // A lone minus sign is not a number, so in numeric grids it counts as empty and is
            // also cleared from the field.
            if ((value.equals("-")) && ((mCurrentQuestion.getTipo() == 10) || (mCurrentQuestion.getTipo() == 11))) {
                value = "";
                item.setText("");
            }
            // Text values must not contain the row separator or the value end marker
            if (mCurrentQuestion.getTipo() == 9) {
                value = value.replace("|", "").replace(GRID_ITEMVALUE_END, "");
            }
            // Add to builder
            if (value.length() > 0) {
                isAnyValue = true;
            }
            // The idri is written once, taken from the first item, as the prefix of the whole
            // value.
            if (i==0) {
                // Read idri of first item
                builderForLabel.append(tag.getAnswerItem().getIdri()).append(GRID_IDRI_SEPARATOR);
            }
            // Empty rows add only their separator, so positions stay aligned: values 5, empty, 7
            // for idi A, B, C with idri R give R-A{5}||C{7}.
            if (value.length() > 0) {
                builderForLabel.append(tag.getAnswerItem().getIdi()).append(GRID_ITEMVALUE_BEGIN);
                builderForLabel.append(value).append(GRID_ITEMVALUE_END);
            }
            builderForLabel.append("|");
        }
        // Drops the last |, which is appended after every row including the final one.
        if (builderForLabel.length() > 0) {
            // Remove trailing separator
            String tempVal = builderForLabel.substring(0, builderForLabel.length() - 1);
            builderForLabel.setLength(0);
            builderForLabel.append(tempVal);
        }

        if (!isAnyValue) {
            return "";
        } else {
            return builderForLabel.toString();
        }
    }

    @Override
    public ArrayList<AnswerExt> getCurrentAnswerExtValue(String answerValue) {
        // The grid has no extended answers, so the list is always empty.
        return new ArrayList<>();
    }

    @Override
    public ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
        String value;
        EditText item;
        ViewTag tag;

        ArrayList<AppDataCollectionSummary.SummaryRow> list = new ArrayList<>();

        // All non-empty rows go into a single summary row, as description and value pairs added
        // one at a time with addRow.
        AppDataCollectionSummary.SummaryRowGenerator summaryRowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());

        boolean isAnyValue = false;

        // Read data from editText
        int numOfComponent = listOfTxt.size();
        for (int i=0; i<numOfComponent; i++) {
            // Read value
            item = listOfTxt.get(i);
            tag = (ViewTag)item.getTag();
            value = item.getText().toString();
            // No allowed value = dash or empty
            value = StringUtils.trimAndRemoveNewLine(value);
            if ((value.equals("-")) && ((mCurrentQuestion.getTipo() == 10) || (mCurrentQuestion.getTipo() == 11))) {
                value = "";
                item.setText("");
            }
            // Add to summary row
            if (value.length() > 0) {
                isAnyValue = true;
                summaryRowGenerator.setVal1(tag.getAnswerItem().getDesc());
                summaryRowGenerator.setVal2(value);
                summaryRowGenerator.addRow();
            }
        }

        // Generate row (only if there is at least one value)
        if (isAnyValue) {
            list.add(summaryRowGenerator.getSummaryRow());
        }

        return list;
    }

    @Override
    public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are not read here; true is returned without handling them.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Once the amount field is active, each edit in any field recomputes the total.
        if (calcAmountRequired)
            setAmount();
    }

    /**
     * Sums every field and shows Totale: followed by the sum, with two decimals for tipo 11 and
     * none otherwise, e.g. 12.25 and 3 give 15.25.
     */
    private void setAmount() {
        try {
            DecimalFormat df;
            if (mCurrentQuestion.getTipo() == 11) {
                df = new DecimalFormat("#.00");
            } else {
                df = new DecimalFormat("#");
            }

            double amount = 0;
            double valTmp;
            EditText item;
            int numOfComponent = listOfTxt.size();
            for (int i=0; i<numOfComponent; i++) {
                item = listOfTxt.get(i);
                valTmp = NumberUtils.convertStringToDouble(item.getText().toString());
                amount += valTmp;
            }
            txtSum.setText("Totale: " + df.format(amount));

        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

}
