package com.belsaro.mdc.android.gui.panel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRow;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRowGenerator;
import com.belsaro.mdc.android.app.AppStatus;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.Question;

import java.util.ArrayList;

/**
 * Closed-answer panel that shows one checkbox (type 1) or one radio button (type 2) per available
 * answer item. The stored value lists the item ids separated by "|".
 */
public class PanelQuestionAnswerClosed extends PanelQuestion implements View.OnClickListener
{

	/**
	 * Only one of these two lists is filled, depending on the question type. Each view's tag holds
	 * the AnswerItem it stands for.
	 */
	private ArrayList<CheckBox> listOfChk = null;
	private ArrayList<RadioButton> listOfRb = null;
	/**
	 * This is the radio button currently taken as selected. Tapping it again clears the selection,
	 * so this field must always match the checked state.
	 */
	private RadioButton lastChecked = null;

	public PanelQuestionAnswerClosed(FrmMdcApp frmMdcApp, LayoutInflater mInflater, Question currentQuestion)
	{
		super(frmMdcApp, mInflater, currentQuestion);
		listOfChk = new ArrayList<CheckBox>();
		listOfRb = new ArrayList<RadioButton>();
	}

	@SuppressLint("InflateParams")
	@Override
	public PanelQuestionComponent onAddComponents()
	{
		// Carica il layout della sezione
		LinearLayout llMain = (LinearLayout) mInflater.inflate(R.layout.panel_question_closed, null);

		// Da stabilire se considerare il valore di default prima della risposta oppure no, dal momento che anche l'altra risposta aperta ha
		// un suo valore di default
		CheckBox chk = null;
		RadioButton rb = null;
		View llRow = null;
		String valdef = mCurrentQuestion.getValdef();
		ArrayList<AnswerItem> answerItems = mCurrentQuestion.getAvailableAnswerItems();
		ArrayList<String> answerRetuned = new ArrayList<String>(answerItems.size());
		// A saved answer takes precedence over the default value. The default is read only when
		// there is no answer at all.
		if (mCurrentQuestion.getAnswer() != null)
		{
			StringTokenizerUtils stk = new StringTokenizerUtils(mCurrentQuestion.getAnswer().getVal(), "|");
			while (stk.hasMoreElements())
			{
				String str = stk.nextString();
				answerRetuned.add(str);
			}
		}
		else
		{
			// An empty default leaves every item unchecked.
			if(valdef.length() > 0)
			{
				StringTokenizerUtils stk = new StringTokenizerUtils(valdef, "|");
				while (stk.hasMoreElements())
					answerRetuned.add(stk.nextString());
			}
		}
		for (int i = 0; i < answerItems.size(); i++)
		{
			// Prende il singolo AnswerItem
			AnswerItem answerItem = answerItems.get(i);

			if (mCurrentQuestion.getTipo() == 1) // CHECKBOX
			{
				llRow = mInflater.inflate(R.layout.row_question_check, null);
				chk = (CheckBox) llRow.findViewById(R.id.itemValue);
				chk.setEnabled(!mCurrentQuestion.isReadOnly());
				chk.setTag(new ViewTag(answerItem));
				chk.setText(Html.fromHtml(answerItem.getDesc()));
				chk.setOnClickListener(this);
				// Mostra selezionato se presente come valore
				if(answerRetuned.contains(String.valueOf(answerItem.getIdi())))
					chk.setChecked(true);
				listOfChk.add(chk);
				llMain.addView(llRow);

			}
			else if (mCurrentQuestion.getTipo() == 2) // RADIOBUTTON
			{
				// Visualizza ogni singolo AnswerItem come riga, gli utilizza aggiungendoli
				llRow = mInflater.inflate(R.layout.row_question_radiobutton, null);
				rb = (RadioButton) llRow.findViewById(R.id.itemValue);
				rb.setEnabled(!mCurrentQuestion.isReadOnly());
				rb.setTag(new ViewTag(answerItem));
				rb.setText(Html.fromHtml(answerItem.getDesc()));
				rb.setOnClickListener(this);
				// Mostra selezionato se presente come valore
				if(answerRetuned.contains(String.valueOf(answerItem.getIdi())))
				{
					rb.setChecked(true);
					// This seeds the radio tracking so a later tap on the preselected button
					// clears it instead of keeping it selected.
					lastChecked = rb;
				}
				listOfRb.add(rb);
				llMain.addView(llRow);
			}
		}	
		return new PanelQuestionComponent(llMain, false, true);
	}
	
