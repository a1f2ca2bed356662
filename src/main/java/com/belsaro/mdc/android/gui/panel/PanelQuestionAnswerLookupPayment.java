/*
 * Shows one lookup-table record as a payable item and collects its payment through the Setefi mPOS
 * app. onAddComponents searches the main lookup table, falling back to the alternative table. When
 * the table definition forbids several answers on one record, it drops records already used by
 * other answers. It keeps only the first result in mTg and builds its row through
 * addOneRecordList. The row's button calls makePayment, which starts the external payment
 * activity; the outcome comes back through setDataFromActivityResult and is parsed into smp.
 * getCurrentAnswerValue, onValidate and the summary and extra-data methods read that result code,
 * where 190 means the payment is done.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.advancedfeatures.payment.setefipos.v2.MdcSetefiMPos;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.callback.PanelLookupButtonCallback;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.store.dao.DAOTabGen;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PanelQuestionAnswerLookupPayment extends PanelQuestion implements View.OnClickListener {
	
	/**
	 * Container into which addOneRecordList places the single payment row.
	 */
	private LinearLayout listLayoutResult;
	private ImageButton btnPayment;
	/**
	 * Assigned only in addOneRecordList; setDataFromActivityResult writes to it, so the row must
	 * have been built first.
	 */
	private TextView txtItemValue;

	
	// Payment
	private double totalAmount = 0;
	/**
	 * Amount with two decimals for display, e.g. 12.5 becomes "12.50"; used in the row text and in
	 * the summary.
	 */
	private String sTotalAmount = "";
	/**
	 * Holds the outcome of the current payment attempt; makePayment replaces it with a new
	 * instance, so results of an earlier attempt are dropped.
	 */
	private MdcSetefiMPos smp;
	/**
	 * First record found by the lookup search; stays null when nothing is found or the search
	 * throws.
	 */
	private TabGen mTg;
	/**
	 * Definition of the table mTg came from; switched to the alternative table only when the
	 * fallback search returns records.
	 */
	private TabGenDef mTgDef;
	
	public PanelQuestionAnswerLookupPayment(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question question) {
		super(frmMdcApp, inflater, question);
		// Created up front so getCurrentAnswerValue and the other readers have an object to query
		// before any payment starts.
		smp = new MdcSetefiMPos(frmMdcApp);
	}

	
	@Override
	public PanelQuestionComponent onAddComponents() {
        // Inflate the layout for this fragment
        LinearLayout 	paymentLayout = (LinearLayout) mInflater.inflate( R.layout.panel_question_lookup_payment, null);		
        listLayoutResult = (LinearLayout)paymentLayout.findViewById(R.id.listLayoutResult);
        listLayoutResult.setVisibility(View.VISIBLE);
        
		// Tabgen search
		String tableName = mCurrentQuestion.getLookupTableName();
		String alternativeTableName = mCurrentQuestion.getLookupAlternativeTableName();
		// Filter value from an earlier lookup answer; an empty string means the search is not
		// filtered.
		String referenceValue = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
		int searchField = mCurrentQuestion.getLookupSearchFieldIndex();
		int orderField = mCurrentQuestion.getLookupOrderFieldIndex();
		DAOTabGen.SearchOrderType orderType = (mCurrentQuestion.getLookupOrderType() == Question.LookupOrderType.ASC)? 
				DAOTabGen.SearchOrderType.ASC: 
				DAOTabGen.SearchOrderType.DESC;
		
		// Cleared so a rebuilt panel does not keep the record or definition from a previous build
		// if the search fails.
		mTgDef = null;
		mTg = null;
		try {
			// Search main table name
			mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(tableName);
			ArrayList<TabGen> alResults = null;
			// Both the filtered and the unfiltered search return at most 300 records.
			if (referenceValue.length() > 0){
				// Search the record by reference value
				alResults = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
						tableName, referenceValue, searchField, "", orderField, orderType, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
			} else {
				// Reference value is empty, get all the records
				alResults = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
						tableName, searchField, "", orderField, orderType, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
			}
			// Fallback order: a filtered search of the alternative table when a reference value
			// exists, then an unfiltered one when there is no reference value or the filtered
			// search found nothing. For example, reference "A1" with no hit in either table ends
			// with the full alternative list.
			if (alResults.size() == 0 && alternativeTableName.length() > 0){
				// Main table name found no result. Search alternative table
				if (referenceValue.length() > 0){
					alResults = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
							alternativeTableName, referenceValue, searchField, "", orderField, orderType, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				} 
				if (referenceValue.length() == 0 || alResults.size() == 0){
					alResults = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
							alternativeTableName, searchField, "", orderField, orderType, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				}
				// Check if record found in alternative table
				if (alResults.size() > 0){
					// mTgDef follows the records to the alternative table only when that table
					// returned some; otherwise the main definition stays.
					mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(alternativeTableName);
				}
			}
			
			// ---------------------------------------------------
			// Remove items from list
			// ---------------------------------------------------
			ArrayList<String> currentAnswers = new ArrayList<String>(alResults.size());
			// Load the tokens of the current answer if the reference value is unchanged
			if (mCurrentQuestion.getLastRefereceValueUsed() == null ||
				referenceValue.equalsIgnoreCase(mCurrentQuestion.getLastRefereceValueUsed())){
				// Load current answer in the list
				if ( mCurrentQuestion.getAnswer() != null &&
					 mCurrentQuestion.getAnswer() != null){
					// Get the answer
					String sAnswer = mCurrentQuestion.getAnswer().getVal();					
					// The stored answer holds tokens separated by "|", each becoming one entry of
					// currentAnswers.
					StringTokenizerUtils st = new StringTokenizerUtils(sAnswer, "|");
					while (st.hasMoreElements()) {
						currentAnswers.add(st.nextString());
					}
				}
			}
			// Check if the user can select multiple records or not
			if (mTgDef != null && mTgDef.isNotAcceptMultiAnswerAtSameRecord()){
				// Get the list of tabgen keys to be excluded
				currentAnswers = AppDataCollection.getInstance().
								 getTabgenKeyInAnswerOfQuestion(mCurrentQuestion);
				// Remove the excluded TabGen records
				Iterator<TabGen> iterator = alResults.listIterator();
				while (iterator.hasNext()){
					// Drops records whose key already appears in an answer; removing through the
					// iterator avoids the ConcurrentModificationException a direct list removal
					// would raise inside this loop.
					if (currentAnswers.contains(iterator.next().getKey())){
						iterator.remove();
					}
				}
			}
			
			
			// ---------------------------------------------------
			// Add the result to the panelLookupResult
			// ---------------------------------------------------
			int size = alResults.size();
			// Only one record can be paid per panel, so extra results are announced with a toast
			// and then ignored.
			if (size > 1){
				mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgPosPaymentLookupOnlyFirstRecord));
			}
			if (size > 0){
				mTg = alResults.get(0);
				// Called only when a record exists, because addOneRecordList dereferences mTg.
				addOneRecordList(listLayoutResult);
			}
		} catch (Exception e) {
			// Any search failure is logged and the panel is still returned, with an empty result
			// list and possibly a null mTg.
			Logger.e(e);
		}
        // Build PanelQuestionComponent to be returned
        PanelQuestionComponent component = new PanelQuestionComponent(paymentLayout, false, false );
        return component;	
	}

	
	@Override
	public boolean onValidate() {
		boolean validated = true;

		// Check the response (190 = payment done)
		if (mCurrentQuestion.isPaymentRequiredOk() && 
			NumberUtils.convertStringToInteger(getCurrentAnswerValue()) != 190 ) {
			mFrmMdcApp.showDialog( mFrmMdcApp.getString(R.string.msgPosPaymentOkRequired), mFrmMdcApp.getString(R.string.ok) );
			validated = false;
		}
		
		
		return validated; 
	}
	
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		
		boolean showNext = false;
		
		// Setefi payment completed
		if (requestCode == MdcSetefiMPos.SETEFI_REQUEST_CODE) {
			// Process results
			Bundle bundle = data.getExtras();
			// Loads the result code and extra data into smp, which getCurrentAnswerValue and
			// getCurrentAnswerExtValue read afterwards.
			smp.parseActivityResul(bundle);
			// Show payment result
			String paymentResult = "";
			// Rebuilds the row text in the same format as addOneRecordList: the record's first
			// value, a line break, then the status and amount.
			String previousVal01 = mTg.getVal01();
			if (smp.getPaymentResultCode() == 190) {
				paymentResult = previousVal01 + "<br/>" + mFrmMdcApp.getString(R.string.msgPosPaymentDone)+ " "+ sTotalAmount;
			} else {
				paymentResult = previousVal01 + "<br/>" + mFrmMdcApp.getString(R.string.msgPosPaymentToDo)+ " " + sTotalAmount;
			} 
			// Html.fromHtml turns the "<br/>" into a line break.
			txtItemValue.setText(Html.fromHtml(paymentResult));
			// Check payment result 
			if (smp.getPaymentResultCode() == 190) {
				showNext = true;
			} else {
				mFrmMdcApp.showDialog( mFrmMdcApp.getString(R.string.msgPosPaymentTransactionAborted), mFrmMdcApp.getString(R.string.ok) );
			}
		
		} 
		// True only for result code 190; other codes show the abort dialog, and other request
		// codes leave the panel untouched, both returning false.
		return showNext;
	}	
	
	@Override
	public String getCurrentAnswerValue() {
		String answerValue = "";
		if (mCurrentQuestion.getAnswer() != null){
			// Starts from the saved answer value, or an empty string when there is none.
			answerValue = mCurrentQuestion.getAnswer().getVal();
		}
		// Get answer value
		if (smp.getPaymentResultCode() == 190) {
			// A successful result in smp overrides the saved value, so the answer reads "190" as
			// soon as payment succeeds.
			answerValue = String.valueOf(smp.getPaymentResultCode());
		} 
		return answerValue;
	}
	
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String answerValue) {
		
		ArrayList<AnswerExt> saveExtraData = new ArrayList<AnswerExt>();
		
		// Get extra payment data
		HashMap<String, String> mapPaymentData = smp.getPaymentResultExtrasList();
		if (mTg != null &&
			mapPaymentData != null){
			int i = 0;
			// Positions start at 1 and follow HashMap iteration order, which is unspecified, so a
			// position is not bound to a particular key.
			for (String key: mapPaymentData.keySet()){
				i++;  // Progressive position
				String name= key;
				String value = mapPaymentData.get(name);
				// Links each extra to the paid record, e.g. table "PAY" and key "K7" give
				// "|PAY|-|K7|".
				String hiperlink = "|" + mTg.getTabName() + "|-|" + mTg.getKey() + "|";
				AnswerExt ansext = new AnswerExt(
						// Question identification parameters
						mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, i, 
						// AnswerExt parameters
						hiperlink, // Hiperlink
						name,  // Name
						value, // Value
						"", "", "", "", "", "", "", "", 
						mTg
						);
				saveExtraData.add(ansext);
			}
		}
		return saveExtraData;
	}
	
	@Override
	public ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		ArrayList<AppDataCollectionSummary.SummaryRow>  alSummary = new ArrayList<AppDataCollectionSummary.SummaryRow>();
		AppDataCollectionSummary.SummaryRow summaryRow = null;
		if (mTg != null){
			AppDataCollectionSummary.SummaryRowGenerator summaryRowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary() );
			// The table values are added to the summary only when the definition is known.
			if (mTgDef != null){
				summaryRowGenerator.setValTable(mTgDef, mTg);
			}
			// Save values
			if (NumberUtils.convertStringToInteger(getCurrentAnswerValue(), 0) == 190) {
				summaryRowGenerator.setVal1(mFrmMdcApp.getString(R.string.msgPosPaymentTransactionDone));
				// The amount line is added only on success.
				summaryRowGenerator.setVal2(mFrmMdcApp.getString(R.string.msgPosPaymentEuro) + " " + sTotalAmount);
			} else{
				// Show payment result
				summaryRowGenerator.setVal1(mFrmMdcApp.getString(R.string.msgPosPaymentTransactionError));
			}
			// addRow must come before getSummaryRow so the row holds the values set above.
			summaryRowGenerator.addRow();
			summaryRow = summaryRowGenerator.getSummaryRow();
			// Add summary to the summaries list
			alSummary.add(summaryRow);
		}
		return alSummary;
	}	
	
	
	@Override
	public void onClick(View v) {
	}
	
	private void addOneRecordList(LinearLayout listLayout) {
		try{
			// Get saved data
			boolean isAlreadyAnswered = false;
			String sAnswer = "";
			if (mCurrentQuestion.getAnswer() != null){
				isAlreadyAnswered = true;
				sAnswer = mCurrentQuestion.getAnswer().getVal();
				sAnswer=AppDataCollection.replaceLookupSeparatorWithUtilSeparator(sAnswer);
			}
			ArrayList<String> alAnswer = new ArrayList<String>();
			if (isAlreadyAnswered){
				StringTokenizerUtils st = new StringTokenizerUtils(sAnswer, "|");
				while (st.hasMoreElements()) {
					// Get next answer
					String nextString = st.nextString();
					nextString=AppDataCollection.replaceUtilSeparatorWithLookupSeparator(nextString);
					alAnswer.add(nextString);
				}
			}
		
			// Inflate layout
			LinearLayout payment_view = (LinearLayout) mInflater.inflate( R.layout.row_question_payment, null);
			// Get payment button and set listener
			btnPayment = (ImageButton) payment_view.findViewById(R.id.btnPayment);
			// The button rejects a zero or negative totalAmount, which is set from mTg.getAmount()
			// just below, before any click can happen.
			btnPayment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (totalAmount > 0) {
						makePayment();
					} else {
						mFrmMdcApp.showDialog(
								mFrmMdcApp.getString(R.string.msgPosPaymentMustBeGreaterThenZero), mFrmMdcApp.getString(R.string.ok));
					}
				}
			});	
	        
	        // Compute total amount 
			this.totalAmount= mTg.getAmount();
			// "##0.00" always shows at least one integer digit and exactly two decimals, e.g. 0.3
			// becomes "0.30".
			DecimalFormat decimalFormat = new DecimalFormat("##0.00");
			sTotalAmount = decimalFormat.format(totalAmount);
			   
	        // =====================================
	        // Get txtItemValue and set value
	        // =====================================
			txtItemValue = (TextView)payment_view.findViewById(R.id.itemValue);
			// Text with html escape
			
			String val01=mTg.getVal01();
			// Check the response
			String txtItemText=null;
			// Status comes from getCurrentAnswerValue, so a panel rebuilt after a successful
			// payment shows it as done.
			if (NumberUtils.convertStringToInteger(getCurrentAnswerValue(), 0) == 190 ) {
				txtItemText = val01+ "<br/>"+mFrmMdcApp.getString(R.string.msgPosPaymentDone)+" "+ sTotalAmount;
			} else {
				txtItemText = val01+ "<br/>"+mFrmMdcApp.getString(R.string.msgPosPaymentToDo)+" " + sTotalAmount;
			}
		
			txtItemValue.setText(Html.fromHtml(txtItemText));
			
			
	        // Set value for selection and get
			setLookupRow(payment_view, mTgDef, mTg, new PanelLookupButtonCallback() {
				@Override
				public void onClick(TabGenDef tgDef, TabGen tgSelected, int selectionType) {
				}
			});
			// Add the answer row to the layout
			listLayout.addView(payment_view);
		} catch (Exception ex){
			// Errors are logged and the row is not added to the list.
			Logger.e(ex);;
		}
		
	}
	
