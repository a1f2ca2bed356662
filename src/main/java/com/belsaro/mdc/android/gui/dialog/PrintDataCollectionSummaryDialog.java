/*
 * Shows a non-cancelable end-of-collection dialog whose print button turns the visible
 * questionnaire answers into a two-column summary and sends it to a Bluetooth printer. show must
 * run before any print, because it inflates the layout and sets btnPrint, which the click path
 * disables and the handler later re-enables. printSummary builds an AppDataCollectionSummary from
 * the visualized questions and flattens each row into a label column and an answer column, plus a
 * flat list of TabGen values. It then hands these to BtPrintManager. Printer callbacks only post
 * message codes to the MHandler, which shows the toasts and changes the button.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.btprint.BtPrintListener;
import com.belsaro.mdc.android.advancedfeatures.btprint.BtPrintManager;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.callback.PrintDataCollectionSummaryDialogCallback;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.os.MHandler;

import java.util.ArrayList;

/**
 * Dialog that allows to print the data collection summary
 */
public class PrintDataCollectionSummaryDialog implements AppConfig.ParamsKeys{

	/**
	 * Message codes for the handler below; the error callbacks send HANDLE_MSG_SHOW_MESSAGE
	 * with their text as obj, and the end of the print that follows each one enables the button.
	 */
	private static final int HANDLE_MSG_SHOW_MESSAGE 	= 1;
	private static final int HANDLE_MSG_ENABLE_BTNPRINT = 2;


	public interface BluetoothPrinterPickerDialogListener{
		void onPrinterSelect(String macAddress);
	}


	private Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * Optional; when null, pressing OK just closes the dialog.
	 */
	private PrintDataCollectionSummaryDialogCallback listener = null;

