/*
 * Shows the records of a lookup table as a vertical list of cards, one editor per record, and
 * turns what the user types into this question's answer. refresh() asks getData for records
 * matching the search text, then builds each card according to the question's type code: memo,
 * signed integer, signed decimal, plain text, date or time. It first restores earlier values, by
 * table/key match on stored answer extensions and otherwise by position in the pipe-separated
 * answer. Editors sit in parallel lists tagged with their record, and the three answer getters
 * read those lists back. Search input, buttons and barcode readers all funnel into search(), which
 * defers refresh() behind a waiting dialog.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.keyboardbarcode.KeyboardBarcodeManager;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDateTimeFormat;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.EditTextAsDateTime;
import com.belsaro.mdc.android.gui.helper.EditTextAsNumeric;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.callback.PanelLookupButtonCallback;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenExt;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.specs.QUiTheme;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Registers itself as the TextWatcher on every text-like editor it builds, so afterTextChanged can
 * keep the running total in mTxtSum current whenever amount calculation is on.
 */
public class PanelQuestionAnswerLookupGrid extends PanelQuestion implements TextWatcher {

	/**
	 * Visible line count given to memo editors (type codes 133 and 1330).
	 */
	private static final int DEFAULT_LINE_NUMBER_OF_MEMO_TEXT = 6;
	
	/**
	 * Records returned by the latest getData call, in display order; null until the first refresh,
	 * replaced on every refresh, and shortened by removeDataAndUIElements when a record
	 * disappears.
	 */
	private ArrayList<TabGen> mListOfData = null;
	/**
	 * One card per rendered record, each tagged with a ViewTag; getRowPanel searches it by record
	 * key.
	 */
	private ArrayList<LinearLayout> mListOfRowPanel = null;
	/**
	 * Editors for the memo, integer, decimal and plain text types, in record order. Since the type
	 * code is fixed for the question, a single refresh fills at most one of this list, mListOfTm
	 * and mListOfDt.
	 */
	private ArrayList<EditText> mListOfTxt = null;
	/**
	 * Time editors (type codes 132 and 1320), in record order.
	 */
	private ArrayList<EditText> mListOfTm = null;
	/**
	 * Date editors (type codes 131 and 1310), in record order.
	 */
	private ArrayList<EditText> mListOfDt = null;

	/**
	 * Inflated only when the search panel is requested; stays null otherwise.
	 */
	private LinearLayout panelContentSearchBar = null;    // Search bar
	/**
	 * Container that refresh empties and refills with cards plus a trailing spacer row.
	 */
	private LinearLayout mLayoutResult = null;            // Layout = listMenu
	/**
	 * Total label; refresh makes it visible only when amount calculation is switched on.
	 */
	private TextView mTxtSum = null;

	/**
	 * Null when there is no search panel, which is why getFindValue checks mShowSearchPanel before
	 * reading it.
	 */
	private EditText txtSearch = null;

	/**
	 * Table definition returned together with the records; handed to setLookupRow and, when not
	 * null, to the summary generator.
	 */
	private TabGenDef mTgDef = null;
	/**
	 * Fixed at construction; it decides whether the search bar exists, whether refresh snapshots
	 * edits into answer extensions first, and whether stored extensions are merged back in
	 * getCurrentAnswerExtValue.
	 */
	private boolean mShowSearchPanel = false;
	/**
	 * Set to true for the KDC barcode modes and for an integrated reader that works over IP.
	 */
	private boolean mCanUseBarcode = false;
	
	/**
	 * Gates the total recalculation in afterTextChanged; refresh sets it for type codes 128 and
	 * 129 when the question has an amount field.
	 */
	private boolean mCalcAmountRequired = false;

	// ***** CONSTRUCTOR *****
	public PanelQuestionAnswerLookupGrid(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question question, boolean showSearchPanel) {
		// The lists are created here because onAddComponents may call refresh right away, and
		// refresh clears them before refilling; mListOfData stays null until that first refresh.
		super(frmMdcApp, inflater, question);

		mListOfRowPanel = new ArrayList<>();
		mListOfTxt = new ArrayList<>();
		mListOfTm = new ArrayList<>();
		mListOfDt = new ArrayList<>();
		mShowSearchPanel = showSearchPanel;
	}

	/**
	 * Builds the result area and, if requested, the search bar with its buttons and barcode
	 * options, then may run refresh immediately so rows exist before the component is returned.
	 */
	@Override
	public PanelQuestionComponent onAddComponents() {
		// Get panel content and add question controller
		LinearLayout panelContent_Standard = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_grid, null);
		// These views must be bound before any refresh call further down, since refresh empties
		// and fills mLayoutResult and may write the total.
		mLayoutResult = (LinearLayout) panelContent_Standard.findViewById(R.id.listLayoutResult);
		mTxtSum = (TextView) panelContent_Standard.findViewById(R.id.txtSum);

		if (mShowSearchPanel) {
			// Get the search panel
			panelContentSearchBar = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_search_bar, null);
			txtSearch = (EditText) panelContentSearchBar.findViewById(R.id.txtSearch);

			// Request the focus to search Text box
			txtSearch.requestFocus();

