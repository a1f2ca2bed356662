/*
 * Builds the answer panel for free-input questions, choosing the widgets from the question's tipo
 * code: 49 is an HTML message, 3 and 30 are text and memo fields, 4 and 5 are integer and decimal
 * fields, 6 is a time picker, 7 a date picker and 8 a date and time pair. onAddComponents inflates
 * the matching layout, sets filters and input types, restores the saved answer or the valdef
 * default, and shows at most one acquisition button (camera barcode, KDC, NFC, Maps address or
 * microphone). While the user edits, listeners copy the live value into the question's extra info
 * under "fieldValue". onValidate, getCurrentAnswerValue and getCurrentAnswerSummaryValue read the
 * widgets back into strings, while onClick, setDataFromActivityResult and onBarcodeData feed
 * outside input into the text field. The widget fields stay null until onAddComponents has run, so
 * it must be called before the other methods.
 */
package com.belsaro.mdc.android.gui.panel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appeaser.sublimepickerlibrary.datepicker.DatePickerFunctions;
import com.appeaser.sublimepickerlibrary.datepicker.SublimeDatePicker;
import com.appeaser.sublimepickerlibrary.timepicker.SublimeTimePicker;
import com.appeaser.sublimepickerlibrary.timepicker.TimePickerFunctions;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.keyboardbarcode.KeyboardBarcodeManager;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.EditTextAsNumeric;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class PanelQuestionAnswerText extends PanelQuestion implements View.OnClickListener {
	
	/**
	 * Key under which the change listeners store the widget's current value in the question's
	 * extra info, so it is kept even before an answer is saved.
	 */
	private static final String Q_EXTRA_INFO_FIELDVALUE = "fieldValue";
	
	/**
	 * Visible line count of the memo field (tipo 30).
	 */
	private static final int DEFAULT_LINE_NUMBER_OF_MEMO_TEXT = 6;

	/**
	 * Free-input field, assigned only for tipo 3, 30, 4 and 5; for the picker and message kinds it
	 * stays null.
	 */
	private EditText txtCurrentAnswer1 = null;
	
	/**
	 * Time picker, assigned for tipo 6 and 8.
	 */
	private SublimeTimePicker stpCurrentAnswer = null;
	/**
	 * Date picker, assigned for tipo 7 and 8.
	 */
	private SublimeDatePicker sdpCurrentAnswer = null;
	
	/**
	 * Acquisition buttons; onAddComponents hides every one of them and then shows at most one, and
	 * onClick tells them apart by comparing view identity.
	 */
	private ImageButton btnTakeBarcode = null;
	private ImageButton btnTakeNfc = null;
	private ImageButton btnTakeMapsAddress = null;
	private ImageButton btnKdc = null;
	private ImageButton btnIntegratedBarcodeBack = null;
	private ImageButton btnMicrophone = null;
	
	/**
	 * Created only when integrated barcode acquisition is mandatory and the emulated keyboard mode
	 * is on; the backspace button relies on it.
	 */
	private KeyboardBarcodeManager mKeyboardBarcodeManager = null;
	/**
	 * Gate for onBarcodeData: set for KDC acquisition (mandatory or optional) and for integrated
	 * barcode acquisition over IP, so barcode data is ignored for other questions.
	 */
	private boolean mCanUseBarcode = false;
	
	/**
	 * Request code passed to startActivityForResult for speech recognition and matched again in
	 * setDataFromActivityResult.
	 */
	private static final int SPEECH_TO_TEXT_REQUEST = 2634;
	
	/**
	 * Character limit of the text field, also handed to the camera barcode form: 250 for text, 500
	 * for memo, 20 for numbers; only text and memo take a positive override from the question.
	 */
	private int mMaxChars = 0;
	
	/**
	 * Constructor
	 * @param mFrmMdcApp FrmMdcApp
	 * @param mInflater LayoutInflater
	 * @param pCurrentQuestion Question
	 */
	public PanelQuestionAnswerText(FrmMdcApp mFrmMdcApp,
			LayoutInflater mInflater, Question pCurrentQuestion) {
		// No panel-specific state is set here; all widgets are created later in onAddComponents.
		super(mFrmMdcApp, mInflater, pCurrentQuestion);
	}
	
	
	/* ********************************************************
	 * 														  *
	 * 												  		  *
	 * LISTENER												  *
	 * 									                      *
	 * ********************************************************/	
	
	/* *****************************************
	 * Manage widget: BUTTONS
	 * *****************************************/
	
	@Override
	public void onClick(View pView) {
		
		// Set focus to the input field
		txtCurrentAnswer1.requestFocus();
				
		// If the question is read only then no action are available
		if (mCurrentQuestion.isReadOnly()){
			// Focus has already moved to the field, but read-only questions get no acquisition
			// action.
			return;
		}
		
		// Prevent double click
		if (!PreventDblClick.canClick("PanelQuestionAnswerText.onClick")) {return;}
		
		// Take barcode via camera
		if (pView == btnTakeBarcode ){
			// The capture form writes the scanned code straight into the text field, cut to the
			// same character limit as typed input.
			mFrmMdcApp.showBarcodeCaptureForm(txtCurrentAnswer1, mMaxChars);
		}
		
		// Take barcode via kdc, falling back to the camera if allowed and kdc is not connected
		else if (pView == btnKdc){
			// The KDC button only acts when the camera fallback is allowed and the reader is not
			// connected; otherwise the click does nothing here and KDC data arrives through
			// onBarcodeData.
			if (mCurrentQuestion.useCameraIfKdcIsNotAvailable() &&
					!KdcBarcodeManager.INSTANCE.isConnected()){
				mFrmMdcApp.showBarcodeCaptureForm(txtCurrentAnswer1, mMaxChars);
			}
		}
		
		// Take nfc
		else if (pView == btnTakeNfc){
			// The NFC capture writes its result into the text field.
			mFrmMdcApp.showNfcCapture(txtCurrentAnswer1);
		}
		
		// Take address via Maps
		else if (pView == btnTakeMapsAddress){
			// The chosen address is written into the text field.
			mFrmMdcApp.showMapsAddressChoice(txtCurrentAnswer1);
		}
		// Backspace
		else if (pView == btnIntegratedBarcodeBack){
			// Checked again at click time because the button is only backed by a manager when
			// emulated keyboard mode was on while the panel was built.
			if (BarcodeManager.isIntegratedBarcodeEmulatedKeyboardEnabled()){
				// Removes the most recent scanned code from the field through the keyboard barcode
				// manager.
				mKeyboardBarcodeManager.removeLastScannedCode();
			}
		}
		
		// Microphone
		else if (pView == btnMicrophone){
			// The recognizer's result comes back through setDataFromActivityResult with
			// SPEECH_TO_TEXT_REQUEST.
			Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
		    try {
		        mFrmMdcApp.startActivityForResult(intent, SPEECH_TO_TEXT_REQUEST);
		    } catch (ActivityNotFoundException a) {
		        // Raised when no installed activity handles the recognize-speech action.
		        mFrmMdcApp.showToast("Opps! Your device doesn't support Speech to Text");
		    }
		}
		
	}
	
	/**
	 * Makes the field act read-only without disabling it: the cursor is hidden and, when
	 * pIsEditable is false, every touch is consumed so the keyboard cannot open, while code such
	 * as barcode or NFC capture can still set the text. Each call replaces the previous touch
	 * listener.
	 */
	public void setCurrentAnswerFieldEditable(final boolean pIsEditable){
        txtCurrentAnswer1.setCursorVisible(pIsEditable);
        txtCurrentAnswer1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View pView, MotionEvent pMotionEvent) {
                // Returning true consumes the touch; returning false lets the EditText handle it
                // normally.
                return !pIsEditable;
            }
        });
    }
	
	
	/* ********************************************************
	 * 														  *
	 * 												  		  *
	 * CREATOR												  *
	 * 									                      *
	 * ********************************************************/

	@Override
	public PanelQuestionComponent onAddComponents() {
		
		// Layout container
		LinearLayout container = (LinearLayout)mInflater.inflate(R.layout.panel_question_text, null);
		
		// Accent colour later applied to the time and date pickers.
		final int mAccentColor = AppGuiCustomization.getInstance().getAccentColor();
		
		// Totalize amount
		String totalAmountString = "";
		// Passed to the returned component; only the message kind turns it off.
		boolean showQuestionText = true;
		// A valdef such as TOTAL_AMOUNT(191,192,200) makes the field show the sum of the values
		// computed for the listed lookup questions, and this sum takes priority over any saved
		// answer.
		if (mCurrentQuestion.getValdef().startsWith("TOTAL_AMOUNT")){
			
			// Compute total amount
			
			// Definition of valdef fill. Eg: TOTAL_AMOUNT(191,192,200)
			String questionToShow = mCurrentQuestion.getValdef();
			// The valdef must contain "(" before ")", otherwise substring throws; only the text
			// between the first "(" and the first ")" is used, e.g. "191,192,200".
			int index1 = questionToShow.indexOf("(");
			int index2 = questionToShow.indexOf(")");
			questionToShow = questionToShow.substring(index1+1, index2);
			StringTokenizerUtils st = new StringTokenizerUtils(questionToShow, ","); 
			double totalAmount = 0;
			while(st.hasMoreElements()){
				String currentIdQuestion = st.nextString();
				// Each comma-separated token is converted to a question id and its computed value
				// (requested with argument 6) is added to the running total.
				int idQuestion = NumberUtils.convertStringToInteger(currentIdQuestion);
				double amountOfQuestion = AppDataCollection.getInstance().getComputeValueOfLookupQuestion(idQuestion, 6);
				totalAmount += amountOfQuestion;
			}
			
			// Pattern "##0.00" gives at least one integer digit and exactly two decimals in the
			// default locale's symbols, e.g. 12.5 becomes "12.50" and 0.456 becomes "0.46".
			DecimalFormat dfTotalAmount = new DecimalFormat("##0.00");  
			totalAmountString = dfTotalAmount.format(totalAmount);

		}
		
		// Panel Message
		if (mCurrentQuestion.getTipo()==49){
			LinearLayout innerContainer = (LinearLayout) mInflater.inflate(R.layout.panel_question_message, null);
			TextView txtMessage = (TextView) innerContainer.findViewById(R.id.txtMessage);
			txtMessage.setText(Html.fromHtml(mCurrentQuestion.getDesc()), TextView.BufferType.SPANNABLE);
			container.addView(innerContainer);

			// Do not show the title of the question
			showQuestionText = false;
		}
		
		// Panel TEXT
		else if (mCurrentQuestion.getTipo()==3 || 
				 mCurrentQuestion.getTipo()==30 || 
				 mCurrentQuestion.getTipo()==4 || 
				 mCurrentQuestion.getTipo()==5){
			
			// Inflate a single text layout
			LinearLayout innerContainer = (LinearLayout) mInflater.inflate(R.layout.panel_question_freeinput_txt, null);
			
			// Initialize the edittext
			txtCurrentAnswer1 = (EditText) innerContainer.findViewById(R.id.txtInput);
			
			// Set data
			txtCurrentAnswer1.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					// Every edit, including text set by code, is mirrored into the question's
					// extra info.
					String currentValue = txtCurrentAnswer1.getText().toString();
					mCurrentQuestion.addExtraInfo(Q_EXTRA_INFO_FIELDVALUE, currentValue);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});
			
			// Single-line text: emoji filter plus length limit, default 250 characters.
			if (mCurrentQuestion.getTipo()==3){
				
				// Set max chars
				mMaxChars = 250;
				// A positive maximum from the question overrides the default; zero or negative
				// keeps 250.
				if (mCurrentQuestion.getMaxChars() > 0){
					mMaxChars = mCurrentQuestion.getMaxChars();
				}
				
				// Emoji filter
				InputFilter emoji = UiUtils.getEmojiFilter();
				InputFilter lengthFilter = new InputFilter.LengthFilter(mMaxChars);
				// setFilters replaces any filters from the layout, so both the emoji and the
				// length filter must be in this array.
				InputFilter[] f = new InputFilter[]{ emoji, lengthFilter };
				
				// Set input type
				int txtCurrentAnswer1InputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
				// Masked questions add the password variation so typed characters are hidden.
				if (mCurrentQuestion.isMasked()){
					txtCurrentAnswer1InputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
				txtCurrentAnswer1.setInputType(txtCurrentAnswer1InputType);
				txtCurrentAnswer1.setFilters(f);
				
				// Add listener to manage the click on the enter key
				txtCurrentAnswer1.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View pView, int pKeyCode, KeyEvent pKeyEvent) {
						
						// Reacts to the ENTER key only on release, and only advances when
						// auto-next is on and stop-next is off.
						if(pKeyEvent.getAction()==KeyEvent.ACTION_UP) {
							if (pKeyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER){
								// If the current question has auto next, go to the next question
								if (!mCurrentQuestion.isStopNext() && mCurrentQuestion.isAutoNext()){
									mFrmMdcApp.asyncNextUI();
								}
							}
						}
						// Returning false lets the field still process the key itself.
						return false;
					}
				});
				
			}
			else if (mCurrentQuestion.getTipo()==30){

				// Set max chars
				mMaxChars = 500;
				if (mCurrentQuestion.getMaxChars() > 0){
					mMaxChars = mCurrentQuestion.getMaxChars();
				}
				
				// Emoji filter
				InputFilter emoji = UiUtils.getEmojiFilter();
				InputFilter lengthFilter = new InputFilter.LengthFilter(mMaxChars);
				InputFilter[] f = new InputFilter[]{ emoji, lengthFilter };
								
				// Set input type

				int txtCurrentAnswer1InputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
				if (mCurrentQuestion.isMasked()){
					txtCurrentAnswer1InputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
				
				// The input type is set before the line count and gravity so those view settings
				// are applied on top of it.
				txtCurrentAnswer1.setInputType(txtCurrentAnswer1InputType);
				txtCurrentAnswer1.setLines(DEFAULT_LINE_NUMBER_OF_MEMO_TEXT);
				txtCurrentAnswer1.setGravity(Gravity.TOP);
				txtCurrentAnswer1.setFilters(f);
				
				// Add listener to manage the click on the enter key
				txtCurrentAnswer1.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View pView, int pKeyCode, KeyEvent pKeyEvent) {
						
						if(pKeyEvent.getAction()==KeyEvent.ACTION_UP) {
							if (pKeyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER){
								// If the current question has auto next, go to the next question
								if (!mCurrentQuestion.isStopNext() && mCurrentQuestion.isAutoNext()){
									// Same ENTER handling as the single-line text field.
									mFrmMdcApp.asyncNextUI();
								}
							}
						}
						return false;
					}
				});
				
			}
			else if (mCurrentQuestion.getTipo()==4){
				
				// Set max chars
				mMaxChars = 20;

				// Add filter
				InputFilter filter[] = new InputFilter[1];
				filter[0] = new InputFilter.LengthFilter(mMaxChars); 

				// Set input type
				int txtCurrentAnswer1InputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED; // integer var signed
				if (mCurrentQuestion.isMasked()){
					txtCurrentAnswer1InputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
				}
				txtCurrentAnswer1.setInputType(txtCurrentAnswer1InputType);
				
				// Set filter
				txtCurrentAnswer1.setFilters(filter);
				
				// Set default value
				txtCurrentAnswer1.setHint("0");
				
				// Add listener to manage the '-' can be inserted only at first position 
				boolean decimalMode = false; 
				// decimalMode false selects the helper's integer handling.
				EditTextAsNumeric.watchText(txtCurrentAnswer1, decimalMode);
				
			} 
			else if (mCurrentQuestion.getTipo()==5){
				
				// Set max chars
				mMaxChars = 20;

				// Add filter
				InputFilter filter[] = new InputFilter[1];
				filter[0] = new InputFilter.LengthFilter(mMaxChars); 
								
				int txtCurrentAnswer1InputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL; // decimal var signed
				if (mCurrentQuestion.isMasked()){
					txtCurrentAnswer1InputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
				}
				txtCurrentAnswer1.setInputType(txtCurrentAnswer1InputType);
				
				// Set filter
				txtCurrentAnswer1.setFilters(filter);
				
				// Localize decimal separator and set the hint
				DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
				// The hint uses the device locale's separator, e.g. "0.00", or "0,00" where a
				// comma is the decimal separator.
				char decimalSeparator = symbols.getDecimalSeparator();
				txtCurrentAnswer1.setHint("0" + decimalSeparator + "00");
				
				// Add listener to manage the numeric input
				boolean decimalMode = true; 
				// decimalMode true selects the helper's decimal handling.
				EditTextAsNumeric.watchText(txtCurrentAnswer1, decimalMode);
			}


			// Buttons, hidden by default
			btnTakeBarcode = (ImageButton) innerContainer.findViewById(R.id.btnTakeBarcode);
			// All buttons start hidden; the acquisition chain below shows at most one.
			btnTakeBarcode.setVisibility(View.GONE);
			btnTakeNfc = (ImageButton) innerContainer.findViewById(R.id.btnTakeNfc);
			btnTakeNfc.setVisibility(View.GONE);
			btnTakeMapsAddress = (ImageButton) innerContainer.findViewById(R.id.btnTakeMapsAddress);
			btnTakeMapsAddress.setVisibility(View.GONE);
			btnKdc = (ImageButton) innerContainer.findViewById(R.id.btnKdc);
			btnKdc.setVisibility(View.GONE);
			btnIntegratedBarcodeBack = (ImageButton) innerContainer.findViewById(R.id.btnIntegratedBarcodeBack);
			btnIntegratedBarcodeBack.setVisibility(View.GONE);
			btnMicrophone = (ImageButton) innerContainer.findViewById(R.id.btnMicrophone);
			btnMicrophone.setVisibility(View.GONE);
			
			// Raw value editable or not
			if (mCurrentQuestion.isReadOnly()){
				// Disabling blocks editing, and onClick also returns early for read-only
				// questions.
				txtCurrentAnswer1.setEnabled(false);
			}
			
			// If the question is clear on enter then we remove previous answer
			if (mCurrentQuestion.isClearOnEnter()){
				// Clear-on-enter ignores both the saved answer and the default; the text watcher
				// then stores the empty value in extra info.
				txtCurrentAnswer1.setText("");
			}
			else {
				
				// If the question totalize amount then we set the current value
				// otherwise we set the current answer, if any, or the valdef value
				if (totalAmountString!=null && totalAmountString.length()>0){
					txtCurrentAnswer1.setText(totalAmountString);
				}
				else{
					String currentAnswer = "";
					// The saved answer wins over the default; the default is used only when no
					// answer exists and valdef is non-empty.
					if (mCurrentQuestion.getAnswer()!=null){
						currentAnswer = mCurrentQuestion.getAnswer().getVal();
						txtCurrentAnswer1.setText(currentAnswer);
					}
					else if (!mCurrentQuestion.getValdef().equals("")){
						currentAnswer = mCurrentQuestion.getValdef();
						txtCurrentAnswer1.setText(currentAnswer);
					}
				}
			}
			
			// Only the first matching acquisition flag applies, in this order: integrated barcode,
			// camera barcode, KDC, NFC, Maps address; with none set, the microphone button is
			// shown.
			if (mCurrentQuestion.isIntegratedBarcodeAcquireMandatory()){
				// Mandatory acquisition blocks manual typing; the value must come from the
				// scanner.
				setCurrentAnswerFieldEditable(false);

				if(BarcodeManager.isIntegratedBarcodeEmulatedKeyboardEnabled()){
					btnIntegratedBarcodeBack.setVisibility(View.VISIBLE);
					btnIntegratedBarcodeBack.setOnClickListener(this);

					// The manager writes scanned codes into the field; its callback advances to
					// the next question on non-empty data when auto-next is set.
					mKeyboardBarcodeManager = new KeyboardBarcodeManager(mFrmMdcApp, mCurrentQuestion, txtCurrentAnswer1);
					mKeyboardBarcodeManager.setBarcodeCallback(new KeyboardBarcodeManager.IntegratedBarcodeCallback() {
						@Override
						public void onBarcodeData(String pBarcodeData) {
							// Check if the current question can auto next
							boolean canAutoNext = (pBarcodeData != null
									&& pBarcodeData.length() > 0
									&& mCurrentQuestion.isAutoNext());

							if (canAutoNext) {
								mFrmMdcApp.asyncNextUI();
							}
						}
					});

				} else if(BarcodeManager.isIntegratedBarcodeIPEnabled()){
					// Over IP, scans arrive through onBarcodeData, so the gate is opened instead
					// of creating a keyboard manager.
					mCanUseBarcode = true;
				}
			}

			else if (mCurrentQuestion.isCameraBarcodeAcquireMandatory()){
				// Show barcode button
				btnTakeBarcode.setVisibility(View.VISIBLE);
				btnTakeBarcode.setOnClickListener(this);
				// The camera button stays usable while touch editing of the field is blocked.
				setCurrentAnswerFieldEditable(false);
				
			}
			
			else if (mCurrentQuestion.isCameraBarcodeAcquireOptional()){
				// Show barcode button
				btnTakeBarcode.setVisibility(View.VISIBLE);
				btnTakeBarcode.setOnClickListener(this);
			}

			else if (mCurrentQuestion.isKdcBarcodeAcquireMandatory()){
				// Show kdc button
				btnKdc.setVisibility(View.VISIBLE);
				btnKdc.setOnClickListener(this);
				setCurrentAnswerFieldEditable(false);
				// KDC scans arrive through onBarcodeData, which needs this gate.
				mCanUseBarcode = true;
			}
			
			else if (mCurrentQuestion.isKdcBarcodeAcquireOptional()){
				// Show kdc button
				btnKdc.setVisibility(View.VISIBLE);
				btnKdc.setOnClickListener(this);
				mCanUseBarcode = true;
			}

			else if (mCurrentQuestion.isNfcAcquireObligatory()){
				// Show nfc button
				btnTakeNfc.setVisibility(View.VISIBLE);
				btnTakeNfc.setOnClickListener(this);
				// The NFC reader is started as soon as the panel is built, for both the obligatory
				// and the optional mode.
				mFrmMdcApp.startNfcReader();
				setCurrentAnswerFieldEditable(false);
			}
			
			else if (mCurrentQuestion.isNfcAcquireOptional()){
				// Show nfc button
				btnTakeNfc.setVisibility(View.VISIBLE);
				btnTakeNfc.setOnClickListener(this);
				mFrmMdcApp.startNfcReader();
			}

			else if (mCurrentQuestion.isMapsAddressAcquireObligatory()){
				// Show maps address button
				btnTakeMapsAddress.setVisibility(View.VISIBLE);
				btnTakeMapsAddress.setOnClickListener(this);
				setCurrentAnswerFieldEditable(false);
			}
			
			else if (mCurrentQuestion.isMapsAddressAcquireOptional()){
				// Show maps address button
				btnTakeMapsAddress.setVisibility(View.VISIBLE);
				btnTakeMapsAddress.setOnClickListener(this);
			}
			else {
				// Show microphone button
				btnMicrophone.setVisibility(View.VISIBLE);
				// Speech input is offered only when no acquisition mode is configured.
				btnMicrophone.setOnClickListener(this);
			}
			
			// Add to container
			container.addView(innerContainer);
			
			// Set focus to input field
			txtCurrentAnswer1.requestFocus();
		}
	
		// Panel TIME
		else if (mCurrentQuestion.getTipo()==6){
			
			// Time kind: a 24-hour picker starting at the current time unless a saved value or
			// default is restored below.
			LinearLayout innerContainer = null;
			
			final Calendar mCurrentDateTime = Calendar.getInstance();

			// Inflate a single text layout
			innerContainer = (LinearLayout) mInflater.inflate(R.layout.panel_question_freeinput_time, null);
			
			// ------- Time
			stpCurrentAnswer = (SublimeTimePicker)innerContainer.findViewById(R.id.tmInput);
			stpCurrentAnswer.setVisibility(View.VISIBLE);
			stpCurrentAnswer.setAccentColor(mAccentColor);
			stpCurrentAnswer.setIs24HourView(true);
			stpCurrentAnswer.setCurrentHour(mCurrentDateTime.get(Calendar.HOUR_OF_DAY));
			stpCurrentAnswer.setCurrentMinute(mCurrentDateTime.get(Calendar.MINUTE));
			// The listener reads hour and minute back from the picker rather than from its
			// arguments and stores the value with format code 22, while the saved answer is parsed
			// and produced with code 21.
			stpCurrentAnswer.setOnTimeChangedListener(new TimePickerFunctions.OnTimeChangedListener() {
				
				@Override
				public void onTimeChanged(SublimeTimePicker pView, int pHourOfDay, int pMinute) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
					c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
					String currentValue = "";
					currentValue += DateTimeUtil.convertTimeToString(c.getTime(), 22);
					mCurrentQuestion.addExtraInfo(Q_EXTRA_INFO_FIELDVALUE, currentValue+"");
				}
			});

			
			// Disable the time picker
			if (mCurrentQuestion.isReadOnly()){
				// Read-only disables the picker so the time cannot be changed.
				stpCurrentAnswer.setEnabled(false);
			}
			
			// If the question is not cleared on enter, restore the previous value
			if (!mCurrentQuestion.isClearOnEnter()){
				if (mCurrentQuestion.getAnswer()!=null){
					String currentAnswer = mCurrentQuestion.getAnswer().getVal();
					mCurrentDateTime.setTime(DateTimeUtil.convertStringToTime(currentAnswer, 21));
				}
				else if (!mCurrentQuestion.getValdef().equals("")){
					String currentAnswer = mCurrentQuestion.getValdef();
					mCurrentDateTime.setTime(DateTimeUtil.convertStringToTime(currentAnswer, 21));
				}
				
				// The picker is set after parsing so it shows the restored time.
				stpCurrentAnswer.setCurrentHour(mCurrentDateTime.get(Calendar.HOUR_OF_DAY));
				stpCurrentAnswer.setCurrentMinute(mCurrentDateTime.get(Calendar.MINUTE));
				
			}
			

			// Add to container
			container.addView(innerContainer);
			
			// Set focus to input field
			stpCurrentAnswer.requestFocus();
			
		}
		
		// Panel DATE
		else if (mCurrentQuestion.getTipo()==7){
			
			// Date kind: the picker starts at today's date unless a value is restored below.
			final Calendar mCurrentDateTime = Calendar.getInstance();
			
			LinearLayout innerContainer = null;
			
			// Inflate a single text layout
			innerContainer = (LinearLayout) mInflater.inflate(R.layout.panel_question_freeinput_date, null);

			// ------- Date
			sdpCurrentAnswer = (SublimeDatePicker)innerContainer.findViewById(R.id.dtInput);
			sdpCurrentAnswer.setVisibility(View.VISIBLE);
			sdpCurrentAnswer.setAccentColor(mAccentColor);
			// init sets the starting year, month and day and registers the change listener in one
			// call.
			sdpCurrentAnswer.init(mCurrentDateTime.get(Calendar.YEAR), mCurrentDateTime.get(Calendar.MONTH), mCurrentDateTime.get(Calendar.DAY_OF_MONTH), new DatePickerFunctions.OnDateChangedListener() {
				@Override
				public void onDateChanged(SublimeDatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
					c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
					c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
					StringBuilder str = new StringBuilder();
					str.append(DateTimeUtil.convertDateToString(c.getTime(), 7));
				}
			});
			

			// Disable the date picker
			if (mCurrentQuestion.isReadOnly()){
				// Read-only disables the picker.
				sdpCurrentAnswer.setEnabled(false);
			}
			
			// If the question is not cleared on enter, restore the previous value
			if (!mCurrentQuestion.isClearOnEnter()){
				if (mCurrentQuestion.getAnswer()!=null){
					String currentAnswer = mCurrentQuestion.getAnswer().getVal();
					// Parsed with date code 2, the same code getCurrentAnswerValue uses, so saved
					// answers round-trip.
					mCurrentDateTime.setTime(DateTimeUtil.convertStringToDate(currentAnswer, 2));
				}
				else if (!mCurrentQuestion.getValdef().equals("")){
					String currentAnswer = mCurrentQuestion.getValdef();
					mCurrentDateTime.setTime(DateTimeUtil.convertStringToDate(currentAnswer, 2));
				}
				
				// updateDate applies the restored date after init has shown today.
				sdpCurrentAnswer.updateDate(mCurrentDateTime.get(Calendar.YEAR), mCurrentDateTime.get(Calendar.MONTH), mCurrentDateTime.get(Calendar.DAY_OF_MONTH));
			}

			
			// Add to container
			container.addView(innerContainer);
			
			// Set focus to input field
			sdpCurrentAnswer.requestFocus();
			
		}
		
		// Panel DATE and TIME
		else if (mCurrentQuestion.getTipo()==8){
			
			// Date and time kind: separate calendars hold the restored date and the restored time
			// parts.
			final Calendar mCurrentDate = Calendar.getInstance();
			final Calendar mCurrentTime = Calendar.getInstance();
			
			LinearLayout innerContainer = null;
			
			// Inflate a single text layout
			innerContainer = (LinearLayout) mInflater.inflate(R.layout.panel_question_freeinput_datetime, null);

			// ------- Time
			stpCurrentAnswer = (SublimeTimePicker)innerContainer.findViewById(R.id.tmInput);
			
			// ------- Date
			sdpCurrentAnswer = (SublimeDatePicker)innerContainer.findViewById(R.id.dtInput);
			sdpCurrentAnswer.setVisibility(View.VISIBLE);
			sdpCurrentAnswer.setAccentColor(mAccentColor);
			// Both pickers' listeners build the same combined value, date with code 7 followed
			// directly by time with code 22, so extra info always holds both parts whichever
			// picker changed.
			sdpCurrentAnswer.init(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH), mCurrentDate.get(Calendar.DAY_OF_MONTH), new DatePickerFunctions.OnDateChangedListener() {
				@Override
				public void onDateChanged(SublimeDatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
					c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
					c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
					String currentValue= "";
					currentValue += DateTimeUtil.convertDateToString(c.getTime(), 7);
					// stpCurrentAnswer was looked up before this listener was registered, so it is
					// available here even though its own settings come later.
					c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
					c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
					currentValue += DateTimeUtil.convertTimeToString(c.getTime(), 22);
					mCurrentQuestion.addExtraInfo(Q_EXTRA_INFO_FIELDVALUE, currentValue);
				}
			});
			
			stpCurrentAnswer.setVisibility(View.VISIBLE);
			stpCurrentAnswer.setAccentColor(mAccentColor);
			stpCurrentAnswer.setIs24HourView(true);
			stpCurrentAnswer.setCurrentHour(mCurrentTime.get(Calendar.HOUR_OF_DAY));
			stpCurrentAnswer.setCurrentMinute(mCurrentTime.get(Calendar.MINUTE));
			stpCurrentAnswer.setOnTimeChangedListener(new TimePickerFunctions.OnTimeChangedListener() {
				
				@Override
				public void onTimeChanged(SublimeTimePicker pView, int pHourOfDay, int pMinute) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
					c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
					c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
					String currentValue= "";
					currentValue += DateTimeUtil.convertDateToString(c.getTime(), 7);
					c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
					c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
					currentValue += DateTimeUtil.convertTimeToString(c.getTime(), 22);
					mCurrentQuestion.addExtraInfo(Q_EXTRA_INFO_FIELDVALUE, currentValue);
				}
			});

			// Disable the date and time pickers
			if (mCurrentQuestion.isReadOnly()){
				// Read-only disables both pickers.
				sdpCurrentAnswer.setEnabled(false);
				stpCurrentAnswer.setEnabled(false);
			}
			
			// If the question is not cleared on enter, restore the previous value
			if (!mCurrentQuestion.isClearOnEnter()){
				if (mCurrentQuestion.getAnswer()!=null){
					String currentAnswer = mCurrentQuestion.getAnswer().getVal();
					int currentBlockPosition = 0;
					String date = "";
					String time = "";
					// The saved value is "date|time": the first token is the date, the second the
					// time, and any further tokens are ignored, e.g. "d|t" gives date "d" and time
					// "t".
					StringTokenizerUtils st = new StringTokenizerUtils(currentAnswer, "|");
					while(st.hasMoreElements()){
						currentBlockPosition++;
						String currentString = st.nextString();
						if (currentBlockPosition==1){
							date = currentString;
						}
						if (currentBlockPosition==2){
							time = currentString;
						}
					}
					mCurrentDate.setTime(DateTimeUtil.convertStringToDate(date, 2));
					mCurrentTime.setTime(DateTimeUtil.convertStringToTime(time, 21));
				}
				else if (!mCurrentQuestion.getValdef().equals("")){
					// The default uses the same "date|time" layout as a saved answer.
					String currentAnswer = mCurrentQuestion.getValdef();
					int currentBlockPosition = 0;
					String date = "";
					String time = "";
					StringTokenizerUtils st = new StringTokenizerUtils(currentAnswer, "|");
					while(st.hasMoreElements()){
						currentBlockPosition++;
						String currentString = st.nextString();
						if (currentBlockPosition==1){
							date = currentString;
						}
						if (currentBlockPosition==2){
							time = currentString;
						}
					}
					mCurrentDate.setTime(DateTimeUtil.convertStringToDate(date, 2));
					mCurrentTime.setTime(DateTimeUtil.convertStringToTime(time, 21));
				}
				
				// Both pickers are updated only after parsing.
				sdpCurrentAnswer.updateDate(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH), mCurrentDate.get(Calendar.DAY_OF_MONTH));
				stpCurrentAnswer.setCurrentHour(mCurrentTime.get(Calendar.HOUR_OF_DAY));
				stpCurrentAnswer.setCurrentMinute(mCurrentTime.get(Calendar.MINUTE));
			}

			
			// Add to container
			container.addView(innerContainer);
			
			// Set focus to input field
			sdpCurrentAnswer.requestFocus();
		}
		
		// Autostart the barcode acquisition
		if ( (mCurrentQuestion.isCameraBarcodeAcquireMandatory() || mCurrentQuestion.isCameraBarcodeAcquireOptional()) &&
			 mCurrentQuestion.isAcquireAutostart() ){
			
			// Show form to acquire barcode content only if we have an empty field
			if (txtCurrentAnswer1.getText().length()<=0){
				mFrmMdcApp.showBarcodeCaptureForm(txtCurrentAnswer1, mMaxChars);
			}
		}
		
		// Autostart the nfc acquisition
		if ( (mCurrentQuestion.isNfcAcquireObligatory() || mCurrentQuestion.isNfcAcquireOptional()) &&
			 mCurrentQuestion.isAcquireAutostart() ){
			
			// Show form to acquire nfc content only if we have an empty field
			if (txtCurrentAnswer1.getText().length()<=0){
				mFrmMdcApp.showNfcCapture(txtCurrentAnswer1);
			}
			
		}

		// Return value
		PanelQuestionComponent mPanelQuestionComponent = new PanelQuestionComponent(container, false, false);
		mPanelQuestionComponent.setShowQuestionText(showQuestionText);
		return mPanelQuestionComponent;
	}
	
	
	/* ********************************************************
	 * 														  *
	 * 												  		  *
	 * PRE NEXT												  *
	 * 									                      *
	 * ********************************************************/

	@Override
	public boolean onValidate() {
		
		// Only the integer and decimal kinds are checked; every other kind always passes.
		boolean result = true;

		if (mCurrentQuestion.getTipo()==4 ||
			mCurrentQuestion.getTipo()==5){
			
			// Get value
			String currentValue = getCurrentAnswerValue();
			
			// Verifico solo se ho una risposta
			if (!currentValue.equals("")){
				// Unparseable text becomes 0.0 and is then range-checked as zero.
				double answerValue = NumberUtils.convertStringToDouble(currentValue, 0.0);
				
				// Check range
				if (answerValue < mCurrentQuestion.getRangeMin() || 
					answerValue > mCurrentQuestion.getRangeMax() ){
					result = false;
				}
				
				// Show message
				if (!result){
					String rangeMessage = "";
					
					// Min value
					if (mCurrentQuestion.getRangeMin()!=-Double.MAX_VALUE){
						rangeMessage += "min: " + mCurrentQuestion.getRangeMin();
					}
					
					// Max value
					if (mCurrentQuestion.getRangeMax()!=Double.MAX_VALUE){
						rangeMessage += " max: " + mCurrentQuestion.getRangeMax();
					}
					
					if (rangeMessage.length()>0){
						// Trimming drops the leading space when only the maximum is shown, e.g.
						// "\nmax: 10.0"; with both bounds the text is "\nmin: 1.0 max: 10.0".
						rangeMessage = "\n" + rangeMessage.trim();
					}

					mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgFrmQuestionAnswerInvalidValue) + rangeMessage,
										  mFrmMdcApp.getString(R.string.ok));
				}
				
			}

		}
		
		return result;
	}
	
	
	@Override
	public boolean setDataFromActivityResult(int pRequestCode, int pResultCode, Intent pResultIntent) {
		
		// La domanda ha le risposte da comandi vocali
		if (pRequestCode == SPEECH_TO_TEXT_REQUEST) {
			// On success the first recognition result replaces the field's text; cancelled or
			// failed recognition leaves it unchanged. The method returns true for every request
			// code.
			if (pResultCode == Activity.RESULT_OK) {
				ArrayList<String> thingsYouSaid = pResultIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				txtCurrentAnswer1.setText(thingsYouSaid.get(0));
			}
		}
		
		// Return value
		return true;
		
	}

	
	/* ********************************************************
	 * 														  *
	 * 												  		  *
	 * NEXT													  *
	 * 									                      *
	 * ********************************************************/

	@Override
	public String getCurrentAnswerValue() {
		
		// Rebuilds the answer from the widgets: date with code 2, time with code 21, date and time
		// as "date|time", the same layouts onAddComponents parses back.
		StringBuilder ansValue = new StringBuilder();
		ansValue.setLength(0);
		
		// Any exception, such as reading a widget that was never created, is logged and whatever
		// was built so far is returned, possibly an empty string.
		try {
		
		// Se il tipo di domanda e` data/tempo ricavo la stringa in modo differente
		if (mCurrentQuestion.getTipo()==7){
			// The calendar starts at the current moment and only the picker's date fields are
			// overwritten.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
			c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
			c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
			ansValue.append( DateTimeUtil.convertDateToString(c.getTime(), 2) );
		}
		else if (mCurrentQuestion.getTipo()==6){
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
			c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
			ansValue.append( DateTimeUtil.convertTimeToString(c.getTime(), 21) );
		}
		else if (mCurrentQuestion.getTipo()==8){
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
			c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
			c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
			ansValue.append( DateTimeUtil.convertDateToString(c.getTime(), 2) );
			// The "|" separator matches the tokenizer used when restoring date-time answers.
			ansValue.append("|");
			c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
			c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
			ansValue.append( DateTimeUtil.convertTimeToString(c.getTime(), 21) );
		}
		else if (mCurrentQuestion.getTipo()==49){
			// The message kind has no answer, so its value is always empty.
			ansValue.setLength(0);
		}
		else if (mCurrentQuestion.getTipo()==4 ||
				 mCurrentQuestion.getTipo()==5){
			
			ansValue.setLength(0);
			
			// Take the value and purge the temporary value not accepted
			String newValue = StringUtils.trimAndRemoveNewLine(txtCurrentAnswer1.getText().toString());
			// A lone minus sign is treated as no answer and also cleared from the field.
			if (newValue.equals("-")){
				newValue = "";
				txtCurrentAnswer1.setText(newValue);
			}
			ansValue.append(newValue);
		}
		
		// Ricavo il valore in modo normale
		else{
			ansValue.setLength(0);
			// Text and memo answers are trimmed and have line breaks removed before they are
			// returned.
			ansValue.append(StringUtils.trimAndRemoveNewLine(txtCurrentAnswer1.getText().toString()));
		}
		
		}
		catch(Exception e){
			Logger.e(e);
		}
		
		// Return value
		return ansValue.toString();
		
	}
	
	@Override
	public ArrayList<AnswerExt> getCurrentAnswerExtValue(String pCurrentAnnotation) {
		
		// This panel produces no extended answers; the list is always empty.
		ArrayList<AnswerExt> ansExt = new ArrayList<AnswerExt>();
						
		return ansExt;
	}

	
	/* ********************************************************
	 * 														  *
	 * 												  		  *
	 * SUMMARY												  *
	 * 									                      *
	 * ********************************************************/

	@Override
	public ArrayList<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {

		// Builds the summary text the same way as getCurrentAnswerValue, except that date and time
		// are joined with two spaces, the message kind shows its description, and masked text or
		// memo answers show a fixed row of asterisks.
		String currentAnswerValue = "";
		
		// Valorizzo i campi necessari
		ArrayList<AppDataCollectionSummary.SummaryRow> answerForBlock = new ArrayList<AppDataCollectionSummary.SummaryRow>();
		
		try {
			
			if (mCurrentQuestion.getTipo()==7){
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
				c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
				c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
				currentAnswerValue = DateTimeUtil.convertDateToString(c.getTime(), 2);
			}
			else if (mCurrentQuestion.getTipo()==6){
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
				c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
				currentAnswerValue = DateTimeUtil.convertTimeToString(c.getTime(), 21);
			}
			else if (mCurrentQuestion.getTipo()==8){
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
				c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
				c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
				currentAnswerValue = DateTimeUtil.convertDateToString(c.getTime(), 2);
				c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
				c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());			
				currentAnswerValue = currentAnswerValue + "  " + DateTimeUtil.convertTimeToString(c.getTime(), 21);
			}
			else if (mCurrentQuestion.getTipo()==49){
				currentAnswerValue = mCurrentQuestion.getDesc();
			}
			else if (mCurrentQuestion.getTipo()==4 ||
					 mCurrentQuestion.getTipo()==5){
				// Masking is not applied here, so masked numeric answers show their real value in
				// the summary.
				String newValue = StringUtils.trimAndRemoveNewLine(txtCurrentAnswer1.getText().toString());
				if (newValue.equals("-")){
					currentAnswerValue = "";
					txtCurrentAnswer1.setText(currentAnswerValue);
				}
				else{
					currentAnswerValue = newValue;
				}
			}
			else{
				if (mCurrentQuestion.isMasked()){
					currentAnswerValue = "************";
				}
				else{
					currentAnswerValue = StringUtils.trimAndRemoveNewLine(txtCurrentAnswer1.getText().toString());
				}
			}
		}
		catch(Exception e){
			// Exceptions are logged and the value built so far is used, which may be empty.
			Logger.e(e);
		}
		
		// Empty answers produce no summary row, so the returned list is empty.
		if (currentAnswerValue.length() > 0) {
			// One row is generated with the answer as its first value; whether the header is
			// omitted comes from the question.
			AppDataCollectionSummary.SummaryRowGenerator rowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
			AppDataCollectionSummary.SummaryRow summaryRow = null;
			rowGenerator.setVal1(currentAnswerValue);
			rowGenerator.addRow();
			summaryRow = rowGenerator.getSummaryRow();
			answerForBlock.add(summaryRow);
		}
		// Return value
		return answerForBlock;

	}

	/**
	 * Accepts scanner data only when the gate was opened in onAddComponents; the data replaces the
	 * whole field text, and non-empty data advances to the next question when auto-next is set.
	 */
	@Override
	public void onBarcodeData(String pBarcodeData) {
		if (mCanUseBarcode && pBarcodeData != null){
			txtCurrentAnswer1.setText(pBarcodeData);

			// Check if the current question can auto next
			boolean canAutoNext = (pBarcodeData != null &&
					pBarcodeData.length() > 0 &&
					mCurrentQuestion.isAutoNext());

			if (canAutoNext) {
				// Go to the next question
				mFrmMdcApp.asyncNextUI();
			}
		}
	}
}
