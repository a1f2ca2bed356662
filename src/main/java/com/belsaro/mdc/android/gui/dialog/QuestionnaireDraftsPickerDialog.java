/*
 * Lists the saved drafts of the questionnaire given by idq in a single-choice dialog and passes
 * the chosen draft to the callback. show loads the drafts into mDrafts and builds one label per
 * draft from its description and formatted timestamp. The picked item's position indexes back into
 * mDrafts in onBtnOkClick. With no drafts, the dialog shows a not-found message instead of items.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.dialog.OnDialogSingleChoice;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.callback.QuestionnaireDraftsPickerDialogCallback;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.QuestionnaireDraft;

import java.util.ArrayList;

public class QuestionnaireDraftsPickerDialog {

	private QuestionnaireDraftsPickerDialogCallback listener = null;
	private Context context = null;
	private int idq = 0;
	/**
	 * Filled by show; selection positions index into it, so it must keep the same order as the
	 * labels built from it.
	 */
	private ArrayList<QuestionnaireDraft> mDrafts = null;
	
	public QuestionnaireDraftsPickerDialog(Context context, int idq, QuestionnaireDraftsPickerDialogCallback listener){
		super();
		this.context = context;
		this.idq = idq;
		this.listener = listener;
	}
	
	public void show(){

		try {
			final CustomDialogBuilder b = new CustomDialogBuilder(context);
			b.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			b.setTitle(context.getString(R.string.lblTitleSelectDraftDialog));
			b.setCancelable(true);
			
			// Get the drafs
			mDrafts = getDrafts();
			boolean drafsAvailable = mDrafts != null;
			// Both conditions must hold; an empty list takes the not-found message branch.
			drafsAvailable = drafsAvailable & mDrafts.size() > 0;

			if (drafsAvailable){
				
				CharSequence[] modelAddressList = new CharSequence[mDrafts.size()];
			    // Label i is built from draft i, so the item position maps straight back to the
			    // draft.
			    for (int i=0; i<modelAddressList.length; i++){
			    	String sDateTime = getFormattedDateTimeFromTs(mDrafts.get(i).getDatetime());			    	
			    	modelAddressList[i] = mDrafts.get(i).getDescrizione()+"\n"+sDateTime;
			    }

				b.setItems(modelAddressList, 0, new OnDialogSingleChoice() {
					@Override
					public void onSelection(CustomDialog dialog, int position, CharSequence label) {
						onBtnOkClick(position);	
					}
				});
				
				b.setNegativeButton(R.string.cancel, null);

			}else{
				b.setContent(context.getResources().getString(R.string.msgNoDraftFound));
			}
			
			b.setPositiveButton(context.getString(R.string.ok), null);
			b.show();

		} catch (Exception e) {
			Logger.e(e);
		}
		
	}


    /**
     * On a DAO failure it logs the error and returns an empty list, which makes show display the
     * not-found message.
     */
    private ArrayList<QuestionnaireDraft> getDrafts(){
        ArrayList<QuestionnaireDraft> drafts = new ArrayList<QuestionnaireDraft>();
    	try {
    		drafts = (ArrayList<QuestionnaireDraft>) AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts().getDraftsOfQuestionnaire(idq);
		} catch (Exception e) {
			Logger.e(e);
		}
    	return drafts;
    }


    /**
     * Reads chars 0-3 as year, 4-5 month, 6-7 day, 8-9 hour and 10-11 minute, and prints them as
     * day/month/year - hour:minute; anything past index 11 is ignored, and strings shorter than 14
     * chars give "".
     */
    private String getFormattedDateTimeFromTs(String ts){
		String result = "";    	
    	if (ts.length() >= 14){
        	String year = ts.substring(0,4); 
        	String month = ts.substring(4, 6);				    	
        	String day = ts.substring(6, 8);
        	String hour = ts.substring(8, 10);
        	String minuts = ts.substring(10, 12);
    		result = day + "/" + month + "/" + year + " - " + hour + ":" + minuts;
    	}
    	return result;
    }
    
    
	/**
	 * Reports the draft at the picked position; nothing happens without a listener.
	 */
	private void onBtnOkClick(int pos){
		if (listener != null){
			listener.onDraftSelected(mDrafts.get(pos));
		}		
	}


}
