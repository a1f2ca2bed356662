/*
 * Lets the user capture a drawing in a separate form and keeps the image file path as the
 * question's answer. onAddComponents restores any saved path and shows either a preview or the
 * draw button. Tapping either one calls captureDraw, which opens the capture form with request
 * code 434. setDataFromActivityResult then takes the new path for that code and refreshes the
 * preview. The path is always returned as the answer value, while the extra value and summary row
 * appear only when isValidSignature is set, which happens only after the image file was opened and
 * decoded without an exception.
 */
package com.belsaro.mdc.android.gui.panel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRow;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRowGenerator;
import com.belsaro.mdc.android.gui.FrmDrawAndSignatureCapture;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;

import java.io.FileInputStream;
import java.util.ArrayList;

public class PanelQuestionAnswerDraw extends PanelQuestion
{
	
	private ImageButton btnDraw = null;
	private ImageView imgPreview = null;
	/**
	 * An empty string means no drawing yet; the same value is the answer and is sent to the
	 * capture form so it can start from the existing image.
	 */
	private String drawFilePath = "";
	/**
	 * Set to true only in the branches where the path is non-empty and loading did not throw; it
	 * gates getCurrentAnswerExtValue and getCurrentAnswerSummaryValue.
	 */
	private boolean isValidSignature = false;

	public PanelQuestionAnswerDraw(FrmMdcApp frmMdcApp, LayoutInflater mInflater, Question currentQuestion)
	{
		super(frmMdcApp, mInflater, currentQuestion);
		drawFilePath = "";
		isValidSignature = false;
	}

	@SuppressLint({ "InflateParams" })
	@Override
	public PanelQuestionComponent onAddComponents()
	{
		// A saved answer overrides the path before the views are built, so the preview below
		// reflects stored data.
		if (mCurrentQuestion.getAnswer() != null)
			drawFilePath = mCurrentQuestion.getAnswer().getVal();
		// Carica il layout della sezione
		LinearLayout llMain = (LinearLayout) mInflater.inflate(R.layout.panel_question_draw, null);
		btnDraw = (ImageButton) llMain.findViewById(R.id.btnDraw);
		btnDraw.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				captureDraw();
			}
		});
		imgPreview = (ImageView) llMain.findViewById(R.id.imgDrawPreview);
		// FIT_CENTER is used while no image is loaded; a successful load switches to FIT_XY.
		imgPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The preview also opens the capture form, so tapping a finished drawing lets the user
		// redraw it.
		imgPreview.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				captureDraw();
			}
		});
		if (drawFilePath.length() > 0)
		{
			try
			{
				FileInputStream fs = new FileInputStream(drawFilePath);
				Bitmap b = BitmapFactory.decodeStream(fs);
				fs.close();
				imgPreview.setImageBitmap(b);
				imgPreview.setScaleType(ImageView.ScaleType.FIT_XY);
				imgPreview.setVisibility(View.VISIBLE);
				btnDraw.setVisibility(View.GONE);
				isValidSignature = true;
			}
			catch (Exception e)
			{
				// If the load fails, the flag stays false and neither visibility is changed here.
				Logger.e(e);
			}
		}
		else
		{
			imgPreview.setVisibility(View.GONE);
			btnDraw.setVisibility(View.VISIBLE);
		}
		return new PanelQuestionComponent(llMain, false, false);
	}

	/**
	 * Only request code 434, the code sent by captureDraw, is handled, and only with non-null
	 * data; resultCode is not checked and true is always returned.
	 */
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Verifichiamo l'identificazione della richiesta
		if (requestCode == 434)
			if (data != null)
			{
				// The flag is cleared first, so a failed or empty result leaves the drawing not
				// valid even if an earlier one was.
				isValidSignature = false;
				drawFilePath = data.getExtras().getString("signatureImagFilePath");
				// Verifica firma
				try
				{
					if (drawFilePath.length() > 0)
					{
						FileInputStream fs = new FileInputStream(drawFilePath);
						Bitmap b = BitmapFactory.decodeStream(fs);
						fs.close();
						imgPreview.setImageBitmap(b);
						imgPreview.setScaleType(ImageView.ScaleType.FIT_XY);
						imgPreview.setVisibility(View.VISIBLE);
						btnDraw.setVisibility(View.GONE);
						isValidSignature = true;
					}
					else
					{
						// An empty returned path goes back to showing only the draw button.
						imgPreview.setVisibility(View.GONE);
						btnDraw.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e)
				{
					Logger.e(e);
				}
			}
		return true;
	}
	
	
	/**
	 * The path is returned even when isValidSignature is false.
	 */
	@Override
	public String getCurrentAnswerValue()
	{
		return drawFilePath;
	}
	
	/**
	 * When the drawing is valid, a single entry is added that carries the file path.
	 */
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String currentAnswerValue)
	{
		// Predispone un nuovo array
		ArrayList<AnswerExt> arrayAnswerExt = new ArrayList<AnswerExt>();
		// Se è una firma valida, aggiungo il valore della firma all'interno della lista di AnswerExt
		// In questo modo, dentro il valore di riposta ci scrivo il nome del file
		if(isValidSignature)
			arrayAnswerExt.add(new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, 1, "", drawFilePath, "", "", "","","","", "","",""));
		return arrayAnswerExt;
	}

	
	@Override
	public ArrayList<SummaryRow> getCurrentAnswerSummaryValue()
	{

		// Predispone un nuovo array
		ArrayList<SummaryRow> arrayRow = new ArrayList<SummaryRow>();
		String fileName = "";
		if (isValidSignature)
		{
			try
			{
				fileName = drawFilePath;
			}
			catch (Exception e)
			{
			}
			// Se nome non vuoto, aggiunge la risposta
			if (fileName.length() > 0)
			{
				// At most one summary row is produced, holding the file path.
				SummaryRowGenerator summaryRowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
				// Aggiunge la riga
				summaryRowGenerator.setVal1(fileName);
				summaryRowGenerator.addRow();
				arrayRow.add(summaryRowGenerator.getSummaryRow());
			}
		}
		return arrayRow;
	}

	
	/**
	 * No check is made that a drawing exists.
	 */
	@Override
	public boolean onValidate()
	{
		return true;
	}

	
	/**
	 * Builds the image name prefix from the question ids and the current group id. For example,
	 * idq 5, idd 2 and idgr 7 give "5-2-7".
	 */
	private void captureDraw()
	{	
		// Prepara il prefisso dell'immagine: <idq>-<idd>-<idgr>
		String imageName = mCurrentQuestion.getIdq() + "-" + mCurrentQuestion.getIdd() +"-"+ AppDataCollection.getInstance().getCurrentIdgr();
		// Completa i dati di richiesta
		Bundle returnValues = new Bundle();
		returnValues.putString("signatureImageNamePrefix", imageName);
		returnValues.putString("signatureImagFilePath", drawFilePath);
		returnValues.putInt("drawType", 1);
		// Testo di sfondo della lavagna
		String txtBackground = mFrmMdcApp.getSignatureBackgroundText();
		returnValues.putString("txtBackground",txtBackground);
		// Apre FrmDrawAndSignatureCapture, interna alla stessa applicazione
		mFrmMdcApp.showForm(FrmDrawAndSignatureCapture.class, 434, returnValues, true, false);	
	}

}
