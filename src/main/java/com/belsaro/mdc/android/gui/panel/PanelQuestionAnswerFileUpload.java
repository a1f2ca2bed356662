/*
 * Lets the user pick a file from a chooser dialog and uses its absolute path as the answer.
 * onAddComponents clears the selection, then restores a saved path only if it is non-empty and the
 * file still exists. It wires the choose button to open the dialog and the cancel image to clear
 * the selection. The selection is held in selectedFileName plus fileDone, which resetSelectedFile
 * and setSelectedFile update together. The answer value, the extra list and the summary all read
 * these fields and return empty output when no file is chosen.
 */
package com.belsaro.mdc.android.gui.panel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRow;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRowGenerator;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.FileChooserDialog;
import com.belsaro.mdc.android.gui.dialog.callback.FileChooserDialogCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;

import java.io.File;
import java.util.ArrayList;

public class PanelQuestionAnswerFileUpload extends PanelQuestion
{

	private ImageButton btnChooseFile = null;
	private ImageView imgCancel = null;
	/**
	 * Stays null until onAddComponents looks it up, which is why resetSelectedFile checks it.
	 */
	private TextView txtChoseFile = null;
	
	private String selectedFileName = "";
	/**
	 * True only after a file is chosen through the dialog or a saved file is found on disk; while
	 * false, every answer getter returns empty.
	 */
	private boolean fileDone = false;
	
	private static final String PHOTO_SUB_FOLDER_NAME = "camera";

	public PanelQuestionAnswerFileUpload(FrmMdcApp frmMdcApp, LayoutInflater mInflater, Question currentQuestion)
	{
		super(frmMdcApp, mInflater, currentQuestion);
	}

	@Override
	public PanelQuestionComponent onAddComponents()
	{
		// Clearing first means a rebuilt panel starts from the stored answer rather than a
		// leftover selection. On the first call the label is still null and is left alone.
		resetSelectedFile();
		if (mCurrentQuestion.getAnswer() != null)
		{
			String answerVal = mCurrentQuestion.getAnswer().getVal();
			// A saved path whose file no longer exists is dropped, so the answer becomes an empty
			// string.
			if(answerVal.length() > 0 && new File(answerVal).exists())
			{
				selectedFileName = answerVal;
				fileDone = true;
			}
		}	
		// Carica il layout della sezione
		@SuppressLint("InflateParams") LinearLayout llMain = (LinearLayout) mInflater.inflate(R.layout.panel_question_fileupload, null);
		btnChooseFile = (ImageButton) llMain.findViewById(R.id.btnChooseFile);
		imgCancel = (ImageView) llMain.findViewById(R.id.imgCancel);
		txtChoseFile = (TextView) llMain.findViewById(R.id.txtChooseFile);
		btnChooseFile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				chooseFileClick();
			}
		});
		imgCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resetSelectedFile();
			}
		});
		// A restored selection shows the bare path, while setSelectedFile shows a bold caption
		// above the path.
		if(fileDone)
			txtChoseFile.setText(selectedFileName);
		return new PanelQuestionComponent(llMain, false, false);
	}

	@Override
	public String getCurrentAnswerValue()
	{
		if(fileDone)
			return selectedFileName;
		else
			return "";
	}
	
	// Aggiunge il NOME COMPLETO del file selezionato negli extra
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String currentAnswerValue)
	{
		// Predispone un nuovo array
		ArrayList<AnswerExt> arrayAnswerExt = new ArrayList<AnswerExt>();
		// Aggiunge il valore SOLO SE file selezionato
		if (fileDone)
			arrayAnswerExt.add(new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, 1, "", selectedFileName, "", "", "", "", "", "", "", "", ""));
		// The list holds one entry with the path when a file is chosen and is empty otherwise.
		return arrayAnswerExt;
	}
	
	@Override
	public ArrayList<SummaryRow> getCurrentAnswerSummaryValue()
	{
		// Predispone un nuovo array
		ArrayList<SummaryRow> arrayRow = new ArrayList<SummaryRow>();
		// Aggiunge il valore SOLO SE file selezionato
		if(fileDone)
		{
			String result = selectedFileName;
			// A row is added only for a non-empty path, so at most one summary row is produced.
			if (result.length() > 0)
			{
				SummaryRowGenerator summaryRowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
				// Aggiunge la riga
				summaryRowGenerator.setVal1(result);
				summaryRowGenerator.addRow();
				arrayRow.add(summaryRowGenerator.getSummaryRow());
			}
		}
		return arrayRow;
	}

	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The chooser reports its result through a callback, so there is no activity result to
		// read here.
		return true;
	}

	@Override
	public boolean onValidate()
	{
		return true;
	}
	
	/**
	 * Opens the chooser. Picking a file stores its absolute path, and picking a directory returns
	 * false without changing the selection.
	 */
	private void chooseFileClick()
	{
		FileChooserDialog fs = new FileChooserDialog(mFrmMdcApp);
		// Imposta il listener dell'evento di selezione
		fs.setFileChooserListener(new FileChooserDialogCallback()
		{
			@Override
			public boolean onFileSelected(File selectedFile)
			{
				// Imposta il file selezionato
				setSelectedFile(selectedFile.getAbsolutePath());
				return true;
			}
			
			@Override
			public boolean onDirectorySelected(File selectedDirectory)
			{
				return false;
			}
		});
		// Visualizza il file chooser
		fs.show();
	}
	
	
	/**
	 * Resets both fields together so fileDone never stays true with an empty name. The null check
	 * covers the call at the start of onAddComponents, which runs before the label exists.
	 */
	private void resetSelectedFile()
	{
		fileDone = false;
		selectedFileName = "";
		if(txtChoseFile != null)
			txtChoseFile.setText("");
	}
	
	/**
	 * This relies on txtChoseFile being set, which holds because the chooser is only reachable
	 * from the button wired in onAddComponents.
	 */
	private void setSelectedFile(String selectedFilePath)
	{
		fileDone = true;
		selectedFileName = selectedFilePath;
		// The label shows the localized "selected file" caption in bold, then a line break, then
		// the full path.
		txtChoseFile.setText(Html.fromHtml("<b>" + mFrmMdcApp.getResources().getString(R.string.lblSelectedFile) + ":</b><br/>" + selectedFilePath));
	}
	
}