	private class ViewTag
	{

		private AnswerItem ai = null;

		public ViewTag(AnswerItem ai)
		{ 
			this.ai = ai; 
		}

		public AnswerItem getAnswerItem()
		{ 
			return ai; 
		}
	}

	/**
	 * Writes one slot per item, in display order. A slot holds the id if the item is checked,
	 * otherwise it is empty. For example, ids 4, 7 and 9 with the first and last checked give
	 * "4||9". With nothing checked, three items give "||". With no items the result is "".
	 */
	@Override
	public String getCurrentAnswerValue()
	{
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		if (mCurrentQuestion.getTipo() == 1) // CHECKBOX
		{
			for (int i = 0; i < listOfChk.size(); i++)
			{
				CheckBox tmpChk = listOfChk.get(i);
				if (tmpChk.isChecked())
				{
					AnswerItem ai = ((ViewTag) tmpChk.getTag()).getAnswerItem();
					// Scrive l'ID
					sb.append(ai.getIdi() + "|");
				}
				else
					// Scrive il carattere | (per ogni checkbox presente nell'array)
					sb.append("|");
			}
		}
		else if (mCurrentQuestion.getTipo() == 2) // RADIOBUTTON
		{
			for (int i = 0; i < listOfRb.size(); i++)
			{
				RadioButton tmpRb = listOfRb.get(i);
				if (tmpRb.isChecked())
				{
					AnswerItem ai = ((ViewTag) tmpRb.getTag()).getAnswerItem();
					// Scrive l'ID
					sb.append(ai.getIdi() + "|");
				}
				else
					// Scrive il carattere | (per ogni radiobutton presente nell'array)
					sb.append("|");
			}
		}
		// Elimina l'ultimo carattere se presente
		if (sb.length() > 0)
		{
			// Estrae la sottostringa, meno ultimo carattere
			String str = sb.toString().substring(0, sb.toString().length() - 1);
			sb.setLength(0);
			sb.append(str);
		}
		return sb.toString();
	}
	
	
	
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String currentAnswerValue)
	{
		// Predispone un nuovo array
		ArrayList<AnswerExt> arrayAnswerExt = new ArrayList<AnswerExt>();
		// Questa tipologia non utilizza gli extra, quindi torna lista vuota
		return arrayAnswerExt;
	}

	
	
	/**
	 * Collects the descriptions of all selected items into a single summary row. That row is
	 * returned only if at least one item is selected.
	 */
	@Override
	public ArrayList<SummaryRow> getCurrentAnswerSummaryValue()
	{

		// Predispone un nuovo array
		ArrayList<SummaryRow> arrayRow = new ArrayList<SummaryRow>();
		boolean itemSelect = false;
		SummaryRowGenerator summaryRowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
		// Solo per i checkbox, andiamo a fare il giro
		if (mCurrentQuestion.getTipo() == 1)
		{
			for (int i = 0; i < listOfChk.size(); i++)
			{
				CheckBox tmpChk = listOfChk.get(i);
				if (tmpChk.isChecked())
				{

					itemSelect = true;

					AnswerItem ai = ((ViewTag) tmpChk.getTag()).getAnswerItem();
					// Aggiunge la riga
					summaryRowGenerator.setVal1(ai.getDesc());
					summaryRowGenerator.addRow();
					
				}
			}
		}
		// Solo per i radiobutton, andiamo a fare il giro
		else if (mCurrentQuestion.getTipo() == 2)
		{
			for (int i = 0; i < listOfRb.size(); i++)
			{
				RadioButton tmpRb = listOfRb.get(i);
				if (tmpRb.isChecked())
				{
					itemSelect = true;

					AnswerItem ai = ((ViewTag) tmpRb.getTag()).getAnswerItem();
					// Aggiunge la riga
					summaryRowGenerator.setVal1(ai.getDesc());
					summaryRowGenerator.addRow();

				}
			}
		}
		// Aggiunge la riga SOLO se almeno un elemento e' stato selezionato
		if(itemSelect)
			arrayRow.add(summaryRowGenerator.getSummaryRow());
		return arrayRow;
	}

	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data)
	{
		return true;
	}

	@Override
	public boolean onValidate()
	{
		return true;
	}

	@Override
	public void onClick(View view)
	{
		// Se il tipo è RADIOBUTTON
		if (mCurrentQuestion.getTipo() == 2)
			if (view instanceof RadioButton)
			{
				RadioButton rb = (RadioButton) view;
				// Verifico se è in corso un'operazione (servizio): in questo caso non permetto di deselezionare il valore
				if(AppStatus.isBusy("PanelQuestionAnswerClosed.onClick"))
				{
					// Se è già quello selezionato, non permetto di rimuovere la spunta
					if(rb == lastChecked)
						return;
					rb.setChecked(false);
					// Ripristina la selezione precedente
					if(lastChecked != null)
						lastChecked.setChecked(true);
				}
				else
				{
					// Solo se l'ultimo scelto è diverso dal corrente, lo rendo diverso
					if (rb != lastChecked)
					{
						// Imposta ora l'objecut come selezionato
						lastChecked = rb;
						// Pulisce gli altri
						for (int i = 0; i < listOfRb.size(); i++)
						{
							RadioButton tmpRb = listOfRb.get(i);
							// Se diverso da quello corrente e' selezionato, deseleziono
							if (tmpRb != rb && tmpRb.isChecked())
							{
								tmpRb.setChecked(false);
								break;
							}
						}
					}
					else
					{
						// Deseleziona l'object
						rb.setChecked(false);
						// Azzera l'element
						lastChecked = null;
					}
					 
					// Gestione del pulsante next di navigazione automatico
					if (mCurrentQuestion.isAutoNext())
					{ 
						mFrmMdcApp.asyncNextUI(); 
					}
				}
			}

	}

	@Override
	public void onSelectAllCheckBox()
	{
		// Se il tipo e' CHECKBOX
		if (mCurrentQuestion.getTipo() == 1)
			for (CheckBox chk : listOfChk)
				chk.setChecked(true);
	}

	@Override
	public void onUnselectAllCheckBoxOrRadioButton()
	{
		// Se il tipo e' CHECKBOX
		if (mCurrentQuestion.getTipo() == 1)
			for (CheckBox chk : listOfChk)
				chk.setChecked(false);
		// Se il tipo e' RADIOBUTTON
		else if (mCurrentQuestion.getTipo() == 2)
		{
			for (RadioButton chk : listOfRb)
				chk.setChecked(false);
			lastChecked = null;
		}
	}

	@Override
	public void onSelectCheckBoxOrRadioButton(String keyOrVal)
	{
		// Se il tipo e' CHECKBOX
		if (mCurrentQuestion.getTipo() == 1)
		{
			for (CheckBox chk : listOfChk)
			{
				AnswerItem answerItem = ((ViewTag) chk.getTag()).getAnswerItem();
				String varReturn = answerItem.getVarreturn();
				if(varReturn.equalsIgnoreCase(keyOrVal))
				{
					chk.setChecked(true);
					// Ritorna
					return;
				}
			}
		}
		// Se il tipo e' RADIOBUTTON
		else if (mCurrentQuestion.getTipo() == 2)
		{
			for (RadioButton rb : listOfRb)
			{
				AnswerItem answerItem = ((ViewTag) rb.getTag()).getAnswerItem();
				String varReturn = answerItem.getVarreturn();
				if(varReturn.equalsIgnoreCase(keyOrVal))
				{
					rb.setChecked(true);
					lastChecked = rb;
				}
				else
				{
					rb.setChecked(false);
					if (rb == lastChecked)
						lastChecked = null;
				}
			}
		}
	}

	/**
	 * Mirrors onSelectCheckBoxOrRadioButton. Checkboxes stop at the first match, while radio
	 * buttons clear every match.
	 */
	@Override
	public void onUnselectCheckBoxOrRadioButton(String keyOrVal)
	{
		// Se il tipo e' CHECKBOX
		if (mCurrentQuestion.getTipo() == 1)
		{
			for (CheckBox chk : listOfChk)
			{
				AnswerItem answerItem = ((ViewTag) chk.getTag()).getAnswerItem();
				String varReturn = answerItem.getVarreturn();
				if(varReturn.equalsIgnoreCase(keyOrVal))
				{
					chk.setChecked(false);
					// Ritorna
					return;
				}
			}
		}
		// Se il tipo e' RADIOBUTTON
		else if (mCurrentQuestion.getTipo() == 2)
		{
			for (RadioButton rb : listOfRb)
			{
				AnswerItem answerItem = ((ViewTag) rb.getTag()).getAnswerItem();
				String varReturn = answerItem.getVarreturn();
				if(varReturn.equalsIgnoreCase(keyOrVal))
				{
					rb.setChecked(false);
					if (rb == lastChecked)
						lastChecked = null;
				}
			}
		}
	}

}
