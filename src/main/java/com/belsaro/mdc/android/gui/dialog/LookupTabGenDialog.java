/*
 * Shows a cancellable dialog that lists the records of one lookup table as radio-button rows, or
 * checkbox rows when multi-select is requested, with an optional search box above them. show()
 * stores the query settings and runs a first search. The search button then searches at once,
 * while typing restarts a TypingSearchThread that calls search(false) on the UI thread after 250
 * ms. search() lets only one refresh be pending at a time and runs refreshData on a handler, which
 * queries DAOTabGen and rebuilds the rows. Clicking a row updates the checked state, and 300 ms
 * later mSelectedHandler dismisses the dialog and reports the choice to the callback.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.callback.LookupTabGenDialogCallback;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.store.dao.DAOTabGen;

import java.util.ArrayList;

public class LookupTabGenDialog implements AppConfig.ParamsKeys{

	private Context mContext = null;
	private View mainView = null;
	private ImageButton btnSearch = null;
	private EditText txtSearch = null;
	private LayoutInflater inflater = null;
	private LinearLayout panelResult = null;
	private LinearLayout panelSearch = null;
	private LinearLayout panelProgress = null;
	private ScrollView scrollViewResult = null;
	private TextView txtDataNotFound = null;
	/**
	 * Row button currently treated as selected; clicking it again clears the selection instead of
	 * reselecting it.
	 */
	private CompoundButton mLastChecked = null;
	/**
	 * Row buttons currently displayed, cleared and refilled by refreshData together with
	 * panelResult so both always describe the same rows.
	 */
	private ArrayList<CompoundButton> mlistOfCb = new ArrayList<>();

	private String mLookupTableName;
	private int mSearchFieldIndex;
	private int mOrderFieldIndex;

	/**
	 * Record to show as preselected; show() keeps it only when its key is non-null, so the key
	 * comparison in refreshData cannot hit a null key on this side.
	 */
	private TabGen mSelectedTg;

	private DAOTabGen.SearchOrderType mOrderType;
	private boolean mMultiSelect;

	/**
	 * When non-empty, refreshData uses the DAO search overload that also takes this reference.
	 */
	private String mFindRef;

	private CustomDialog mDialog = null;
	/**
	 * Trimmed text of the last executed query; null means the next refresh must query regardless
	 * of the text.
	 */
	private String mLastSearchText = null;
	private boolean mLastSearchDataFound = false;
	private TypingSearchThread mTypingSearchThread = null;
	/**
	 * True while a refresh is queued on the handler; search() drops every call made during that
	 * time.
	 */
	private boolean mIsSearching = false;
	
	/**
	 * Receives the delayed selection message from cbOnClick; obj holds a MessageObj for a
	 * selection or is null for a deselection.
	 */
	private MHandler mSelectedHandler;

	private LookupTabGenDialogCallback mLookupTabGenDialogCallback;
	private TabGenDef mTgDef;

	
	public LookupTabGenDialog(Context context){

		mContext = context;
		mMultiSelect = false;

		// Initializing handler
		mSelectedHandler = new MHandler(){
			@Override
			public void handleMessage(Message msg) {
				// Without a callback the message is ignored and the dialog stays open; with one, a
				// null obj is reported as onSelected(null, null).
				if (mLookupTabGenDialogCallback != null){
					mDialog.dismiss();
					MessageObj messageObj = (MessageObj)msg.obj;
					if (messageObj != null){
						mLookupTabGenDialogCallback.onSelected(messageObj.getTgDef(), messageObj.getTg());
					}
					else mLookupTabGenDialogCallback.onSelected(null, null);
				}
			}
		};

		// inflate the layout object
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once, so each later show() reuses the same views, including any text left in
		// the search box.
		mainView = inflater.inflate(R.layout.lookup_tabgen_dialog, null);
		
		panelSearch = (LinearLayout)mainView.findViewById(R.id.panelSearch);
		scrollViewResult = (ScrollView)mainView.findViewById(R.id.scrollViewResult);
		panelResult = (LinearLayout)mainView.findViewById(R.id.panelResult);
		panelProgress = (LinearLayout)mainView.findViewById(R.id.panelProgress);
		
		// Initializing search button
		btnSearch = (ImageButton)mainView.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				search(true);
			}
		});
		
		// Initializing search textbox
		txtSearch = (EditText)mainView.findViewById(R.id.txtSearch);
		// Incremental search is wired only while the config flag is false; otherwise only the
		// search button and show() trigger a query.
		if (!AppConfig.getInstance().getBooleanValue("disableincrementalsearch")){
			txtSearch.addTextChangedListener(new TextWatcher() {
				@Override public void afterTextChanged(Editable s) { }
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each change restarts the 250 ms debounce, so only the pause after the last
					// keystroke leads to a query.
					typingSearch();
				}
			});
		}
		
		txtDataNotFound = (TextView)mainView.findViewById(R.id.txtDataNotFound);

		
		// Initializing the dialog
		try {
			CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(mContext);
			dialogBuilder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			dialogBuilder.setView(mainView);
			dialogBuilder.setCancelable(true);
			dialogBuilder.setNegativeButton(mContext.getString(R.string.btn_dialog_cancel),
					(dialog, id) -> dialog.dismiss());
			// If building fails, the error is logged and mDialog stays null.
			mDialog = dialogBuilder.create();
		}
		catch (Exception e){
			Logger.e("AboutDialog.show() error : " + e.getMessage());
		}

	}




	/**
	 * Sets every query parameter and resets mLastSearchText, so the first search always queries
	 * even if the box still holds the previous text.
	 */
	public void show(String title, String lookupTableName, boolean showMultiSelect, TabGen selectedTG, String findRef,
					 int searchFieldIndex, int orderFieldIndex, DAOTabGen.SearchOrderType searchOrderType) {
		
		mLookupTableName = lookupTableName;
		mMultiSelect = showMultiSelect;
		mFindRef = findRef;
		mSearchFieldIndex = searchFieldIndex;
		mOrderFieldIndex = orderFieldIndex;
		mOrderType = searchOrderType;
		mLastSearchText = null;
		mSelectedTg = null;
		if (selectedTG != null && selectedTG.getKey() != null){
			mSelectedTg = selectedTG;
		}

		// Show progress and hide result
		scrollViewResult.setVisibility(View.GONE);
		txtDataNotFound.setVisibility(View.GONE);
		panelProgress.setVisibility(View.VISIBLE);
		
		// Search field
		if (searchFieldIndex > 0){
			panelSearch.setVisibility(View.VISIBLE);
		}
		else panelSearch.setVisibility(View.GONE);
		
		// Show the dialog
		mDialog.setTitle(title);
		mDialog.show();
	    // Set after show(), so it applies to the window that now exists and keeps the keyboard
	    // closed on open.
	    mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// First search
		search(true);
		
	}
	
	
	
	
	/**
	 * Set the tabgen callback
	 * @param tabGenDialogCallback TabGenDialogCallback - Listener to set
	 */
	public void setLookupTabGenDialogListener(LookupTabGenDialogCallback tabGenDialogCallback){
		mLookupTabGenDialogCallback = tabGenDialogCallback;
	}
	

	
	/**
	 * Start search typing
	 */
	private void typingSearch(){
		// Aborting the previous thread before starting a new one debounces typing: typing "a" then
		// "b" within 250 ms cancels the first thread, and only the second runs a search.
		if (mTypingSearchThread == null){
			mTypingSearchThread = new TypingSearchThread();
		}
		else{
			mTypingSearchThread.abort();
			mTypingSearchThread = new TypingSearchThread();
		}
		mTypingSearchThread.start();
	}
	
	
	
	
	/**
	 * Start search
	 */
	private synchronized void search(boolean isUserAction){

		// Synchronized together with the flag, so overlapping calls from the button, show() and
		// the typing thread produce at most one queued refresh.
		if (mIsSearching){
			return;
		}
		
		mIsSearching = true;
		
		// Show progress and hide result
		scrollViewResult.setVisibility(View.GONE);
		txtDataNotFound.setVisibility(View.GONE);

		// User actions wait 100 ms before refreshing; typing waits 0 ms because the typing thread
		// has already slept 250 ms.
		new MHandler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					// Populate data
					refreshData();
					scrollViewResult.setVisibility(View.VISIBLE);
					panelProgress.setVisibility(View.GONE);
					if (!mLastSearchDataFound){
						txtDataNotFound.setVisibility(View.VISIBLE);
					}
					AppGuiCustomization.getInstance().applyAccentColor(mainView);
				}
				catch(Exception e){
					Logger.e(e);
				}

				// Cleared outside the try block, so a failing refresh does not block all later
				// searches.
				mIsSearching = false;
			}
		}.sendEmptyMessageDelayed(0, isUserAction ? 100 : 0);
		
	}
	
	
	
	
	/**
	 * Update data
	 * @throws Exception
	 */
	private void refreshData() throws Exception{

		// Search only if are different from the last search
		String currentSearchText = StringUtils.trim(txtSearch.getText().toString());
		// Skips the query when the trimmed text is unchanged. For example, "abc " after "abc" does
		// nothing. show() resets mLastSearchText, so reopening the dialog always runs the query.
		if (mLastSearchText != null && currentSearchText.equals(mLastSearchText)) return;
		else mLastSearchText = currentSearchText;

		// Remove previous searched elements 
		panelResult.removeAllViews();
		// Cleared together with the panel so that cbOnClick only iterates over the rows now shown.
		mlistOfCb.clear();
		
		// Definition reloaded on every refresh; it controls detail-button visibility and is passed
		// out with selections and detail clicks.
		mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(mLookupTableName);

		// Do the search
		View recordView;
		boolean dataFound = false;
		ArrayList<TabGen> lstTabGen;

		// Both overloads cap the result at 300 records, so at most 300 rows are built.
		if (mFindRef.length() > 0){
			lstTabGen = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(mLookupTableName, mFindRef, mSearchFieldIndex, currentSearchText, mOrderFieldIndex, mOrderType, 300, TabGenSegment.RecType.LIST, 0, 0);
		}
		else{
			lstTabGen = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(mLookupTableName, mSearchFieldIndex, currentSearchText, mOrderFieldIndex, mOrderType, 300, TabGenSegment.RecType.LIST, 0, 0);
		}

		// An empty result leaves dataFound false, which makes search() show the not-found text.
		for (TabGen tg : lstTabGen) {
			if (mMultiSelect){
				recordView = inflater.inflate(R.layout.row_dialog_lookup_tabgen_checkbox, null);
			}
			else{
				recordView = inflater.inflate(R.layout.row_dialog_lookup_tabgen_radiobutton, null);
			}
			
			// Set the value and the key as bean in the tag object 
            CompoundButton cbElement = (CompoundButton)recordView.findViewById(R.id.itemValue);
            // val01 is rendered as HTML, so markup in the value shows as formatting.
            cbElement.setText(Html.fromHtml(tg.getVal01()));
            // The record is stored on the button so cbOnClick can read it back when the row is
            // chosen.
            cbElement.setTag(tg);
            // Rows whose key equals the preselected key start checked and become mLastChecked.
            if (mSelectedTg != null && mSelectedTg.getKey().equals(tg.getKey())){
            	cbElement.setChecked(true);
            	mLastChecked = cbElement;
            }
            cbElement.setOnClickListener(view -> cbOnClick(cbElement));
			mlistOfCb.add(cbElement);

            // Show or hide the detail button
			ImageButton btnDetail = (ImageButton)recordView.findViewById(R.id.itemButton);
            // The detail button appears only when the table definition exists and reports more
            // than one field.
            if (mTgDef != null && mTgDef.hasMoreOneFields()){
	            btnDetail.setVisibility(View.VISIBLE);
            }
            else{
	            btnDetail.setVisibility(View.GONE);
            }
            btnDetail.setOnClickListener(view -> {
                if (mLookupTabGenDialogCallback != null){
                    mLookupTabGenDialogCallback.onButtonDetailClick(mTgDef, tg);
                }
            });

			panelResult.addView(recordView);
			dataFound = true;
		}
		mLastSearchDataFound = dataFound;
	}
	
	
	
	
	
	/**
	 * CheckBox ON Click
	 */
	private void cbOnClick(CompoundButton srcCb){
		
		// Hide keyboard
		try{
			// Focus moves to the search button before the keyboard is hidden; any failure here is
			// ignored so selection still proceeds.
			btnSearch.setFocusable(true);
			btnSearch.requestFocus();
	    	InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		}
		catch(Exception e){}

		// A click on a different button selects it; a click on the current one clears the
		// selection.
		if (srcCb != mLastChecked){
			mLastChecked = srcCb;
			srcCb.setChecked(true);

			int numCb = mlistOfCb.size();
			// Unchecks the first other checked button found and stops, so at most one other row is
			// cleared per click.
			for (int i = 0; i < numCb; i++) {
				CompoundButton checkBox = mlistOfCb.get(i);
				if (checkBox != srcCb && checkBox.isChecked()){
					checkBox.setChecked(false);
					break;
				}
			}
			
			// Send message with delay in order to show the checkbox
			Message msg = mSelectedHandler.obtainMessage();
			// Carries both the current table definition and the record taken from the clicked
			// button's tag.
			msg.obj = new MessageObj(mTgDef, (TabGen)srcCb.getTag());
	        mSelectedHandler.sendMessageDelayed(msg, 300);

		}
		else{
			// Deselection sends an empty message, so obj is null and the handler reports
			// onSelected(null, null).
			srcCb.setChecked(false);
			mLastChecked = null;

			// Destroy the dialog
			mSelectedHandler.sendEmptyMessageDelayed(0, 300);
		}
	}

	
	
	

	/**
	 * Debounce worker: sleeps 250 ms and then searches unless abort() cleared mIsAlive first; the
	 * cast requires the context to be an Activity.
	 */
	private class TypingSearchThread extends Thread{

		private boolean mIsAlive = false;
		
		@Override
		public void run() {
			
			mIsAlive = true;
			try{
				// abort() interrupts this sleep, and the resulting exception is swallowed, so an
				// aborted thread simply ends.
				Thread.sleep(250);
				if (mIsAlive){
					((Activity)mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							search(false);
						}
					});
				}
			}
			catch(Exception e){}
		}
		
		public void abort(){
			mIsAlive = false;
			interrupt();
		}
	}


	/**
	 * Pairs the table definition with the chosen record so both travel in a single Message.obj.
	 */
	private class MessageObj{
		private TabGenDef tgDef;
		private TabGen tg;

		public MessageObj(TabGenDef tgDef, TabGen tg){
			this.tgDef = tgDef;
			this.tg = tg;
		}

		public TabGenDef getTgDef(){
			return tgDef;
		}

		public TabGen getTg(){
			return tg;
		}
	}

	
}
