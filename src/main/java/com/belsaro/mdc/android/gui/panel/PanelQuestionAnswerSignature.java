/*
 * Stores one signature image path as a question's answer and shows it as a preview. On build, a
 * stored answer with three "|"-separated fields supplies the path in its last field; the image is
 * then loaded, or else the sign button is shown and capture may start at once. Capture opens
 * FrmDrawAndSignatureCapture with request code 434, and the result returns through
 * setDataFromActivityResult, which reloads the preview. isValidSignature, set only after a
 * successful load, decides whether an AnswerExt and a summary row are produced.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.gui.FrmDrawAndSignatureCapture;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;

import java.io.FileInputStream;
import java.util.ArrayList;

public class PanelQuestionAnswerSignature extends PanelQuestion {

	private ImageButton btnSign = null;
	private ImageView imgPreview = null;
	
	private String signFileName = "";
	private boolean isValidSignature = false;
	
	public PanelQuestionAnswerSignature(FrmMdcApp mdcApp, LayoutInflater inflater, Question question) {
		super(mdcApp, inflater, question);
		
		signFileName = "";
		isValidSignature = false;
	}

	@Override
	public PanelQuestionComponent onAddComponents() {
		
		if (mCurrentQuestion.getAnswer()!=null) {
			String val = mCurrentQuestion.getAnswer().getVal();
			StringTokenizerUtils stringTokenizerUtils = new StringTokenizerUtils(val, "|");
			// Only a value shaped like the one getCurrentAnswerValue writes (" | |path") is read;
			// any other shape leaves signFileName empty.
			if (stringTokenizerUtils.size() == 3) {
				signFileName = stringTokenizerUtils.getString(3);
			}

		}
		
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(40);
		
		LinearLayout panelContent = (LinearLayout) mInflater.inflate(R.layout.panel_question_signature, null);

		btnSign = (ImageButton) panelContent.findViewById(R.id.btnSign);
		
		btnSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				captureSign();
			}
		});
		
		imgPreview = (ImageView) panelContent.findViewById(R.id.imgSignPreview);
		imgPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);

		imgPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				captureSign();
			}
		});
		
		if (signFileName.length()>0) {
			
			try {
				
				// If the file cannot be read or decoded, the error is logged and isValidSignature
				// stays false.
				FileInputStream photoInputStream = new FileInputStream( signFileName );
				Bitmap signBitmap = BitmapFactory.decodeStream(photoInputStream);
				photoInputStream.close();
				
				imgPreview.setImageBitmap(signBitmap);
				imgPreview.setScaleType(ImageView.ScaleType.FIT_XY);
				imgPreview.setVisibility(View.VISIBLE);
				
				btnSign.setVisibility(View.GONE);
				
				isValidSignature = true;
				
			} catch (Exception e) {
				Logger.e(e);
			}
			
		}else {
			
			imgPreview.setVisibility(View.GONE);
			btnSign.setVisibility(View.VISIBLE);
			
			// Autostart fires only when no signature path was stored.
			if (mCurrentQuestion.isAcquireAutostart()) {
				captureSign();
			}
		}

		PanelQuestionComponent pCmpt = new PanelQuestionComponent(panelContent, false, false);
		return pCmpt;
	}

	
	@Override
	public boolean onValidate(){
		return true;
	}


	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {

		// 434 is the request code captureSign passes to showForm. A null result leaves the
		// previous state in place and returns it.
		if (requestCode==434) {
			if (data!=null) {
				
				// Cleared first, so a failed reload reports the signature as invalid.
				isValidSignature = false;
				
				signFileName = data.getExtras().getString("signatureImagFilePath");
				
				try {
			
					// An empty path returned by the form brings back the sign button instead of a
					// preview.
					if (signFileName.length()>0) {
				
					
						FileInputStream photoInputStream = new FileInputStream( signFileName );
						Bitmap signBitmap = BitmapFactory.decodeStream(photoInputStream);
						photoInputStream.close();
						
						imgPreview.setImageBitmap(signBitmap);
						imgPreview.setScaleType(ImageView.ScaleType.FIT_XY);
						imgPreview.setVisibility(View.VISIBLE);
						
						btnSign.setVisibility(View.GONE);
						
						isValidSignature = true;
						
					}else {
						
						imgPreview.setVisibility(View.GONE);
						btnSign.setVisibility(View.VISIBLE);
					}
					
				} catch (Exception e) {
					Logger.e(e);
				}
				
			}
		}
		return isValidSignature;
		
	}
	
	@Override
	public String getCurrentAnswerValue() {
		// the signature file path is the third "|"-separated field
		String signedFieldDelimitedString = " | |" + signFileName;
		return signedFieldDelimitedString;
	}
	
	
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String currentAnswerValue) {

		ArrayList<AnswerExt> arrayExt = new ArrayList<AnswerExt>();
	
		// Only a signature that loaded successfully is exported, as a single AnswerExt numbered 1.
		if (isValidSignature) {
			arrayExt.add(new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(),0, 1, "",
					signFileName, "", "", "", "", "", "", "", "", ""));
		}
		
		return arrayExt;
	}
	
	
	@Override
	public ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		ArrayList<AppDataCollectionSummary.SummaryRow> summaryParts = new ArrayList<AppDataCollectionSummary.SummaryRow>();
		
		if (isValidSignature) {
			
			String absoluteFileName = "";
			
			try {
				absoluteFileName = signFileName;
			} catch (Exception e) {
			}
			
			Logger.d("absoluteFileName : " +absoluteFileName);
			
			// An empty path produces no summary rows at all.
			if (absoluteFileName.length()>0) {
				AppDataCollectionSummary.SummaryRowGenerator generator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion,mCurrentQuestion.isHeaderOmittedInSummary());
				generator.setVal1(absoluteFileName);
				generator.addRow();
				summaryParts.add(generator.getSummaryRow());
			} 	
		}

		return summaryParts;
	}
	
	
	private void captureSign() {
		
		// Uses the same idq-idd-idgr prefix as the photo file names, passed as the prefix for the
		// signature image name.
		String outletId = String.valueOf( mCurrentQuestion.getIdq()) + "-" + String.valueOf(mCurrentQuestion.getIdd()) +"-"+ AppDataCollection.getInstance().getCurrentIdgr();

		Bundle params = new Bundle();
		params.putString("signatureImageNamePrefix", outletId);
		// Sends the current path, which is empty when nothing has been captured yet.
		params.putString("signatureImagFilePath", signFileName);
		params.putInt("drawType", 2);
		params.putString("txtBackground", mFrmMdcApp.getSignatureBackgroundText());
		mFrmMdcApp.showForm(FrmDrawAndSignatureCapture.class, 434, params, true, false);
		
	}

}