	/**
	 * Null until show runs, and the handler's enable case dereferences it, so no print message may
	 * arrive before show.
	 */
	private ImageButton btnPrint = null;
	private MHandler	handler	= null;

	
	public PrintDataCollectionSummaryDialog(final Context context) {
		super();
		
		this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		// The context is cast to FrmModel only to show a toast; any failure, including a context
		// of another type, is swallowed and no message appears.
		this.handler = new MHandler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case HANDLE_MSG_ENABLE_BTNPRINT: {
						btnPrint.setEnabled(true);
						break;
					}
					case HANDLE_MSG_SHOW_MESSAGE:{
						String message = (String) msg.obj;
						try {	((FrmModel)context).showToast(message);	} catch (Exception e) {}				
						break;
					}
				}				
			}	
		};
        
	}
	
	/**
	 * Only the OK press is reported to this listener; print outcomes are not.
	 */
	public void setPrintDataCollectionSummaryDialogListener(PrintDataCollectionSummaryDialogCallback listener){
		this.listener = listener;
	}
	
	public void show(){
		
		final View v = inflater.inflate(R.layout.dialog_print_data_collection_summary, null);
		
		// Init components 
		btnPrint = (ImageButton) v.findViewById(R.id.btnPrint);
		
		// Get components
		final TextView txtMessage = (TextView) v.findViewById(R.id.txtMessage);
		
		// Change text message
		txtMessage.setText(context.getString(R.string.msgFrmQuestionEndOk) 
				+"\n\n"+context.getString(R.string.msgPrintDataCollectionSummary));

		// OnClick print button fire Print summary
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnPrintClick();
			}
		});
		
		// Falls back to an empty title when the customization lookup throws.
		String dialogTitle = "";
		try {dialogTitle = AppGuiCustomization.getInstance().getActionBarTitle();} catch (Exception e){}
		
		try {
			
			// Build the dialog
			final CustomDialogBuilder builder = new CustomDialogBuilder(context);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setTitle(dialogTitle);
			builder.setView(v);
			// Not cancelable, so the positive button is the intended way to close it and notify
			// the listener.
			builder.setCancelable(false);
			builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int idOnClick) {
					// The listener is told before the dialog is closed.
					onBtnOkClick();
					dialog.cancel();
					dialog.dismiss();
				}
			});
			
			builder.show();
			
		} catch (Exception e) {
			Logger.e(e);
		}
		
	}
	
	private void onBtnOkClick(){
		if (listener != null){
			listener.onOkClick();
		}		
	}
	
	/**
	 * The button stays disabled until onEndBtPrint posts HANDLE_MSG_ENABLE_BTNPRINT, so a second
	 * print can't start while one is running.
	 */
	private void onBtnPrintClick(){
		
		// Disable print button
		btnPrint.setEnabled(false);
		
		// Start print
		printSummary();

	}


	private void printSummary(){

		Logger.d("Start Print Summary");
		
		try {
			
			// A fresh summary on each print, so repeated presses don't accumulate rows.
			AppDataCollectionSummary appSummary = new AppDataCollectionSummary(context);
			
			// Get the questionnaire
			QuestionnaireExt qExt = AppDataCollection.getInstance().getCurrentQuestionnaire().getQuestionnaireExt();

			// Filter visible question with summary
			boolean firstUniqueId = false;
			// Rows are appended in the order the questions were visualized, except the unique ID
			// row, which is inserted at index 0.
			for (Question q : AppDataCollection.getInstance().getVisualizedQuestion()){

				// Only the first unique ID question adds its row at the top of the summary
				if (q.getMacroTipo() == 10012 && !firstUniqueId && q.isSummaryUniqueID()){
					String uniueIdDesc = q.getSummaryUniqueIDLabel();
					AppDataCollectionSummary.SummaryRowGenerator generator = AppDataCollectionSummary.getSummaryRowGenerator(new Question(uniueIdDesc), false);
					// The value shown for the unique ID row comes from the current idgr and the
					// logged-in user's id.
					generator.setVal1(AppDataCollection.getInstance().getCurrentIdgr()+AppLogin.getInstance().getUserParams().getUserId());
					generator.addRow();
					// Index 0 puts this row first even when other questions' rows were added
					// before it.
					appSummary.addContent(generator.getSummaryRow(), 0);
					firstUniqueId = true;
				}
		
				// Questions without a summary add nothing, and null rows in a question's list are
				// dropped.
				if (q.isSummaryPresent()){
					ArrayList<AppDataCollectionSummary.SummaryRow> summaryQuestionList = q.getSummaryRow();
					for (AppDataCollectionSummary.SummaryRow summaryRow : summaryQuestionList){
						if (summaryRow != null){
							appSummary.addContent(summaryRow);
						}
					}
				}
			}

			
			// Collect data to be printed
			ArrayList<AppDataCollectionSummary.SummaryRow> summarRowList = appSummary.getSummary().getSummaryRows();
			// The two column lists stay index-aligned with one entry per summary row, so the
			// printer pairs label i with answer i.
			ArrayList<String> listColumn1= new ArrayList<String>();
			ArrayList<String> listColumn2 = new ArrayList<String>();
			ArrayList<TabGen> listExtraTabGen = new ArrayList<TabGen>();
			for (int i=0; i<summarRowList.size(); i++){
				
				AppDataCollectionSummary.SummaryRow summaryRow = summarRowList.get(i);
				String column1Value2Print = "";
				String column2Value2Print = "";
				
				// Header (Question Label)
				if (summaryRow.getQ().isHeaderOmittedInSummary()){
					// An empty label is still added instead of skipping the row, which keeps both
					// columns aligned.
					column1Value2Print = "";
				}else{
					column1Value2Print = summaryRow.getQ().getDesc();
				}
				
				// Question answer
				for (String rawData : summaryRow.getSummaryRawDataStringList()){
					// Each raw value goes on its own line with a trailing newline: two raw values
					// A and B give "A\nB\n" after getValContent formatting, and a row with none
					// gives "".
					column2Value2Print += AppDataCollectionSummary.getValContent(rawData, false, true)+"\n";
				}
				
				// SAVE DATA
				listColumn1.add(column1Value2Print);
				listColumn2.add(column2Value2Print);
				
				// EXTRA TABGEN
				ArrayList<AppDataCollectionSummary.SummaryRowValue> summaryRowValueList = summaryRow.getSummaryRowValueList();
				// TabGen values from every row are gathered into one flat list that is kept apart
				// from the columns; null ones are skipped.
				if (summaryRowValueList != null){
					for (AppDataCollectionSummary.SummaryRowValue summaryRowValue : summaryRowValueList){
						TabGen tg = summaryRowValue.getTg();
						if (tg != null){
							listExtraTabGen.add(tg);
						}
					}
				}
				
			}

			// Start bluetooth Printer
			BtPrintManager btPrintManager = BtPrintManager.getInstance();
			// The listener on the shared manager is replaced on every print, so callbacks go to
			// the most recent print request.
			btPrintManager.setBtPrintListener(new BtPrintListener() {

				@Override
				public void onStartBtPrint() {}

				@Override
				public void onErrorBtUnsupported() {
					String msg = PrintDataCollectionSummaryDialog.this.context.getString(R.string.msgBTUnsupported);
					Message msgObj = handler.obtainMessage(HANDLE_MSG_SHOW_MESSAGE, msg);
					handler.sendMessage(msgObj);
				}

				@Override
				public void onErrorBtIsOff() {
					String msg = PrintDataCollectionSummaryDialog.this.context.getString(R.string.msgBTOff);
					Message msgObj = handler.obtainMessage(HANDLE_MSG_SHOW_MESSAGE, msg);
					handler.sendMessage(msgObj);
				}

				@Override
				public void onErrorBtPrinterNotFound(String printerName) {
					String msg = PrintDataCollectionSummaryDialog.this.context.getString(R.string.msgBTPrinterNotFound);
					// The printer name replaces the %s placeholder in the localized text.
					msg = StringUtils.replace(msg, "%s", printerName);
					Message msgObj = handler.obtainMessage(HANDLE_MSG_SHOW_MESSAGE, msg);
					handler.sendMessage(msgObj);
				}

				@Override
				public void onEndBtPrint(int numPrintPage) {
					// The end of a print is what re-enables the print button.
					Message msgObj = handler.obtainMessage(HANDLE_MSG_ENABLE_BTNPRINT);
					handler.sendMessage(msgObj);
				}

			});
			
			// Printer type and id are read from the app config keys printertype and printerid;
			// title and subtitle come from the questionnaire extension.
			btPrintManager.print(context,									// Context
								 AppConfig.getInstance().getIntValue("printertype"),			// Type of printer
								 AppConfig.getInstance().getStringValue("printerid"),			// Printer ID
								 qExt.getPrintSummaryTitle(),				// Print Title
								 qExt.getPrintSummarySubTitle(),			// Print Sub title
								 listColumn1,								// List Column 1
								 listColumn2,								// List Column 2
								 listExtraTabGen,							// Extra TabGen list
								 0);
			
			
		} catch (Exception e) {
			// Failures are only printed to the stack trace; the user sees no message.
			e.printStackTrace();
		}
		
	}

	
	
}
