/*
 * Shows a payment row whose amount comes from an earlier lookup question and collects it through
 * the Setefi mPOS app. onAddComponents computes totalAmount from the question given by
 * getIddOfLookupForPayment, formats it and wires the button to makePayment, which starts the
 * external payment activity. setDataFromActivityResult parses the returned result into smp,
 * updates the text and can move to the next question automatically. getCurrentAnswerValue,
 * onValidate and the summary and extra-data methods then read the result code, where 190 means the
 * payment is done.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.advancedfeatures.payment.setefipos.v2.MdcSetefiMPos;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PanelQuestionAnswerPayment extends PanelQuestion implements View.OnClickListener {
	
	private ImageButton btnPayment;
	/**
	 * Assigned in onAddComponents; setDataFromActivityResult writes to it, so the panel must be
	 * built before a result arrives.
	 */
	private TextView txtItemValue;

	// Payment
	private double totalAmount = 0;
	private String sTotalAmount = "";
	/**
	 * Holds the current payment attempt; makePayment replaces it, dropping earlier results.
	 */
	private MdcSetefiMPos smp;
	
	public PanelQuestionAnswerPayment(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question question) {
		super(frmMdcApp, inflater, question);
		// Created up front so getCurrentAnswerValue can query it before any payment.
		smp = new MdcSetefiMPos(frmMdcApp);
	}

	
	@Override
	public PanelQuestionComponent onAddComponents() {
		// Inflate the layout for this fragment
		LinearLayout paymentLayout = (LinearLayout) mInflater.inflate(R.layout.panel_question_payment, null);
		
		// Get text view and button
		txtItemValue = (TextView) paymentLayout.findViewById(R.id.itemValue);
		btnPayment = (ImageButton) paymentLayout.findViewById(R.id.btnPayment);
		btnPayment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A zero amount, e.g. when no lookup is configured for payment, shows a dialog
				// instead of paying.
				if (totalAmount > 0) {
					makePayment();
				} else {
					mFrmMdcApp.showDialog(
							mFrmMdcApp.getString(R.string.msgPosPaymentMustBeGreaterThenZero), mFrmMdcApp.getString(R.string.ok));
				}
			}
		});	
        
        // Compute total amount: get the amount from the selected lookup
		int iddForPayment = mCurrentQuestion.getIddOfLookupForPayment();	
	
        // An idd of 0 or below leaves totalAmount at 0, which the button then refuses.
        if (iddForPayment > 0){
	        totalAmount = AppDataCollection.getInstance().getComputeValueOfLookupQuestion(iddForPayment, 6);
        }
		DecimalFormat decimalFormat = new DecimalFormat("##0.00");
		// Two-decimal display text, e.g. 7 becomes "7.00"; reused in the result text and the
		// summary.
		sTotalAmount = decimalFormat.format(totalAmount);
		   
        // Check the response (190 = payment done)
		if (NumberUtils.convertStringToInteger(getCurrentAnswerValue(), 0) == 190 ) {
			txtItemValue.setText(mFrmMdcApp.getString(R.string.msgPosPaymentDone)+" "+ sTotalAmount);
		} else {
			txtItemValue.setText(mFrmMdcApp.getString(R.string.msgPosPaymentToDo)+" " + sTotalAmount);
		}
		
		
		
		PanelQuestionComponent panelComponent = new PanelQuestionComponent(paymentLayout, false, false );
        // Return PanelQuestionComponent component
        panelComponent.setShowQuestionText(true);
        return panelComponent;
	}
	
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		
		boolean showNext = false;
		
		// Setefi payment completed
		if (requestCode == MdcSetefiMPos.SETEFI_REQUEST_CODE) {
			// Process results
			Bundle bundle = data.getExtras();
			// Loads the result code and extra data into smp for the answer methods to read.
			smp.parseActivityResul(bundle);
			// Show payment result
			String paymentResult = "";
			if (smp.getPaymentResultCode() == 190) {
				paymentResult = mFrmMdcApp.getString(R.string.msgPosPaymentDone)+ " "+ sTotalAmount;
			} else {
				paymentResult = mFrmMdcApp.getString(R.string.msgPosPaymentToDo)+ " " + sTotalAmount;
			} 
			txtItemValue.setText(paymentResult);
			// Check payment result 
			if (smp.getPaymentResultCode() == 190) {
				showNext = true;
				// Success returns true in any case; it advances on its own only when the question
				// is flagged for auto-next.
				if (mCurrentQuestion.isAutoNext()) {
					mFrmMdcApp.asyncNextUI();
				}
				
			} else {
				mFrmMdcApp.showDialog( mFrmMdcApp.getString(R.string.msgPosPaymentTransactionAborted), mFrmMdcApp.getString(R.string.ok) );
			}
		
		} 
		// False for a failed payment or for any other request code.
		return showNext;
	}	
	
	@Override
	public boolean onValidate() {
		boolean validated = true;

		// Check the response
		if (mCurrentQuestion.isPaymentRequiredOk() && 
			NumberUtils.convertStringToInteger(getCurrentAnswerValue()) != 190 ) {
			mFrmMdcApp.showDialog( mFrmMdcApp.getString(R.string.msgPosPaymentOkRequired), mFrmMdcApp.getString(R.string.ok) );
			validated = false;
		}
		return validated;
	}	

	
	@Override
	public String getCurrentAnswerValue() {
		String answerValue = "";
		if (mCurrentQuestion.getAnswer() != null){
			answerValue = mCurrentQuestion.getAnswer().getVal();
		}
		// Get answer value
		if (smp.getPaymentResultCode() == 190) {
			answerValue = String.valueOf(smp.getPaymentResultCode());
		} 
		return answerValue;
	}
	
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String answerValue) {
		
		ArrayList<AnswerExt> saveExtraData = new ArrayList<AnswerExt>();
		
		// Get extra payment data
		HashMap<String, String> mapPaymentData = smp.getPaymentResultExtrasList();
		if (mapPaymentData != null){
			int i = 0;
			// Positions start at 1 and follow the unspecified HashMap key order.
			for (String key: mapPaymentData.keySet()){
				i++;  // Progressive position
				String name= key;
				String value = mapPaymentData.get(name);
				AnswerExt ansext = new AnswerExt(
						// Question identification parameters
						mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, i, 
						// AnswerExt parameters
						"", // Hiperlink
						name,  // Name
						value, // Value
						"", "", "", "", "", "", "", ""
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
		// Any error is logged and the list is returned, empty if the row was not added yet.
		try{
			AppDataCollectionSummary.SummaryRowGenerator  summaryRowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(
					mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
			// Save values
			if (NumberUtils.convertStringToInteger(getCurrentAnswerValue(), 0) == 190) {
				summaryRowGenerator.setVal1(mFrmMdcApp.getString(R.string.msgPosPaymentTransactionDone));
				// The amount line is added only when the answer reads 190.
				summaryRowGenerator.setVal2(mFrmMdcApp.getString(R.string.msgPosPaymentEuro) + " " + sTotalAmount);
			} else{
					// Show payment result
				summaryRowGenerator.setVal1(mFrmMdcApp.getString(R.string.msgPosPaymentTransactionError));
			}
			
			summaryRowGenerator.addRow();
			summaryRow = summaryRowGenerator.getSummaryRow();
			// Add summary to the summaries list
			alSummary.add(summaryRow);
		} catch (Exception ex) {
			Logger.e(ex);
		}
		return alSummary;
	}
	
	@Override
	public void onClick(View v) {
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
				// Sends totalAmount, the same value the button checked to be above zero.
				paymentIntent = smp.getIntent(totalAmount);
				// Call for payment
				mFrmMdcApp.startActivityForResult(paymentIntent, MdcSetefiMPos.SETEFI_REQUEST_CODE);
			} else {
				mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgPosPaymentSetefiAppNotFound));
			}
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}


}
