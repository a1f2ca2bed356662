/*
 * Base class for question panels in a data-collection form. Subclasses build their views in
 * onAddComponents and supply answer values and validation, while this class wraps them with the
 * shared flow. validate applies the required-answer rule to getCurrentAnswerValue before it calls
 * onValidate. For lookup questions, getData reads TABGEN records: it rewrites the filter, searches
 * the primary and then the alternative table, formats the text and drops keys already answered.
 * setLookupRow renders each record (text, theme layout, colors, buttons, image or letter
 * thumbnail), and every tap ends in btnLookupClick, which hands the record to the host form.
 */
package com.belsaro.mdc.android.gui.panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.gui.FrmLookupDragSort;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelResultCallback;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.callback.PanelLookupButtonCallback;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.TabGenSegment.RecType;
import com.belsaro.mdc.android.model.specs.QLookupListButton;
import com.belsaro.mdc.android.model.specs.QLookupListButton.RowButtonStyle;
import com.belsaro.mdc.android.model.specs.QLookupListThumbnail;
import com.belsaro.mdc.android.model.specs.QUiTheme;
import com.belsaro.mdc.android.model.specs.QUiTheme.UiThemeName;
import com.belsaro.mdc.android.store.dao.DAOTabGen;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance holds one question and its host form. mIsVisible is true from the end of
 * addComponents until onRemoved.
 */
public abstract class PanelQuestion implements AppConfig.ParamsKeys{

	/**
	 * Values for requestedScriptParams in onShareMenuClick. The base implementation ignores them,
	 * so subclasses give them meaning.
	 */
	public static final int SHARE_MENU_CLICK_SCRIPT_PARAM_NONE = 0;
	public static final int SHARE_MENU_CLICK_SCRIPT_PARAM_SHARE = 1;
	public static final int SHARE_MENU_CLICK_SCRIPT_PARAM_OPEN  = 2;

	/**
	 * Marker that getDialogMessage looks for in a button's dialog text, followed by a field index
	 * such as "$VALOF_3".
	 */
	private static final String REPLACE_VALUE_IN_DESCR_MARKER = "$VALOF_";

	/**
	 * Result of setLookupRow. hasImage is set only when a segment image was handed to the loader,
	 * not for a letter thumbnail. buttonsCount is the value returned by setLookupRowButtons.
	 */
	static class SetLookupRowResult{
		private boolean hasImage = false; 	// Indica se la riga ha l'immagine
		private int		buttonsCount = 0; 	// Numero di bottoni aggiunti

		private void setHasImage(boolean hasImage){
			this.hasImage = hasImage;
		}

		private void setButtonsCount(int buttonsCount){
			this.buttonsCount = buttonsCount;
		}

		public boolean hasImage(){
			return hasImage;
		}
		public int getButtonsCount(){
			return buttonsCount;
		}
	}

	
	// This interface is used to give the sort result to listener. 
	public interface OnSortCallback {
		/**
		 * Receives the reordered records and the int read back from the sort form under
		 * "keyrequestnextidd".
		 */
		void onSort(ArrayList<TabGen> arrayList, int requestNextidd);
	}

	

	/**
	 * Returned by getData: the records left after filtering, the TabGenDef they belong to (the
	 * alternative table's when the fallback supplied them), and the lookup reference value used in
	 * the search.
	 */
	static class TgData{
		private ArrayList<TabGen> data;
		private TabGenDef tgDef;
		private String findRef;

		public TgData(ArrayList<TabGen> data, TabGenDef tgDef, String findRef){
			this.data = data;
			this.tgDef = tgDef;
			this.findRef = findRef;
		}

		public ArrayList<TabGen> getData()  	{return this.data;}
		public TabGenDef getTabGenDef()  		{return this.tgDef;}
		public String getFindRef()				{return this.findRef;}
	}


	/**
	 * Static and shared by all panels. It is loaded from the app assets on the first construction
	 * only and used to draw the button glyphs in getLookupButton.
	 */
	private static Typeface 	mSymbolFont = null;
	protected FrmMdcApp  		mFrmMdcApp = null;	
	protected LayoutInflater 	mInflater = null;	
	protected Question  		mCurrentQuestion = null;
	private boolean				mIsVisible = false;
	/**
	 * The host reads this through isGestureDisabled; only subclasses can change it.
	 */
	private boolean 			mIsGestureDisabled;
	/**
	 * Custom thumbnail edge in pixels. 0 means no custom size, so the lookup_listimage_defaultsize
	 * dimension is used instead.
	 */
	private int 				mThumbSizeInPixel = 0;
	/**
	 * Touch-down position on a row image, kept from ACTION_DOWN to ACTION_UP by
	 * detailImageTouchEvent. One pair serves every row of this panel.
	 */
	private float 				startX = -1;
	private float 				startY = -1;