			// Enter triggers search() only on key release, so one press searches once; returning
			// false lets the field handle the key normally as well.
			txtSearch.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						search();
					}
					return false;
				}
			});

			// Filter emoji from the search field
			InputFilter[] filterArray = new InputFilter[1];  											// Set InputFilter
			// The emoji filter replaces the field's filter array, so the search field carries no
			// length limit.
			filterArray[0] = UiUtils.getEmojiFilter();
			txtSearch.setFilters(filterArray);
				
			// -------------------------
			// Config the txtSearch field
			// ------------------------- 
			if (mCurrentQuestion.isLookupNumberInputType()){
				// Lookup as signed numbers
				txtSearch.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED);
			}
			
			// -----------------------------
			// Config the BtnSearch (Normal)
			// -----------------------------
			ImageButton btnSearch =(ImageButton) panelContentSearchBar.findViewById(R.id.btnSearch);
			// All three search buttons only call search(); they differ just in which input mode
			// makes each one visible.
			btnSearch.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					search();
				}
			});

			// -----------------------------
			// Config the BtnSearch (barcode)
			// -----------------------------
			ImageButton btnSearchBarcode =(ImageButton) panelContentSearchBar.findViewById(R.id.btnSearchBarcode);
			btnSearchBarcode.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					search();
				}
			});
			// Hidden by default; when neither camera mode applies, only the normal search button
			// is shown among these two.
			btnSearchBarcode.setVisibility(View.GONE);
			if(mCurrentQuestion.isCameraBarcodeAcquireMandatory()){
				// Barcode acquire mandatory by the CAMERA
				btnSearch.setVisibility(View.GONE);
				btnSearchBarcode.setVisibility(View.VISIBLE);
			}else if(mCurrentQuestion.isCameraBarcodeAcquireOptional()){
				// Barcode acquire optional by the CAMERA
				btnSearch.setVisibility(View.VISIBLE);
				btnSearchBarcode.setVisibility(View.VISIBLE);
			}
			

			// -----------------------------
			// Config the BtnSearch (barcode from KDC)
			// -----------------------------
			ImageButton btnSearchKdc =(ImageButton) panelContentSearchBar.findViewById(R.id.btnSearchKdc);
			btnSearchKdc.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					search();
				}
			});
			btnSearchKdc.setVisibility(View.GONE);
			// The KDC and integrated modes form one else-if chain, so at most one applies.
			// Mandatory modes hide the manual search button and lock the field to touch, leaving
			// the reader as the input path.
			if(mCurrentQuestion.isKdcBarcodeAcquireMandatory()){
				// Barcode acquire mandatory by the KDC
				btnSearch.setVisibility(View.GONE);
				btnSearchKdc.setVisibility(View.VISIBLE);
				
				// User barcode reader
				mCanUseBarcode = true;
				
				// Change TextView mask
				setSearchFieldEditable(false);
			}else if(mCurrentQuestion.isKdcBarcodeAcquireOptional()){
				// Barcode acquire optional by the KDC
				btnSearch.setVisibility(View.VISIBLE);
				btnSearchKdc.setVisibility(View.VISIBLE);
				
				// User barcode reader
				mCanUseBarcode = true;
			}else if(mCurrentQuestion.isIntegratedBarcodeAcquireMandatory()){
				// Barcode acquire mandatory from integrated device
				btnSearch.setVisibility(View.GONE);
				btnSearchKdc.setVisibility(View.VISIBLE);

				// Field read only
				setSearchFieldEditable(false); 
				
				// With keyboard emulation the reader types into txtSearch through
				// KeyboardBarcodeManager, whose callback runs search() once a barcode arrives;
				// with the IP reader only mCanUseBarcode is set here.
				if(BarcodeManager.isIntegratedBarcodeEmulatedKeyboardEnabled()){
					//-------------------------------
					// Barcode reader emulates the keyboard
					//-------------------------------
					KeyboardBarcodeManager bm = new KeyboardBarcodeManager(mFrmMdcApp, mCurrentQuestion, txtSearch);
					bm.setBarcodeCallback(barcode -> search());
				}else if(BarcodeManager.isIntegratedBarcodeIPEnabled()){
					//-------------------------------
					// IP Enabled for barcode reader
					//-------------------------------
					mCanUseBarcode = true;
				}
			}

			// ----------------------------------------------
			// Change the view to a password mask if required
			// ---------------------------------------------- 
			if(mCurrentQuestion.isMasked()){
				// Shows the search text as password dots; the stored text is unchanged.
				txtSearch.setTransformationMethod(new PasswordTransformationMethod());
			}

			// ---------------------------------
			// Launch automatically if required
			// ---------------------------------
			if (
				(mCurrentQuestion.isCameraBarcodeAcquireMandatory() || mCurrentQuestion.isCameraBarcodeAcquireOptional()) &&
				mCurrentQuestion.isAcquireAutostart() && 
				(txtSearch.getText().length() <= 0)){
				search();
			}
			
			// --------------------------------------
			// Explode the table if required
			// --------------------------------------
			if (mCurrentQuestion.isLookupExplodeOnStart()){
				// Fills the list at once with whatever the search field holds, instead of waiting
				// for the user to search.
				refresh();
			}
		}else{
			// --------------------------------------
			// Explode the table if search bar is off
			// --------------------------------------
			refresh();
		}
		
		// Create the final content
		PanelQuestionComponent pqc = null;
		// With a search bar, the bar becomes the fixed part and the result layout is passed as the
		// panel content; without it, the result layout itself is the fixed part and no other
		// content is passed.
		if (mShowSearchPanel){
			pqc = new PanelQuestionComponent(panelContent_Standard, true, true);
			pqc.setFixedPanelConent(panelContentSearchBar, true);
		}else{
			pqc = new PanelQuestionComponent(null, true, true);
			pqc.setFixedPanelConent(panelContent_Standard);
		}
		return pqc;
	}

	/**
	 * Rebuilds every card from the current search results, restoring earlier values into the new
	 * editors, then sets focus, the total and a bottom spacer row.
	 */
	@Override
	public void refresh() {
		// Retrieve searchable criteria
		if (mShowSearchPanel){
			// Get existing answerExt from active searchable criteria
			ArrayList<AnswerExt> listOfAnswersExt = getCurrentAnswerExtValue(getCurrentAnswerValue());
			mCurrentQuestion.setListOfAnswersExt(listOfAnswersExt);
		}

		// Reset the lists of widgets used to extract answers and values
		mListOfRowPanel.clear();
		mListOfTxt.clear();
		mListOfTm.clear();
		mListOfDt.clear();

		// Remove all dynamic rows
		mLayoutResult.removeAllViews();

		// -----------------------------
		// Set InputFilter 
		// -----------------------------
		final int STD_LEN_TEXT = 250;
		final int STD_LEN_MEMO_TEXT = 500;
		
		int maxLen = STD_LEN_TEXT;
		if (mCurrentQuestion.getMaxChars() > 0){
			maxLen = mCurrentQuestion.getMaxChars();
		}
		
		int maxLenMemo = STD_LEN_MEMO_TEXT;
		if (mCurrentQuestion.getMaxChars() > 0){
			maxLenMemo = mCurrentQuestion.getMaxChars();
		}
		
		InputFilter[] filterArrayWithEmoji = new InputFilter[2];
		filterArrayWithEmoji[0] = UiUtils.getEmojiFilter();
		filterArrayWithEmoji[1] = new InputFilter.LengthFilter(maxLen);
		
		InputFilter[] filterArrayMemoWithEmoji = new InputFilter[2];
		filterArrayMemoWithEmoji[0] = UiUtils.getEmojiFilter();
		filterArrayMemoWithEmoji[1] = new InputFilter.LengthFilter(maxLenMemo);
		
		
		// Number editors get a length cap of 20 and no emoji filter.
		final int STD_LEN_NUMBER_INT = 20;
		final int STD_LEN_NUMBER_DECIMAL = 20;
		InputFilter[] filterArrayNumberInt = new InputFilter[1]; 			
		filterArrayNumberInt[0] = new InputFilter.LengthFilter(STD_LEN_NUMBER_INT);
		
		InputFilter[] filterArrayNumberDecimal = new InputFilter[1]; 			
		filterArrayNumberDecimal[0] = new InputFilter.LengthFilter(STD_LEN_NUMBER_DECIMAL);


		// Apply filter from search
		try{
			// Get tab values to be processed
			TgData tgData = getData(getFindValue());
			mListOfData = tgData.getData();
			mTgDef = tgData.getTabGenDef();

			String findRef = tgData.getFindRef();

			// Set warning
			int dataLen = mListOfData.size();
			// The toast fires only when exactly 300 records come back, and formats that count into
			// the message.
			if (dataLen == 300){
				mFrmMdcApp.showToast(String.format(mFrmMdcApp.getString(R.string.msgFoundMoreThan), dataLen));
			}

			// Memorize the old answer if any
			ArrayList<String> listOfPreviousValues = new ArrayList<>(mListOfData.size());
			ArrayList<AnswerExt> listOfPreviousValuesExt = mCurrentQuestion.getListOfAnswersExt();

			// Check if answer exists
			if (listOfPreviousValuesExt == null) listOfPreviousValuesExt = new ArrayList<>();

			if (mCurrentQuestion.getAnswer() != null){
				String answerStr = mCurrentQuestion.getAnswer().getVal();

				// The stored answer holds one value per row, separated by "|"; for example "5|7"
				// gives row 0 the value 5 and row 1 the value 7 unless an extension matches.
				StringTokenizerUtils tokenizer = new StringTokenizerUtils(answerStr, "|");
				while(tokenizer.hasMoreElements()){
					String value = tokenizer.nextString();
					listOfPreviousValues.add(value);
				}

				// Check Referred section to decide if old values can be reused
				boolean refExistsInAnswer = (mCurrentQuestion.getLastRefereceValueUsed() != null);
				boolean refSame = findRef.equalsIgnoreCase(mCurrentQuestion.getLastRefereceValueUsed());

				if (!(refSame) & refExistsInAnswer){
					// If reference is different I'll reset the old list of answers
					listOfPreviousValues.clear();
					listOfPreviousValuesExt.clear();
				}
			}

			// With no records, no card, focus, total or spacer row is added, so the list area
			// stays empty.
			if (dataLen > 0){
				// Scan all records to show all rows synchronized
				int listSize = mListOfData.size();

				for (int i=0; i<listSize; i++) {

					TabGen tg = mListOfData.get(i);					
					String defValue = mCurrentQuestion.getValdef(); 		// load DefValue, can be changed if exists in the extension


					// Check if tg has some data (extension, value resgistered in the cache)
					try{
						// A non-empty default stored for this table, key and question replaces the
						// question default; a failed lookup is logged and the question default
						// stays.
						TabGenExt tgExt = AppDb.getInstance().getDAOFactory().getDAOTabGenExt()
								.getRecord(tg.getTabName(), tg.getKey(), mCurrentQuestion.getIdd());
						if (tgExt != null){
							if (tgExt.getDefValue().length() > 0){
								defValue = tgExt.getDefValue();
							}
						}
					}catch(Exception e){
						Logger.e(e);
					}
					
					
					// Extract user components
					LinearLayout rowPanel = null;
					
					// Each editor kind is selected by a type code or that code times ten; a code
					// not handled by any branch adds no card for the record.
					if ((mCurrentQuestion.getTipo() == 133) || (mCurrentQuestion.getTipo() == 1330)){
						//-------------
						// Memo text editor
						//-------------
						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext, null); 	
						}else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext_theme_a, null);
						}
						// Add padding
						int paddingLeft = rowPanel.getPaddingLeft();
						int paddingTop = rowPanel.getPaddingTop();
						int paddingRight = rowPanel.getPaddingRight();
						int paddingBottom = rowPanel.getPaddingBottom();
						rowPanel.setBackgroundResource(R.drawable.bg_card);
						rowPanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
						// The record is attached to both the card and its editor so later lookups
						// by key (getRowPanel, getTxt) and the answer getters can find the record
						// behind a view.
						rowPanel.setTag(new ViewTag (tg));

						TextView textView = (TextView) rowPanel.findViewById(R.id.itemDesc); 
						// The record's first value is shown as HTML-formatted description text.
						textView.setText(Html.fromHtml(tg.getVal01()));

						TextView itemSpacer = (TextView) rowPanel.findViewById(R.id.itemSpacer); 
						// The spacer is hidden for memo and plain text rows and shown for the
						// numeric rows.
						itemSpacer.setVisibility(View.GONE);
						
						EditText editText = (EditText) rowPanel.findViewById(R.id.itemValue); 
						editText.setEnabled(!mCurrentQuestion.isReadOnly());
						editText.setTag(new ViewTag (tg));
						
						// Class text with multi-line, auto-complete and auto-correct flags.
						editText.setInputType(
								InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE +
								InputType.TYPE_TEXT_FLAG_MULTI_LINE +
								InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE +
								InputType.TYPE_TEXT_FLAG_AUTO_CORRECT + 
								InputType.TYPE_CLASS_TEXT);
						
						// Set 6 lines
						editText.setLines(DEFAULT_LINE_NUMBER_OF_MEMO_TEXT);
						
						// Set InputFilter
						editText.setFilters(filterArrayMemoWithEmoji);
						
						// Set move to the top
						editText.setGravity(Gravity.TOP);
						
						// Set watcher to enable the amount
						editText.addTextChangedListener(this);
						
						// -----------------------------------------------------
						// Check if previous answer exists to overwrite defValue
						// -----------------------------------------------------
						String txtDefaultValue = getPrevAnswerVal(listOfPreviousValues, i, listOfPreviousValuesExt, tg);
						if (!txtDefaultValue.isEmpty()){
							editText.setText(txtDefaultValue);
						}else{
							editText.setText(defValue);
						}
						
						
						// Standard button to activate the dialog search 
						setLookupRow(rowPanel, mTgDef, tg, new PanelLookupButtonCallback() {
							@Override
							public void onClick(TabGenDef tgDef, TabGen tg, int source) {
								btnLookupClicked(tg);
							}
						});

						// Editors are added in record order, which getPrevAnswerVal's positional
						// index and the pipe-joined answer both rely on.
						mListOfTxt.add(editText);
						mListOfRowPanel.add(rowPanel);	
						
						// The first card has no top margin; each later card is separated by the
						// cards_spacing dimension, cast to int pixels.
						LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
						int marginTop = 0;
						if (i == 0) {
							marginTop = 0;
						}else{
							marginTop = (int) mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
						}
						linLayoutParam.setMargins(0, marginTop,	0, 0);
						
						mLayoutResult.addView(rowPanel, linLayoutParam);
						
					}else if ((mCurrentQuestion.getTipo() == 128) || (mCurrentQuestion.getTipo() == 1280)){
						//-----------------
						// Text Editor Int 
						//-----------------
						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext, null); 
						}else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext_theme_a, null);
						}
						// Add padding
						int paddingLeft = rowPanel.getPaddingLeft();
						int paddingTop = rowPanel.getPaddingTop();
						int paddingRight = rowPanel.getPaddingRight();
						int paddingBottom = rowPanel.getPaddingBottom();
						rowPanel.setBackgroundResource(R.drawable.bg_card);
						rowPanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
						rowPanel.setTag(new ViewTag (tg));

						TextView textView = (TextView) rowPanel.findViewById(R.id.itemDesc); 
						textView.setText(Html.fromHtml(tg.getVal01()));

						TextView itemSpacer = (TextView) rowPanel.findViewById(R.id.itemSpacer); 
						itemSpacer.setVisibility(View.VISIBLE);
						
						EditText editText = (EditText) rowPanel.findViewById(R.id.itemValue); 
						editText.setEnabled(!mCurrentQuestion.isReadOnly());
						editText.setTag(new ViewTag (tg));

						// Signed integer input
						editText.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED);
						editText.setFilters(filterArrayNumberInt);
						editText.setGravity(Gravity.RIGHT);
						// The hint shows 0 while the field is empty.
						editText.setHint("0"); 
						
						// Set watcher
						editText.addTextChangedListener(this);
						
						// Enable automanager numeric
						EditTextAsNumeric.watchText(editText, false);
						
						// -----------------------------------------------------
						// Check if previous answer exists to overwrite defValue
						// -----------------------------------------------------
						String txtDefaultValue = getPrevAnswerVal(listOfPreviousValues, i, listOfPreviousValuesExt, tg);
						if (!txtDefaultValue.isEmpty()){
							editText.setText(txtDefaultValue);
						}else{
							editText.setText(defValue);
						}
						
						// Standard button to activate the dialog search 
						setLookupRow(rowPanel, mTgDef, tg, new PanelLookupButtonCallback() {
							@Override
							public void onClick(TabGenDef tgDef, TabGen tg, int source) {
								btnLookupClicked(tg);
							}
						});
						
						//*** Set button inc/dec visible
						ImageButton btnInc =(ImageButton) rowPanel.findViewById(R.id.btnInc);
						btnInc.setVisibility(View.VISIBLE);
						btnInc.setEnabled(!mCurrentQuestion.isReadOnly());
						btnInc.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int value = NumberUtils.convertStringToInteger(editText.getText().toString());
								value = value + 1;
								
								editText.setText(String.valueOf(value));
								editText.setError(null);
							}
						});
						
						//*** Set button inc/dec visible
						ImageButton btnDec =(ImageButton) rowPanel.findViewById(R.id.btnDec);
						btnDec.setVisibility(View.VISIBLE);
						btnDec.setEnabled(!mCurrentQuestion.isReadOnly());
						btnDec.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int value = NumberUtils.convertStringToInteger(editText.getText().toString());
								value = value - 1;
								
								editText.setText(String.valueOf(value));
								editText.setError(null);
							}
						});
						
						mListOfTxt.add(editText);
						mListOfRowPanel.add(rowPanel);	
						
						LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
						int marginTop = 0;
						if (i == 0) {
							marginTop = 0;
						}else{
							marginTop = (int) mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
						}
						linLayoutParam.setMargins(0, marginTop,	0, 0);
						
						mLayoutResult.addView(rowPanel, linLayoutParam);
						
					}else if ((mCurrentQuestion.getTipo() == 129) || (mCurrentQuestion.getTipo() == 1290)){
						//-----------------
						// Text Editor Dec 
						//-----------------
						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext, null); 	
						}else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext_theme_a, null);
						}
						// Add padding
						int paddingLeft = rowPanel.getPaddingLeft();
						int paddingTop = rowPanel.getPaddingTop();
						int paddingRight = rowPanel.getPaddingRight();
						int paddingBottom = rowPanel.getPaddingBottom();
						rowPanel.setBackgroundResource(R.drawable.bg_card);
						rowPanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
						rowPanel.setTag(new ViewTag (tg));
						
						TextView textView = (TextView) rowPanel.findViewById(R.id.itemDesc); 
						textView.setText(Html.fromHtml(tg.getVal01()));

						TextView itemSpacer = (TextView) rowPanel.findViewById(R.id.itemSpacer); 
						itemSpacer.setVisibility(View.VISIBLE);
						
						EditText editText = (EditText) rowPanel.findViewById(R.id.itemValue); 
						editText.setEnabled(!mCurrentQuestion.isReadOnly());
						editText.setTag(new ViewTag (tg));
						
						// Signed decimal input
						editText.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_NUMBER_FLAG_DECIMAL);
						editText.setFilters(filterArrayNumberDecimal);
						editText.setGravity(Gravity.RIGHT);
						
						// Add 2 decimal places
						DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();							 
						char separator = otherSymbols.getDecimalSeparator();							// Get decimal separator (comma . point)
						editText.setHint("0" +  separator  + "00");
						
						// Set watcher
						editText.addTextChangedListener(this);
						
						// Enable automanagement text
						EditTextAsNumeric.watchText(editText, true);
						
						//-----------------------------------------------------
						// Check if previous answer exists to overwrite defValue
						//-----------------------------------------------------
						String txtDefaultValue = getPrevAnswerVal(listOfPreviousValues, i, listOfPreviousValuesExt, tg);
						if (!txtDefaultValue.isEmpty()){
							editText.setText(txtDefaultValue);
						}else{
							editText.setText(defValue);
						}
						
						// Standard button to activate the dialog search 
						setLookupRow(rowPanel, mTgDef, tg, new PanelLookupButtonCallback() {
							@Override
							public void onClick(TabGenDef tgDef, TabGen tg, int source) {
								btnLookupClicked(tg);
							}
						});
						

						//*** Set button inc/dec visible
						ImageButton btnInc =(ImageButton) rowPanel.findViewById(R.id.btnInc);
						btnInc.setVisibility(View.VISIBLE);
						btnInc.setEnabled(!mCurrentQuestion.isReadOnly());
						// Adds 1 and reformats with two decimals, so a value read as 2.5 becomes
						// "3.50"; DecimalFormat uses the default locale, so a comma locale writes
						// "3,50".
						btnInc.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								double value = NumberUtils.convertStringToDouble(editText.getText().toString());
								value = value + 1;
								
								DecimalFormat decimalFormat = new DecimalFormat("0.00");
								editText.setText(String.valueOf(decimalFormat.format(value)));
								
								editText.setError(null);
							}
						});
						
						//*** Set button inc/dec visible
						ImageButton btnDec =(ImageButton) rowPanel.findViewById(R.id.btnDec);
						btnDec.setVisibility(View.VISIBLE);
						btnDec.setEnabled(!mCurrentQuestion.isReadOnly());
						// Subtracts 1 with the same two-decimal formatting, e.g. 1 becomes "0.00".
						btnDec.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								double value = NumberUtils.convertStringToDouble(editText.getText().toString());
								value = value - 1;
								
								DecimalFormat decimalFormat = new DecimalFormat("0.00");
								editText.setText(String.valueOf(decimalFormat.format(value)));
								
								editText.setError(null);
							}
						});
						

						mListOfTxt.add(editText);
						mListOfRowPanel.add(rowPanel);	
						
						LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
						int marginTop = 0;
						if (i == 0) {
							marginTop = 0;
						}else{
							marginTop = (int) mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
						}
						linLayoutParam.setMargins(0, marginTop,	0, 0);
						
						mLayoutResult.addView(rowPanel, linLayoutParam);						
						
					}else if ((mCurrentQuestion.getTipo() == 127) || (mCurrentQuestion.getTipo() == 1270)){
						//-------------
						// Text Editor 
						//-------------
						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext, null); 	
						}else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext_theme_a, null);
						}
						// Add padding
						int paddingLeft = rowPanel.getPaddingLeft();
						int paddingTop = rowPanel.getPaddingTop();
						int paddingRight = rowPanel.getPaddingRight();
						int paddingBottom = rowPanel.getPaddingBottom();
						rowPanel.setBackgroundResource(R.drawable.bg_card);
						rowPanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
						rowPanel.setTag(new ViewTag (tg));
						
						TextView textView = (TextView) rowPanel.findViewById(R.id.itemDesc); 
						textView.setText(Html.fromHtml(tg.getVal01()));

						TextView itemSpacer = (TextView) rowPanel.findViewById(R.id.itemSpacer); 
						itemSpacer.setVisibility(View.GONE);
						
						EditText editText = (EditText) rowPanel.findViewById(R.id.itemValue);
						editText.setEnabled(!mCurrentQuestion.isReadOnly());
						editText.setTag(new ViewTag (tg));
						
						// Plain text rows carry the IME multi-line flag but not the multi-line
						// text flag, and no line count is set, unlike memo rows.
						editText.setInputType(
								InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE +
								InputType.TYPE_CLASS_TEXT);
						
						// Plain text uses the 250-character default or getMaxChars, plus the emoji
						// filter.
						editText.setFilters(filterArrayWithEmoji);
						
						editText.setGravity(Gravity.NO_GRAVITY);
						
						// Set watcher
						editText.addTextChangedListener(this);
						
						//-----------------------------------------------------
						// Check if previous answer exists to overwrite defValue
						//-----------------------------------------------------
						String txtDefaultValue = getPrevAnswerVal(listOfPreviousValues, i, listOfPreviousValuesExt, tg);
						if (!txtDefaultValue.isEmpty()){
							editText.setText(txtDefaultValue);
						}else{
							editText.setText(defValue);
						}
						
						// Standard button to activate the dialog search 
						setLookupRow(rowPanel, mTgDef, tg, new PanelLookupButtonCallback() {
							@Override
							public void onClick(TabGenDef tgDef, TabGen tg, int source) {
								btnLookupClicked(tg);
							}
						});


						mListOfTxt.add(editText);
						mListOfRowPanel.add(rowPanel);	
						
						LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
						int marginTop = 0;
						if (i == 0) {
							marginTop = 0;
						}else{
							marginTop = (int) mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
						}
						linLayoutParam.setMargins(0, marginTop,	0, 0);

						mLayoutResult.addView(rowPanel, linLayoutParam);
						
					} else if (
							(mCurrentQuestion.getTipo() == 131) || 
							(mCurrentQuestion.getTipo() == 1310)
							){
						//-------------
						// Date editor
						//-------------
						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_datetime, null); 	
						}else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_datetime_theme_a, null);
						}
						// Add padding
						int paddingLeft = rowPanel.getPaddingLeft();
						int paddingTop = rowPanel.getPaddingTop();
						int paddingRight = rowPanel.getPaddingRight();
						int paddingBottom = rowPanel.getPaddingBottom();
						rowPanel.setBackgroundResource(R.drawable.bg_card);
						rowPanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
						rowPanel.setTag(new ViewTag (tg));
						
						TextView textView = (TextView) rowPanel.findViewById(R.id.itemDesc); 
						textView.setText(Html.fromHtml(tg.getVal01()));

						EditText editText = (EditText) rowPanel.findViewById(R.id.itemValueDateTime); 
						// Read-only questions make the date field neither clickable nor enabled.
						editText.setClickable(!mCurrentQuestion.isReadOnly());
						editText.setEnabled(!mCurrentQuestion.isReadOnly());
						editText.setTag(new ViewTag (tg));
						
						
						// The helper takes over the field as a date input; the value is set
						// through it rather than with setText.
						final EditTextAsDateTime editTextAsDateTime = new EditTextAsDateTime(editText, EditTextAsDateTime.FieldType.DATE);
						

						// The previous value, or the default when none exists, is parsed with
						// DateTimeUtil format code 2 and passed through a Calendar before being
						// set on the field.
						String txtDefaultValue = getPrevAnswerVal(listOfPreviousValues, i, listOfPreviousValuesExt, tg);
						if (!txtDefaultValue.isEmpty()){
							Calendar calendar = Calendar.getInstance();
							Date val = DateTimeUtil.convertStringToDate(txtDefaultValue, 2);
							calendar.setTime(val);
							editTextAsDateTime.setDateTime(calendar.getTime());
						}else{
							Calendar calendar = Calendar.getInstance();
							Date val = DateTimeUtil.convertStringToDate(defValue, 2);
							calendar.setTime(val);
							editTextAsDateTime.setDateTime(calendar.getTime());
						}


						
						// Standard button to activate the dialog search 
						setLookupRow(rowPanel, mTgDef, tg,  new PanelLookupButtonCallback() {
							@Override
							public void onClick(TabGenDef tgDef, TabGen tg, int source) {
								btnLookupClicked(tg);  	
							}
						});

						// Date editors go into their own list, which the date branch of each
						// answer getter reads.
						mListOfDt.add(editText);
						mListOfRowPanel.add(rowPanel);	
						
						LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
						int marginTop = 0;
						if (i == 0) {
							marginTop = 0;
						}else{
							marginTop = (int) mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
						}
						linLayoutParam.setMargins(0, marginTop,	0, 0);
						
						mLayoutResult.addView(rowPanel, linLayoutParam);						
						
					} else if (
							(mCurrentQuestion.getTipo() == 132)  || 
							(mCurrentQuestion.getTipo() == 1320)){
						//-------------
						// Time editor
						//-------------
						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_datetime, null); 	
						}else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A){
							rowPanel = (LinearLayout) mInflater.inflate(R.layout.row_question_datetime_theme_a, null);
						}
						// Add padding
						int paddingLeft = rowPanel.getPaddingLeft();
						int paddingTop = rowPanel.getPaddingTop();
						int paddingRight = rowPanel.getPaddingRight();
						int paddingBottom = rowPanel.getPaddingBottom();
						rowPanel.setBackgroundResource(R.drawable.bg_card);
						rowPanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
						rowPanel.setTag(new ViewTag (tg));
						
						TextView textView = (TextView) rowPanel.findViewById(R.id.itemDesc); 
						textView.setText(Html.fromHtml(tg.getVal01()));

						EditText editText = (EditText) rowPanel.findViewById(R.id.itemValueDateTime); 
						editText.setClickable(!mCurrentQuestion.isReadOnly());
						editText.setEnabled(!mCurrentQuestion.isReadOnly());
						editText.setTag(new ViewTag (tg));
						
						
						// Same handling as the date row but as a time field, parsed with
						// DateTimeUtil format code 21.
						final EditTextAsDateTime editTextAsDateTime = new EditTextAsDateTime(editText, EditTextAsDateTime.FieldType.TIME);

						String txtDefaultValue = getPrevAnswerVal(listOfPreviousValues, i, listOfPreviousValuesExt, tg);
						if (!txtDefaultValue.isEmpty()){
							Calendar calendar = Calendar.getInstance();
							Date val = DateTimeUtil.convertStringToTime(txtDefaultValue, 21);
							calendar.setTime(val);
							editTextAsDateTime.setDateTime(calendar.getTime());
						}else{
							Calendar calendar = Calendar.getInstance();
							Date val = DateTimeUtil.convertStringToTime(defValue, 21);
							calendar.setTime(val);
							editTextAsDateTime.setDateTime(calendar.getTime());
						}


						// Standard button to activate the dialog search 
						setLookupRow(rowPanel, mTgDef, tg,  new PanelLookupButtonCallback() {
							@Override
							public void onClick(TabGenDef tgDef, TabGen tg, int source) {
								btnLookupClicked(tg);
							}
						});

						
						// Time editors go into their own list, which the time branch of each
						// answer getter reads.
						mListOfTm.add(editText);
						mListOfRowPanel.add(rowPanel);	
						
						LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
						int marginTop = 0;
						if (i == 0) {
							marginTop = 0;
						}else{
							marginTop = (int) mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
						}
						linLayoutParam.setMargins(0, marginTop,	0, 0);

						mLayoutResult.addView(rowPanel, linLayoutParam);
						
					}  
					
				}

				//********************************
				// Give focus on the first element  
				//********************************
				if (mListOfTxt.size() > 0){
					mListOfTxt.get(0).requestFocus();
				}
				
				if (mListOfDt.size() > 0){
					mListOfDt.get(0).requestFocus();
				}
				
				if (mListOfTm.size() > 0){
					mListOfTm.get(0).requestFocus();
				}
				
				//************************************************
				// Check if amount calculation is requested
				//************************************************
				if (mCurrentQuestion.isAmountFieldPresent() && 
						((mCurrentQuestion.getTipo() == 128)  || 
						(mCurrentQuestion.getTipo() == 129))){
					// List with amount
					mCalcAmountRequired = true;    // Calculation of the amount is required
					mTxtSum.setVisibility(View.VISIBLE);
					setAmount();
				}
				
				
				
				// Add a last empty row to allow scrolling to the bottom 
				LinearLayout emptyRow = new LinearLayout(mFrmMdcApp);
				LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) mFrmMdcApp.getResources().getDimension(R.dimen.frm_question_scroll_bottom_margin)); 
				mLayoutResult.addView(emptyRow, linLayoutParam);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Range-checks numeric rows for type codes 128 and 129 only; other codes always pass. Empty
	 * editors are skipped, and the first out-of-range editor gets the error and stops the check.
	 */
	@Override
	public boolean onValidate() {
		// Get control defined in refresh() to validate amount

		String msg = "";
		// The message lists only bounds that differ from the open defaults; min 0 and max 10 give
		// "min: 0.0 max: 10.0", while only a max of 10 gives " max: 10.0", which the trim turns
		// into "max: 10.0".
		if ((mCurrentQuestion.getTipo() == 128)  || (mCurrentQuestion.getTipo() == 129)){
			// Check range
			if (mCurrentQuestion.getRangeMin() != -Double.MAX_VALUE){
				msg += "min: "+mCurrentQuestion.getRangeMin();		// min
			}

			if (mCurrentQuestion.getRangeMax() != Double.MAX_VALUE){
				msg += " max: "+mCurrentQuestion.getRangeMax();		// max
			}
			
			msg = msg.trim();

			//** LOOP CHECK RANGE **
			for (EditText editText : mListOfTxt) {
				String strVal = editText.getText().toString();
				strVal = StringUtils.trimAndRemoveNewLine(strVal);
				
				if (!strVal.isEmpty()){
					double d = NumberUtils.convertStringToDouble(strVal);
					if (d<mCurrentQuestion.getRangeMin()){
						editText.setError(msg);
						return false;
					} else if (d>mCurrentQuestion.getRangeMax()){
						editText.setError(msg);
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Joins one value per editor of the active kind with "|", in row order; dates and times are
	 * converted to the internal format first. For rows "3", "" and "5" the result is "3||5"; with
	 * no editors it is "".
	 */
	@Override
	public String getCurrentAnswerValue() {
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		
		if ((mCurrentQuestion.getTipo() == 131) || (mCurrentQuestion.getTipo() == 1310)){
			for (EditText editText : mListOfDt) {
				String dateVal = editText.getText().toString();
				dateVal = AppDateTimeFormat.internalFormat(AppDateTimeFormat.Type.DATE,dateVal);
				
				sb.append(dateVal);
				sb.append("|");
			}
		}else if ((mCurrentQuestion.getTipo() == 132) || (mCurrentQuestion.getTipo() == 1320)){
			for (EditText editText : mListOfTm) {
				String timeVal = editText.getText().toString();
				timeVal = AppDateTimeFormat.internalFormat(AppDateTimeFormat.Type.TIME,timeVal);
				
				sb.append(timeVal);
				sb.append("|");
			}
		}else{
			for (EditText editText : mListOfTxt) {
				String txt = editText.getText().toString();
				txt = StringUtils.trimAndRemoveNewLine(txt);
				
				// In case of amount remove -
				if (txt.equals("-") & (mCurrentQuestion.getTipo() == 128  || (mCurrentQuestion.getTipo() == 129)) ){
					editText.setText("");
					txt = "";
				}
				sb.append(txt);
				sb.append("|");
			}
		}

		// Each value was followed by "|", so the final separator is cut off; the check avoids
		// cutting an empty builder.
		if (sb.length() > 0){
			String s = sb.toString();
			s = s.substring(0, s.length()-1);

			sb.setLength(0);
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Builds one extension per non-empty editor of the active kind, keyed by table name and record
	 * key, then adds stored extensions whose keys are not on screen and numbers them all from 1.
	 */
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String answer) {
		// Persists the answerExt data
		ArrayList<AnswerExt> listOfAnswerExt = new ArrayList<>();
		AnswerExt answerExt = null;

		// Date codes (131, 1310) and time codes (132, 1320) read their own editor lists; all other
		// codes use the text-field loop over mListOfTxt.
		if ((mCurrentQuestion.getTipo() == 131) || (mCurrentQuestion.getTipo() == 1310)){
			Calendar calendar = Calendar.getInstance();

			for (EditText editText : mListOfDt) {
				String dateVal = editText.getText().toString();
				String internalDateVal = AppDateTimeFormat.internalFormat(AppDateTimeFormat.Type.DATE,dateVal);

				if (internalDateVal.length() > 0){
					ViewTag viewTag= (ViewTag) editText.getTag();

					// The key joins table and record key, so table "ART" and key "42" give
					// "|ART|-|42|"; getPrevAnswerVal builds the same form to match values back to
					// rows.
					String keyVal = "|"+viewTag.getTg().getTabName()+"|-|"+viewTag.getTg().getKey()+"|";

					//---------------------------------------------------------
					// Memorize the tab info to be able to reconstruct summary
					//---------------------------------------------------------
					answerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0,0, keyVal, internalDateVal, "","","","","","","","","",viewTag.getTg());

					// Add to the list
					listOfAnswerExt.add(answerExt);
				}
			}
		} else if ((mCurrentQuestion.getTipo() == 132) || (mCurrentQuestion.getTipo() == 1320)) {
			for (EditText editText : mListOfTm) {
				String dateVal = editText.getText().toString();
				String internalDateVal = AppDateTimeFormat.internalFormat(AppDateTimeFormat.Type.TIME,dateVal);

				if (internalDateVal.length() > 0){
					ViewTag viewTag= (ViewTag) editText.getTag();

					String keyVal = "|"+viewTag.getTg().getTabName()+"|-|"+viewTag.getTg().getKey()+"|";

					//---------------------------------------------------------
					// Memorize the tab info to be able to reconstruct summary
					//---------------------------------------------------------
					answerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0,0, keyVal, internalDateVal, "","","","","","","","","",viewTag.getTg());

					// Add to the list
					listOfAnswerExt.add(answerExt);
				}
			}
		} else{
			// Text values are trimmed and have line breaks removed before the empty check, so a
			// field holding only spaces adds no entry.
			for (EditText editText : mListOfTxt) {
				String txt = editText.getText().toString();
				txt = StringUtils.trimAndRemoveNewLine(txt);

				if (txt.length() > 0){
					ViewTag viewTag= (ViewTag) editText.getTag();

					String keyVal = "|"+viewTag.getTg().getTabName()+"|-|"+viewTag.getTg().getKey()+"|";

					//---------------------------------------------------------
					// Memorize the tab info to be able to reconstruct summary
					//---------------------------------------------------------
					answerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0,0, keyVal, txt, "","","","","","","","","",viewTag.getTg());

					// Add to the list
					listOfAnswerExt.add(answerExt);
				}
			}
		}
		
		// -----------------------------
		// Keep old values not shown in the current search
		// -----------------------------
		if (mShowSearchPanel){
			// Merge old value with new one if some really still exists
			ArrayList<AnswerExt> listOfAnswersExt = mCurrentQuestion.getListOfAnswersExt();
			if (listOfAnswersExt == null) listOfAnswersExt = new ArrayList<>();
			for (AnswerExt answerExtInner : listOfAnswersExt) {
				// Assume value does not exist in the new list
				boolean exists = true;

				//*** Scan new list to check value
				for (AnswerExt answerExtNew : listOfAnswerExt) {
					// Check if values exists
					if (answerExtInner.getKeyval().equals(answerExtNew.getKeyval())){
						exists = false;
						break;
					}
				}

				// Not exists so add
				if (exists){
					listOfAnswerExt.add(answerExtInner);
				}
			}
		}
		
		// -------------------------------
		// Redo the progressive
		// ------------------------------
		int numOfRow = 0;
		for (AnswerExt answerExtNew : listOfAnswerExt) {
			numOfRow = numOfRow + 1;
			answerExtNew.setProgressivo(numOfRow);
		}
		

		// -------------------------------
		// log
		// ------------------------------
		Logger.d("PanelQuestionAnswerLookupGrid.getCurrentAnswerExtValue: size ("+listOfAnswerExt.size()+")  data "+listOfAnswerExt);
		
		return listOfAnswerExt;
	}

	/**
	 * Produces at most one summary block: each non-empty editor adds a row holding the record
	 * description and the value as displayed, not the internal format. If no editor has a value,
	 * the list comes back empty.
	 */
	@Override
	public ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {

		ArrayList<AppDataCollectionSummary.SummaryRow> listOfSummaryRows = new ArrayList<>();
		String answer = "";

		// Set the initial value related to current question dtails coming from model
		AppDataCollectionSummary.SummaryRowGenerator sig = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());

		if ((mCurrentQuestion.getTipo() == 131) || (mCurrentQuestion.getTipo() == 1310)){
			for (EditText editText : mListOfDt) {
				String val = editText.getText().toString();

				if (val.length() > 0){
					ViewTag viewTag= (ViewTag) editText.getTag();

					// Set values
					if (mTgDef != null){
						sig.setValTable(mTgDef, viewTag.getTg());
					}
					sig.setVal1(viewTag.getTg().getVal01());
					sig.setVal2(val);
					sig.addRow();      // Add a row

					// Activate the answer
					answer = "X";
				}
			}
		}else if ((mCurrentQuestion.getTipo() == 132) || (mCurrentQuestion.getTipo() == 1320)){
			for (EditText editText : mListOfTm) {
				String val = editText.getText().toString();

				if (val.length() > 0){
					ViewTag viewTag= (ViewTag) editText.getTag();

					// Set values
					if (mTgDef != null){
						sig.setValTable(mTgDef, viewTag.getTg());
					}
					sig.setVal1(viewTag.getTg().getVal01());
					sig.setVal2(val);
					sig.addRow();      // Add a row

					// Activate the answer
					answer = "X";
				}
			}
		}else{
			for (EditText editText : mListOfTxt) {
				String val = editText.getText().toString();
				// Text values are trimmed and stripped of line breaks, while date and time values
				// are used exactly as displayed.
				val = StringUtils.trimAndRemoveNewLine(val);

				if (val.length() > 0){
					ViewTag viewTag= (ViewTag) editText.getTag();

					// Set values
					if (mTgDef != null){
						sig.setValTable(mTgDef, viewTag.getTg());
					}
					sig.setVal1(viewTag.getTg().getVal01());
					sig.setVal2(val);
					sig.addRow();      // Add a row

					// Activate the answer
					answer = "X";
				}
			}
		}



		// Add to the summary
		if (!answer.isEmpty()) {
			listOfSummaryRows.add(sig.getSummaryRow());
		}

		return listOfSummaryRows;
	}

	/**
	 * The sort form keeps the new order itself, so refresh() rebuilds the cards in that order
	 * before the caller's callback receives the sorted items.
	 */
	@Override
	public void onSortButtonClick(final OnSortCallback sortCallback) {
		// The sort form keeps the new order in the local sort order table, so refresh() rebuilds every
		// row in the new order before the caller is told the sort is done.
		showLookupDragSort(mListOfData, (listOfItems, keyLastUtilized) -> {
			refresh();

			// Return the status
			sortCallback.onSort(listOfItems, keyLastUtilized);
		});
	}

	/**
	 * Links a card or editor back to its record; lookups compare record keys through this tag
	 * rather than view identity.
	 */
	private class ViewTag {
		private TabGen tg = null;

		// ****** CONSTRUCTOR ******
		public ViewTag(TabGen tg) {
			super();
			this.tg = tg;
		}

		// ****** GETTER SETTER ******
		public TabGen getTg() {
			return tg;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * Fires for user typing and for setText calls alike, including the inc/dec buttons and
	 * restored values during refresh.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Calculate amount
		if (mCalcAmountRequired){
			setAmount();
		}
	}
	
	/**
	 * Returns true without reading the result; this panel starts no activity of its own in the
	 * shown code.
	 */
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		// Overridden method not used in this case
		return true;
	}


	// -------------------
	// Barcode methods
	// -------------------
	private void search(){
		ProgressDialog.showWaitingDialogMessage(mFrmMdcApp);

		MHandler h = new MHandler() {
			@Override
			public void handleMessage(Message msg) {
				refresh();
				ProgressDialog.dismissWaitingDialog();
			}
		};
		h.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * Returns "" when there is no search panel, since txtSearch is null then.
	 */
	private String getFindValue(){
		String findValue = "";
		if (mShowSearchPanel){

			findValue = txtSearch.getText().toString();

		}

		// Default return statement
		return findValue;
	}


	/**
	 * Enables or disables manual editing of the search field.
	 * @param editable false to hide the cursor and ignore touches on the field
	 */
	private void setSearchFieldEditable(final boolean editable){
		txtSearch.setCursorVisible(editable);

		// Returning true consumes every touch, so the field cannot be tapped into focus or have
		// its cursor moved; returning false leaves normal touch handling.
		txtSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return editable?false:true;
			}
		});
	}

	// ----------------------------------------------
	// getPrevAnswerVal
	// Overwrite default value if previous answer exists
	// ----------------------------------------------
	private String getPrevAnswerVal(ArrayList<String> listOfPrevAnswers, int rowIndex, ArrayList<AnswerExt> listOfPrevAnswersExt, TabGen tg) {
		String prevVal = "";
		boolean prevAnswerWAsOverwritten = false;

		//-----------------------------
		// Scan answerExt if available
		//-----------------------------
		if ((listOfPrevAnswersExt != null) && (listOfPrevAnswersExt.size() > 0)){
			for (AnswerExt answerExt : listOfPrevAnswersExt) {
				// The first extension whose key equals "|table|-|key|" wins; a match with an empty
				// value still blocks the positional fallback, so the caller then uses the default.
				String keyValveTMP = "|"+tg.getTabName()+"|-|"+tg.getKey()+"|";

				if (answerExt.getKeyval().equals(keyValveTMP)){
					prevVal = answerExt.getVal01();
					prevAnswerWAsOverwritten = true;
					break;
				}
			}
		}

		// Fall back to the positional answer value if no extension matched
		if ( !(prevAnswerWAsOverwritten) && (listOfPrevAnswers != null) && (listOfPrevAnswers.size() > 0) && (rowIndex < listOfPrevAnswers.size())){
			if ((rowIndex >= 0) && (rowIndex < listOfPrevAnswers.size())){
				prevVal = listOfPrevAnswers.get(rowIndex);
			}
		}


		return prevVal;
	}
	
	/**
	 * Returns the first card whose record key equals the given one, or null; table names are not
	 * compared.
	 */
	private LinearLayout getRowPanel(final TabGen tg){
		for (LinearLayout rowPanel : mListOfRowPanel) {
			ViewTag vt = (ViewTag) rowPanel.getTag();
			TabGen tgInner = vt.getTg();			
			
			if (tg.getKey().equals(tgInner.getKey())){
				return rowPanel;
			}
		}
		return null;
	}
	
	/**
	 * Same key search over the text-like editors; null when no editor matches.
	 */
	private EditText getTxt(final TabGen tg){
		for (EditText editText : mListOfTxt) {
			ViewTag vt = (ViewTag) editText.getTag();
			TabGen tgInner = vt.getTg();
			
			if (tg.getKey().equals(tgInner.getKey())){
				return editText;
			}
		}
		return null;
	}
	
	/**
	 * Same key search over the time editors; null when no editor matches.
	 */
	private EditText getTm(final TabGen tg){
		for (EditText editText : mListOfTm) {
			ViewTag vt = (ViewTag) editText.getTag();
			TabGen tgInner = vt.getTg();
			
			if (tg.getKey().equals(tgInner.getKey())){
				return editText;
			}
		}
		return null;
	}
	
	/**
	 * Same key search over the date editors; null when no editor matches.
	 */
	private EditText getDt(final TabGen tg){
		for (EditText editText : mListOfDt) {
			ViewTag vt = (ViewTag) editText.getTag();
			TabGen tgInner = vt.getTg();
			
			if (tg.getKey().equals(tgInner.getKey())){
				return editText;
			}
		}
		return null;
	}

	/**
	 * Detaches the view from its parent; a null view or one without a parent throws, and that
	 * exception is swallowed.
	 */
	private void selfRemoveView(View v){
		try{
			((ViewGroup) v.getParent()).removeView(v);    	
		}catch(Exception e){}
	}
	
	/**
	 * Drops a record that no longer exists: it is removed from the data list, its editor from its
	 * list and parent, and its card from the layout. Each editor lookup sits in its own try, so a
	 * missing editor does not stop the others.
	 */
	private void removeDataAndUIElements(final TabGen tg){
		try{
			// Remove data
			mListOfData.remove(tg);
			
			// Remove UI
			try{
				EditText t = getTxt(tg);
				selfRemoveView(t);
				mListOfTxt.remove(t);
			}catch(Exception e){}
			
			try{
				EditText tm = getTm(tg);
				selfRemoveView(tm);
				mListOfTm.remove(tm);
			}catch(Exception e){}
			
			try{
				EditText dt = getDt(tg);
				selfRemoveView(dt);
				mListOfDt.remove(dt);
			}catch(Exception e){}
			
			// Scan rowPanel
			LinearLayout rowPanel = getRowPanel(tg);
			selfRemoveView(rowPanel);
			mListOfRowPanel.remove(rowPanel);
		}catch(Exception e){
			Logger.e(e);
		}
	}
	
	/**
	 * Refreshes only the description and the lookup button with the reloaded record; the editor,
	 * its value and the ViewTags are left as they were.
	 */
	private void setMainTgRow(LinearLayout rowPanel, TabGen tg){
		try{
			// Set description
			TextView textView = (TextView) rowPanel.findViewById(R.id.itemDesc); 
			textView.setText(Html.fromHtml(tg.getVal01()));
			
			// Set standard button to activate the dialog search 
			setLookupRow(rowPanel, mTgDef, tg, new PanelLookupButtonCallback() {
				@Override
				public void onClick(TabGenDef tgDef, TabGen tg, int source) {
					btnLookupClicked(tg);
				}
			});

		}catch(Exception e){
			Logger.e(e);
		}
	}
	
	/**
	 * Reloads the record as a LIST record, or as a DETAIL record under theme A; a found record
	 * updates the card, and a missing one removes the record and its card.
	 */
	private void btnLookupClicked(final TabGen tgInner){
		try{
			TabGenSegment.RecType rt = TabGenSegment.RecType.LIST;
			
			if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A){
				rt = TabGenSegment.RecType.DETAIL;
			}
			
			// Get this record
			final LinearLayout rowPanel = getRowPanel(tgInner);
				
			// Reload record based on current status
			TabGen tgMain = AppDb.getInstance().getDAOFactory().getDAOTabGen()
					.getRecord(tgInner.getTabName(), tgInner.getKey(), rt);
			

			if (tgMain != null){
				// ----------------------------------
				// Update list layout
				// ----------------------------------
				setMainTgRow(rowPanel, tgMain);
			}else{
				// Main no more present
				removeDataAndUIElements(tgInner);
			}
		}catch(Exception e){
			Logger.e(e);
		}
	}
	
	/**
	 * Sums every text-like editor through NumberUtils and shows the total with two decimals for
	 * code 129 and none otherwise, so integer values 3 and 4 show "Totale: 7" and decimals summing
	 * to 3.5 show "Totale: 3.50".
	 */
	private void setAmount(){
		try{
			String txtStrVal = "";
			StringBuilder currency = new StringBuilder();
			currency.setLength(0);
			
			// Set label
			if (mCurrentQuestion.getTipo() == 129){
				currency.append("Totale: ");
			}else{
				currency.append("Totale: ");
			}

			// Format mask
			DecimalFormat decimalFormat = null;

			if (mCurrentQuestion.getTipo() == 129){
				decimalFormat = new DecimalFormat("0.00");
			}else{
				// The "0" pattern rounds any fractional sum to a whole number for display.
				decimalFormat = new DecimalFormat("0");
			}

			// Calculate a list
			double sum = 0;

			int listSize = mListOfTxt.size();

			for (int i = 0; i < listSize; i++) {
				txtStrVal = mListOfTxt.get(i).getText().toString();
				sum += NumberUtils.convertStringToDouble(txtStrVal);
			}

			// Display the sum
			currency.append(decimalFormat.format(sum));
			mTxtSum.setText(currency);

		}catch (Exception e) {
			Logger.e(e);
		}
		
	}


}