private	void makePayment(){
	// Check if payment ok is already done
	int previousResultCode = NumberUtils.convertStringToInteger(getCurrentAnswerValue(), 0);
	// Blocks a second charge once the answer already reads 190.
	if ( previousResultCode == 190) {
		mFrmMdcApp.showDialog(
				mFrmMdcApp.getString(R.string.msgPosPaymentAlreadyDone), mFrmMdcApp.getString(R.string.ok));
		return;
	}
	// Init
	smp = new MdcSetefiMPos(mFrmMdcApp);
	
	// Payment
	try {
		if (smp.checkApp() == true) {
			Intent paymentIntent = null;
			double sendamount=0;
			// Compute the amount from the last field with the payment hyperlink
			String amount="";
			// Scans fields 1 to 20 and keeps the value of the last field passing
			// containsHiperlink(i, 6); e.g. if fields 3 and 8 pass, field 8 is sent, and if none
			// pass, 0 is sent. This amount is independent of totalAmount.
			for (int i = 1; i <= 20; i++) {
				if (mTg.containsHiperlink(i, 6)) {
					   amount = mTg.getVal(i);
					   sendamount=NumberUtils.convertStringToDouble(amount);
				}
			}
			// The intent carries the amount to charge; the result arrives in
			// setDataFromActivityResult under SETEFI_REQUEST_CODE.
			paymentIntent = smp.getIntent(sendamount);
			// Call for payment
			mFrmMdcApp.startActivityForResult(paymentIntent, MdcSetefiMPos.SETEFI_REQUEST_CODE);
		} else {
			// When checkApp reports false, no payment activity is started and only a toast is
			// shown.
			mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgPosPaymentSetefiAppNotFound));
		}
	} catch (Exception ex) {
		Logger.e(ex);
	}
}


}