	public PanelQuestion(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question currentQuestion) {
		mFrmMdcApp = frmMdcApp;
		mInflater = inflater;
		mCurrentQuestion = currentQuestion;
		mIsGestureDisabled = false;

		// Get the symbol font
		if(mSymbolFont == null){
			mSymbolFont = Typeface.createFromAsset(frmMdcApp.getAssets(), "fonts/segmdl2.ttf");
		}
		// The custom thumbnail size is read only for the STANDARD theme. Any failure is logged and
		// leaves mThumbSizeInPixel at 0, so construction still completes.
		try{
			// Eventuale thumb personalizzato
			QUiTheme uiTheme = currentQuestion.getUiTheme();
			if (uiTheme.getUiThemeName() == UiThemeName.STANDARD){
				int thumbSize = AppConfig.getInstance().getIntValue("guicustomlookupthumbsize");
				// A config value of zero or less keeps the default size. A positive value is
				// stored already converted from dip to pixels for this device.
				if (thumbSize > 0) {
					mThumbSizeInPixel = UiUtils.dipToPixel(frmMdcApp, thumbSize);
				}
			}
		}
		catch (Exception e){
			Logger.e(e);
		}
	}


	public Question getQuestion(){
		return mCurrentQuestion;
	}

	/**
	 * The panel is marked visible only after onAddComponents returns; if that call throws,
	 * mIsVisible stays false.
	 */
	public PanelQuestionComponent addComponents() {
		PanelQuestionComponent panel = onAddComponents();
		mIsVisible = true;
		return panel;
	}


	protected boolean isVisible(){
		return mIsVisible;
	}

	protected void setGestureDisabled(boolean isGestureDisabled){
		mIsGestureDisabled = isGestureDisabled;
	}

	public boolean isGestureDisabled(){
		return mIsGestureDisabled;
	}

