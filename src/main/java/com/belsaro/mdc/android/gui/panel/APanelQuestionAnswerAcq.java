/*
 * Shows a list of records, either one record built locally or those found in a lookup table, and
 * under each record an acquisition panel of text, number, date, time, lookup, photo and file
 * fields followed by answer items drawn as check boxes or radio buttons. refresh builds the rows
 * and registers each record's widgets in mAcqStructure under the record key. Validation, the
 * encoded answer, the extension rows and the summary rows are all produced by walking those widget
 * lists in order. The encoded answer keeps one '|'-terminated token per widget, fields first and
 * items after, so the builders restore stored values by position and the field and item order must
 * stay the same between writing and reading. A field change stores the answer, runs the script
 * hook and, when the script is implemented, writes the stored answer back into the record's
 * widgets; photos go out through takePhoto, which remembers whether to add or replace, and come
 * back through onPhoto.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.Gson;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDateTimeFormat;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.FileChooserDialog;
import com.belsaro.mdc.android.gui.dialog.LoockupAcqPhotoDialog;
import com.belsaro.mdc.android.gui.dialog.LookupTabGenDialog;
import com.belsaro.mdc.android.gui.dialog.callback.FileChooserDialogCallback;
import com.belsaro.mdc.android.gui.dialog.callback.LoockupAcqPhotoDialogCallback;
import com.belsaro.mdc.android.gui.dialog.callback.LookupTabGenDialogCallback;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelTakeOrPickPhotoCallback;
import com.belsaro.mdc.android.gui.helper.EditTextAsDateTime;
import com.belsaro.mdc.android.gui.helper.EditTextAsNumeric;
import com.belsaro.mdc.android.gui.helper.EditTextValueWatcher;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.callback.PanelLookupButtonCallback;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.gui.widget.LookupEditText;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenAcq;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenExt;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.TabGenSegmentAcqItemSpec;
import com.belsaro.mdc.android.model.TabGenSegmentAcqSpec;
import com.belsaro.mdc.android.model.specs.QUiTheme;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.util.JSUtils;
import com.belsaro.mdc.android.store.dao.DAOTabGen;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Objects;

/**
 * Subclasses pick the mode through setLookup before the panel is built: in lookup mode records
 * come from a table search, otherwise a single synthetic record carries the question's own
 * acquisition fields. The question type decides the layout: types 16 and 20 show every panel open,
 * while type 161 shows collapsible panels with open and close buttons and a marker for rows that
 * hold values.
 */
public abstract class APanelQuestionAnswerAcq extends PanelQuestion implements AppConfig.ParamsKeys, FrmModelTakeOrPickPhotoCallback{

	private static final String TAG = "APanelQuestionAnswerAcq";

	/**
	 * Separates several photo paths held in one field token, both when writing the encoded answer
	 * and when splitting a stored one back into files.
	 */
	private static final String PHOTO_FILE_SEP_VALUE = ";";
	
	/**
	 * Tells onPhoto what to do with the next captured image: ADD appends a thumbnail to
	 * mLastSelectedLlThumbContainer, EDIT replaces the file behind mLastSelectedImgThumb.
	 */
	private enum PhotoAction {
		ADD, EDIT
	};

	/**
	 * Kind of value a registered widget yields; the only kind this class tests for later is
	 * BOOLEAN, when stored item values are written back into check boxes and radio buttons.
	 */
	private enum ValueType {
		TEXT, DATE, TIME, BOOLEAN, LOOKUP, PHOTO, FILE_UPLOAD
	}

	/**
	 * Whole row view of each record, tagged with its record. This list and the four below are
	 * searched by record key with the first match winning, so refresh clears them before
	 * rebuilding.
	 */
	private ArrayList<LinearLayout> mListOfMainTgRowPanel = new ArrayList<LinearLayout>();
	/**
	 * Acquisition panel of each record; for type 161 its visibility is what showAcqPanel and
	 * hideAcqPanel toggle.
	 */
	private ArrayList<LinearLayout> mListOfRowPanel = new ArrayList<LinearLayout>();
	/**
	 * Up buttons, filled only for type 161; a visible up button marks an open panel, which is how
	 * closeAll finds one to close.
	 */
	private ArrayList<ImageButton> mListOfBtnUp = new ArrayList<ImageButton>();
	/**
	 * Down buttons, filled only for type 161; visible while the panel is closed and clicked to
	 * open it.
	 */
	private ArrayList<ImageButton> mListOfBtnDown = new ArrayList<ImageButton>();
	/**
	 * Markers shown next to rows whose panel holds a value; hideAcqPanel recomputes them each time
	 * a panel closes.
	 */
	private ArrayList<ImageView> mListOfImgStarred = new ArrayList<ImageView>();
	/**
	 * Records currently shown; assigned by refresh, and a record is removed from it when a reload
	 * finds the record gone.
	 */
	private ArrayList<TabGen> mListOfData = null;
	/**
	 * Radio button clicked last, across all records; clicking it again unchecks it, which lets a
	 * single-choice item be cleared.
	 */
	private RadioButton mLastChecked = null;
	/**
	 * Container of all rows, created in onAddComponents; refresh empties and refills it, so
	 * refresh needs it to exist.
	 */
	private LinearLayout mPanelContent = null;
	/**
	 * Definition of the lookup table in use, assigned only in lookup mode and switched to the
	 * alternative table's definition when that table supplied the rows; it formats rows and
	 * summaries.
	 */
	private TabGenDef mTgDef = null;
	/**
	 * Widgets of each record keyed by record key, replaced by a new empty structure on every
	 * refresh.
	 */
	private ViewAcqStructure mAcqStructure = null;
	/**
	 * Stored answer parsed into record key and token string; the builders restore widgets from it,
	 * and getCurrentAnswerValue removes the shown records' entries from it while merging.
	 */
	private ViewAcqAnswer mPrevAcqAnswer = null;
	/**
	 * Per-record default values, cached after the first database read.
	 */
	private ViewAcqDefaultValue mAcqDefaultValue = null;
	/**
	 * Extension rows stored earlier for this question, never null after refresh;
	 * getCurrentAnswerExtValue and removeDataAndUIElements prune the rows of shown or removed
	 * records from it.
	 */
	private ArrayList<AnswerExt> mListOfAcqPrevAnswerExt = null;
	/**
	 * Summary rows stored earlier, tagged by record key; this may be null.
	 */
	private ArrayList<AppDataCollectionSummary.SummaryRow> mListOfPrevSummaryRow = null;
	// special colors
	private int mDefaultCompoundButtonTextColor = 0;
	// gallery
	private LinearLayout mLastSelectedLlThumbContainer = null;
	/**
	 * Thumbnail last tapped; onPhoto replaces its file when the action is EDIT.
	 * mLastSelectedLlThumbContainer, just above, is the photo container the next ADD goes into.
	 */
	private ImageView mLastSelectedImgThumb = null;
	/**
	 * Set by takePhoto and read in onPhoto, so it must be set before the camera or gallery is
	 * opened.
	 */
	private PhotoAction mLastPhotoAction;
	/**
	 * Read only by refresh, so a change takes effect at the next refresh.
	 */
	private boolean mImLookup = false; //true = lookup, false = standard
	/**
	 * Round accent-coloured marker built once in the constructor and shared by every row's starred
	 * image.
	 */
	private Drawable mStarredDrawable = null;
	
	/**
	 * Extra data from the maps activity result, handed to the next field-change script call and
	 * cleared in both of its callbacks, so it is used at most once.
	 */
	private String mOnFieldDataChangeExtraData = "";

	/**
	 * Reads the theme's default compound-button text colour from a throwaway RadioButton, and
	 * builds the filled marker as a round drawable with a blank label, sized by the
	 * lookup_acq_form_filled_marker dimension on both sides.
	 */
	public APanelQuestionAnswerAcq(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question question) {
		super(frmMdcApp, inflater, question);
		// For default
		RadioButton rb = new RadioButton(frmMdcApp);
		mDefaultCompoundButtonTextColor = rb.getCurrentTextColor();		
		// Other attributes
		TextDrawable.IConfigBuilder config = TextDrawable.builder().beginConfig();
		config.width((int) frmMdcApp.getResources().getDimension(R.dimen.lookup_acq_form_filled_marker));
		config.height((int) frmMdcApp.getResources().getDimension(R.dimen.lookup_acq_form_filled_marker));
		mStarredDrawable = config.endConfig().buildRound(" ", AppGuiCustomization.getInstance().getAccentColor());
	}

	//true = lookup, false = standard
	protected void setLookup(boolean lookup) {
		// Only stored here; refresh reads the flag, so it must be set before onAddComponents or be
		// followed by a refresh.
		mImLookup = lookup; 
	}

