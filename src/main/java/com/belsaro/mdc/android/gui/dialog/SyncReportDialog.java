/*
 * Shows a report of how many Idgr records and files were sent and how many are still waiting to be
 * sent. The caller passes the sent counts to the constructor. The constructor reads the waiting
 * counts once, from the answers-groups DAO record list and the file-to-send cache. show() inflates
 * the layout, fills label and count views, and wraps them in a cancelable CustomDialog whose OK
 * button notifies the listener. The expected order is construct, optionally set the listener, call
 * show(), then dismiss() if the caller closes it.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.AppCache;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.callback.SyncReportDialogCallback;
import com.belsaro.mdc.android.log.Logger;

import java.util.List;

public class SyncReportDialog implements AppConfig.ParamsKeys {

	private LayoutInflater inflater = null;
	private Context context = null;

	/**
	 * The sent counts come from the caller; the to-send counts stay 0 when their lookup in the
	 * constructor fails.
	 */
	private int mSentIdgrCount = 0;
	private int mToSendIdgrCount = 0;

	private int mSentFileCount = 0;
	private int mToSendFileCount = 0;

	private SyncReportDialogCallback mListener = null;
	private CustomDialog mDialog;

	public SyncReportDialog(Context context, int idgrSent, int fileSent) {
		this.context = context;

		mSentIdgrCount = idgrSent;
		mSentFileCount = fileSent;

		// The inflater is only used later by show(), so the context must stay valid until then.
		inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

		// Both lookups share one try block, so a failure in the first skips the second. For
		// example, if getRecord() throws, the file count is never read and stays 0.
		try {
			List listOfIdgr = AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().getRecord();
			// A null record list counts as nothing pending and leaves mToSendIdgrCount at 0.
			if(listOfIdgr != null){
				mToSendIdgrCount = listOfIdgr.size();
			}

			mToSendFileCount = AppCache.getCacheFileToSendInstance().count();

		} catch (Exception e) {
			Logger.e(e);
		}	
	}

	/**
	 * mListener is read when OK is clicked, so it can be set any time before that.
	 */
	public void setSyncReportDialogListener( SyncReportDialogCallback listener ){
		mListener = listener;
	}

	@SuppressLint("InflateParams") 
	public void show(){

		// A null root means the layout's root layout params are not resolved against a parent,
		// which is what the lint suppression above covers.
		View custom_dialog = inflater.inflate(R.layout.dialog_sync_report, null);

		TextView textDescIdgrSent = (TextView) custom_dialog.findViewById(R.id.txtDescDataSent);
		textDescIdgrSent.setText( AppConfig.getInstance().getStringValue("guicustomsyncreportlbldatasent") );

		TextView textIdgrSent = (TextView) custom_dialog.findViewById(R.id.txtDataSent);
		textIdgrSent.setTextColor( AppGuiCustomization.getInstance().getAccentColor() );
		// Concatenating with "" passes a String, because TextView.setText(int) would treat the
		// count as a resource id.
		textIdgrSent.setText(""+ mSentIdgrCount);
		TextView textDescIdgrToSend = (TextView) custom_dialog.findViewById(R.id.txtDescDataToSend);
		textDescIdgrToSend.setText( AppConfig.getInstance().getStringValue("guicustomsyncreportlbldatatosend") );

		TextView textIdgrToSend = (TextView) custom_dialog.findViewById(R.id.txtDataToSend);
		textIdgrToSend.setTextColor( AppGuiCustomization.getInstance().getAccentColor() );
		textIdgrToSend.setText(""+ mToSendIdgrCount);
		TextView textDescFileSent = (TextView) custom_dialog.findViewById(R.id.txtDescFileSent);
		textDescFileSent.setText( AppConfig.getInstance().getStringValue("guicustomsyncreportlblfilesent") );

		TextView textFileSent = (TextView) custom_dialog.findViewById(R.id.txtFileSent);
		textFileSent.setTextColor( AppGuiCustomization.getInstance().getAccentColor() );
		textFileSent.setText(""+ mSentFileCount);
		TextView textDescFileToSend = (TextView) custom_dialog.findViewById(R.id.txtDescFiletoSend);
		textDescFileToSend.setText( AppConfig.getInstance().getStringValue("guicustomsyncreportlblfiletosend") );

		TextView textFileToSend = (TextView) custom_dialog.findViewById(R.id.txtFiletoSend);
		textFileToSend.setTextColor( AppGuiCustomization.getInstance().getAccentColor() );
		textFileToSend.setText(""+ mToSendFileCount);

		// If the action bar title cannot be read, an empty title is used instead.
		String appTitle = "";
		try {	
			appTitle = AppGuiCustomization.getInstance().getActionBarTitle();

		} catch (Exception e1) {
		}

		// Any failure while building or showing is logged. mDialog then keeps its previous value,
		// which is null on a first call, so dismiss() does nothing.
		try {
			CustomDialogBuilder builder = new CustomDialogBuilder(context);
			builder.setAccentColor( AppGuiCustomization.getInstance().getAccentColor() );
			builder.setTitle(appTitle);
			builder.setView(custom_dialog);
			builder.setCancelable(true);
			builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int idOnClick) {
					// The listener runs before the dialog is closed.
					onBtnOkClick();

					dialog.cancel();
					dialog.dismiss();
				}
			});

			mDialog = builder.show();

		} catch (Exception e) {
			Logger.e(e);
		}	
	}
	
	/**
	 * Does nothing if show() never produced a dialog.
	 */
	public void dismiss(){
		if(mDialog != null){
			mDialog.dismiss();
		}
	}
	
	/**
	 * With no listener set, OK only closes the dialog.
	 */
	private void onBtnOkClick() {
		if(mListener != null){
			mListener.onOkClick();
		}
	}
}