	/**
	 * The required rule runs first. If it fails, the dialog is shown and onValidate is skipped.
	 * Questions that are not required go straight to onValidate.
	 */
	public boolean validate() {
		boolean isValid = true;

		// Se la domanda è obbligatoria
		if(mCurrentQuestion.getRequired()==1){
			String value = getCurrentAnswerValue();

			// The answer is tokenized with '|' as delimiter and the trimmed tokens are joined, so
			// blanks around separators don't count as content and "  |  " fails the rule.
			StringTokenizerUtils tokenizer = new StringTokenizerUtils(value, "|");
			String str = "";
			while(tokenizer.hasMoreElements()){
				str += tokenizer.nextString().trim();
			}

			// For question types 6 and 8 the only test is that the joined text has no "00:00". For
			// example, "08:30|00:00" joins to "08:3000:00" and fails. An empty answer passes this
			// branch.
			if(mCurrentQuestion.getTipo() == 6 || mCurrentQuestion.getTipo() == 8){
				isValid = !str.contains("00:00"); // Must not contain zero time!
			}
			else{
				isValid = (str.length()>0);
			}
		}

		// If validation is not ok --> show a dialog
		if(isValid == false){
			mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgFrmQuestionAnswerRequired), mFrmMdcApp.getString(R.string.ok));
		}

		// Se il campo è riempito --> Controllo se ha valore valido
		if(isValid == true){
			isValid = onValidate();
		}

		return isValid;
	}


	/**
	 * Counterpart of addComponents; isVisible turns false again.
	 */
	public void onRemoved(){
		mIsVisible = false;
	}

	/**
	 * This method must add the components to LayoutInflater and return this. 
	 */
	protected abstract com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent onAddComponents();
	public abstract boolean onValidate();
	public abstract boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data);
	public abstract String getCurrentAnswerValue();
	public abstract ArrayList<AnswerExt> getCurrentAnswerExtValue(String separator);
	public abstract ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue();




	/**
	 * Default hooks do nothing, so subclasses override only the events they handle.
	 */
	public void refresh() {
	}

	public void beforeNext(){}

	public void beforeBack(){}

	public void onBarcodeData(String fullCode){}

	/**
	 * The base implementation always returns true.
	 */
	public boolean onKeyBack(){
		return true;
	}

	public void onSortButtonClick(OnSortCallback onSort){}

	public void onShareMenuClick(int requestedScriptParams){
	}

	public void onExit(boolean back, boolean skipExitScript){
	}


	public void onActivityScreenRotation(int newOrientation){
	}


	public void onSelectCheckBoxOrRadioButton(String keyOrVal){
	}

	
	public void onUnselectCheckBoxOrRadioButton(String keyOrVal){
	}

	public void onSelectAllCheckBox(){
	}

	public void onUnselectAllCheckBoxOrRadioButton(){
	}

	/**
	 * Fills one inflated lookup row. The row must contain itemDesc or itemValue, itemImage and
	 * itemImageProgress, plus llItemButtons for setLookupRowButtons. Any exception, including a
	 * missing view, is logged, and the partly filled result is returned.
	 */
	SetLookupRowResult setLookupRow(final LinearLayout llMainRow, final TabGenDef tgDef, final TabGen tg, final PanelLookupButtonCallback callback){
		final SetLookupRowResult setRowReturnObject = new SetLookupRowResult();
		
		try{
			final TabGenSegment tgsList = tg.getTabGenSegment(RecType.LIST);
			final TabGenSegment tgsDetail = tg.getTabGenSegment(RecType.DETAIL);
			final QUiTheme uiT = mCurrentQuestion.getUiTheme();

			// Row layouts without itemDesc fall back to itemValue, so one method serves both
			// layouts.
			TextView tvDesc = (TextView) llMainRow.findViewById(R.id.itemDesc);
			if (tvDesc == null){
				tvDesc = (TextView) llMainRow.findViewById(R.id.itemValue);
			}
			final ImageView imageView = (ImageView) llMainRow.findViewById(R.id.itemImage);
			final ProgressBar pBar = (ProgressBar) llMainRow.findViewById(R.id.itemImageProgress);


			// -------------
			// TEXT
			// -------------
			final TextView finalTvDesc = tvDesc;
			// val01 is rendered as HTML. After getData it may already hold the text built by
			// applyValViewFormat.
			finalTvDesc.setText(Html.fromHtml(tg.getVal01()));

			// Set UI Theme layout
			setLayout(llMainRow, uiT);
			// Only question types 130 and 1300 outside theme C get a click handler on the text.
			// The PreventDblClick key drops a repeated tap that comes too soon.
			if ((mCurrentQuestion.getTipo() == 130 || mCurrentQuestion.getTipo() == 1300) &&	uiT.getUiThemeName() != QUiTheme.UiThemeName.C){
				// If current is a question single width, add an 'OnClickListener' on text
				// to open DetailForm (in UiTheme C it is not necessary because entire row open DetailForm)
				finalTvDesc.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						if(!PreventDblClick.canClick("panelQuestion.setLookupRow.onClick")){
							return;
						}
						txtOnclick(v, tgDef, tg, callback);	
					}
				});
			}

			// -------------
			// DETAIL IMAGE
			// -------------
			// Add an onTouchListener to detail image
			imageView.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event){
					// Every row image sends its touches here. detailImageTouchEvent returns true,
					// so the view keeps the whole gesture through ACTION_UP.
					return detailImageTouchEvent(v, tgDef, tg, callback, event);
				}
			});	


			// -------
			// COLORS
			// -------
			if (tgsList != null) {
				// A negative stored value means no color. A value of 0 or more is shifted down by
				// 16777216 before use, so a stored 0 is passed as -16777216.
				if (tgsList.getTextColorForList().getFg() >= 0){
					finalTvDesc.setTextColor(tgsList.getTextColorForList().getFg() - 16777216);
				}
				if (tgsList.getTextColorForList().getBg() >= 0){
					llMainRow.setBackgroundColor(tgsList.getTextColorForList().getBg() - 16777216);
				}
			}

			// -------
			// BUTTONS
			// -------
			// Add buttons if exist
			setRowReturnObject.setButtonsCount(setLookupRowButtons(llMainRow, tgDef, tg, callback));

			// -------
			// IMAGE
			// -------
			// IMPORTANTE:
			// Se il layout è di tipo A, B o C la librery deve tornare l'immagine in DETAIL (come per la question)
			TabGenSegment tgsImage = tgsList;
			// Themes A, B and C take the image from the DETAIL segment; STANDARD takes it from
			// LIST, which matches the choice in setLookupRowButtons.
			if (uiT.getUiThemeName() == UiThemeName.A || uiT.getUiThemeName() == UiThemeName.B || uiT.getUiThemeName() == UiThemeName.C){
				tgsImage = tgsDetail;
			}

			// Set image
			if (tgsImage != null && tgsImage.getImageNameForList().length() > 0){
				loadAndShowImage(tgsImage, imageView, pBar, uiT);
				// This is set as soon as loading starts, so it is true even if the image later
				// fails to load.
				setRowReturnObject.setHasImage(true);
			}
			// If image is not present use the default
			else if (uiT.getUiThemeName() == UiThemeName.STANDARD){
				// The letter thumbnail is drawn only in STANDARD, only when the row has no image
				// and only when the question defines a default thumbnail.
				QLookupListThumbnail listThumbnail = mCurrentQuestion.getLookupUseDefaultListThumbnail();
				if (listThumbnail != null){
					String key = StringUtils.trim(finalTvDesc.getText().toString());
					ColorGenerator generator = ColorGenerator.MATERIAL;

					// Set the thumb size
					int thumbSize = mThumbSizeInPixel;
					if (thumbSize == 0){
						thumbSize = (int) mFrmMdcApp.getResources().getDimension(R.dimen.lookup_listimage_defaultsize);
					}
					
					// Set the icon diameter (is the smaller value between specs value and thumb size)
					int iconRadius = UiUtils.dipToPixel(mFrmMdcApp, listThumbnail.getSize());  
					// The icon never exceeds the thumbnail box. For example, a spec size that
					// converts to 60 px with a 48 px thumb is cut to 48 px.
					if (iconRadius > thumbSize){
						iconRadius = thumbSize;
					}

					// Blank text gives no thumbnail. The letter is the first character in upper
					// case, and the color is picked by the generator from the full untrimmed text,
					// so equal texts get equal colors.
					if (key.length() > 0){
						String firstLetter = key.substring(0, 1).toUpperCase();
						int color = generator.getColor(finalTvDesc.getText().toString()); 

						TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
						builder.width(iconRadius).height(iconRadius);

						TextDrawable drawable = null;
						// A style outside these three cases leaves drawable null, and the image
						// view is left untouched.
						switch (listThumbnail.getStyle()){
							case RECT:
								drawable = builder.endConfig().buildRect(firstLetter, color);
								break;
							case ROUND:
								drawable = builder.endConfig().buildRound(firstLetter, color);
								break;
							case ROUNDRECT:
								drawable = builder.endConfig().buildRoundRect(firstLetter, color, listThumbnail.getRadius());
								break;
						}
						if (drawable != null){
							// CENTER scaling plus a minimum size of thumbSize keeps a smaller icon
							// centered in a box the size of a thumbnail.
							imageView.setScaleType(ImageView.ScaleType.CENTER);
							imageView.setMinimumWidth(thumbSize);
							imageView.setMinimumHeight(thumbSize);
							imageView.setImageDrawable(drawable);
							imageView.setVisibility(View.VISIBLE);
						}
					}
				}
			}

		}
		catch (Exception e){
			Logger.e(e);
		}

		return setRowReturnObject;
	}


	/**
	 * Only themes B and C change the row; both apply the same steps from their own specs. Within
	 * each alignment group the first true flag wins, and no true flag keeps the layout's own
	 * setting.
	 */
	private void setLayout(final LinearLayout llMainRow, final QUiTheme uiT){
		if (uiT.getUiThemeName() == UiThemeName.B){
			final Context ctx = llMainRow.getContext();

			// Get objects
			LinearLayout llView = (LinearLayout) llMainRow.findViewById(R.id.llTextAndButtons);
			TextView tvText = (TextView) llMainRow.findViewById(R.id.itemValue);

			// Get layout param
			android.widget.RelativeLayout.LayoutParams rl = (android.widget.RelativeLayout.LayoutParams) llView.getLayoutParams();

			QUiTheme.UiThemeBSpecs uiTBSpecs = uiT.getUiThemeBSpecs();

			// Set padding text (this object is neste into R.id.llTextAndButtons layout) 
			int lMargin = UiUtils.dipToPixel(ctx, uiTBSpecs.getLeftMargin());
			int tMargin = UiUtils.dipToPixel(ctx, uiTBSpecs.getTopMargin());
			int rMargin = UiUtils.dipToPixel(ctx, uiTBSpecs.getRightMargin());
			int bMargin = UiUtils.dipToPixel(ctx, uiTBSpecs.getBottomMargin());
			tvText.setPadding(lMargin, tMargin, rMargin, bMargin);

			// Set text size
			if (uiTBSpecs.getTextSize()>0){
				// A size of 0 or less keeps the layout's size. The single-argument setTextSize
				// takes scaled-pixel units.
				tvText.setTextSize(uiTBSpecs.getTextSize());
			}

			// Vertical align (set for llView)
			if (uiTBSpecs.isVerticalAlignBottom()){
				rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			else if (uiTBSpecs.isVerticalAlignCenter()){
				rl.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			else if (uiTBSpecs.isVerticalAlignTop()){
				rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			llView.setLayoutParams(rl);

			// Horizontal align (set for tvText)
			if (uiTBSpecs.isHorizontaAlignLeft()){
				tvText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			}
			else if (uiTBSpecs.isHorizontaAlignCenter()){
				tvText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			}
			else if (uiTBSpecs.isHorizontaAlignRight()){
				tvText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			}

		}

		else if (uiT.getUiThemeName() == UiThemeName.C){
			final Context ctx = llMainRow.getContext();

			// Get objects
			LinearLayout llView = (LinearLayout) llMainRow.findViewById(R.id.llTextAndButtons);
			TextView tvText = (TextView) llMainRow.findViewById(R.id.itemValue);

			// Get layout param
			android.widget.RelativeLayout.LayoutParams rl = (android.widget.RelativeLayout.LayoutParams) llView.getLayoutParams();

			QUiTheme.UiThemeCSpecs uiTCSpecs = uiT.getUiThemeCSpecs();

			// Set padding text (this object is neste into R.id.llTextAndButtons layout) 
			int lMargin = UiUtils.dipToPixel(ctx, uiTCSpecs.getLeftMargin());
			int tMargin = UiUtils.dipToPixel(ctx, uiTCSpecs.getTopMargin());
			int rMargin = UiUtils.dipToPixel(ctx, uiTCSpecs.getRightMargin());
			int bMargin = UiUtils.dipToPixel(ctx, uiTCSpecs.getBottomMargin());
			tvText.setPadding(lMargin, tMargin, rMargin, bMargin);

			// Set text size
			if (uiTCSpecs.getTextSize()>0){
				tvText.setTextSize(uiTCSpecs.getTextSize());
			}

			// Vertical align (set for llView)
			if (uiTCSpecs.isVerticalAlignBottom()){
				rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			else if (uiTCSpecs.isVerticalAlignCenter()){
				rl.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			else if (uiTCSpecs.isVerticalAlignTop()){
				rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			llView.setLayoutParams(rl);

			// Horizontal align (set for tvText)
			if (uiTCSpecs.isHorizontaAlignLeft()){
				tvText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			}
			else if (uiTCSpecs.isHorizontaAlignCenter()){
				tvText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			}
			else if (uiTCSpecs.isHorizontaAlignRight()){
				tvText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			}

		}
	}


	/**
	 * The guard repeats the caller's check, so a segment without an image name does nothing.
	 */
	private void loadAndShowImage(final TabGenSegment tgsImage, final ImageView imageView, final ProgressBar pBar, final QUiTheme uiT){
		if (tgsImage != null && tgsImage.getImageNameForList().length() > 0){
			// The flag is captured before loading so the success callback knows whether to clear
			// it.
			final boolean isUpdated = tgsImage.getIsUpdated() > 0;

			// Relative image names are placed under the record type folder
			boolean isFullPath = true;
			String imageName = tgsImage.getVal01();
			if (!imageName.toLowerCase().startsWith("http://") && !imageName.toLowerCase().startsWith("https://") && !imageName.toLowerCase().startsWith("/")){
				imageName = tgsImage.getRectype() + "/" + imageName;
				isFullPath = false;
			}

			AppImage image = AppImage.with(mFrmMdcApp);
			if (isFullPath){
				image.load(imageName);
			}
			else{
				image.loadDefault(imageName);
			}
			image.progress(pBar);

			// Set the thumb size
			if (uiT.getUiThemeName() == UiThemeName.STANDARD){
				if (mThumbSizeInPixel != 0){
					image.resize(mThumbSizeInPixel);
				}
				else{
					imageView.setMinimumHeight((int) mFrmMdcApp.getResources().getDimension(R.dimen.lookup_listimage_defaultsize));
					imageView.setMinimumWidth((int) mFrmMdcApp.getResources().getDimension(R.dimen.lookup_listimage_defaultsize));
				}
			}

			image.into(imageView, new AppImage.Callback(){
				@Override
				public void onSuccess(AppImage.ResourceDataSource fromDataSource){
					// Image loaded --> clear the updated flag of the segment
					if (isUpdated){
						tgsImage.setIsUpdated(0);
						try{
							AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().updateRecord(tgsImage, true);
						}
						catch(Exception e){
							Logger.e(e);
						}
					}
				}

				@Override
				public void onError(){}
			});
		}
	}


	/**
	 * Returns the number of buttons added. The container is emptied first, so a reused row does
	 * not pile up buttons.
	 */
	private int setLookupRowButtons(final LinearLayout llMainRow, final TabGenDef tgDef, final TabGen tg, final PanelLookupButtonCallback callback){
		int n = 0;

		try{
			QUiTheme uiT = mCurrentQuestion.getUiTheme();

			// For details use detail rec, in all other case use list rec
			final TabGenSegment tgsList = tg.getTabGenSegment(RecType.LIST);
			final TabGenSegment tgsDetail = tg.getTabGenSegment(RecType.DETAIL);
			TabGenSegment tgsCurrent = null;

			// All uiTheme (except STANDARD) use detail
			if (uiT.getUiThemeName() == UiThemeName.A || uiT.getUiThemeName() == UiThemeName.B || uiT.getUiThemeName() == UiThemeName.C){
				tgsCurrent = tgsDetail;
			} else {
				tgsCurrent = tgsList;
			}

			// Estraggo i bottoni
			QLookupListButton[] lookupButtons;
			// Buttons come from the LIST segment when it defines them, otherwise from the
			// question. null means no custom buttons.
			if(tgsList != null){
				lookupButtons = tgsList.getLookupListButtons();
				if(lookupButtons == null){
					lookupButtons = mCurrentQuestion.getLookupListButtons();
				}
			}
			else{
				lookupButtons = mCurrentQuestion.getLookupListButtons();
			}

			LinearLayout llButtons = (LinearLayout) llMainRow.findViewById(R.id.llItemButtons);
			llButtons.removeAllViews();

			// Aggiungo il bottone di dettaglio (se esiste + di un campo al di fuori della descrizione)
			boolean isAddDetailButton = true;
			if(tgsCurrent != null && tgsCurrent.getImageNameForList().length() > 0){
				isAddDetailButton = false;
			}
			if(mCurrentQuestion.getLookupUseDefaultListThumbnail() != null){
				isAddDetailButton = false;
			}
			if(lookupButtons != null){
				isAddDetailButton = false;
			}

			if(isAddDetailButton && tgDef != null && tgDef.hasMoreOneFields()){
				ImageView button = getLookupButton("\ue946", 0, 0, RowButtonStyle.ROUND, 0);
				button.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						if(!PreventDblClick.canClick("panelQuestion.setLookupRowButtons.onClick")){
							return;
						}
						// The detail button opens the record with action type 0, no touch position
						// (-1) and no dialog choice (0).
						btnLookupClick(tgDef, tg, 0, -1, 0, callback);						
					}
				});
				llButtons.addView(button);
				n++;
			}

			// Add the button that is on list spec
			if (lookupButtons != null){
				for(final QLookupListButton lookupButton: lookupButtons){
					// Get user selected colors
					final int backgroundColor = ColorHelper.getFromHex(lookupButton.getBackgroundColor(), 0);
					final int foregroundColor = ColorHelper.getFromHex(lookupButton.getForegroundColor(),0);

					ImageView button = getLookupButton(lookupButton.getIcon(), backgroundColor, foregroundColor, lookupButton.getStyle(), lookupButton.getRadius());		
					button.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							// A non-empty message after substitution asks first. The choice is
							// passed as 1 for positive, 2 for negative and 3 for neutral; without
							// a dialog the click passes 0.
							final String message = getDialogMessage(lookupButton.getDialogMessage(), tg);
							if (message.isEmpty()==false){
								mFrmMdcApp.showDialog(message, lookupButton.getPositiveButtonLabel(), lookupButton.getNegativeButtonLabel(), lookupButton.getAlternativeButtonLabel(), 
										new MessageDialog.CompleteDialogCallback(){
											public void onPositiveButton(String editableMessageText){
												if(!PreventDblClick.canClick("panelQuestion.setLookupRowButtons.onPositiveButton")){
													return;
												}
												btnLookupClick(tgDef, tg, lookupButton.getType(), -1, 1, callback);
											}
											public void onNegativeButton(){
												if(!PreventDblClick.canClick("panelQuestion.setLookupRowButtons.onNegativeButton")){
													return;
												}
												btnLookupClick(tgDef, tg, lookupButton.getType(), -1, 2, callback);
											}
											public void onNeutralButton(){
												if(!PreventDblClick.canClick("panelQuestion.setLookupRowButtons.onNeutralButton")){
													return;
												}
												btnLookupClick(tgDef, tg, lookupButton.getType(), -1, 3, callback);
											}
										});
							}
							else{
								if(!PreventDblClick.canClick("panelQuestion.setLookupRowButtons.onClick")){
									return;
								}
								btnLookupClick(tgDef, tg, lookupButton.getType(), -1, 0, callback);
							}
						}
					});
					llButtons.addView(button);
					n++;
				}
			}

		}
		catch(Exception e){
			Logger.e(e);
		}
		return n;
	}
			
	
	/**
	 * Only the first marker's index is read, but replace() swaps every occurrence of that same
	 * marker and index. For example, "Confirm $VALOF_3" with no separator after the marker gives
	 * pos2 = length, str = "3", and the marker is replaced by tg.getVal(3).
	 */
	private String getDialogMessage(String message, TabGen tg){
		String changedMessage = StringUtils.trim(message);
		
		// Replace    $VALOF_99  with field value
		int pos1 = changedMessage.indexOf(REPLACE_VALUE_IN_DESCR_MARKER);
		if (pos1>=0){
			pos1 += REPLACE_VALUE_IN_DESCR_MARKER.length();

			// Get the next delimiter: the nearest of the separators after the marker. If none
			// occurs, the index runs to the end of the message.
			int pos2 = AppDataCollection.indexOfFirstSeparator(changedMessage, pos1);
			// A result before pos1 means no separator was found, so the index runs to the end of
			// the message.
			if (pos2 < pos1){pos2 = changedMessage.length();}

			try{
				// Get the field index
				String str = changedMessage.substring(pos1, pos2);
				
				int valIndex = NumberUtils.convertStringToInteger(str);
				// Only a positive index is substituted; otherwise the trimmed text is returned
				// unchanged. Any exception is logged at debug level and has the same result.
				if (valIndex>0){
					// Get the field value
					String val = tg.getVal(valIndex);
					
					// Replace the message
					changedMessage = changedMessage.replace(REPLACE_VALUE_IN_DESCR_MARKER+str, val);
				}
			}
			catch(Exception e){
				Logger.d("Error to replace $VALOF_ in lookup button message: " + message);
			}
		}
		
		return changedMessage;
	}



	/**
	 * Get lookup button and set style, icon, background color and foreground color.
	 */
	protected ImageView getLookupButton(String iconResourceValue, int backgroundColor, int foregroundColor, RowButtonStyle style, int radius){
		ImageView image = null;

		Resources res = mFrmMdcApp.getResources();
		int buttonSize = (int) res.getDimension(R.dimen.lookup_row_button);
		int buttonPadding = (int) res.getDimension(R.dimen.lookup_row_button_padding);

		// Set font size and foreground color
		boolean hasBackgroundColor = backgroundColor != 0;

		// Reduce the font size when the button has a background
		int fontSize = 0;
		// With a background the glyph shrinks by 10 dip to fit inside the shape. For example, a 48
		// px button where 10 dip converts to 20 px draws the glyph at 28 px.
		if (hasBackgroundColor){
			fontSize = UiUtils.dipToPixel(mFrmMdcApp, 10);
		}

		TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
		builder.width(buttonSize).height(buttonSize);
		builder.useFont(mSymbolFont);
		builder.fontSize(buttonSize - fontSize);

		// Set foreground color
		if (foregroundColor != 0){
			builder.textColor(foregroundColor);
		}
		else{
			// Se non ha uno sfondo setto il colore intenso
			// Se ha uno sfondo setto un colore bianco
			int textColor = (hasBackgroundColor ? Color.WHITE : AppGuiCustomization.getInstance().getAccentColor());
			builder.textColor(textColor);
		}

		// Set style (shape and backgroundcolor)
		TextDrawable drawable = null;
		switch(style){
		case ROUND : drawable = builder.endConfig().buildRound(iconResourceValue, backgroundColor);break;
		case RECT : drawable = builder.endConfig().buildRect(iconResourceValue, backgroundColor);break;
		case ROUNDRECT : drawable = builder.endConfig().buildRoundRect(iconResourceValue, backgroundColor, radius);break;
		}

		image = new ImageView(mFrmMdcApp);
		image.setImageDrawable(drawable);
		image.setPadding(buttonPadding, 0, buttonPadding, 0);

		// Set the ontouch event to change background color (add some hightlight effect)
		image.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(res.getColor(R.color.panel_btn_background_pressed));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.TRANSPARENT);
					break;
				}
				return false;
			}
		});
		return image;
	}


	/**
	 * Every row action ends here. The host's onLoockupRecordClick gets the record, the action
	 * type, touchPerCent (-1 when not from the image) and the dialog choice (0 to 3). The panel
	 * callback runs only when the host invokes the lambda; its result value is not used.
	 */
	final void btnLookupClick(final TabGenDef tgDef, final TabGen tg, final int actionType, int touchPerCent, int selectedActionButton, final PanelLookupButtonCallback callback){
		// Show the detail
		mFrmMdcApp.onLoockupRecordClick(tgDef, tg, actionType, touchPerCent, selectedActionButton, result -> {
			if (callback != null){
				callback.onClick(tgDef, tg, actionType);
			}
		});
	}


	// A touch is a click if the finger moved less than 20 pixels on both axes
	private boolean isAClick(float startX, float endX, float startY, float endY){
		float differenceX = Math.abs(startX - endX);
		float differenceY = Math.abs(startY - endY);
		return !(differenceX > 20) && !(differenceY > 20);
	}


	/**
	 * ACTION_DOWN stores the start point and gives haptic feedback. ACTION_UP opens the record
	 * only if the finger barely moved. Every event returns true so the gesture keeps coming to
	 * this view.
	 */
	private boolean detailImageTouchEvent(final View v, final TabGenDef tgDef, final TabGen tg, final PanelLookupButtonCallback callback, MotionEvent event){
		switch (event.getAction()){
			case (MotionEvent.ACTION_DOWN) :
				startX = event.getX();
				startY = event.getY();
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				break; 
			case (MotionEvent.ACTION_UP) :
				float endX = event.getX();
				float endY = event.getY();
				// touchPerCent is the horizontal tap position as a whole-number percentage of the
				// view width. For example, x=150 on a 300 px view gives 50.
				if (isAClick(startX, endX, startY, endY)) {
					if(!PreventDblClick.canClick("panelQuestion.detailImageTouchEvent")){
						return true;
					}
					// Calculate the distance (in percent) from the left of the image
					int touchPerCent = (int) (event.getX() * 100 / v.getWidth());

					// Open the detail
					btnLookupClick(tgDef, tg, 0, touchPerCent, 0, callback);
				}
			break;
		}
		return true;
	}

	/**
	 * Opens the record with the default action and no touch position. The caller ignores the
	 * returned value.
	 */
	private boolean txtOnclick(final View v, final TabGenDef tgDef, final TabGen tg, final PanelLookupButtonCallback callback){
		// Show lookup
		btnLookupClick(tgDef, tg, 0, -1, 0, callback);
		return true;
	}


	/**
	 * This method create a bundle and call the activity that show the sort form.
	 */
	void showLookupDragSort(final ArrayList<TabGen> lisOfData, final OnSortCallback listener){
		Bundle params = new Bundle();
		params.putInt("keyidq", mCurrentQuestion.getIdq());
		params.putInt("keyidd", mCurrentQuestion.getIdd());
		params.putSerializable("keytabgenarraydata", lisOfData);
		params.putString("keytitle", mCurrentQuestion.getLookupSortTitle());

		mFrmMdcApp.showForm(FrmLookupDragSort.class, 28590, params, true, false, new FrmModelResultCallback(){
			public void onResult(int requestCode, int resultCode, Intent data){
				if (requestCode == 28590 && resultCode == Activity.RESULT_OK && data != null && listener != null){
					@SuppressWarnings("unchecked")
					ArrayList<TabGen> sortedData = (ArrayList<TabGen>) data.getExtras().getSerializable("keyreturndata");
					int nextIdd = data.getExtras().getInt("keyrequestnextidd");

					ArrayList<TabGen> listOfData = new ArrayList<TabGen>();
					if (sortedData != null){
						listOfData.addAll(sortedData);
					}

					listener.onSort(listOfData, nextIdd);
				}
			}
		});
	}


	/**
	 * This method reads the data from TABGEN table.
	 */
	TgData getData(final String findString) throws Exception{

		// Initialize and get the TabGenDef
		String tgDeftableName = mCurrentQuestion.getLookupTableName();
		String tgDeftableAlternativeName = mCurrentQuestion.getLookupAlternativeTableName();
		String findRef = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
		int searchFieldIndex = mCurrentQuestion.getLookupSearchFieldIndex(); // Index of field used as search field
		int orderFieldIndex = mCurrentQuestion.getLookupOrderFieldIndex(); // Index of field used as sort field
		// Any order type other than ASC sorts descending.
		DAOTabGen.SearchOrderType orderType = mCurrentQuestion.getLookupOrderType() == Question.LookupOrderType.ASC?DAOTabGen.SearchOrderType.ASC:DAOTabGen.SearchOrderType.DESC;
		String filter = mCurrentQuestion.getLookupSearchFilter();
		String valViewString = mCurrentQuestion.getLookupFormattedValView();

		// Get description of the tabgendef that is used to get data
		TabGenDef tgDefModel = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(tgDeftableName);

		// Prepare the filter to search
		filter = replaceValDescWithValName(filter, tgDefModel);

		// Load DETAIL records in UiTheme A, LIST records in all other uiThemes
		TabGenSegment.RecType segType = RecType.LIST;
		UiThemeName uiTName = mCurrentQuestion.getUiTheme().getUiThemeName();
		if (uiTName == UiThemeName.A){
			segType = RecType.DETAIL; 
		}


		// Read data
		ArrayList<TabGen> listOfData;
		// A non-empty reference value restricts the search to records with that reference. Each
		// search returns at most 300 records.
		if (findRef.length() > 0){
			listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tgDeftableName, findRef, searchFieldIndex, findString, filter, orderFieldIndex, orderType, 300, segType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
		}
		else{
			listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tgDeftableName, searchFieldIndex, findString, filter, orderFieldIndex, orderType, 300, segType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
		}

		// If listOfData is not empty and a formatted view is defined --> apply it
		if(listOfData.isEmpty() == false  &&  valViewString.isEmpty() == false ){
			applyValViewFormat(listOfData, tgDefModel, valViewString);
		}


		// If data is void and there is an alternative lookup table --> load from there
		if (listOfData.isEmpty() && tgDeftableAlternativeName.length()>0){
			// With a reference value, the reference-restricted search is tried first. An empty
			// result falls back to the unrestricted search.
			if (findRef.length()>0){
				listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tgDeftableAlternativeName, findRef, searchFieldIndex, findString, orderFieldIndex, orderType, 300, segType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
			}
			if (findRef.length()==0 || listOfData.size()==0){
				listOfData = (ArrayList<TabGen>) AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tgDeftableAlternativeName, searchFieldIndex, findString, orderFieldIndex, orderType, 300, segType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
			}

			// The tabgendef must be the alternative
			if (listOfData.size()>0){
				tgDefModel = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(tgDeftableAlternativeName);
			}
		}

		// If not accept same answer at same record then I can read keys of question answer
		if(tgDefModel != null && tgDefModel.isNotAcceptMultiAnswerAtSameRecord() == true){
			ArrayList<String> tabgenKeys = AppDataCollection.getInstance().getTabgenKeyInAnswerOfQuestion(mCurrentQuestion);

			// Ok, now I can hide all records that already in answer
			ListIterator<TabGen> iterator = listOfData.listIterator();
			while (iterator.hasNext()){
				TabGen tabgen = iterator.next();
				String key = tabgen.getKey();
				if(tabgenKeys.contains(key) == true){
					iterator.remove();
				}
			}
		}		
		


		TgData returnObject = new TgData(listOfData, tgDefModel, findRef);

		return returnObject;
	}

	/**
	 * Replace all value with descr in filter like --> '$Description' with 'val08'
	 */
	private String replaceValDescWithValName(final String filter, TabGenDef tgDefModel){

		String changedFilter = filter;

		for (int i=0; i<20; i++){
			// Replace '$DESCI' + 01 --> val01 and ....
			String sourceStr = "'$" + StringUtils.trim(tgDefModel.getDescIdxField(i+1)) + "'";
			String replaceStr = "val" + ((i+1)<10?"0"+(i+1):(i+1));
			
			// Pattern.quote makes the $ and the quotes match literally instead of as regex syntax.
			changedFilter = changedFilter.replaceAll("(?i)" + Pattern.quote(sourceStr), replaceStr);
		}

		return changedFilter;
	}



	/**
	 * Apply to every tgdef record the transformation specified in valViewString (typically the view of 08 is a concat of other fields in tgdef). 
	 */
	private void applyValViewFormat(ArrayList<TabGen> listOfData, TabGenDef tgDefModel, String valViewString){
		for (TabGen tgDefRecord : listOfData){
			String changedValViewString = valViewString;

			for (int i=0; i<20; i++){
				// Replace '$Description' with the record field value
				String valueDesc = "'$" + StringUtils.trim(tgDefModel.getDescIdxField(i+1)) + "'";
				String val = tgDefRecord.getVal(i+1);
				// quoteReplacement copies a $ or \ in a field value literally instead of reading
				// it as a group reference.
				changedValViewString = changedValViewString.replaceAll("(?i)" + Pattern.quote(valueDesc), Matcher.quoteReplacement(val == null ? "" : val));
			}
			tgDefRecord.setVal01(changedValViewString);
		}
	}



	
}