	/**
	 * Inflates the content container and fills it through refresh before handing it to the base
	 * class.
	 */
	@Override
	public PanelQuestionComponent onAddComponents() {
		// Controls
		mPanelContent = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_acq, null);
		refresh();
		return new PanelQuestionComponent(mPanelContent, true, true);
	}

	/**
	 * Rebuilds the whole panel: clears the per-record view lists and the container, finds the
	 * records, then inflates one row per record with its acquisition panel. The widget map and the
	 * parsed previous answer are recreated from the question, so values typed but not yet stored
	 * in the question are not carried over. Any exception is logged and ends the build, leaving
	 * the rows added so far.
	 */
	@Override
	public void refresh() {
		// Clear lists
		mListOfMainTgRowPanel.clear();
		mListOfRowPanel.clear();
		mListOfBtnUp.clear();
		mListOfBtnDown.clear();
		mListOfImgStarred.clear();
		// Clear View
		mPanelContent.removeAllViews();
		// Prepare ways to find records to display
		String lookupTableName = mCurrentQuestion.getLookupTableName();
		String lookupAlternativeTableName = mCurrentQuestion.getLookupAlternativeTableName();
		String referenceValueOfLookup = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
		int lookupSearchFieldIndex = mCurrentQuestion.getLookupSearchFieldIndex();
		int lookupOrderFieldIndex = mCurrentQuestion.getLookupOrderFieldIndex();
		// Any order type other than ASC maps to descending.
		DAOTabGen.SearchOrderType orderType = (mCurrentQuestion.getLookupOrderType() == Question.LookupOrderType.ASC) ? DAOTabGen.SearchOrderType.ASC : DAOTabGen.SearchOrderType.DESC;
		// Prepare ways to return values previously acquired
		String questionPreviuslyAcquiredValue = (mCurrentQuestion.getAnswer() != null) ? mCurrentQuestion.getAnswer().getVal() : "";
		// Null is replaced by an empty list so the pruning in removeAnswerExt and
		// getCurrentAnswerExtValue can iterate it.
		mListOfAcqPrevAnswerExt = mCurrentQuestion.getListOfAnswersExt();
		if (mListOfAcqPrevAnswerExt == null) {
			mListOfAcqPrevAnswerExt = new ArrayList<AnswerExt>();
		}
		// May be null; getCurrentAnswerSummaryValue and removeDataAndUIElements check for that.
		mListOfPrevSummaryRow = mCurrentQuestion.getSummaryRow();
		// Prepare ways to return values previously acquired in formatted form
		// EX: |tabname|-|key|-|i|-|idri|-|idi|
		// EX: |tabname|-|key|-|a|-|idgracq|-|idacq|
		mAcqStructure = new ViewAcqStructure();
		mPrevAcqAnswer = new ViewAcqAnswer(questionPreviuslyAcquiredValue);
		mAcqDefaultValue = new ViewAcqDefaultValue(mCurrentQuestion.getIdd());
		try {
			if (!mImLookup) {
				// Standard mode: one synthetic record with an empty table name and key "idq-idd"
				// (question 5 with idd 12 gives "5-12"), its list and detail segments carrying the
				// same key, so the panel shows a single acquisition panel tied to the question
				// itself.
				String recKey = mCurrentQuestion.getIdq() + "-" + mCurrentQuestion.getIdd();
				TabGenSegment s1 = new TabGenSegment();
				s1.setReckey(recKey);
				s1.setRectype(TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
				TabGenSegment s2 = new TabGenSegment();
				s2.setReckey(recKey);
				s2.setRectype(TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
				TabGen tabgen = new TabGen();
				tabgen.setTabName("");
				tabgen.setKey(recKey);
				tabgen.setTabGenFirstSegment(s1);
				tabgen.setTabGenSecondSegment(s2);
				mListOfData = new ArrayList<TabGen>();
				mListOfData.add(tabgen);
			} else {
				// Lookup mode: theme A reads the DETAIL segment, any other theme the LIST segment.
				mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(lookupTableName);
				TabGenSegment.RecType recType = TabGenSegment.RecType.LIST;
				if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
					recType = TabGenSegment.RecType.DETAIL;
				}
				// With a reference value the search is filtered by it; either way at most 300
				// records come back, in the question's order.
				if (referenceValueOfLookup.length() > 0) {
					mListOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupTableName, referenceValueOfLookup, lookupSearchFieldIndex, "", lookupOrderFieldIndex, orderType, 300, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				} else {
					mListOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupTableName, lookupSearchFieldIndex, "", lookupOrderFieldIndex, orderType, 300, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				}
				// The alternative table is tried only when the main table gave nothing: first
				// filtered by the reference value, then unfiltered if there is no reference value
				// or the filtered search was also empty. The table definition switches only when
				// the alternative table yields rows.
				if (mListOfData.size() == 0 && lookupAlternativeTableName.length() > 0) {
					if (referenceValueOfLookup.length() > 0) {
						mListOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupAlternativeTableName, referenceValueOfLookup, lookupSearchFieldIndex, "", lookupOrderFieldIndex, orderType, 300, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
					}
					if (referenceValueOfLookup.length() == 0 || mListOfData.size() == 0) {
						mListOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupAlternativeTableName, lookupSearchFieldIndex, "", lookupOrderFieldIndex, orderType, 300, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
					}
					if (mListOfData.size() > 0) {
						mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(lookupAlternativeTableName);
					}
				}
				// If the table is configured to not enable multianswer, check if we already have acquired the record.
				if (mTgDef != null && mTgDef.isNotAcceptMultiAnswerAtSameRecord()) {
					// Records whose key already appears in this question's answers are dropped;
					// ListIterator.remove is used because removing through the list while
					// iterating it would throw ConcurrentModificationException.
					ArrayList<String> listOfKey = AppDataCollection.getInstance().getTabgenKeyInAnswerOfQuestion(mCurrentQuestion);
					ListIterator<TabGen> lstIterator = mListOfData.listIterator();
					TabGen td = null;
					while (lstIterator.hasNext()) {
						td = lstIterator.next();
						if (listOfKey.contains(td.getKey())) {
							lstIterator.remove();
						}
					}
				}
			}
			// Maximum number of records reached?
			int rowsCount = mListOfData.size();
			if (rowsCount == 300) {
				mFrmMdcApp.showToast(String.format(mFrmMdcApp.getString(R.string.msgFoundMoreThan), rowsCount));
			}
			// For each record found
			if (rowsCount > 0) {
				// Row counter, used only so the first row gets no top margin.
				int cnt = 1;
				for (final TabGen tg : mListOfData) {
					LinearLayout rowView = null;
					// Inflate the view
					if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
						rowView = (LinearLayout) mInflater.inflate(R.layout.row_panel_question_lookup_acq, null);
					} else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
						rowView = (LinearLayout) mInflater.inflate(R.layout.row_panel_question_lookup_acq_theme_a, null);
					}
					// Lets getMainTgRowPanel find this row by record key.
					rowView.setTag(new ViewTag(tg, ViewTag.VIEWTAG_TYPE_MAIN_TG_ROW)); // ViewTag 1
					// Show/Hide main acquire panel
					rowView.findViewById(R.id.layoutRecordAcq).setVisibility( mImLookup ? View.VISIBLE : View.GONE );
					// Show/Hide starred icon
					ImageView imgMarkAsStarred = ((ImageView) rowView.findViewById(R.id.imgMarkAsStarred));
					// Starred markers get a record tag so getImgStarred and hideAcqPanel can match
					// them by key.
					imgMarkAsStarred.setImageDrawable(mStarredDrawable);
					imgMarkAsStarred.setTag(new ViewTag(tg, ViewTag.VIEWTAG_TYPE_IMG_STARRED));
					mListOfImgStarred.add(imgMarkAsStarred);
					// Setup the row
					setLookupRow(rowView, mTgDef, tg, new PanelLookupButtonCallback() {
						@Override
						public void onClick(TabGenDef tgDef, TabGen tg, int totalPhotos) {
							btnLookupClicked(tg);
						}
					});
					LinearLayout llAcqPanel = (LinearLayout) rowView.findViewById(R.id.layoutPanelAcq);
					// The tag's state starts as not initialized; setAcqRowPanelComponet sets it so
					// a panel is built only once.
					llAcqPanel.setTag(new ViewTag(tg, ViewTag.VIEWTAG_TYPE_PANEL_ACQ)); // ViewTag 6
					mListOfRowPanel.add(llAcqPanel);
					// Types 16 and 20 build and show every panel now; type 161 builds the panel
					// too and adds the title toggle, the up and down buttons and the starred
					// marker.
					if (mCurrentQuestion.getTipo() == 16 || mCurrentQuestion.getTipo() == 20) {
						setAcqRowPanelComponet(tg, llAcqPanel);
						llAcqPanel.setVisibility(View.VISIBLE);
					} else if (mCurrentQuestion.getTipo() == 161) {
						TextView lbl = ((TextView) rowView.findViewById(R.id.itemValue));
						lbl.setTag(new ViewTag(tg, ViewTag.VIEWTAG_TYPE_LABEL_ITEMDESC)); // ViewTag 2
						// Tapping the title toggles the panel open or closed.
						lbl.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								acqRowFrmTextViewTitleOnClick((TextView) v);
							}
						});
						// Bold while pressed as touch feedback; returning false leaves the event
						// to the click listener.
						lbl.setOnTouchListener(new View.OnTouchListener() {
					        @Override
					        public boolean onTouch(View v, MotionEvent event) {
					            switch (event.getAction()) {
					                case MotionEvent.ACTION_DOWN: {
					                    ((TextView) v).setTypeface(null, Typeface.BOLD);
					                }
					                break;
					                case MotionEvent.ACTION_UP:
					                case MotionEvent.ACTION_CANCEL: {
					                	 ((TextView) v).setTypeface(null, Typeface.NORMAL);
					                }
					                break;
					            }
					            return false;
					        }
					    });
						// Show/Hide buttons
						ImageButton btnOpen = (ImageButton) rowView.findViewById(R.id.itemButtonUp);
						btnOpen.setTag(new ViewTag(tg, ViewTag.VIEWTAG_TYPE_BUTTON_UP)); // ViewTag 4
						btnOpen.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								acqRowFrmImageButtonOnClick((ImageButton) v);
							}
						});
						btnOpen.setImageDrawable(UiUtils.getColorizedDrawable(mFrmMdcApp, R.drawable.panel_btn_acq_close, AppGuiCustomization.getInstance().getAccentColor()));
						mListOfBtnUp.add(btnOpen);
						// The down button, tagged BUTTON_DOWN, opens the panel and carries the
						// open icon; it starts visible.
						ImageButton btnClose = (ImageButton) rowView.findViewById(R.id.itemButtonDown);
						btnClose.setVisibility(View.VISIBLE);
						btnClose.setTag(new ViewTag(tg, ViewTag.VIEWTAG_TYPE_BUTTON_DOWN)); // ViewTag 5
						btnClose.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								acqRowFrmImageButtonOnClick((ImageButton) v);
							}
						});
						btnClose.setImageDrawable(UiUtils.getColorizedDrawable(mFrmMdcApp, R.drawable.panel_btn_acq_open, AppGuiCustomization.getInstance().getAccentColor()));
						mListOfBtnDown.add(btnClose);
						// Add the panel content
						setAcqRowPanelComponet(tg, llAcqPanel);
						// Show the starred icon if the row already has values
						ViewAcqAnswer tmpAnswerAcq = new ViewAcqAnswer(getCurrentAnswerValue(tg));
						if (tmpAnswerAcq.hasValorized(tg.getKey())) {
							// Show the marker imAnswer
							imgMarkAsStarred.setVisibility(View.VISIBLE);
						} else {
							// Do not show any special marker
							imgMarkAsStarred.setVisibility(View.GONE);
						}
					}
					// Add the entire tab_gen row
					mListOfMainTgRowPanel.add(rowView);
					// Layout Parameters
					LinearLayout.LayoutParams tsLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// 10 dp gap above every row but the first.
					int topRowMargin = (cnt == 1) ? 0 : UiUtils.dipToPixel(mFrmMdcApp, 10f);
					tsLp.setMargins(0, topRowMargin, 0, 0);
					mPanelContent.addView(rowView, tsLp);
					cnt++;
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	// Consistency of values entered
	@Override
	public boolean onValidate() {

		// Checks the records in order and stops at the first one with an error. Lookups, text,
		// photo and file fields end the widget loop at their first error, while check boxes and
		// radio buttons keep going and may mark several. When everything passes but closeAll finds
		// an open type-161 panel, it closes it and the call returns false, so validation only
		// succeeds once no panel is open.
		boolean success = true;

		for (TabGen tg : mListOfData) {

			// Variables
			boolean anyItemChecked = false;
			// Set when the record has any check box or radio button; the item rule further down
			// applies only then.
			boolean thereItem = false;
			// First radio button of the record, flagged when the item rule fails.
			View lastCheckedToFocus = null;
			// First check box of the record, flagged only when the record has no radio button.
			View lastFocusableFieldToFocus = null;
			// One entry per item, false when its spec hides it.
			ArrayList<Boolean> listOfVisibleItems = new ArrayList<Boolean>();

			// Get elements list
			ArrayList<ViewAcqPanelWidget> listOfWidgetAndValues = mAcqStructure.get(tg.getKey()).listOfWidgetAndValue();

			// For each element in the field of answer
			if (listOfWidgetAndValues != null) {
				// mAcqStructure.get never returns null, but its list is null for a record with no
				// built panel, hence the null check before this loop.
				for (ViewAcqPanelWidget tmpViewAcqPanelWidget : listOfWidgetAndValues) {
					final View view = tmpViewAcqPanelWidget.getView();
					// Branch order matters: EditText and CompoundButton both extend TextView, so
					// the TextView branch must stay last or it would catch every text-based
					// widget; LookupEditText is tested first so it gets its own handling.
					if (view instanceof LookupEditText) { // LookupEditText
						// Get variables
						LookupEditText acqSpin = (LookupEditText) view;
						ViewTag tag = (ViewTag) acqSpin.getTag();
						TabGenAcq tga = tag.getTga();
						TabGenSegmentAcqSpec tgS1AcqSpec = tag.getTgS1AcqSpec();
						// Check if mandatory
						boolean spinRequired = tga.isRequired();
						if (tgS1AcqSpec != null) {
							spinRequired = tgS1AcqSpec.isRequired();
						}
						// Check if configured field is enabled
						if (spinRequired) {
							boolean valued = false;
							// getItem may return null; the exception from reading it is swallowed
							// and the lookup counts as empty.
							try {
								TabGen tabGen = acqSpin.getItem().getTg();
								valued = (tabGen != null && tabGen.getKey() != null && !tabGen.getKey().isEmpty());
							}  catch (Exception ex) {
								// value not selected
							}
							if (!valued) {
								// Show acq panel if is hidden
								showAcqPanel(tag);
								// Mark as error
								markErrorView(acqSpin, tga.getDescrizione() + ", " + mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
								// Note the error
								success = false;
							}
						}
						// Break loop
						if (success == false) {
							// Leaves the widget loop at the first error; the record loop then
							// stops too.
							break;
						}
					} else if (view instanceof EditText) { // EditText
						// Get variables
						final EditText acqTxt = (EditText) view;
						String txt = StringUtils.trim((acqTxt).getText().toString());
						ViewTag tag = (ViewTag) acqTxt.getTag();
						TabGenAcq tga = tag.getTga();
						TabGenSegmentAcqSpec tgS1AcqSpec = tag.getTgS1AcqSpec();
						// Check if mandatory
						boolean txtRequired = tga.isRequired();
						if (tgS1AcqSpec != null) {
							txtRequired = tgS1AcqSpec.isRequired();
						}
						// Check if configured as required
						if (txtRequired) {
							// Macro type 10 (text) must be non-empty; date and time (20 and 30)
							// must only be enabled, because their value is not returned while
							// disabled; any other macro type passes.
							boolean isTxtFieldReturnValue = true;
							if(tga.getMacroTipo() == 10) {
								isTxtFieldReturnValue = txt.length() > 0;
							} else if(tga.getMacroTipo() == 20 || tga.getMacroTipo() == 30) {
								// Check if enabled as has no sense to check for value if not filled due to disabled field
								isTxtFieldReturnValue = acqTxt.isEnabled();
							}
							if (!isTxtFieldReturnValue) {
								// Show acq panel if is hidden
								showAcqPanel(tag);
								// Mark as error
								markErrorView(acqTxt, tga.getDescrizione() + ", " + mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
								// Note the error
								success = false;
								// Break loop
								if (success == false) {
									break;
								}
							}
						}
						// Check if format is correct
						if (success && txt.length() > 0) {		
							// Range and length are checked only for non-empty text and only when
							// no error was found yet.
							ViewTag txtTagTga = (ViewTag) acqTxt.getTag(); // Get tag
							TabGenAcq txtTga = txtTagTga.getTga(); // Acquisition field
							TabGenSegmentAcqSpec txtS1AcqSpecs = txtTagTga.getTgS1AcqSpec(); // Acquisition field specific
							switch (txtTga.getTipo()) {
							// Integer: spec bounds replace the field's limits. Text is converted
							// with 0 as the fallback, so with min 1 and max 10 an entry that fails
							// to convert is rejected as below 1.
							case 1: { // INTEGER TYPE
								int min  = txtTga.getMinIntegerValueLimit();
								int max  = txtTga.getMaxIntegerValueLimit();
								if (txtS1AcqSpecs != null) {
									min  = (int) txtS1AcqSpecs.getMin();
									max =  (int) txtS1AcqSpecs.getMax();
								}
								int txtIntValue = NumberUtils.convertStringToInteger(txt, 0);
								if (txtIntValue < min || txtIntValue > max) {
									// Show acq panel if is hidden
									showAcqPanel(tag);
									// Mark as error
									markErrorView(acqTxt, mFrmMdcApp.getString(R.string.msgFrmQuestionAnswerInvalidValue) + "\n min: " + min + " max: " + max);
									// Note the error
									success = false;
								}
								break;
							}
							// Decimal: the same rule with decimal bounds.
							case 2: { // DOUBLE TYPE
								double min  =  txtTga.getMinDoubleValueLimit();
								double max  =  txtTga.getMaxDoubleValueLimit();
								if (txtS1AcqSpecs != null) {
									min  = txtS1AcqSpecs.getMin();
									max =  txtS1AcqSpecs.getMax();
								}
								double txtDoubleValue = NumberUtils.convertStringToDouble(txt, 0);
								if (txtDoubleValue < min || txtDoubleValue > max) {
									// Show acq panel if is hidden
									showAcqPanel(tag);
									// Mark as error
									markErrorView(acqTxt, mFrmMdcApp.getString(R.string.msgFrmQuestionAnswerInvalidValue) + "\n min: " + min + " max: " + max);
									// Note the error
									success = false;
								}
								break;
							}
							// String: a bound of 0 or less is not enforced. With min 3 and max 0,
							// "ab" fails the minimum while any longer text passes.
							case 3: { // STRING TYPE
								int min  = txtTga.getMinCharsLenght();
								int max  = txtTga.getMaxCharsLenght();
								if (txtS1AcqSpecs != null) {
									min  = (int) txtS1AcqSpecs.getMin();
									max =  (int) txtS1AcqSpecs.getMax();
								}
								int txtLength = txt.length();
								// Evaluate max
								if (max > 0) {
									if (txtLength > max) {
										// Show acq panel if is hidden
										showAcqPanel(tag);
										// Mark as error
										markErrorView(acqTxt, mFrmMdcApp.getString(R.string.msgFrmQuestionAnswerInvalidValue) + "\n min: " + min + " max: " + max);
										// Note the error
										success = false;
										// Leaves the switch; the check below then ends the widget
										// loop.
										break;
									}
								}
								// Evaluate min
								if (min > 0) {
									if (txtLength < min) {
										// Show acq panel if is hidden
										showAcqPanel(tag);
										// Mark as error
										markErrorView(acqTxt, mFrmMdcApp.getString(R.string.msgFrmQuestionAnswerInvalidValue) + "\n min: " + min + " max: " + max);
										// Note the error
										success = false;
									}
								}
								break;
							}
							}
						}
						// Break loop
						if (success == false) {
							break;
						}
					} else if (view instanceof RadioButton) { // RadioButton
						// Variables
						RadioButton rb = (RadioButton) view;
						// Radio and check-box items do not end the loop on error, so every
						// required, visible, unchecked item gets marked.
						ViewTag tag = (ViewTag) rb.getTag();
						TabGenSegmentAcqItemSpec tgS1ItemSpec = tag.getTgS1AcqItemSpec();

						// Remember the first radio button
						if (lastCheckedToFocus == null) {
							// Only the first radio button is remembered.
							lastCheckedToFocus = rb;
						}

						// Evaluate any item checked
						if (rb.isChecked() && anyItemChecked == false) {
							anyItemChecked = true;
						}

						// Evaluate the presence of at least an element
						thereItem = true;

						// Evaluate visibility
						listOfVisibleItems.add(true);
						// An item counts as visible unless its spec says otherwise.
						if (tgS1ItemSpec != null) {
							if (!tgS1ItemSpec.isVisible()) {
								listOfVisibleItems.set(listOfVisibleItems.size() - 1, false);
							}
						}

						// Check visible state
						if (tgS1ItemSpec != null) {
							// A spec can make an individual item required; it then has to be
							// checked itself, apart from the question-level rule below.
							if (tgS1ItemSpec.isRequired() && tgS1ItemSpec.isVisible() && !rb.isChecked()) {
								// Show acq panel if is hidden
								showAcqPanel(tag);
								// Mark as error
								rb.requestFocus();
								markErrorView(rb, mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
								// Note the error
								success = false;
							}
						}

					} else if (view instanceof CheckBox) { // CheckBox
						// Variables
						CheckBox chk = (CheckBox) view;
						ViewTag tag = (ViewTag) chk.getTag();
						TabGenSegmentAcqItemSpec tgS1ItemSpec = tag.getTgS1AcqItemSpec();

						// Remember the first check box
						if (lastFocusableFieldToFocus == null) {
							// Only the first check box is remembered.
							lastFocusableFieldToFocus = chk;
						}

						// Evaluate any item checked
						if (chk.isChecked() && anyItemChecked == false) {
							anyItemChecked = true;
						}
						// Evaluate the presence of at least an element
						thereItem = true;

						// Evaluate visibility
						listOfVisibleItems.add(true);
						if (tgS1ItemSpec != null) {
							if (!tgS1ItemSpec.isVisible()) {
								listOfVisibleItems.set(listOfVisibleItems.size() - 1, false);
							}
						}

						// Check visible state
						if (tgS1ItemSpec != null) {
							if (tgS1ItemSpec.isRequired() && tgS1ItemSpec.isVisible() && !chk.isChecked()) {
								// Show acq panel if is hidden
								showAcqPanel(tag);
								// Mark as error
								chk.requestFocus();
								markErrorView(chk, mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
								// Note the error
								success = false;
							}
						}

					} else if (view instanceof LinearLayout) { // LINEARLAYOUT

						// Get tag
						ViewTag tag = (ViewTag) view.getTag();

						// Photo container: a required field needs at least one thumbnail, and the
						// error goes on the text view stored in the tag's extras, since a
						// LinearLayout has no error display of its own.
						TabGenAcq tga = tag.getTga();
						TabGenSegmentAcqSpec tgS1AcqSpec = tag.getTgS1AcqSpec();

						// Check if mandatory
						boolean mandatory = tga.isRequired();
						if (tgS1AcqSpec != null) {
							mandatory = tgS1AcqSpec.isRequired();
						}

						if (mandatory) {

							// The thumbnail list exists only after the first photo was added, so
							// null means no photos.
							ArrayList<ImageView> images = (ArrayList<ImageView>) tag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
							int photoCounter = 0;

							if (images != null) {
								photoCounter = images.size();
							}

							if (photoCounter == 0) {
								// Show acq panel if is hidden
								showAcqPanel(tag);
								// Mark as error
								markErrorView((TextView) tag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_ADD_IMAGEBUTTON_TEXT_ERROR), tga.getDescrizione() + ", " + mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
								// Note the error
								success = false;
							}

							// Break loop
							if (success == false) {
								break;
							}

						}

					} else if (view instanceof TextView) {

						TextView txtView = (TextView) view;

						// Get tag
						ViewTag tag = (ViewTag) txtView.getTag();

						// File upload: a required field needs a chosen path in its text view.
						TabGenAcq tga = tag.getTga();
						TabGenSegmentAcqSpec tgS1AcqSpec = tag.getTgS1AcqSpec();

						// Check if mandatory
						boolean mandatory = tga.isRequired();
						if (tgS1AcqSpec != null) {
							mandatory = tgS1AcqSpec.isRequired();
						}

						if (mandatory) {

							String strView = txtView.getText().toString();

							if (strView.isEmpty()) {
								// Show acq panel if is hidden
								showAcqPanel(tag);
								// Mark as error
								markErrorView(txtView, mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
								// Note the error
								success = false;
							}

							// Break loop
							if (success == false) {
								break;
							}
						}
					}

				} // For view components
			}

			// Find any visible item
			boolean atLeastOneVisibleItem = false;
			for (Boolean b : listOfVisibleItems) {
				if (b) {
					atLeastOneVisibleItem = true;
					break;
				}
			}

			// Evaluate checked elements if required
			if (mCurrentQuestion.isAnswerItemsRequiredInMultiAcq()) {
				// Question-level rule: when the record has at least one visible item, one item
				// must be checked. The first radio button is flagged in preference to the first
				// check box, and only if no earlier error was found.
				if (thereItem && atLeastOneVisibleItem) {
					if (success && !anyItemChecked) {
						if (lastCheckedToFocus != null) {
							// Show acq panel if is hidden
							showAcqPanel((ViewTag) lastCheckedToFocus.getTag());
							lastCheckedToFocus.requestFocus();
							// Mark as error
							markErrorView(lastCheckedToFocus, mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
						} else if (lastFocusableFieldToFocus != null) {
							// Show acq panel if is hidden
							showAcqPanel((ViewTag) lastFocusableFieldToFocus.getTag());
							lastFocusableFieldToFocus.requestFocus();
							// Mark as error
							markErrorView(lastFocusableFieldToFocus, mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
						}
						// Set error
						success = false;
					}
				}
			}

			// Break loop
			if (success == false) {
				break;
			}

		}

		// When closeAll closes an open panel, validation reports failure this time.
		if (success) {
			success = !closeAll();
		}
		return success;

	}

	@Override
	public void beforeNext() {

	}

	@Override
	public void beforeBack() {
		// Going back closes an open type-161 panel.
		closeAll();
	}

	@Override
	public void onSortButtonClick(final PanelQuestion.OnSortCallback callback) {
		// showLookupDragSort belongs to the base class; once it reports the new order the rows are
		// rebuilt with refresh and the caller's callback receives the data and sort type.
		showLookupDragSort(mListOfData, (data, sortType) -> {
			refresh();
			callback.onSort(data, sortType);
		});
		
	}

	// Close the first open panel
	private boolean closeAll() {
		// Acts only for type 161: finds the first visible up button and clicks it, which hides
		// that panel through hideAcqPanel. Returns true when a panel was closed; at most one panel
		// is closed per call.
		boolean status = false;
		if (mCurrentQuestion.getTipo() == 161) {
			for (ImageButton btne : mListOfBtnUp) {
				if (btne.getVisibility() == View.VISIBLE) {
					btne.callOnClick();
					status = true;
					break;
				}

			}
		}
		return status;
	}



	// Mark the field in error
	private void markErrorView(final View view, final String errMessage) {
		// Strips markup from the message, which may contain an HTML description.
		String errMsg = Html.fromHtml(errMessage).toString();
		// Lookups take focus from touch as well before the error is set.
		if (view instanceof LookupEditText){
			view.requestFocus();
			view.requestFocusFromTouch();
			((LookupEditText) view).setError(errMsg);
		} else if (view instanceof EditText) {
			((EditText) view).setError(errMsg);
			((EditText) view).requestFocus();
		} else if (view instanceof CompoundButton) {
			((CompoundButton) view).setFocusableInTouchMode(true);
			((CompoundButton) view).requestFocus();
			((CompoundButton) view).setError(errMsg);
			((CompoundButton) view).setTextColor(Color.RED);
			// Compound buttons are made focusable in touch mode so requestFocus works, and turn
			// red; this touch listener undoes all of that on the next release and returns false so
			// the tap still toggles the button. The listener stays attached afterwards and repeats
			// the reset on later taps.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					int action = motionEvent.getAction(); 
					if (MotionEvent.ACTION_UP == action) {
						try {
							((CompoundButton) view).setTextColor(mDefaultCompoundButtonTextColor);
							((CompoundButton) view).setError(null);
							((CompoundButton) view).setFocusableInTouchMode(false);
							((CompoundButton) view).clearFocus();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					return false;
				}
			});
		} else if (view instanceof TextView) {
			((TextView) view).setError(errMsg);
			((TextView) view).requestFocus();
		}
	}

	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 14362 is handled; its extras carry the maps address values kept for
		// the next field-change script call. requireNonNull throws if the result has no extras.
		// The method returns true for every request code.
		if (requestCode == 14362) {
			if (data != null) {
				Bundle b = data.getExtras();
				Objects.requireNonNull(b);
				mOnFieldDataChangeExtraData = StringUtils.trim((b).getString("mapsaddressfieldsvalues"));
			}
		}

		return true;

	}

	@Override
	public String getCurrentAnswerValue() {

		// All shown records, merged with the stored values of records not shown.
		String returnValue = getCurrentAnswerValue(null, mPrevAcqAnswer);
		Logger.d(TAG, "getCurrentAnswerValue of Idd("+mCurrentQuestion.getIdd()+"): " + returnValue);
		return returnValue;

	}

	private String getCurrentAnswerValue(TabGen tg) {
		// One record only, with no stored values of others; used for the starred marker and for
		// the script call.
		return getCurrentAnswerValue(tg, null);
	}

	// Collect the entered values
	private String getCurrentAnswerValue(TabGen tg, ViewAcqAnswer previousAnswer) {

		// Encodes each record as one '|'-terminated token per widget in widget order, fields first
		// then items: a text field holding 5, an unchecked item and a checked item with idi 7 give
		// "5||7|". A record goes in only when at least one token is non-empty. With previousAnswer
		// given, its entries for the processed records are removed in place and the rest are
		// merged in, so records off screen keep their stored values.
		String returnValue;

		ArrayList<TabGen> tempListOfData = new ArrayList<TabGen>();
		// Single tabgen acquisition
		if (tg != null) {
			tempListOfData.add(tg);
		} else {
			// In the all-records case the shown list itself is read, not copied; it is not
			// modified here.
			tempListOfData = mListOfData;
		}

		// Collect values entered
		ViewAcqAnswer answerAcqOnScreen = new ViewAcqAnswer("");
		int dataSize = tempListOfData.size();
		for (int k = 0; k < dataSize; k++) {
			StringBuffer sb = new StringBuffer();
			TabGen tmpTg = tempListOfData.get(k);

			ArrayList<ViewAcqPanelWidget> listOfWidgetAndValues = mAcqStructure.get(tmpTg.getKey()).listOfWidgetAndValue();
			String tmpAnswerAcq = "";
			if (listOfWidgetAndValues != null) {
				for (ViewAcqPanelWidget tmpViewAcqPanelWidget : listOfWidgetAndValues) {
					final View view = tmpViewAcqPanelWidget.getView();
					// Lookup token: "table:key" with the key's lookup separator swapped for the
					// util separator, empty when nothing is chosen or the chosen record has no
					// table name.
					if (view instanceof LookupEditText) { // LookupEditText
						LookupEditText acqSpin = (LookupEditText) view;
						LookupEditText.LookupItem lookupItem = acqSpin.getItem();
						TabGen lookupTg = null;
						String lookupTgStr = "";
						if (lookupItem != null) {
							lookupTg = lookupItem.getTg();
							if (lookupTg != null && lookupTg.getTabName() != null && !lookupTg.getTabName().isEmpty()) {
								String tgTabName = lookupTg.getTabName();
								String tgKey = AppDataCollection.replaceLookupSeparatorWithUtilSeparator(lookupTg.getKey());
								lookupTgStr = tgTabName + ":" + tgKey;
							}
						}
						tmpAnswerAcq += lookupTgStr;
						sb.append(lookupTgStr + "|");
					} else if (view instanceof EditText) { // EditText
						EditText textView = (EditText) view;
						// Get TabGenAcq tipo
						ViewTag tag = (ViewTag) textView.getTag();
						TabGenAcq tga = tag.getTga();
						int acqType = tga.getTipo();
						// Get value
						String txt = "";
						// Types 4 and 5 are date and time: converted to the internal format and
						// returned only while enabled, so an unticked optional date yields an
						// empty token.
						if (acqType == 4 || acqType == 5) {
							// Date and time are returned only if the field is enabled
							if (textView.isEnabled()) {
								txt = AppDateTimeFormat.internalFormat(((acqType == 4) ? AppDateTimeFormat.Type.DATE : AppDateTimeFormat.Type.TIME), textView.getText().toString());
							}
						} else if (isTxtFieldReturnValue(textView)) {
							// Other text fields are returned when isTxtFieldReturnValue allows it.
							txt = StringUtils.trim(textView.getText().toString());
						}
						tmpAnswerAcq += txt;
						sb.append(txt + "|");
					} else if (view instanceof CompoundButton) { // CompoundButton
						// Item token: the item's idi when checked, else empty.
						CompoundButton chkAndRb = (CompoundButton) view;
						ViewTag chkAndRbTag = (ViewTag) chkAndRb.getTag();
						String idi = "";
						if (chkAndRb.isChecked()) {
							idi = String.valueOf(chkAndRbTag.getAi().getIdi());
						}
						tmpAnswerAcq += idi;
						sb.append(idi + "|");
					} else if (view instanceof LinearLayout) { // LINEARLAYOUT					
						ViewTag tag = (ViewTag) view.getTag();
						// Photo token: every thumbnail's absolute path, joined by ';'.
						ArrayList<ImageView> imageViews = (ArrayList<ImageView>) tag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
						String fileNames = "";
						if (imageViews != null) {
							for (ImageView iv : imageViews) {
								String fname = ((ImgThumbViewTag) iv.getTag()).getPhotoFile().getAbsolutePath();
								fileNames += (fileNames.isEmpty() ? "" : PHOTO_FILE_SEP_VALUE) + fname;
							}
						}
						tmpAnswerAcq += fileNames;
						sb.append(fileNames + "|");
					} else if (view instanceof TextView) { // TEXTVIEW
						TextView chkAndRb = (TextView) view;
						// File upload token: the chosen path.
						String fileNames = StringUtils.trim(chkAndRb.getText().toString());
						ViewTag chkAndRbTag = (ViewTag) chkAndRb.getTag();
						tmpAnswerAcq += fileNames;
						sb.append(fileNames + "|");
					}

				}
			}
			// To temp ViewAcqAnswer
			if (previousAnswer != null) {
				// Removing the shown record from previousAnswer even when it is now empty is what
				// lets a cleared record drop out of the merged answer.
				previousAnswer.removeAnswerValue(tmpTg.getKey());
			}
			// Records with nothing entered are left out of the result entirely.
			if (tmpAnswerAcq.length() > 0) {
				answerAcqOnScreen.addAnswerValue(tmpTg.getKey(), sb.toString());
			}

		}
		// Merge previous and current entered values
		if (previousAnswer != null) {
			// Only records not shown remain in previousAnswer at this point, so these entries
			// never overwrite a current one.
			HashMap<String, String> hsRecordPreviuslyAcquired = previousAnswer.getAnswerValue();
			for (String key : hsRecordPreviuslyAcquired.keySet()) {
				answerAcqOnScreen.addAnswerValue(key, hsRecordPreviuslyAcquired.get(key));
			}
		}
		// Entries are joined in HashMap iteration order, not in record order.
		returnValue = answerAcqOnScreen.getFormattedAnswerValue();

		return returnValue;

	}

	// Check whether the value of a text field entered to be returned
	private boolean isTxtFieldReturnValue(EditText txt) {
		// Decides whether a text field's value counts: a hidden EditText never does; a visible but
		// disabled date or time field (macro 20 or 30) does not; any other visible field does,
		// even when disabled. Only the EditText's own visibility is checked, not that of the block
		// a spec may hide.
		boolean isTxtFieldReturnValue = true;
		ViewTag tag = (ViewTag) txt.getTag();
		if(tag != null) {
			isTxtFieldReturnValue = (txt.getVisibility() == View.VISIBLE);
			if(isTxtFieldReturnValue) {
				if(txt.isEnabled() == false) {
					// Disabled date and time fields return no value
					TabGenAcq tga = tag.getTga(); 
					if(tga != null) {
						if(tga.getMacroTipo() == 20 || tga.getMacroTipo() == 30) {
							isTxtFieldReturnValue = false;
						}
					}
				}
			}
		} else {
			isTxtFieldReturnValue = (txt.getVisibility() == View.VISIBLE);
		}
		return isTxtFieldReturnValue;
	}

	/**
	 * Builds the extension rows: the stored rows of the shown records are pruned from
	 * mListOfAcqPrevAnswerExt, the remaining stored rows are renumbered from 1, then rows are
	 * appended for each non-empty widget of each shown record. If 3 stored rows remain they become
	 * 1 to 3 and new rows start at 4.
	 */
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String parentAnswerVal) {
		ArrayList<AnswerExt> listOfAnswerExt = new ArrayList<AnswerExt>();
		int progressivoRiga = 0;
		// Keyvals already written; a keyval is written once, so a second widget with the same ids
		// adds nothing.
		ArrayList<String> accumulator = new ArrayList<String>();
		// Remove Previously Acquired Values
		// For each tgModel
		for (TabGen tmpTg : mListOfData) {
			// Prunes the shared list in place; stored rows of shown records are replaced by the
			// rows built below.
			removeAnswerExt(tmpTg);
		}
		// For each AnswerExt previously acquired
		int listSize2 = mListOfAcqPrevAnswerExt.size();
		for (int j = 0; j < listSize2; j++) {
			AnswerExt tempAnswerExt = mListOfAcqPrevAnswerExt.get(j);
			progressivoRiga++;
			tempAnswerExt.setProgressivo(progressivoRiga);
			listOfAnswerExt.add(tempAnswerExt);
		}
		// Return the entered values
		// For each tgModel
		for (TabGen tmpTg : mListOfData) {
			// For each component
			ArrayList<ViewAcqPanelWidget> listOfWidgetAndValues = mAcqStructure.get(tmpTg.getKey()).listOfWidgetAndValue();
			if (listOfWidgetAndValues != null) {
				for (ViewAcqPanelWidget tmpViewAcqPanelWidget : listOfWidgetAndValues) {
					final View view = tmpViewAcqPanelWidget.getView();
					if (view instanceof LookupEditText) { // LookupEditText
						LookupEditText acqSpin = (LookupEditText) view;
						LookupEditText.LookupItem lookupItem = acqSpin.getItem();
						ViewTag tag = (ViewTag) acqSpin.getTag();
						if (lookupItem != null) {
							TabGen lookupTg = lookupItem.getTg();
							if(lookupTg != null) {
								TabGenAcq tga = tag.getTga();
								// Keyval for field 7 of group 2 on record K1 of table T is
								// "|T|-|K1|-|a|-|2|-|7|"; the row stores the chosen record's table
								// and key.
								String srcKeyVal = "|" + tmpTg.getTabName() + "|-|" + tmpTg.getKey() + "|-|a|-|" + tga.getIdgracq() + "|-|" + tga.getIdacq() + "|";
								if (!accumulator.contains(srcKeyVal)) {
									accumulator.add(srcKeyVal);
									progressivoRiga++;
									AnswerExt tempAnswerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, progressivoRiga, srcKeyVal, lookupTg.getTabName(), lookupTg.getKey(), "", "", "", "", "", "", "", "", tmpTg);
									listOfAnswerExt.add(tempAnswerExt);
								}
							}
						}
					} else if (view instanceof EditText) { // EditText
						EditText textView = (EditText) view;
						boolean isTxtFieldReturnValue = isTxtFieldReturnValue(textView);
						if (isTxtFieldReturnValue) {
							ViewTag tag = (ViewTag) textView.getTag();
							String txt = StringUtils.trim(textView.getText().toString());
							if (txt.length() > 0) {
								TabGenAcq tga = tag.getTga();
								int acqType = tga.getTipo();
								String srcKeyVal = "|" + tmpTg.getTabName() + "|-|" + tmpTg.getKey() + "|-|a|-|" + tga.getIdgracq() + "|-|" + tga.getIdacq() + "|";
								if (!accumulator.contains(srcKeyVal)) {
									// Dates and times are converted to the internal format from
									// the raw text; other values stay trimmed.
									if (acqType == 4) {
										txt = AppDateTimeFormat.internalFormat(AppDateTimeFormat.Type.DATE, textView.getText().toString());
									} else if (acqType == 5) {
										txt = AppDateTimeFormat.internalFormat(AppDateTimeFormat.Type.TIME, textView.getText().toString());
									}
									accumulator.add(srcKeyVal);
									progressivoRiga++;
									AnswerExt tempAnswerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, progressivoRiga, srcKeyVal, txt, "", "", "", "", "", "", "", "", "", tmpTg, tga);
									listOfAnswerExt.add(tempAnswerExt);
								}
							}
						}
					} else if (view instanceof CompoundButton) { // CompoundButton
						CompoundButton chkAndRb = (CompoundButton) view;
						ViewTag tag = (ViewTag) chkAndRb.getTag();
						if (chkAndRb.isChecked()) {
							// Items use the 'i' form with the item's idri and idi; only checked
							// items produce a row.
							String srcKeyVal = "|" + tmpTg.getTabName() + "|-|" + tmpTg.getKey() + "|-|i|-|" + tag.getAi().getIdri() + "|-|" + tag.getAi().getIdi() + "|";
							if (!accumulator.contains(srcKeyVal)) {
								accumulator.add(srcKeyVal);
								progressivoRiga++;
								AnswerExt tempAnswerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, progressivoRiga, srcKeyVal, "", "", "", "", "", "", "", "", "", "", tmpTg);
								listOfAnswerExt.add(tempAnswerExt);
							}
						}
					} else if (view instanceof LinearLayout) { // LINEARLAYOUT
						ViewTag tag = (ViewTag) view.getTag();
						ArrayList<ImageView> imageViews = (ArrayList<ImageView>) tag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
						if (imageViews != null) {							
							TabGenAcq tga = tag.getTga();
							// Photos: each file becomes its own row sharing one keyval, each with
							// its own progressive number.
							String srcKeyVal = "|" + tmpTg.getTabName() + "|-|" + tmpTg.getKey() + "|-|a|-|" + tga.getIdgracq() + "|-|" + tga.getIdacq() + "|";
							if (!accumulator.contains(srcKeyVal)) {
								accumulator.add(srcKeyVal);
								// Each filename is a separated row
								for (ImageView iv : imageViews) {
									String fname = ((ImgThumbViewTag) iv.getTag()).getPhotoFile().getAbsolutePath();
									progressivoRiga++;
									AnswerExt tempAnswerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, progressivoRiga, srcKeyVal, fname, "", "", "", "", "", "", "", "", "", tmpTg);
									listOfAnswerExt.add(tempAnswerExt);

								}
							}
						}
					} else if (view instanceof TextView) { // TEXTVIEW
						TextView txtView = (TextView) view;
						ViewTag tag = (ViewTag) txtView.getTag();
						String srcTxtVal = StringUtils.trim(txtView.getText().toString());
						if (srcTxtVal.length() > 0) {
							TabGenAcq tga = tag.getTga();
							// File upload: the trimmed path becomes the row value.
							String srcKeyVal = "|" + tmpTg.getTabName() + "|-|" + tmpTg.getKey() + "|-|a|-|" + tga.getIdgracq() + "|-|" + tga.getIdacq() + "|";
							if (!accumulator.contains(srcKeyVal)) {
								accumulator.add(srcKeyVal);
								progressivoRiga++;
								AnswerExt tempAnswerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, progressivoRiga, srcKeyVal, srcTxtVal, "", "", "", "", "", "", "", "", "", tmpTg, tga);
								listOfAnswerExt.add(tempAnswerExt);
							}
						}
					}

				}
			}
		}

		// Debug log of every row built.
		Logger.d(TAG, "\n\ngetCurrentAnswerExtValue ************************** " + mCurrentQuestion.getIdd());
		for (AnswerExt ae : listOfAnswerExt) {
			Logger.d(TAG, "\ngetCurrentAnswerExtValue: " + ae);
		}
		Logger.d(TAG, "******");

		return listOfAnswerExt;

	}

	private void removeAnswerExt(TabGen tg) {
		// Prefix shared by every keyval of this record; the closing '|' keeps key K1 from matching
		// K10. The index steps back after each removal so no row is skipped.
		String string = "|" + tg.getTabName() + "|-|" + tg.getKey() + "|-|";
		int size = mListOfAcqPrevAnswerExt.size();
		for (int i = 0; i < size; i++) {
			AnswerExt answerExt = mListOfAcqPrevAnswerExt.get(i);
			if (answerExt.getKeyval().contains(string)) {
				mListOfAcqPrevAnswerExt.remove(i);
				i--;
				size--;
			}
		}
	}

	/**
	 * Builds summary rows: for each shown record a description and a value per filled widget, then
	 * the stored rows of records not rebuilt now, then one row per rebuilt record headed by the
	 * record's val01 and followed by one line per pair. A shown record with nothing filled gets no
	 * rebuilt row, so any stored row with its key is carried over.
	 */
	@Override
	public ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {

		ArrayList<AppDataCollectionSummary.SummaryRow> listOfSummaryRow = new ArrayList<AppDataCollectionSummary.SummaryRow>();

		// Insertion order keeps the rebuilt rows in record order.
		LinkedHashMap<String, SummaryTag> listOfSummaryTag = new LinkedHashMap<String, SummaryTag>(); 

		for (TabGen tmpTg : mListOfData) {
			ArrayList<String> listOfDesc = new ArrayList<String>();
			ArrayList<String> listOfVal = new ArrayList<String>();
			// For each component
			ArrayList<ViewAcqPanelWidget> listOfWidgetAndValues = mAcqStructure.get(tmpTg.getKey()).listOfWidgetAndValue();
			if (listOfWidgetAndValues != null) {
				for (ViewAcqPanelWidget tmpViewAcqPanelWidget : listOfWidgetAndValues) {
					final View view = tmpViewAcqPanelWidget.getView();
					if (view instanceof LookupEditText) { // LookupEditText
						LookupEditText acqSpin = (LookupEditText) view;
						ViewTag tag = (ViewTag) acqSpin.getTag();
						LookupEditText.LookupItem lookupItem = acqSpin.getItem();
						if (lookupItem != null) {
							TabGen lookupTg = lookupItem.getTg();
							if(lookupTg != null) {
								// Lookup: the chosen record's val01 becomes the value.
								String entry = lookupTg.getVal01();
								if(!entry.isEmpty()){
									String desc = tag.getTga().getDescrizione();
									listOfDesc.add(desc);
									listOfVal.add(entry);
								}								
							}
						}
					} else if (view instanceof EditText) { // EditText
						EditText txtView = (EditText) view;
						ViewTag tag = (ViewTag) txtView.getTag();
						boolean isTxtFieldReturnValue = isTxtFieldReturnValue(txtView);
						if (isTxtFieldReturnValue) {							
							String entry = StringUtils.trim(txtView.getText().toString());
							// Types 1 and 2 are the integer and decimal fields.
							if (entry.equals("-") && (tag.getTga().getTipo()==1 || tag.getTga().getTipo()==2)) {
								// A lone dash in numeric fields counts as empty
								entry = "";
							}
							if (entry.length() > 0) {
								String desc = tag.getTga().getDescrizione();
								listOfDesc.add(desc);
								listOfVal.add(entry);
							}
						}
					} else if (view instanceof CompoundButton) { // CompoundButton
						CompoundButton chkAndRb = (CompoundButton) view;
						ViewTag tag = (ViewTag) chkAndRb.getTag();
						// Checked item: its description with an empty value.
						if (chkAndRb.isChecked()) {
							String desc = tag.getAi().getDesc();
							listOfDesc.add(desc);
							listOfVal.add("");
						}
					} else if (view instanceof LinearLayout) { // LINEARLAYOUT					
						ViewTag tag = (ViewTag) view.getTag();
						ArrayList<ImageView> imageViews = (ArrayList<ImageView>) tag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
						if (imageViews != null) {
							// Only the first photo carries the field description; later ones get
							// an empty description so they are listed under it.
							boolean addDesc = true;
							for (ImageView iv : imageViews) {
								String fname = ((ImgThumbViewTag) iv.getTag()).getPhotoFile().getAbsolutePath();
								String desc = (addDesc) ? tag.getTga().getDescrizione() : "";
								listOfDesc.add(desc);
								listOfVal.add(fname);
								addDesc = false;
							}
						}
					} else if (view instanceof TextView) { // TEXTVIEW					
						TextView txtView = (TextView) view;
						ViewTag tag = (ViewTag) txtView.getTag();
						String entry = StringUtils.trim(txtView.getText().toString());
						if (entry.length() > 0) {
							String desc = tag.getTga().getDescrizione();
							listOfDesc.add(desc);
							// In case of path, it will be shown only the filename
							int indx = entry.lastIndexOf("/");
							if (indx >= 0) {
								// The substring keeps the slash: "/a/b/c.pdf" becomes "/c.pdf".
								entry = entry.substring(indx);
							}
							listOfVal.add(entry);
						}

					}

				}
				// Summary entries go in only for records with at least one pair.
				if (listOfDesc.size() > 0) {
					listOfSummaryTag.put(tmpTg.getKey(), new SummaryTag(tmpTg, listOfDesc, listOfVal));			
				} else { 
					listOfSummaryTag.remove(tmpTg.getKey());
				}
			}
		}

		// Append Previously Acquired Values
		if (mListOfPrevSummaryRow != null) {
			for (AppDataCollectionSummary.SummaryRow tmpSummaryRowOldData : mListOfPrevSummaryRow) {
				if (listOfSummaryTag.containsKey(tmpSummaryRowOldData.getTag()) == false) {
					// Rows rebuilt from the current data are not added again
					listOfSummaryRow.add(tmpSummaryRowOldData);
				}
			}
		}

		// Create summaryRow from current data
		if (!listOfSummaryTag.isEmpty()) {
			Iterator<String> it = listOfSummaryTag.keySet().iterator();
			int cnt = 0;
			while (it.hasNext()) {
				cnt++;
				// The second argument is true for every record after the first, and for all of
				// them when the question omits the header in summaries.
				AppDataCollectionSummary.SummaryRowGenerator summaryRowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, (cnt>1 || mCurrentQuestion.isHeaderOmittedInSummary()));
				String tag = it.next();
				SummaryTag summaryTag = listOfSummaryTag.get(tag);

				// Note: the first row is always the description of the main record
				// With a table definition the row is formatted from it
				if (mTgDef!=null) {
					// With a table definition the header is formatted from it before val01 is set.
					summaryRowGenerator.setValTable(mTgDef, summaryTag.getTabGen());
				}
				summaryRowGenerator.setVal1(summaryTag.getTabGen().getVal01());
				summaryRowGenerator.addRow();
				// Add row
				int totSize = summaryTag.getListOfDesc().size();
				for (int k=0; k<totSize; k++) {
					String desc = summaryTag.getListOfDesc().get(k);
					String entry = summaryTag.getListOfVal().get(k);
					summaryRowGenerator.setVal1(desc);
					summaryRowGenerator.setVal2(entry);
					summaryRowGenerator.addRow();
				}
				AppDataCollectionSummary.SummaryRow tmpSummaryRow = summaryRowGenerator.getSummaryRow();
				// Tagged with the record key so the next build can tell which stored rows it
				// replaces.
				tmpSummaryRow.setTag(tag);
				listOfSummaryRow.add(tmpSummaryRow);
			}
		}

		return listOfSummaryRow;

	}

	/**
	 * Drops stored summary rows tagged with this record key, stepping the index back after each
	 * removal; used when a record disappears.
	 */
	private void removeSummaryRow(String tg) {

		int size = mListOfPrevSummaryRow.size();
		for (int i = 0; i < size; i++) {
			AppDataCollectionSummary.SummaryRow summaryRow = mListOfPrevSummaryRow.get(i);
			if (summaryRow.getTag().equals(tg)) {
				mListOfPrevSummaryRow.remove(i);
				i--;
				size--;
			}
		}

	}

	/**
	 * Record key to widget list. get returns a wrapper with a null list for an unknown key, so
	 * callers test the list rather than the wrapper.
	 */
	private class ViewAcqStructure {

		private HashMap<String, ViewAcqPanelWidgets> hsAcqStructure = null;

		private ViewAcqStructure() {

			hsAcqStructure = new HashMap<String, ViewAcqPanelWidgets>();
			
		}

		/**
		 * A second add for the same key replaces the first.
		 */
		public void add(String tgKey, ViewAcqPanelWidgets cbAndTxt) {
			hsAcqStructure.put(tgKey, cbAndTxt);
		}

		private void remove(String tgKey) {
			hsAcqStructure.remove(tgKey);
		}

		private boolean containsKey(String tgKey) {
			return hsAcqStructure.containsKey(tgKey);
		}

		private ViewAcqPanelWidgets get(String tgKey) {
			ViewAcqPanelWidgets tmpViewAcqStructure = hsAcqStructure.get(tgKey);
			if (tmpViewAcqStructure == null) {
				tmpViewAcqStructure = new ViewAcqPanelWidgets(null);
			}
			return tmpViewAcqStructure;
		}

		private void clear() {
			hsAcqStructure.clear();
		}

	}

	/**
	 * Stored answer format: each record is "value/^TGK=keyTGK^/" and records are joined by
	 * "/^0^/". Record K1 with tokens "5||7|" becomes "5||7|/^TGK=K1TGK^/", and a second record
	 * follows after the "/^0^/" separator.
	 */
	private class ViewAcqAnswer {

		private HashMap<String, String> hsAcqAnswer = null;

		// Constructor
		private ViewAcqAnswer(String answer) {

			String answerVal = StringUtils.trim(answer);

			hsAcqAnswer = new HashMap<String, String>();
			if (answerVal != null && answerVal.length() > 0) {
				hsAcqAnswer =  getLookupAcqAnswerAsHashMap(answerVal);
			}

		}

		private HashMap<String, String> getLookupAcqAnswerAsHashMap(String value) {

			HashMap<String, String> returnValue = new HashMap<String, String>();
			if (value != null && value.length() > 0) {
				// Pieces without a well-formed marker are skipped, and a repeated key keeps the
				// last value.
				StringTokenizerUtils s = new StringTokenizerUtils(value, "/^0^/");
				while (s.hasMoreElements()) {
					String tmpStrl = s.nextString();
					// value/^TGK=keyTGK^/
					int lndx = tmpStrl.indexOf("/^TGK=");			
					int rndx = tmpStrl.indexOf("TGK^/");
					if (lndx >= 0 && rndx >= lndx) {
						// The key is the text between the markers, the value the text before the
						// opening one.
						returnValue.put(tmpStrl.substring(lndx + "/^TGK=".length(), rndx), tmpStrl.substring(0, lndx));
					} 
				}
			}
			return returnValue;

		}

		/**
		 * Writes the entries in map iteration order and drops the final separator; an empty map
		 * gives an empty string.
		 */
		private String getLookupAcqAnswerAsString(HashMap<String, String> hsValue) {
			String returnValue = "";
			StringBuilder builder = new StringBuilder();
			builder.setLength(0);
			if (hsValue != null) {
				for (String key : hsValue.keySet()) {
					builder.append(hsValue.get(key));
					builder.append("/^TGK=" + key + "TGK^/");
					builder.append("/^0^/");
				}
				returnValue = builder.toString();
				if (returnValue.length() > 0) {
					returnValue = returnValue.substring(0, returnValue.length() - "/^0^/".length());
					builder.setLength(0);
				}

			}

			return returnValue;

		}

		private void addAnswerValue(String tgKey, String value) {
			hsAcqAnswer.put(tgKey, value);
		}

		private void removeAnswerValue(String tgKey) {
			hsAcqAnswer.remove(tgKey);
		}

		/**
		 * Token reader over the record's value, empty when the record has none. Callers pass i + 1
		 * for the widget at index i.
		 */
		private StringTokenizerUtils getStkVals(String tgKey) {
			String returnValue = "";
			if (hsAcqAnswer.size() > 0) {
				try {
					returnValue = StringUtils.trim(hsAcqAnswer.get(tgKey));
				} catch (Exception ex) {

				}
			}
			return new StringTokenizerUtils(returnValue, "|");
		}

		/**
		 * True when the record has a non-empty stored value.
		 */
		boolean hasValorized(String tgKey) {
			String returnValue = "";
			if (hsAcqAnswer.size() > 0) {
				try {
					returnValue = StringUtils.trim(hsAcqAnswer.get(tgKey));
				} catch (Exception ex) {

				}
			}
			return (returnValue.length() > 0);
		}

		private HashMap<String, String> getAnswerValue() {
			// A shallow copy, so the caller iterates a map this object no longer changes.
			return (HashMap<String, String>) hsAcqAnswer.clone();
		}

		private String getFormattedAnswerValue() {
			return getLookupAcqAnswerAsString(hsAcqAnswer);
		}

	}

	/**
	 * Default values: the question's valdef, replaced by the record's extension default when that
	 * is non-empty, cached per table, key and idd.
	 */
	private class ViewAcqDefaultValue {

		private HashMap<String, String> hsDefaultValue = null;
		private int qIdd = 0;

		// Constructor
		private ViewAcqDefaultValue(int idd) {
			qIdd = idd;
			hsDefaultValue = new HashMap<String, String>();
		}

		private String getValDef(TabGen tg) {
			String val01 = mCurrentQuestion.getValdef();
			String tmpKey = "|" + tg.getTabName() + "-" + tg.getKey() + "-" + qIdd + "|";
			if (hsDefaultValue.containsKey(tmpKey)) {
				val01 = hsDefaultValue.get(tmpKey);
			} else {
				// On a database error nothing is cached and the question default is returned, so
				// the read is tried again next time.
				try {
					TabGenExt tabGenExt = AppDb.getInstance().getDAOFactory().getDAOTabGenExt().getRecord(tg.getTabName(), tg.getKey(), qIdd);
					if (tabGenExt != null && tabGenExt.getDefValue().length() > 0) {
						val01 = tabGenExt.getDefValue();
					}
					hsDefaultValue.put(tmpKey, val01);
				} catch (Exception ex2) {
					Logger.e(ex2);
				}
			}
			return val01;
		}

		/**
		 * Extracts a field default from strings like "|a|-|1|-|2|-|abc|a|-|1|-|3|-|x|": for group
		 * 1 field 2 the value runs from after the tag to the next "|a|-" or "|i|-", giving "abc";
		 * for field 3 there is no later entry, so it runs to the last '|', giving "x". A trailing
		 * '|' or "|-" is then cut, and a missing tag gives an empty string.
		 */
		private String getDefaultValueForTabGenAcqTextField(TabGen tg, int idgrAcq, int idAcq) {
			String acqValue = "";
			acqValue = getValDef(tg);
			String searchTag = "|a|-|" + idgrAcq + "|-|" + idAcq + "|-|";
			int index = acqValue.indexOf(searchTag);
			if (index >= 0) {
				int idxSearchTagLen = searchTag.length();
				int indexOfI = acqValue.indexOf("|i|-", index + idxSearchTagLen);
				int indexOfA = acqValue.indexOf("|a|-", index + idxSearchTagLen);
				int lastIndex = getMinIndex(indexOfI, indexOfA);
				int beginIndex = index + idxSearchTagLen;
				if (lastIndex < 0) {
					// last element
					lastIndex = acqValue.lastIndexOf("|");
				}
				acqValue = acqValue.substring(beginIndex, lastIndex);
				// check if the last element is |
				if (acqValue.endsWith("|") || acqValue.endsWith("|-")) {
					lastIndex = acqValue.lastIndexOf("|");
					acqValue = acqValue.substring(0, lastIndex);
				}
			} else {
				acqValue = "";
			}
			return acqValue;
		}

		/**
		 * Smaller of two indexOf results ignoring -1; -1 when both are missing.
		 */
		private int getMinIndex(int indexOfI, int indexOfA) {
			int returnValue = -1;
			if (indexOfI >= 0 && indexOfA < 0) {
				returnValue = indexOfI;
			} else if (indexOfA >= 0 && indexOfI < 0) {
				returnValue = indexOfA;
			} else {
				returnValue = Math.min(indexOfI, indexOfA);
			}
			return returnValue;
		}

		/**
		 * True when the default contains "|i|-|idri|-|idi|" for this item.
		 */
		private boolean getDefaultValueForTabGenAcqCheckField(TabGen tg, int idri, int idi) {
			boolean acqValue = false;
			String tmpVal = getValDef(tg);
			acqValue = (tmpVal.indexOf("|i|-|" + idri + "|-|" + idi + "|") >= 0);
			return acqValue;
		}

		/**
		 * True when the record has any default, whether from the question or from the extension
		 * record.
		 */
		private boolean hasDefaulted(TabGen tg) {
			String val01 = getValDef(tg);
			return (val01.length() > 0);
		}

	}

	/**
	 * Receives the image requested by takePhoto; a null bitmap is ignored. The image is resized,
	 * written as JPEG at quality 80 to a new file in the app's files directory and, only if
	 * writing succeeded, attached according to mLastPhotoAction.
	 */
	@Override
	public void onPhoto(Bitmap bitmap) {

		File file = new File(mFrmMdcApp.getFilesDir(), getPhotoFileName(true));

		boolean originalFileUpdated = false; 
		// save image
		FileOutputStream out;
		try {
			if (bitmap != null) {
				// The sizing spec string comes from the mediacaptureurispecs setting.
				Bitmap bitmapResized = AppImage.resize(bitmap, AppConfig.getInstance().getStringValue("mediacaptureurispecs"), 800, 600);
				out = new FileOutputStream(file);
				// compress to file
				bitmapResized.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
				originalFileUpdated = true;
			}
		} catch (Throwable t) {
			Logger.e(t);
		}

		if (originalFileUpdated) {
			// EDIT replaces the tapped thumbnail's file; ADD appends to the container chosen in
			// clickAddPhoto.
			if (mLastPhotoAction == PhotoAction.EDIT) {
				editPhoto(file, mLastSelectedImgThumb);
			} else if (mLastPhotoAction == PhotoAction.ADD) {
				addPhoto(file, mLastSelectedLlThumbContainer, false);
			}
		}

	}

	/**
	 * Replaces the thumbnails with one per file. addPhoto appends to the container's thumbnail
	 * list, so that list must be emptied beforehand or entries double.
	 */
	private void setLlThumbContainer(LinearLayout llThumbContainer, ArrayList<File> filesList, boolean readOnly) {
		llThumbContainer.removeAllViews();
		for (File f : filesList) {
			addPhoto(f, llThumbContainer, readOnly);

		}
	}

	/**
	 * Rebuilds the container from its own thumbnail list: files are collected, the list cleared,
	 * then everything added back as editable.
	 */
	private void refreshLlThumbContainer(LinearLayout llThumbContainer) {
		// Get current files
		ArrayList<File> listOfFiles = new ArrayList<File>();
		ArrayList<ImageView> listOfImageView = (ArrayList<ImageView>) ((ViewTag) llThumbContainer.getTag()).getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
		if (listOfImageView != null) {
			for (ImageView iv : listOfImageView) {
				listOfFiles.add(((ImgThumbViewTag) iv.getTag()).getPhotoFile());				
			}
			listOfImageView.clear();
		}
		setLlThumbContainer(llThumbContainer, listOfFiles, false);
	}

	// Photo selection
	private void selectThumb(ImageView imgCurrentThumb) {
		// All thumbnails of the same container get a black border, then the chosen one gets the
		// primary colour.
		ArrayList<ImageView> listOfImageView = (ArrayList<ImageView>) ((ViewTag) ((ImgThumbViewTag) imgCurrentThumb.getTag()).getLlThumbContainer().getTag()).getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
		for (ImageView iv : listOfImageView) {
			iv.setBackgroundColor(Color.BLACK);				
		}
		imgCurrentThumb.setBackgroundColor(AppGuiCustomization.getInstance().getPrimaryColor());

	}

	//Press Photo
	private void clickThumb(final ImageView imgThumb) {

		// Remembers the thumbnail and its container for a later EDIT or delete, then opens the
		// photo dialog.
		ImgThumbViewTag imgThumbTag = (ImgThumbViewTag) imgThumb.getTag();
		selectThumb(imgThumb);
		mLastSelectedImgThumb = imgThumb;
		mLastSelectedLlThumbContainer = imgThumbTag.getLlThumbContainer();

		LoockupAcqPhotoDialog dialogAcqPhoto = new LoockupAcqPhotoDialog(mFrmMdcApp);
		dialogAcqPhoto.show(imgThumbTag.getPhotoFile());
		dialogAcqPhoto.setOnLoockupAcqPhotoDialogListener(new LoockupAcqPhotoDialogCallback() {
			public void onEdit() {
				takePhoto(PhotoAction.EDIT);
			}
			public void onDelete() {
				deletePhoto(imgThumb, mLastSelectedLlThumbContainer);
			}
		});

	}

	/**
	 * Opens the camera only below the limit: the spec maximum replaces the field's maximum, and 0
	 * means no limit. With a limit of 2 and two thumbnails, a toast is shown instead.
	 */
	private void clickAddPhoto(LinearLayout llThumbContainer) {

		// Check limit
		mLastSelectedLlThumbContainer = llThumbContainer;
		ViewTag tag = (ViewTag) llThumbContainer.getTag();
		ArrayList<ImageView> listOfImages = (ArrayList<ImageView>) tag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
		int imagesCount = (listOfImages != null) ? listOfImages.size() : 0;
		int maxImages = tag.getTga().getMaxPhotoCount();
		if (tag.getTgS1AcqSpec() != null) {
			maxImages = (int) tag.getTgS1AcqSpec().getMax();
		}
		if (maxImages == 0) {
			maxImages = Integer.MAX_VALUE;
		}
		if (imagesCount < maxImages) {
			// Take photo
			takePhoto(PhotoAction.ADD);
		} else {
			// Max count reached
			mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgMaxPhotoCount));
		}

	}

	/**
	 * Tag of a thumbnail: its container and its current file; editPhoto swaps the file.
	 */
	private class ImgThumbViewTag {

		private LinearLayout llThumbContainer;
		private File photoFile;

		public ImgThumbViewTag(LinearLayout llThumbContainer, File photoFile){
			this.llThumbContainer = llThumbContainer;
			this.photoFile = photoFile;
		}

		public LinearLayout getLlThumbContainer() {
			return llThumbContainer;
		}
		
		public File getPhotoFile() {
			return photoFile;
		}
		
		public void setPhotoFile(File photoFile) {
			this.photoFile = photoFile;
		}
		

	}

	/**
	 * Adds a square thumbnail sized by gallery_thumb_size, with the border drawn as padding over a
	 * black background. Read-only thumbnails ignore taps. The container's thumbnail list is
	 * created in its tag extras on first use, and the new thumbnail ends up selected.
	 */
	private void addPhoto(File photo, LinearLayout llThumbContainer, final boolean readOnly) {

		final ImageView rowImageView = new ImageView(mFrmMdcApp);
		rowImageView.setTag(new ImgThumbViewTag(llThumbContainer, photo));
		rowImageView.setImageURI(Uri.fromFile(photo));
		rowImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		int size = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_size);
		int borderSize = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_border_size);
		int marginSize = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_margin_size);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(size, size);
		lparams.setMargins(0, 0, marginSize, 0);
		rowImageView.setPadding(borderSize,borderSize,borderSize,borderSize);
		rowImageView.setLayoutParams(lparams);
		rowImageView.setBackgroundColor(Color.BLACK);
		rowImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!readOnly) {
					clickThumb((ImageView) v);	
				}
			}
		});
		llThumbContainer.addView(rowImageView);

		ViewTag tag = (ViewTag) llThumbContainer.getTag();
		ArrayList<ImageView> listOfImageView = (ArrayList<ImageView>) tag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
		if (listOfImageView == null) {
			listOfImageView =  new ArrayList<ImageView>();
			tag.getExtra().put(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS, listOfImageView);
		}
		listOfImageView.add(rowImageView);

		selectThumb(rowImageView);

	}

	/**
	 * Deletes the old file, points the tag and image at the new one and reattaches the click
	 * handler; the scale type becomes CENTER_CROP, unlike the FIT_XY used by addPhoto.
	 */
	private void editPhoto(final File newPhotoFile, ImageView imgCurrentThumb) {
		// delete file and refresh layout
		ImgThumbViewTag imgThumbTag = ((ImgThumbViewTag) imgCurrentThumb.getTag());
		File oldPhotoFile = imgThumbTag.getPhotoFile();
		try {
			oldPhotoFile.delete();
		} catch (Exception ex){}
		imgThumbTag.setPhotoFile(newPhotoFile);
		imgCurrentThumb.setImageURI(Uri.fromFile(newPhotoFile));
		imgCurrentThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgCurrentThumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickThumb((ImageView) v);				
			}
		});
		selectThumb(imgCurrentThumb);
	}

	/**
	 * Deletes the file, removes the thumbnail whose path matches from the list, then rebuilds the
	 * container so the views follow the list.
	 */
	private void deletePhoto(ImageView imgCurrentThumb, LinearLayout llThumbContainer) {
		// delete file and refresh layout
		ImgThumbViewTag imgThumbTag = ((ImgThumbViewTag) imgCurrentThumb.getTag());
		File tmpFile = imgThumbTag.getPhotoFile();
		try {
			tmpFile.delete();
		} catch (Exception ex){}
		ArrayList<ImageView> listOfImageView = (ArrayList<ImageView>) ((ViewTag) llThumbContainer.getTag()).getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
		if (listOfImageView != null) {
			for (ImageView iv : listOfImageView) {
				if (((ImgThumbViewTag) iv.getTag()).getPhotoFile().getAbsolutePath().equals(imgThumbTag.getPhotoFile().getAbsolutePath())) {
					listOfImageView.remove(iv);
					break;
				}
			}
		}
		refreshLlThumbContainer(llThumbContainer);
	}

	/**
	 * Opens a file chooser limited to the field's accepted types; a chosen file's absolute path
	 * goes into the text view and the add button gives way to the remove button. Picking a
	 * directory is refused by returning false.
	 */
	void clickAddFile(TabGenAcq tga, final TextView txt, final ImageButton btnAddFile, final ImageButton btnRemoveFile) {
		FileChooserDialog dialog = new FileChooserDialog(mFrmMdcApp); 
		dialog.setAvailableMimeTypes(tga.getFileUploadAcceptedExt());
		dialog.setFileChooserListener(new FileChooserDialogCallback() {

			@Override
			public boolean onFileSelected(File file) {
				txt.setText(file.getAbsolutePath());
				btnAddFile.setVisibility(View.GONE);
				btnRemoveFile.setVisibility(View.VISIBLE);
				return true;
			}

			@Override
			public boolean onDirectorySelected(File directory) {
				return false;
			} 
		});
		dialog.show();

	}

	/**
	 * Clears the path and brings back the add button.
	 */
	private void clickRemoveFile(final TextView txt, final ImageButton btnAddFile, final ImageButton btnRemoveFile) {
		txt.setText("");
		btnAddFile.setVisibility(View.VISIBLE);
		btnRemoveFile.setVisibility(View.GONE);
	}

	// Increase or decrease the values
	private void incDecTgaVal(final EditText acqTxt, final TabGenAcq tga, TabGenSegmentAcqSpec tgS1AcqSpec, boolean tipoDouble, boolean inc) {
		// Steps by 1 within the bounds, spec bounds replacing the field's. Integer: with max 5,
		// "5" stays; text is converted with 0 as the fallback, so + on empty text gives "1".
		// Decimal results are written with two decimals, so "2" becomes "3.00".
		if (tipoDouble) {
			double min  = tga.getMinDoubleValueLimit();
			double max  = tga.getMaxDoubleValueLimit();
			if (tgS1AcqSpec != null) {
				min  = tgS1AcqSpec.getMin();
				max =  tgS1AcqSpec.getMax();
			}
			double dbl = NumberUtils.convertStringToDouble(acqTxt.getText().toString(), 0);
			if (inc) {
				if (dbl < max) {
					acqTxt.setText(String.valueOf(new DecimalFormat("0.00").format(dbl + 1)));
				}
			} else {
				if (dbl > min) {
					acqTxt.setText(String.valueOf(new DecimalFormat("0.00").format(dbl - 1)));
				}
			}
		} else {
			int min = tga.getMinIntegerValueLimit();
			int max  = tga.getMaxIntegerValueLimit();
			if (tgS1AcqSpec != null) {
				min  = (int) tgS1AcqSpec.getMin();
				max =  (int) tgS1AcqSpec.getMax();
			}
			int intgr = NumberUtils.convertStringToInteger(acqTxt.getText().toString(), 0);
			if (inc) {
				if (intgr < max) {
					acqTxt.setText(String.valueOf(++intgr));
				}
			} else {
				if (intgr > min) {
					acqTxt.setText(String.valueOf(--intgr));
				}
			}
		}
	}

	//FieldText
	private ArrayList<ViewAcqPanelWidget> createAcqRowPanelEditTextComponent(final TabGen tg, HashMap<Integer, TabGenSegmentAcqSpec> hsTga, LinearLayout viewComponentContainer) {		

		// Builds one block per available field in question order and returns their widgets in the
		// same order. Stored values are read at token i + 1, so positions line up only if every
		// field adds exactly one widget; a macro type other than 10 to 60 in steps of 10 adds a
		// label but no widget.
		final ArrayList<TabGenAcq> listOfTga = mCurrentQuestion.getAvailableTabGenAcq();
		final ArrayList<ViewAcqPanelWidget> listOfWidgetAndValues = new ArrayList<ViewAcqPanelWidget>();

		if (listOfTga != null) {
			for (int i = 0; i < listOfTga.size(); i++) {

				final TabGenAcq tga = listOfTga.get(i);
				boolean tgaRequired = tga.isRequired();
				// Per-record spec for this field, null when there is none.
				TabGenSegmentAcqSpec tgS1AcqSpec = hsTga.get(tga.getIdacq());

				LinearLayout layoutAcq = new LinearLayout(mFrmMdcApp);
				layoutAcq.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layoutAcq.setOrientation(LinearLayout.VERTICAL);
				// Visible
				if (tgS1AcqSpec != null) {
					// A spec can hide the whole block.
					layoutAcq.setVisibility(tgS1AcqSpec.isVisible() ? View.VISIBLE : View.GONE);
				}

				// Label from the field description, replaced by a non-empty spec description; both
				// may hold HTML.
				TextView tv = new TextView(mFrmMdcApp, null, R.style.Theme_Mdc);
				tv.setText(Html.fromHtml(tga.getDescrizione()));

				if (tgS1AcqSpec != null) {
					if (!tgS1AcqSpec.getDescrizione().isEmpty()) {
						tv.setText(Html.fromHtml(tgS1AcqSpec.getDescrizione()));
					}
				}

				layoutAcq.addView(tv);

				switch (tga.getMacroTipo()) {
				case 10 : // Text
					LinearLayout txtAcqViewLayout = (LinearLayout) mInflater.inflate(R.layout.row_tga_text, null);
					final EditText acqTxt = (EditText) txtAcqViewLayout.findViewById(R.id.acqTxt);
					ImageButton btnInc = (ImageButton) txtAcqViewLayout.findViewById(R.id.btnInc);
					ImageButton btnDec = (ImageButton) txtAcqViewLayout.findViewById(R.id.btnDec);
					TextView acqTxtViewSpacer = (TextView) txtAcqViewLayout.findViewById(R.id.itemSpacer);

					// Editable unless the question or field is read-only or the value must come
					// from maps or barcode; a spec replaces all of this with its own read-only
					// flag.
					boolean isEnabledTgaTxtField = (!mCurrentQuestion.isReadOnly() && !tga.isReadOnly()  && !tga.isMapsAddressAcquireMandatory() && !tga.isBarcodeAcquireMandatory());
					if(tgS1AcqSpec != null ) {
						isEnabledTgaTxtField = !tgS1AcqSpec.isReadonly(); 
					}

					acqTxt.setEnabled(isEnabledTgaTxtField);
					acqTxt.setFocusable(isEnabledTgaTxtField);
					acqTxt.setVisibility(View.VISIBLE);
					acqTxt.setTag(new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_EDITTEXT_ACQ)); // ViewTag 7
					switch (tga.getTipo()) {
					// Integer: signed digits, at most 20 characters, with optional plus and minus
					// buttons that step within the bounds.
					case 1: // Integer
						acqTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
						acqTxt.setFilters(mFilterArrayInteger);
						// Autoformat
						EditTextAsNumeric.watchText(acqTxt, false);
						if (tga.isShowPlusMinusButtons()) {
							acqTxt.setWidth((int) mFrmMdcApp.getResources().getDimension(R.dimen.lookup_grid_number_field_width));
							acqTxtViewSpacer.setVisibility(View.VISIBLE);
							btnInc.setVisibility(View.VISIBLE);
							btnInc.setEnabled(!mCurrentQuestion.isReadOnly());
							btnInc.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									acqTxt.requestFocus();
									incDecTgaVal(acqTxt, tga, tgS1AcqSpec, false, true);
								}
							});
							btnDec.setVisibility(View.VISIBLE);
							btnDec.setEnabled(!mCurrentQuestion.isReadOnly());
							btnDec.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									acqTxt.requestFocus();
									incDecTgaVal(acqTxt, tga, tgS1AcqSpec, false, false);
								}
							});
						}
						break;
					// Decimal: as integer, with a decimal point allowed.
					case 2: // Decimal
						acqTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
						acqTxt.setFilters(mFilterArrayDecimal);
						// Autoformat
						EditTextAsNumeric.watchText(acqTxt, true);
						if(tga.isShowPlusMinusButtons()) {
							acqTxt.setWidth((int) mFrmMdcApp.getResources().getDimension(R.dimen.lookup_grid_number_field_width));
							acqTxtViewSpacer.setVisibility(View.VISIBLE);
							btnInc.setVisibility(View.VISIBLE);
							btnInc.setEnabled(!mCurrentQuestion.isReadOnly());
							btnInc.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									acqTxt.requestFocus();
									incDecTgaVal(acqTxt, tga, tgS1AcqSpec, true, true);
								}
							});
							btnDec.setVisibility(View.VISIBLE);
							btnDec.setEnabled(!mCurrentQuestion.isReadOnly());
							btnDec.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									acqTxt.requestFocus();
									incDecTgaVal(acqTxt, tga, tgS1AcqSpec, true, false);
								}
							});
						}
						break;
					// String: multi-line text, at most 250 characters, emoji filtered.
					case 3: // String
						acqTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
						acqTxt.setFilters(mFilterArrayText);
						break;
					}
					// Action button (maps or barcode)
					ImageButton btnClix = (ImageButton) txtAcqViewLayout.findViewById(R.id.acqBtn);
					// Hidden unless the field uses maps or barcode; maps wins when both are set.
					btnClix.setVisibility(View.GONE);
					btnClix.setEnabled(!mCurrentQuestion.isReadOnly() && !tga.isReadOnly());
					if(tgS1AcqSpec != null ) {
						btnClix.setEnabled(!tgS1AcqSpec.isReadonly());
					} 
					if (tga.isMapsAddressAcquireMandatory() || tga.isMapsAddressAcquireOptional()) {
						btnClix.setImageDrawable(mFrmMdcApp.getResources().getDrawable(R.drawable.ic_google_maps_grey));
						btnClix.setVisibility(View.VISIBLE);	
						if (tga.isMapsAddressAcquireMandatory()) {
							// Mandatory maps input removes the key listener so the text can only
							// come from the address picker.
							acqTxt.setKeyListener(null);
						}
						btnClix.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Repeated taps are ignored, keyed by this string.
								if (!PreventDblClick.canClick("PanelQuestionAnswerLookupAcq.createAcqRowPanelEditTextComponent.onClick maps")) {
									return;
								}
								acqTxt.requestFocus();
								mFrmMdcApp.showMapsAddressChoice(acqTxt);
							}
						});
					} else if (tga.isBarcodeAcquireMandatory() || tga.isBarcodeAcquireOptional()) {
						btnClix.setImageDrawable(mFrmMdcApp.getResources().getDrawable(R.drawable.ic_barcode_scan_grey));
						btnClix.setVisibility(View.VISIBLE);
						if (tga.isBarcodeAcquireMandatory()) {
							acqTxt.setKeyListener(null);
						}				
						btnClix.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!PreventDblClick.canClick("PanelQuestionAnswerLookupAcq.createAcqRowPanelEditTextComponent.onClick barcode")) {
									return;
								}
								acqTxt.requestFocus();
								mFrmMdcApp.showBarcodeCaptureForm(acqTxt);
							}
						});
					}
					// Set default value
					if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
						String tgaTxtVal = mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);
						if (tgaTxtVal != null && tgaTxtVal.length() > 0) {
							acqTxt.setText(tgaTxtVal);
						}
					} else if (mAcqDefaultValue.hasDefaulted(tg)) {
						String tgaTxtVal = mAcqDefaultValue.getDefaultValueForTabGenAcqTextField(tg, tga.getIdgracq(), tga.getIdacq());
						if (tgaTxtVal.length() > 0) {
							acqTxt.setText(tgaTxtVal);
						}
					}
					// The watcher routes value changes to fireOnFieldChangedEvent for this record
					// and field.
					new EditTextValueWatcher(acqTxt, (sender, value) -> fireOnFieldChangedEvent(acqTxt, tg, tga));
					layoutAcq.addView(txtAcqViewLayout);
					listOfWidgetAndValues.add(new ViewAcqPanelWidget(ValueType.TEXT, acqTxt));
					break;
				case 20 : // Date
					// Date: the text starts disabled. The local flag is true when the question,
					// field or spec is read-only, and then hides the enable check box. A required
					// date has no check box and is enabled; an optional one is enabled by ticking
					// the check box.
					LinearLayout dateAcqViewLayout = (LinearLayout) mInflater.inflate(R.layout.row_tga_datetime, null);
					final CheckBox dateAcqChkEnableDtTm = (CheckBox) dateAcqViewLayout.findViewById(R.id.chkEnableDtTm);
					final EditText dateAcqViewTxtDtTm = (EditText) dateAcqViewLayout.findViewById(R.id.txtDtTm);
					dateAcqViewTxtDtTm.setEnabled(false);
					dateAcqViewTxtDtTm.setTag(new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_EDITDATE_ACQ)); // ViewTag 8
					EditTextAsDateTime dateTimePicker = new EditTextAsDateTime(dateAcqViewTxtDtTm, EditTextAsDateTime.FieldType.DATE, (sender, value) -> fireOnFieldChangedEvent(sender, tg, tga));
					boolean isEnabledDateTxtField =mCurrentQuestion.isReadOnly() || tga.isReadOnly();
					if(tgS1AcqSpec != null ) {
						isEnabledDateTxtField = tgS1AcqSpec.isReadonly(); 
					}
					boolean tdDtRequired = tga.isRequired();
					if(tgS1AcqSpec != null ) {
						tdDtRequired = tgS1AcqSpec.isRequired(); 
					}
					if (tdDtRequired) {
						dateAcqChkEnableDtTm.setVisibility(View.GONE);
						dateAcqViewTxtDtTm.setEnabled(true);
					} else {
						dateAcqChkEnableDtTm.setVisibility(isEnabledDateTxtField ? View.GONE : View.VISIBLE);
					}
					// Ticking enables the date; unticking disables it so its value is not
					// returned.
					dateAcqChkEnableDtTm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dateAcqViewTxtDtTm.setEnabled(dateAcqChkEnableDtTm.isChecked());
						}
					});
					if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
						String tgaDtVal = mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);
						if (tgaDtVal != null && tgaDtVal.length() > 0) {
							Calendar cal = Calendar.getInstance();
							// A stored or default value is parsed with DateTimeUtil format 2, and
							// the field is enabled and ticked unless the field itself is
							// read-only.
							cal.setTime(DateTimeUtil.convertStringToDate(tgaDtVal, 2));
							dateTimePicker.setDateTime(cal.getTime());
							dateAcqViewTxtDtTm.setEnabled(!tga.isReadOnly());
							dateAcqChkEnableDtTm.setChecked(!tga.isReadOnly());
						}
					} else 	if (mAcqDefaultValue.hasDefaulted(tg)) {
						String tgaTxtVal = mAcqDefaultValue.getDefaultValueForTabGenAcqTextField(tg, tga.getIdgracq(), tga.getIdacq());
						if (tgaTxtVal.length() > 0) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(DateTimeUtil.convertStringToDate(tgaTxtVal, 2));
							dateTimePicker.setDateTime(cal.getTime());
							dateAcqViewTxtDtTm.setEnabled(!tga.isReadOnly());
							dateAcqChkEnableDtTm.setChecked(!tga.isReadOnly());
						}
					}
					layoutAcq.addView(dateAcqViewLayout);
					listOfWidgetAndValues.add(new ViewAcqPanelWidget(ValueType.DATE, dateAcqViewTxtDtTm));
					break;
				case 30 : // Time
					// Time: the same scheme as date, parsed with DateTimeUtil time format 21.
					LinearLayout tiiAcqViewLayout = (LinearLayout) mInflater.inflate(R.layout.row_tga_datetime, null);
					final CheckBox tiiAcqChkEnableDtTm = (CheckBox) tiiAcqViewLayout.findViewById(R.id.chkEnableDtTm);
					final EditText tiiAcqViewTxtDtTm = (EditText) tiiAcqViewLayout.findViewById(R.id.txtDtTm);
					tiiAcqViewTxtDtTm.setEnabled(false);
					tiiAcqViewTxtDtTm.setTag(new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_EDITTIME_ACQ)); // ViewTag 9
					EditTextAsDateTime timePicker = new EditTextAsDateTime(tiiAcqViewTxtDtTm, EditTextAsDateTime.FieldType.TIME, (sender, value) -> fireOnFieldChangedEvent(sender, tg, tga));
					boolean isEnabledTimeTxtField =mCurrentQuestion.isReadOnly() || tga.isReadOnly();
					if(tgS1AcqSpec != null ) {
						isEnabledTimeTxtField = tgS1AcqSpec.isReadonly(); 
					}
					tgaRequired = tga.isRequired();
					if(tgS1AcqSpec != null ) {
						tgaRequired = tgS1AcqSpec.isRequired(); 
					}
					if (tgaRequired) {
						tiiAcqChkEnableDtTm.setVisibility(View.GONE);
						tiiAcqViewTxtDtTm.setEnabled(true);
					} else {
						tiiAcqChkEnableDtTm.setVisibility(isEnabledTimeTxtField ? View.GONE : View.VISIBLE);
					}
					tiiAcqChkEnableDtTm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tiiAcqViewTxtDtTm.setEnabled(tiiAcqChkEnableDtTm.isChecked());
						}
					});
					if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
						String tgaDtVal = mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);
						if (tgaDtVal != null && tgaDtVal.length() > 0) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(DateTimeUtil.convertStringToTime(tgaDtVal, 21));
							timePicker.setDateTime(cal.getTime());
							tiiAcqChkEnableDtTm.setChecked(!tga.isReadOnly());
							tiiAcqViewTxtDtTm.setEnabled(!tga.isReadOnly());
						}
					} else 	if (mAcqDefaultValue.hasDefaulted(tg)) {
						String tgaTxtVal = mAcqDefaultValue.getDefaultValueForTabGenAcqTextField(tg, tga.getIdgracq(), tga.getIdacq());
						if (tgaTxtVal.length() > 0) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(DateTimeUtil.convertStringToTime(tgaTxtVal, 21));
							timePicker.setDateTime(cal.getTime());
							tiiAcqChkEnableDtTm.setChecked(!tga.isReadOnly());
							tiiAcqViewTxtDtTm.setEnabled(!tga.isReadOnly());
						}
					}
					layoutAcq.addView(tiiAcqViewLayout);        					
					listOfWidgetAndValues.add(new ViewAcqPanelWidget(ValueType.TIME, tiiAcqViewTxtDtTm));
					break;
				case 40: // Lookup
					// Lookup: the local flag is true when read-only and disables both the field
					// and its button. Not focusable in touch mode, so a tap goes to the click
					// listener that opens the lookup dialog.
					LinearLayout lkpAcqViewLayout = (LinearLayout) mInflater.inflate(R.layout.row_tga_lookup, null);
					final LookupEditText lookupView = (LookupEditText) lkpAcqViewLayout.findViewById(R.id.acqSpinn);
					ImageButton btnLkpSpinnClix = (ImageButton) lkpAcqViewLayout.findViewById(R.id.acqBtnSpinn);

					boolean isEnabledLkpTxtField = mCurrentQuestion.isReadOnly() || tga.isReadOnly();
					if(tgS1AcqSpec != null ) {
						isEnabledLkpTxtField = tgS1AcqSpec.isReadonly(); 
					}
					lookupView.setEnabled(!isEnabledLkpTxtField);
					btnLkpSpinnClix.setEnabled(!isEnabledLkpTxtField);
					lookupView.setFocusableInTouchMode(false);
					lookupView.clearFocus();

					lookupView.setVisibility(View.VISIBLE);
					lookupView.setTag(new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_LOOKUP_ACQ));
					// Starts empty; a stored or default value is set below.
					emptyLookup(lookupView);
					lookupView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							lookupView.requestFocusFromTouch();
							showTabGenLookupDialog(lookupView, false);
						}
					});
					btnLkpSpinnClix.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							lookupView.requestFocusFromTouch();
							showTabGenLookupDialog(lookupView, false);
						}
					});
					if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
						StringTokenizerUtils s = mPrevAcqAnswer.getStkVals(tg.getKey());
						// A stored token is "table:key" once the util separator is turned back
						// into the lookup separator; it is split at the first ':', so "T:K1" gives
						// table T and key K1.
						String tgKeyValSaved = s.getString(i+1);
						tgKeyValSaved = AppDataCollection.replaceUtilSeparatorWithLookupSeparator(tgKeyValSaved);
						if (tgKeyValSaved != null && tgKeyValSaved.length() > 0) {
							String tab = tgKeyValSaved.substring(0, tgKeyValSaved.indexOf(":"));
							String key = tgKeyValSaved.substring(tgKeyValSaved.indexOf(":") + 1);
							setLookup(lookupView, tab, key);
						}
					} else if (mAcqDefaultValue.hasDefaulted(tg)) {
						// Defaults use the same "table:key" form, without a separator swap.
						String tgaLkpVal = mAcqDefaultValue.getDefaultValueForTabGenAcqTextField(tg, tga.getIdgracq(), tga.getIdacq());
						if (tgaLkpVal.length() > 0) {
							String tab = tgaLkpVal.substring(0, tgaLkpVal.indexOf(":"));
							String key = tgaLkpVal.substring(tgaLkpVal.indexOf(":") + 1);
							setLookup(lookupView, tab, key);
						}
					}  

					layoutAcq.addView(lkpAcqViewLayout);
					listOfWidgetAndValues.add(new ViewAcqPanelWidget(ValueType.LOOKUP, lookupView));
					break;
				case 50: // Photo
					// Photo: the container's tag carries the add button and the error text view in
					// its extras, which validation uses to show a missing photo.
					LinearLayout phtAcqViewLayout = (LinearLayout) mInflater.inflate(R.layout.row_tga_photo, null);

					// Add
					final ImageButton btnAddPhoto = (ImageButton) phtAcqViewLayout.findViewById(R.id.btnAddPhoto);
					final TextView txtAddError = (TextView) phtAcqViewLayout.findViewById(R.id.txtAddPhotoError);

					// Images
					final LinearLayout llThumbContainer = (LinearLayout) phtAcqViewLayout.findViewById(R.id.llThumbContainer);
					final ViewTag photoTag = new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_LL_PHOTO);			
					photoTag.getExtra().put(ViewTag.KEY_EXTRA_PHOTO_ADD_IMAGEBUTTON, btnAddPhoto);
					photoTag.getExtra().put(ViewTag.KEY_EXTRA_PHOTO_ADD_IMAGEBUTTON_TEXT_ERROR, txtAddError);
					llThumbContainer.setTag(photoTag);
					// The flag is true when read-only: it disables the add button and makes
					// restored thumbnails ignore taps.
					isEnabledLkpTxtField = mCurrentQuestion.isReadOnly() || tga.isReadOnly();
					if(tgS1AcqSpec != null ) {
						isEnabledLkpTxtField = tgS1AcqSpec.isReadonly(); 
					}
					btnAddPhoto.setEnabled(!isEnabledLkpTxtField);
					btnAddPhoto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// When open photo the error will disappear!
							txtAddError.setError(null);
							clickAddPhoto(llThumbContainer);		
						}
					});
					// Set previous values (if they are present)
					if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
						// Stored paths are split on ';'. A path that no longer exists is tried by
						// file name in the download folder, and files found in neither place are
						// dropped.
						String fileNames = mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);
						if (fileNames != null && fileNames.length() > 0) {
							ArrayList<File> filesList = new ArrayList<File>();
							// If multiple they are separated by the ;
							StringTokenizerUtils s = new StringTokenizerUtils(fileNames, PHOTO_FILE_SEP_VALUE);
							while (s.hasMoreElements()) {
								File f = new File(s.nextString());
								if (!f.exists()) {
									f = new File(AppResources.getDownloadFolder(), f.getName());
								}
								if (f.exists()) {
									filesList.add(f);
								}
							}
							setLlThumbContainer(llThumbContainer, filesList, isEnabledLkpTxtField);
						}			
					}
					layoutAcq.addView(phtAcqViewLayout);
					listOfWidgetAndValues.add(new ViewAcqPanelWidget(ValueType.PHOTO, llThumbContainer));
					break;
				case 60: // File upload
					// File upload: the chosen path lives in a text view, and the add and remove
					// buttons swap visibility as a file is chosen or cleared.
					LinearLayout uploadAcqViewLayout = (LinearLayout)mInflater.inflate(R.layout.row_tga_file_upload, null);
					final TextView txtChooseFile = (TextView)uploadAcqViewLayout.findViewById(R.id.txtChooseFile);
					final ImageButton btnAddFile = (ImageButton)uploadAcqViewLayout.findViewById(R.id.btnAddFile);
					final ImageButton btnRemoveFile = (ImageButton)uploadAcqViewLayout.findViewById(R.id.btnRemoveFile);
					txtChooseFile.setTag(new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_FILEUPLOAD_ACQ)); // ViewTag 16
					boolean isEnableTxtFileChooseField = mCurrentQuestion.isReadOnly() || tga.isReadOnly();
					if(tgS1AcqSpec != null ) {
						isEnableTxtFileChooseField = tgS1AcqSpec.isReadonly(); 
					}
					btnAddFile.setEnabled(!isEnableTxtFileChooseField);
					btnRemoveFile.setEnabled(!isEnableTxtFileChooseField);
					btnAddFile.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// When open file dialog the error will disappear!
							txtChooseFile.setError(null);
							clickAddFile(tga, txtChooseFile, btnAddFile, btnRemoveFile);
						}
					});
					btnRemoveFile.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// When remove the error will disappear!
							txtChooseFile.setError(null);
							clickRemoveFile(txtChooseFile, btnAddFile, btnRemoveFile);
						}
					});
					// Button layout visibility
					btnAddFile.setVisibility(View.VISIBLE);
					btnRemoveFile.setVisibility(View.GONE);
					// Set previous values (if they are present)
					if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
						// A stored path shows the remove button instead of the add button.
						String sAnswer = mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);
						if (sAnswer != null && sAnswer.length() > 0) {
							txtChooseFile.setText(sAnswer);
							btnAddFile.setVisibility(View.GONE);
							btnRemoveFile.setVisibility(View.VISIBLE);
						}			
					}
					layoutAcq.addView(uploadAcqViewLayout);
					listOfWidgetAndValues.add(new ViewAcqPanelWidget(ValueType.FILE_UPLOAD, txtChooseFile));
					break;
				} // switch

				// Every block goes into the container, even for a field type that made no widget.
				viewComponentContainer.addView(layoutAcq);

			}
		}

		return listOfWidgetAndValues;

	}

	// Items Check Box
	private ArrayList<ViewAcqPanelWidget> createAcqRowPanelItemsComponent(final TabGen tg, HashMap<Integer, TabGenSegmentAcqItemSpec> hsTgaItem, LinearLayout viewComponentContainer) {

		// Builds one check box per available answer item, or one radio button when the question is
		// single-select, only when the question has an idri and items. Each item's stored token
		// sits after all field tokens, at j + 1 + the field count.
		final ArrayList<AnswerItem> listOfAi = mCurrentQuestion.getAvailableAnswerItems();
		final ArrayList<TabGenAcq> listOfTga = mCurrentQuestion.getAvailableTabGenAcq();
		final ArrayList<ViewAcqPanelWidget> listOfWidgetAndValues = new ArrayList<ViewAcqPanelWidget>();

		// Field count, used as the offset of item tokens.
		int txtAcqTgaSize = (listOfTga != null && listOfTga.size() > 0) ? listOfTga.size() : 0;

		if (mCurrentQuestion.getIdri() > 0 && listOfAi != null && listOfAi.size() > 0) {

			View inflableLayout;
			for (int j = 0; j < listOfAi.size(); j++) {

				final AnswerItem ai = listOfAi.get(j);
				TabGenSegmentAcqItemSpec tgS1AcqItemSpec =  hsTgaItem.get(ai.getIdi());

				CompoundButton compoundButton = null;

				// Each radio button has its own inflated layout, so acqItemsRadioButtonOnClick is
				// what keeps one checked per record.
				if (mCurrentQuestion.isTgaAnswerItemsSingleSelect()) {
					// rdbutton    		        				    				
					inflableLayout = (LinearLayout) mInflater.inflate(R.layout.row_tga_radiobutton, null);
					compoundButton = (RadioButton) inflableLayout.findViewById(R.id.itemValueRbAcq);			
					compoundButton.setEnabled(!mCurrentQuestion.isReadOnly());
					compoundButton.setTag(new ViewTag(tg, ai, tgS1AcqItemSpec, ViewTag.VIEWTAG_TYPE_RB_ACQ)); // ViewTag 11
					compoundButton.setText(Html.fromHtml(ai.getDesc()));
					compoundButton.setFocusable(true);
					compoundButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							acqItemsRadioButtonOnClick((RadioButton) v, tg);
						}
					});

					// Specific attributes
					if(tgS1AcqItemSpec != null) {
						// A spec can disable, hide or relabel the item; hiding hides its layout
						// too.
						compoundButton.setEnabled(!tgS1AcqItemSpec.isReadonly());
						compoundButton.setVisibility(tgS1AcqItemSpec.isVisible() ? View.VISIBLE : View.GONE);
						inflableLayout.setVisibility(tgS1AcqItemSpec.isVisible() ? View.VISIBLE : View.GONE);

						if(!tgS1AcqItemSpec.getDescrizione().isEmpty()) {
							compoundButton.setText(Html.fromHtml(tgS1AcqItemSpec.getDescrizione()));
						}
					}

				} else {
					// checkbox
					inflableLayout = (LinearLayout) mInflater.inflate(R.layout.row_tga_checkbox, null);
					compoundButton = (CheckBox) inflableLayout.findViewById(R.id.itemValueChkAcq);
					compoundButton.setEnabled(!mCurrentQuestion.isReadOnly());
					compoundButton.setTag(new ViewTag(tg, ai, tgS1AcqItemSpec, ViewTag.VIEWTAG_TYPE_CHK_ACQ)); // ViewTag 10
					compoundButton.setText(Html.fromHtml(ai.getDesc()));
					compoundButton.setFocusable(true);
					compoundButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							acqItemsCheckBoxOnClick((CheckBox) v, tg);
						}
					});

					// Specific attributes
					if(tgS1AcqItemSpec != null) {
						compoundButton.setEnabled(!tgS1AcqItemSpec.isReadonly());
						compoundButton.setVisibility(tgS1AcqItemSpec.isVisible() ? View.VISIBLE : View.GONE);
						inflableLayout.setVisibility(tgS1AcqItemSpec.isVisible() ? View.VISIBLE : View.GONE);

						if(!tgS1AcqItemSpec.getDescrizione().isEmpty()) {
							compoundButton.setText(Html.fromHtml(tgS1AcqItemSpec.getDescrizione()));
						}
					}

				} // radio button - checkbox

				// A stored record sets every item from its token, non-empty meaning checked;
				// otherwise a default only checks items and never unchecks them.
				if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
					StringTokenizerUtils s = mPrevAcqAnswer.getStkVals(tg.getKey());
					String boolVal = s.getString(j + 1 + txtAcqTgaSize);
					if (boolVal != null && boolVal.length() > 0) {
						compoundButton.setChecked(true);
					} else {
						compoundButton.setChecked(false);
					}
				} else if (mAcqDefaultValue.hasDefaulted(tg)) {
					if (mAcqDefaultValue.getDefaultValueForTabGenAcqCheckField(tg, ai.getIdri(), ai.getIdi())) {
						compoundButton.setChecked(true);
					}
				}        						
				// Items are merged after the field widgets by setAcqRowPanelComponet.
				listOfWidgetAndValues.add(new ViewAcqPanelWidget(ValueType.BOOLEAN, compoundButton));
				viewComponentContainer.addView(inflableLayout);
			} // for
		}

		return listOfWidgetAndValues;

	}

	// Acquisition Rendering gui
	private void setAcqRowPanelComponet(TabGen tg, LinearLayout viewComponentContainer) {
		// Init state
		ViewTag tag = (ViewTag) viewComponentContainer.getTag();
		// Builds a record's panel once: the panel's tag state marks it built, so showAcqPanel can
		// call this on every open.
		if (tag.getState() == ViewTag.VIEWTAG_STATE_INITIALIZED) {
			return;
		}
		// Fetch acquire segment TabGen spec
		HashMap<Integer, TabGenSegmentAcqSpec> hsTgS1AcqSpecs = new HashMap<Integer, TabGenSegmentAcqSpec>();
		try {
			// Field specs come from a JSON array in the segment stored under the ACQSPECS record
			// type plus ':' plus the question's idgrAcq, keyed by idacq; a missing segment or a
			// parse error leaves the map empty and is only logged.
			String recType = TabGenSegment.getRecTypeString(TabGenSegment.RecType.ACQSPECS);
			TabGenSegment tgS1AcqSpec = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().getRecord(tg.getTabName(), tg.getKey(), recType + ":" + mCurrentQuestion.getIdgrAcq());
			if(tgS1AcqSpec != null) {				
				String spec = tgS1AcqSpec.getVal01();
				if(spec != null && !spec.isEmpty()) {
					Gson gson = new Gson();
					TabGenSegmentAcqSpec[] arTgaSpec = gson.fromJson(spec, TabGenSegmentAcqSpec[].class);
					for(TabGenSegmentAcqSpec t : arTgaSpec) {
						hsTgS1AcqSpecs.put(t.getIdAcq(), t);
					}					
				}
			}
		}catch(Exception ex) {
			Logger.e(ex);
		}
		// Fetch acquire segment item TabGen spec
		HashMap<Integer, TabGenSegmentAcqItemSpec> hsTgS1AcqItemSpecs = new HashMap<Integer, TabGenSegmentAcqItemSpec>();
		// Item specs exist only with an idri and are keyed by idi.
		if (mCurrentQuestion.getIdri() > 0) {
			try {
				String recType = TabGenSegment.getRecTypeString(TabGenSegment.RecType.ACQITEMSPECS);
				String idri = String.valueOf(mCurrentQuestion.getIdri());
				TabGenSegment tgS1AcqItemSpec = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().getRecord(tg.getTabName(), tg.getKey(), recType + ":" + idri);
				if(tgS1AcqItemSpec != null) {				
					String spec = tgS1AcqItemSpec.getVal01();
					if(spec != null && !spec.isEmpty()) {
						Gson gson = new Gson();
						TabGenSegmentAcqItemSpec[] arTgaItemSpec = gson.fromJson(spec, TabGenSegmentAcqItemSpec[].class);
						for(TabGenSegmentAcqItemSpec t : arTgaItemSpec) {
							hsTgS1AcqItemSpecs.put(t.getIdi(), t);
						}					
					}
				}
			}catch(Exception ex) {
				Logger.e(ex);
			}
		}
		// Set as initialized
		tag.setState(ViewTag.VIEWTAG_STATE_INITIALIZED);

		// Components
		ArrayList<ViewAcqPanelWidget> listOfTxtViews = null;
		ArrayList<ViewAcqPanelWidget> listOfCbViews = null;
		// Screen order follows isAnswerItemsTopInMultiAcq, but the merged widget list below always
		// puts fields before items, matching the token layout of the encoded answer.
		if (mCurrentQuestion.isAnswerItemsTopInMultiAcq()) {
			listOfCbViews = createAcqRowPanelItemsComponent(tg, hsTgS1AcqItemSpecs, viewComponentContainer);
			listOfTxtViews = createAcqRowPanelEditTextComponent(tg, hsTgS1AcqSpecs, viewComponentContainer);
		} else {
			listOfTxtViews = createAcqRowPanelEditTextComponent(tg, hsTgS1AcqSpecs, viewComponentContainer);
			listOfCbViews = createAcqRowPanelItemsComponent(tg, hsTgS1AcqItemSpecs, viewComponentContainer);
		}
		// Merge components
		final ArrayList<ViewAcqPanelWidget> listOfWidgetAndValues = new ArrayList<ViewAcqPanelWidget>();
		listOfWidgetAndValues.addAll(listOfTxtViews);
		listOfWidgetAndValues.addAll(listOfCbViews);
		// Add to main structure
		ViewAcqPanelWidgets cbAndTxt = new ViewAcqPanelWidgets(listOfWidgetAndValues);
		// Replaces any earlier widgets for this key.
		mAcqStructure.add(tg.getKey(), cbAndTxt);

	}

	// Radio button item pressed
	private void acqItemsRadioButtonOnClick(RadioButton srcRb, TabGen tg) {
		// Keeps one radio button checked per record: a new choice unchecks the first other checked
		// one, and clicking the last clicked button again unchecks it. mLastChecked is shared
		// across records, so after clicking in another record a repeat click on the first button
		// keeps it checked. On a new choice the record's first text field is focused unless one
		// already has focus.
		View viewToFocus = null;
		boolean focusEditText = true;
		ViewTag srcRbTag = (ViewTag) srcRb.getTag();
		ArrayList<ViewAcqPanelWidget> listOfWidgetAndValues = mAcqStructure.get(srcRbTag.getTg().getKey()).listOfWidgetAndValue();
		if (listOfWidgetAndValues != null) {
			if (srcRb != mLastChecked) {
				mLastChecked = srcRb;
				// Uncheck the previously checked box
				for (ViewAcqPanelWidget tmpViewAcqPanelWidget : listOfWidgetAndValues) {
					final View view = tmpViewAcqPanelWidget.getView();
					if (view instanceof RadioButton) {
						RadioButton rb = (RadioButton) view;
						if (rb != srcRb) {
							if (rb.isChecked()) {
								rb.setChecked(false);
								break;
							}
						}
					} else if (view instanceof EditText) {
						EditText txtView = (EditText) view;
						if (viewToFocus == null) {
							viewToFocus = txtView;
						}
						if (txtView.isFocused()) {
							focusEditText = false;
						}
					}
				}
			} else {
				srcRb.setChecked(false);
				mLastChecked = null;
			}
			if (focusEditText && viewToFocus != null) {
				viewToFocus.requestFocus();
			}
		}
		// Fires even when the click cleared the choice; items have no field, so tga is null.
		fireOnFieldChangedEvent(srcRb, tg, null);
	}

	private void acqItemsCheckBoxOnClick(CheckBox chk, TabGen tg) {
		// Takes focus, then reports the change with no field.
		chk.requestFocus();
		fireOnFieldChangedEvent(chk, tg, null);
	}

	// Press Title
	private void acqRowFrmTextViewTitleOnClick(TextView lbl) {
		ViewTag lblTag = (ViewTag) lbl.getTag();
		// A title tap toggles by the panel's current visibility.
		if (getRowPanel(lblTag.getTg()).getVisibility() == View.VISIBLE) {
			hideAcqPanel(lblTag);
		} else {
			showAcqPanel(lblTag);
		}
	}

	// Expandable button pressed
	private void acqRowFrmImageButtonOnClick(ImageButton btn) {
		ViewTag btnTag = (ViewTag) btn.getTag();
		// Down opens, up closes.
		if (btnTag.getType() == ViewTag.VIEWTAG_TYPE_BUTTON_DOWN) {
			showAcqPanel(btnTag);
		} else if (btnTag.getType() == ViewTag.VIEWTAG_TYPE_BUTTON_UP) {
			hideAcqPanel(btnTag);
		}
	}

	private void selfRemoveView(View v) {
		// Null views and views without a parent are ignored by swallowing the exception.
		try {
			ViewGroup parent = (ViewGroup) v.getParent();
			parent.removeView(v);
		} catch (Exception ex) {
			
		}
	}

	/**
	 * Removes a record everywhere: shown list, stored answer, stored summary and extension rows,
	 * its views and its widget map entry. A failure on one step is logged and skips the remaining
	 * steps.
	 */
	private void removeDataAndUIElements(TabGen tg) {
		try {
			mListOfData.remove(tg);
			mPrevAcqAnswer.removeAnswerValue(tg.getKey());
			if (mListOfPrevSummaryRow != null) {
				removeSummaryRow(tg.getKey());
			}
			removeAnswerExt(tg);
			ImageButton btnUp = getBtnUp(tg);
			selfRemoveView(btnUp);
			mListOfBtnUp.remove(btnUp);
			ImageButton btnDown = getBtnDown(tg);
			selfRemoveView(btnDown);
			mListOfBtnDown.remove(btnDown);
			ImageView imgMarkAsStarred = getImgStarred(tg);
			selfRemoveView(imgMarkAsStarred);
			mListOfImgStarred.remove(imgMarkAsStarred);
			LinearLayout rowPanelLLayout = getRowPanel(tg);
			selfRemoveView(rowPanelLLayout);
			mListOfRowPanel.remove(rowPanelLLayout);
			LinearLayout mainRowPanelLlayout = getMainTgRowPanel(tg);
			selfRemoveView(mainRowPanelLlayout);
			mListOfMainTgRowPanel.remove(mainRowPanelLlayout);
			mAcqStructure.remove(tg.getKey());
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}

	// Press details
	private void tgDialogBtnDetailClick(TabGenDef tgDef, TabGen tg) {
		// The lookup dialog's detail button opens the record through the form.
		mFrmMdcApp.onLoockupRecordClick(tgDef, tg, 0, -1, 0, null);
	}

	// Set main Tgrow
	private void setMainTgRow(LinearLayout mainTgRowPanelLayout, TabGen recordToShow) {
		// Redraws the row with a fresh record; the callback again routes to btnLookupClicked.
		try {
			setLookupRow(mainTgRowPanelLayout, mTgDef, recordToShow, new PanelLookupButtonCallback() {
				@Override
				public void onClick(TabGenDef tgDef, TabGen tg, int photo) {					
					btnLookupClicked(tg);
				}
			});
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}

	// Lookup button pressed
	private void btnLookupClicked(final TabGen tg) {
		// Refresh the current record if found, otherwise remove its row
		try {
			// Reloads the record with the theme's segment type; the row is redrawn with it, or
			// removed with all its data when the record is gone.
			TabGenSegment.RecType recDisplayType = TabGenSegment.RecType.LIST;
			if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
				recDisplayType = TabGenSegment.RecType.DETAIL;
			}
			LinearLayout mainTgRowPanelLlayout = getMainTgRowPanel(tg);
			TabGen recordUpdated = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tg.getTabName(), tg.getKey(), recDisplayType);
			if(recordUpdated != null) {
				setMainTgRow(mainTgRowPanelLlayout, recordUpdated);	
			} else {
				removeDataAndUIElements(tg);
			}
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}

	/**
	 * The five finders scan their list for the first view tagged with the record's key and return
	 * null when none matches.
	 */
	private ImageButton getBtnUp(TabGen tg) {
		ImageButton tmpBtnUp = null;
		for (ImageButton tempImageButton : mListOfBtnUp) {
			ViewTag tempTag = (ViewTag) tempImageButton.getTag();
			if (tg.getKey().equals(tempTag.getTg().getKey())) {
				tmpBtnUp = tempImageButton;
				break;
			}
		}
		return tmpBtnUp;
	}

	private ImageButton getBtnDown(TabGen tg) {
		ImageButton tmpBtnDown = null;
		for (ImageButton tempImageButton : mListOfBtnDown) {
			ViewTag tempTag = (ViewTag) tempImageButton.getTag();
			if (tg.getKey().equals(tempTag.getTg().getKey())) {
				tmpBtnDown = tempImageButton;
				break;
			}
		}
		return tmpBtnDown;
	}

	private ImageView getImgStarred(TabGen tg) {
		ImageView tmpImgMarkerMain = null;
		for (ImageView tempImageView : mListOfImgStarred) {
			ViewTag tempTag = (ViewTag) tempImageView.getTag();
			if (tg.getKey().equals(tempTag.getTg().getKey())) {
				tmpImgMarkerMain = tempImageView;
				break;
			}
		}
		return tmpImgMarkerMain;
	}

	private LinearLayout getRowPanel(TabGen tg) {
		LinearLayout returnPanel = null;
		for (LinearLayout tempLinearLayout : mListOfRowPanel) {
			ViewTag tempTag = (ViewTag) tempLinearLayout.getTag();
			if (tg.getKey().equals(tempTag.getTg().getKey())) {
				returnPanel = tempLinearLayout;
				break;
			}
		}
		return returnPanel;
	}

	private LinearLayout getMainTgRowPanel(TabGen tg) {
		LinearLayout returnPanel = null;
		for (LinearLayout tempLinearLayout : mListOfMainTgRowPanel) {
			ViewTag tempTag = (ViewTag) tempLinearLayout.getTag();
			if (tg.getKey().equals(tempTag.getTg().getKey())) {
				returnPanel = tempLinearLayout;
				break;
			}
		}
		return returnPanel;
	}

	// Open the expandable panel of the record, closing the open one
	private void showAcqPanel(ViewTag vtag) {
		// Type 161: hides the record's down button, shows its up button and builds and shows its
		// panel while closing the other open panel. Each loop stops once it has handled the record
		// and closed one other, so only one other panel is expected open. Other types only look
		// the panel up. The panel found then takes focus.
		LinearLayout llp = null;
		if (mCurrentQuestion.getTipo() == 161) {
			// Close Down, Open the pressed
			boolean bfound = false;
			boolean bclosed = false;
			for (ImageButton btnDown: mListOfBtnDown) {
				ViewTag tag =(ViewTag) btnDown.getTag();
				if (vtag.getTg().getKey().equals(tag.getTg().getKey())) {
					btnDown.setVisibility(View.GONE);
					break;
				}
			}
			// Stop once the pressed row is shown and an open one is closed
			for (ImageButton btnUp : mListOfBtnUp) {
				ViewTag tag =(ViewTag) btnUp.getTag();
				if (vtag.getTg().getKey().equals(tag.getTg().getKey())) {
					btnUp.setVisibility(View.VISIBLE);
					if (bclosed) {
						break;
					}
					bfound = true;
				} else {
					if (btnUp.getVisibility() == View.VISIBLE) {
						btnUp.setVisibility(View.GONE);
						for (ImageButton btnDown: mListOfBtnDown) {
							ViewTag tagDn =(ViewTag) btnDown.getTag();	
							if (tag.getTg().getKey().equals(tagDn.getTg().getKey())) {
								btnDown.setVisibility(View.VISIBLE);
								break;
							}
						}
						if (bfound) {
							break;
						}
						bclosed = true;
					}
				}
			}
			bfound = false;
			bclosed = false;
			for (LinearLayout tmpLlp : mListOfRowPanel) {
				ViewTag tag =(ViewTag) tmpLlp.getTag();
				if (vtag.getTg().getKey().equals(tag.getTg().getKey())) {
					setAcqRowPanelComponet(vtag.getTg(), tmpLlp);
					tmpLlp.setVisibility(View.VISIBLE);
					llp = tmpLlp;
					if (bclosed) {
						break;
					}
					bfound = true;
				} else {
					if (tmpLlp.getVisibility() == View.VISIBLE) {
						// hideAcqPanel also updates that record's buttons and starred marker.
						hideAcqPanel(tag);
						if (bfound) {
							break;
						}
						bclosed = true;
					}
				}
			}
		} else {
			llp = getRowPanel(vtag.getTg());
		}
		// Focus to llp
		if (llp != null) {
			llp.requestFocus();
		}
	}

	// Close the expandable panel of the record
	private void hideAcqPanel(ViewTag vtag) {

		// Search and hide Btn Up
		for (int i = 0; i < mListOfBtnUp.size(); i++) {
			// Hides the record's up button, shows its down button, hides its panel, and shows the
			// starred marker only if the record's on-screen values encode to something.
			ImageButton btnUp = mListOfBtnUp.get(i);
			ViewTag tag =(ViewTag) btnUp.getTag();
			if (vtag.getTg().getKey().equals(tag.getTg().getKey())) {
				btnUp.setVisibility(View.GONE);
				break;
			}
		}

		// Search and Show Btn Down
		for (int i = 0; i < mListOfBtnDown.size(); i++) {
			ImageButton btnDown = mListOfBtnDown.get(i);
			ViewTag tag = (ViewTag) btnDown.getTag();
			if (vtag.getTg().getKey().equals(tag.getTg().getKey())) {
				btnDown.setVisibility(View.VISIBLE);
				break;
			}
		}

		// Search and Hide Panel
		ViewTag ttag = null;
		LinearLayout tmpLlp = null;
		for (int i = 0; i < mListOfRowPanel.size(); i++) {
			tmpLlp = mListOfRowPanel.get(i);
			ttag = (ViewTag) tmpLlp.getTag();
			if (vtag.getTg().getKey().equals(ttag.getTg().getKey())) {
				tmpLlp.setVisibility(View.GONE);
				break;
			}
		}

		// Search small starred marker
		for (int i = 0; i < mListOfImgStarred.size(); i++) {
			ImageView imgStarred = mListOfImgStarred.get(i);
			ViewTag starredTag = (ViewTag) imgStarred.getTag();
			if (vtag.getTg().getKey().equals(starredTag.getTg().getKey())) {
				ViewAcqAnswer tmpAnswerAcq = new ViewAcqAnswer(getCurrentAnswerValue(vtag.getTg()));
				if (tmpAnswerAcq.hasValorized(ttag.getTg().getKey())) {
					// Show the marker imAnswer
					imgStarred.setVisibility(View.VISIBLE);
				} else {
					// Do not show any special marker
					imgStarred.setVisibility(View.GONE);
				}
				break;
			}
		}

		// Focus to LinearLayout
		if (tmpLlp != null) {
			// Focus goes to the last panel examined, which is the record's panel when it was
			// found.
			tmpLlp.requestFocus();
		}

	}

	/**
	 * Writes the question's stored answer back into one record's widgets after the field-change
	 * script may have changed it. Each non-read-only field is matched to its widget by group and
	 * field id and set from its token: text only when it differs, date and time only when
	 * non-empty, lookups set or cleared. Items are then checked from their tokens after the field
	 * offset. Photo and file-upload fields are left as they are; errors are logged.
	 */
	private void updateTgRowValueOnFieldDataChange(TabGen tg) {
		final ArrayList<ViewAcqPanelWidget> listOfWidgetAndValues = mAcqStructure.get(tg.getKey()).listOfWidgetAndValue();

		try {
			Answer answer = mCurrentQuestion.getAnswer();
			String val = answer.getVal();
			ViewAcqAnswer workAcqAnswer = new ViewAcqAnswer(val);

			final ArrayList<TabGenAcq> listOfTga = mCurrentQuestion.getAvailableTabGenAcq();
			for (int i = 0; i < listOfTga.size(); i++) {

				TabGenAcq tga = listOfTga.get(i);
				int entryPosition = -1;

				for (int j = 0; j < listOfWidgetAndValues.size(); j++) {
					View view = listOfWidgetAndValues.get(j).getView();
					ViewTag tag = (ViewTag) view.getTag();
					TabGenAcq viewTga = tag.getTga();
					if (viewTga.getIdgracq() == tga.getIdgracq() && viewTga.getIdacq() == tga.getIdacq()) {
						entryPosition = j;
						break;
					}
				}

				if (entryPosition < 0) {
					continue; // no widget for this field
				}

				// Field of the widget found
				final TabGenAcq entryTga = ((ViewTag) listOfWidgetAndValues.get(entryPosition).getView().getTag()).getTga();

				if (!tga.isReadOnly()) {
					// Set default value
					String tgaTxtVal = workAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);

					switch (tga.getMacroTipo()) {

					case 10: // Text
						if (tgaTxtVal != null) {
							final EditText acqTxt = ((EditText) listOfWidgetAndValues.get(entryPosition).getView());
							String acqVal = "";
							try {
								acqVal = acqTxt.getText().toString().trim();
							} catch(Exception ex) {}
							// Comparing first avoids rewriting an unchanged field; after a change
							// the cursor goes to the end.
							if (!tgaTxtVal.trim().equals(acqVal)) {
								acqTxt.setText(tgaTxtVal);
								acqTxt.setSelection(tgaTxtVal.length());
							}
						}
						break;

					case 20: // Date
						if (tgaTxtVal != null && tgaTxtVal.length() > 0) {
							EditText dateAcqViewTxtDtTm = ((EditText) listOfWidgetAndValues.get(entryPosition).getView());
							Calendar cal = Calendar.getInstance();
							cal.setTime(DateTimeUtil.convertStringToDate(tgaTxtVal, 2));
							// A new date wrapper over the same field sets the value and reports
							// later changes with the matched field.
							EditTextAsDateTime dateTimePicker = new EditTextAsDateTime(dateAcqViewTxtDtTm, EditTextAsDateTime.FieldType.DATE, (sender, value) -> fireOnFieldChangedEvent(sender, tg, entryTga));
							dateTimePicker.setDateTime(cal.getTime());
						}
						break;

					case 30: // Time
						if (tgaTxtVal != null && tgaTxtVal.length() > 0) {
							EditText dateAcqViewTxtDtTm = ((EditText) listOfWidgetAndValues.get(entryPosition).getView());
							Calendar cal = Calendar.getInstance();
							cal.setTime(DateTimeUtil.convertStringToTime(tgaTxtVal, 21));
							EditTextAsDateTime timePicker = new EditTextAsDateTime(dateAcqViewTxtDtTm, EditTextAsDateTime.FieldType.TIME, (sender, value) -> fireOnFieldChangedEvent(sender, tg, entryTga));
							timePicker.setDateTime(cal.getTime());
						}
						break;

					case 40: // Lookup
						// Set default value
						String tmp = AppDataCollection.replaceUtilSeparatorWithLookupSeparator(tgaTxtVal);
						LookupEditText spin = (LookupEditText) listOfWidgetAndValues.get(entryPosition).getView();
						if (tmp != null && tmp.length() > 0) {
							String tab = tmp.substring(0, tmp.indexOf(":"));
							String key = tmp.substring(tmp.indexOf(":") + 1);
							setLookup(spin, tab, key);								
						} else {
							emptyLookup(spin);	
						}
						break;
					
					}

				}

			}

			if (mCurrentQuestion.getIdri() > 0) {
				// Checkbox, radiobutton				
				final ArrayList<AnswerItem> listOfAis = mCurrentQuestion.getAvailableAnswerItems();
				// Item tokens follow all field tokens.
				int offset = listOfTga.size();
				for (int k = 0; k < listOfAis.size(); k++) {
					AnswerItem tempAi = listOfAis.get(k);
					for (int j = 0; j < listOfWidgetAndValues.size(); j++) {
						ViewAcqPanelWidget vapw = listOfWidgetAndValues.get(j);
						if (vapw.getType() == ValueType.BOOLEAN) {
							ViewTag t = (ViewTag) vapw.getView().getTag();
							if (t.getAi() != null) {
								if (t.getAi().getIdi() == tempAi.getIdi()) {
									CompoundButton cb = (CompoundButton) vapw.getView();
									String tgaChkVal = workAcqAnswer.getStkVals(tg.getKey()).getString(k + 1 + offset);
									if (tgaChkVal != null && tgaChkVal.length() > 0) {
										cb.setChecked(true);
									} else {
										cb.setChecked(false);
									}
								}
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.d(TAG, "Error updateTgRowValueOnFieldDataChange: " + ex.getMessage());
		}

	}

	/**
	 * Runs on every field or item change: the form is asked to store the current answer, then the
	 * script hook gets this record's encoded values and the pending maps data. When the script is
	 * implemented, a return of 1 or more on a question of macro type 10010 reloads the record,
	 * redrawing or removing its row, and in every implemented case the stored answer is then
	 * written back into the widgets.
	 */
	private void fireOnFieldChangedEvent(final View v, final TabGen tg, final TabGenAcq tga) {

		// Store current values
		mFrmMdcApp.storeCurrentQuestionAnswerValue(false);

		// OnFieldDataChange
		String tempValueEnteredOnForm = getCurrentAnswerValue(tg);

		AppDataCollectionScript.getInstance().lookupAcqFieldValueChanged(mCurrentQuestion.getIdd(), tg, tga, tempValueEnteredOnForm, mOnFieldDataChangeExtraData, new JSReturnCallBack() {
			@Override
			public void onReturn(int ret, boolean isImplemented) {
				// Cleared first so the extra data reaches only one script call.
				mOnFieldDataChangeExtraData = "";
				if (!isImplemented) {
					return;
				}
				if (ret >= 1) {
					if (mCurrentQuestion.getMacroTipo() == 10010) {
						// OnRecordChange 
						try {
							TabGenSegment.RecType recDisplayType = TabGenSegment.RecType.LIST;
							if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
								recDisplayType = TabGenSegment.RecType.DETAIL;
							}
							// Fetch updated value
							TabGen recordUpdated = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tg.getTabName(), tg.getKey(), recDisplayType);
							if (recordUpdated != null) {
								// Update value
								LinearLayout mainTgRowPanelLlayout = null;
								mainTgRowPanelLlayout = getMainTgRowPanel(tg);
								setMainTgRow(mainTgRowPanelLlayout, recordUpdated);
							} else {
								// Remove components
								removeDataAndUIElements(tg);
							}

						} catch (Exception ex) {
							Logger.e(ex);
						}
					}
				}
				updateTgRowValueOnFieldDataChange(tg);
			}
			@Override
			public void onError(String error) {
				mOnFieldDataChangeExtraData = "";
				JSUtils.catchJsError(mFrmMdcApp, error);
			}
		});
	}

	/**
	 * Clears the chosen value.
	 */
	private void emptyLookup(LookupEditText spinner) {
		spinner.setItem(null);
	}

	/**
	 * Looks the record up by table and key; a missing record clears the lookup, while a database
	 * error is logged and leaves the lookup as it was.
	 */
	private void setLookup(LookupEditText spinner, String table, String key) {
		try {
			TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(table, key);
			if (tg != null) {
				spinner.setItem(new LookupEditText.LookupItem(tg));
			} else { 
				spinner.setItem(null);
			}
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}

	/**
	 * Empties every lookup of the same record whose spec refers to this field's idacq, then
	 * repeats for each of those, so when C refers to B and B refers to A, a change to A clears
	 * both B and C.
	 */
	private void clearReferencedLookup(final LookupEditText acqSpinn) {

		try {

			ViewTag lookupViewTag = (ViewTag) acqSpinn.getTag();
			TabGen tgRiferimento = lookupViewTag.getTg();
			TabGenAcq tgaRiferimento = lookupViewTag.getTga();
			ArrayList<ViewAcqPanelWidget> listOfWidgetAndValues = mAcqStructure.get(tgRiferimento.getKey()).listOfWidgetAndValue();

			if (listOfWidgetAndValues != null) {
				for (ViewAcqPanelWidget tmpViewAcqPanelWidget : listOfWidgetAndValues) {
					final View view = tmpViewAcqPanelWidget.getView();
					ViewTag tag = (ViewTag) view.getTag();
					if (view instanceof LookupEditText){
						// Get variables
						LookupEditText acqSpin = (LookupEditText) view;
						if (tag.getTga().getLookupSpecs() != null) { 
							if (tag.getTga().getLookupSpecs().getRefIdacq() == tgaRiferimento.getIdacq()) {
								emptyLookup(acqSpin);
								clearReferencedLookup(acqSpin);
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			Logger.e(ex);
		}

	}

	/**
	 * Opens the lookup dialog only for fields with lookup specs. The filter is the record key when
	 * the reference field index is 0, the record's value at that index when it is positive, or,
	 * when a referenced field is set instead, the key chosen in that lookup; each form ends with
	 * "||", so key K1 gives "K1||" and nothing chosen gives "||". No reference gives an empty
	 * filter. Results sort ascending.
	 */
	private void showTabGenLookupDialog(final LookupEditText acqSpinn, boolean multichoice) {

		ViewTag tag = (ViewTag) acqSpinn.getTag();
		final TabGen tgRiferimento = tag.getTg();
		final TabGenAcq tga = tag.getTga();

		TabGen currentLkValue = null;
		TabGenAcq.LookupSpecs lookupSpecs = tga.getLookupSpecs();

		if(lookupSpecs != null) {

			try {
				// No current value means an empty selection; the exception from a null item is
				// swallowed.
				currentLkValue = acqSpinn.getItem().getTg();
			}  catch (Exception ex) {
				// value not selected
			}
			String filter = "";
			if(lookupSpecs.getRecordRefFi() >= 0) {
				int rifFi = lookupSpecs.getRecordRefFi();
				if(rifFi == 0) {
					filter = tgRiferimento.getKey() + "||";
				} else {
					filter = tgRiferimento.getVal(rifFi) + "||";
				}
			} else if (lookupSpecs.getRefIdacq() > 0) {
				ArrayList<ViewAcqPanelWidget> listOfWidgetAndValues = mAcqStructure.get(tgRiferimento.getKey()).listOfWidgetAndValue();
				if (listOfWidgetAndValues != null) {
					for (ViewAcqPanelWidget tmpViewAcqPanelWidget : listOfWidgetAndValues) {
						final View view = tmpViewAcqPanelWidget.getView();
						ViewTag tgTag = (ViewTag) view.getTag();
						if (view instanceof LookupEditText){
							// Get variables
							LookupEditText acqSpin = (LookupEditText) view;
							if (tgTag.getTga().getIdacq() == lookupSpecs.getRefIdacq()) {

								LookupEditText.LookupItem lkpItem = acqSpin.getItem();
								if (lkpItem != null) {
									TabGen lookupTg = lkpItem.getTg();
									filter = lookupTg.getKey(); 
									break;
								}
							}
						}
					}
				}
				filter += "||";
			}

			LookupTabGenDialog dialog = new LookupTabGenDialog(mFrmMdcApp);		
			dialog.show(tga.getDescrizione(),
					lookupSpecs.getTableName(),
					multichoice,
					currentLkValue,
					filter,
					lookupSpecs.getLfi(),
					lookupSpecs.getLfo(),
					DAOTabGen.SearchOrderType.ASC);

			dialog.setLookupTabGenDialogListener(new LookupTabGenDialogCallback() {				
				@Override
				public void onSelected(TabGenDef tgDef, TabGen tgLookup) {
					// A selection clears dependent lookups before the change is reported.
					acqSpinn.setItem(new LookupEditText.LookupItem(tgLookup));
					clearReferencedLookup(acqSpinn);
					fireOnFieldChangedEvent(acqSpinn, tgRiferimento, tga);					
				}
				@Override
				public void onCancel() {
					
				}
				@Override
				public void onButtonDetailClick(TabGenDef tgDef, TabGen tgRecord) {					
					tgDialogBtnDetailClick(tgDef, tgRecord);
				}
			});
		}
	}

	private String getPhotoFileNameExtension() {
		return ".jpg";
	}
	
	// File name editor
	private String getPhotoFileName(boolean includeExtension) {

		// Name is "idq-idd-idgr_date-time" built with DateTimeUtil formats 7 and 22, plus ".jpg"
		// when asked.
		Date d = new Date();		
		String strid = mCurrentQuestion.getIdq() + "-" + mCurrentQuestion.getIdd() + "-" + AppDataCollection.getInstance().getCurrentIdgr(); 
		String usuid = DateTimeUtil.convertDateToString(d, 7) + "-" + DateTimeUtil.convertTimeToString(d, 22);
		String fileName = ((includeExtension) ? strid + "_" + usuid + getPhotoFileNameExtension() : strid + "_" + usuid);
		return fileName;

	}

	private void takePhoto(PhotoAction action) {
		// Stored before the camera or gallery opens, since onPhoto reads it when the image comes
		// back through this callback.
		mLastPhotoAction = action;
		// Questions allowing the gallery go through takeOrPickPhoto, the others through takePhoto.
		if (mCurrentQuestion.isPhotoPickFromGallery()) {
			mFrmMdcApp.takeOrPickPhoto(false, this);
		} else {
			mFrmMdcApp.takePhoto(this);
		}
	}

	/**
	 * A registered widget and its kind; the view's ViewTag leads back to the record and field.
	 */
	private class ViewAcqPanelWidget {
		private ValueType type;
		private View view;

		public ViewAcqPanelWidget(ValueType type, View view) {
			this.type = type;
			this.view = view;
		}

		private ValueType getType() {
			return type;
		}
		private View getView() {
			return view;
		}

	}

	/**
	 * Widget list of one record; null for records with no built panel.
	 */
	private class ViewAcqPanelWidgets {

		private ArrayList<ViewAcqPanelWidget> listOfWidgetAndValue = null;

		private ViewAcqPanelWidgets(
				ArrayList<ViewAcqPanelWidget> listOfWidgetAndValue) {
			this.listOfWidgetAndValue = listOfWidgetAndValue;
		}

		private ArrayList<ViewAcqPanelWidget> listOfWidgetAndValue() {
			return listOfWidgetAndValue;
		}

	}

	/**
	 * Attached to views to lead back to their record and either a field with its spec or an answer
	 * item with its spec. The type tells the up button from the down button, the state marks an
	 * acquisition panel as built, and the extras map holds a photo container's add button, error
	 * text and thumbnail list.
	 */
	private class ViewTag {

		/**
		 * Keys into the extras map of a photo container's tag.
		 */
		private static final String KEY_EXTRA_PHOTO_ADD_IMAGEBUTTON = "PHT_BUTTON";
		private static final String KEY_EXTRA_PHOTO_ADD_IMAGEBUTTON_TEXT_ERROR = "TXT_BUTTON";
		private static final String KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS = "THUMBS";

		/**
		 * Only acquisition panels move to INITIALIZED.
		 */
		private static final int VIEWTAG_STATE_UNDEFINED = 0;
		private static final int VIEWTAG_STATE_INITIALIZED = 1;

		/**
		 * Of these types only BUTTON_UP and BUTTON_DOWN are compared by the code.
		 */
		private static final int VIEWTAG_TYPE_UNDEFINED = 0;		
		private static final int VIEWTAG_TYPE_MAIN_TG_ROW = 1;		
		private static final int VIEWTAG_TYPE_LABEL_ITEMDESC = 2;
		private static final int VIEWTAG_TYPE_BUTTON_SHOW_DETAIL = 3;
		private static final int VIEWTAG_TYPE_BUTTON_UP = 4;
		private static final int VIEWTAG_TYPE_BUTTON_DOWN = 5;
		private static final int VIEWTAG_TYPE_PANEL_ACQ = 6;
		private static final int VIEWTAG_TYPE_EDITTEXT_ACQ = 7;
		private static final int VIEWTAG_TYPE_EDITDATE_ACQ = 8;
		private static final int VIEWTAG_TYPE_EDITTIME_ACQ = 9;
		private static final int VIEWTAG_TYPE_CHK_ACQ = 10;
		private static final int VIEWTAG_TYPE_RB_ACQ = 11;
		private static final int VIEWTAG_TYPE_LOOKUP_ACQ = 12;
		private static final int VIEWTAG_TYPE_IMG_STARRED = 13;
		private static final int VIEWTAG_TYPE_LL_PHOTO = 14;
		private static final int VIEWTAG_TYPE_IMG_PHOTO = 15;		
		private static final int VIEWTAG_TYPE_FILEUPLOAD_ACQ = 16;		

		private TabGen tg = null;
		private TabGenAcq tga = null;
		private TabGenSegmentAcqSpec tgS1AcqSpec = null;
		private AnswerItem ai = null;
		private TabGenSegmentAcqItemSpec tgS1AcqItemSpec = null;

		private int state = VIEWTAG_STATE_UNDEFINED;
		private int type = VIEWTAG_TYPE_UNDEFINED;

		/**
		 * Raw map; callers cast its values to the types they stored.
		 */
		private HashMap hsExtra;

		private ViewTag(TabGen tg, TabGenAcq tga, TabGenSegmentAcqSpec tgS1AcqSpec, AnswerItem ai, TabGenSegmentAcqItemSpec tgS1AcqItemSpec, int type) {
			this.tg = tg;
			this.tga = tga;
			this.tgS1AcqSpec = tgS1AcqSpec;
			this.ai = ai;
			this.tgS1AcqItemSpec = tgS1AcqItemSpec;
			this.type = type;
			hsExtra = new HashMap();
		}

		private ViewTag(TabGen tg, int type) {
			this(tg, null, null, null, null, type);
		}

		private ViewTag(TabGen tg, TabGenAcq tga, TabGenSegmentAcqSpec tgS1AcqSpec, int type) {
			this(tg, tga, tgS1AcqSpec, null, null, type);
		}

		private ViewTag(TabGen tg, AnswerItem ai, TabGenSegmentAcqItemSpec tgS1AcqItemSpec, int type) {
			this(tg, null, null, ai, tgS1AcqItemSpec, type);
		}

		private TabGen getTg() {
			return tg;
		}

		private TabGenAcq getTga() {
			return tga;
		}

		private TabGenSegmentAcqSpec getTgS1AcqSpec() {
			return tgS1AcqSpec;
		}

		private AnswerItem getAi() {
			return ai;
		}

		private TabGenSegmentAcqItemSpec getTgS1AcqItemSpec() {
			return tgS1AcqItemSpec;
		}

		public int getType() {
			return type;
		}

		private int getState() {
			return state;
		}

		private void setState(int state) {
			this.state = state;
		}

		private HashMap getExtra() {
			return hsExtra;
		}

	}

	/**
	 * Parallel lists for one record: description k goes with value k.
	 */
	private class SummaryTag {
		private TabGen tabgen = null;
		private ArrayList<String> listOfDesc = null;
		private ArrayList<String> listOfVal = null;

		private SummaryTag(TabGen tabgen, ArrayList<String> listOfDesc, ArrayList<String> listOfVal) {
			this.tabgen = tabgen;
			this.listOfDesc = listOfDesc;
			this.listOfVal = listOfVal;
		}

		private TabGen getTabGen() {
			return tabgen;
		}

		private ArrayList<String> getListOfDesc() {
			return listOfDesc;
		}

		private ArrayList<String> getListOfVal() {
			return listOfVal;
		}

	}
	
	// Numbers and characters formatter
	private final InputFilter[] mFilterArrayText = new InputFilter[] {
			UiUtils.getEmojiFilter(),
			new InputFilter.LengthFilter(250)
	};
	/**
	 * Integer and decimal fields are limited to 20 characters; the text filter above adds an emoji
	 * filter to a 250-character limit.
	 */
	private final InputFilter[] mFilterArrayInteger = new InputFilter[] {
			new InputFilter.LengthFilter(20)
	};
	private final InputFilter[] mFilterArrayDecimal = new InputFilter[] {
			new InputFilter.LengthFilter(20)
	};

}
