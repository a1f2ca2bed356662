/*
 * Asks for an email address and, if it passes a format check, sends a password recovery request
 * through ServiceUtilClient with the device language. Auto-dismiss is off, so the buttons leave
 * the dialog open until the code calls dismiss. mCanClick gates both buttons while a request is
 * being made. Results go through showMessage, which packs the text, a toast flag and a dismiss
 * flag into a Message for mMessageHandler.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.serviceutil.PasswordRecoverMessage;
import com.belsaro.mdc.android.advancedfeatures.serviceutil.ServiceUtilClient;
import com.belsaro.mdc.android.advancedfeatures.serviceutil.ServiceUtilClientMessageCallback;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecoverPasswordDialog{

	private FrmModel frmModel = null; 
	private LayoutInflater inflater = null;
	private EditText txtUser = null;
	private TextView txtMessage = null;
	
	private CustomDialog dialog = null; 	 
	private MHandler	mMessageHandler	= null;
	/**
	 * Set false on a positive press and set true again only when validation fails; after a request
	 * is sent it stays false, and the success or failure path closes the dialog.
	 */
	private boolean mCanClick = true;




	public RecoverPasswordDialog(final FrmModel frmModel){
		super();
		
		this.frmModel = frmModel;
		inflater = (LayoutInflater) frmModel.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		// arg1 > 0 shows a toast, otherwise the text goes into txtMessage; arg2 > 0 then closes
		// the dialog. Exceptions are swallowed.
		mMessageHandler = new MHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {

					String message = (String) msg.obj;
					boolean toast = msg.arg1 > 0;
					boolean dismiss = msg.arg2 > 0;
					
					if (toast){	
						frmModel.showToast(message);
					}else{ 
						txtMessage.setText(message);
					}
					
					if (dismiss) {
						dismiss();
					}
					
				} catch (Exception e) {}				
			}	
		};

	}


	/**
	 * Depends on show having built the dialog.
	 */
	public boolean isShowing(){
		return dialog.isShowing();
	}
	
	
	public void show(){
		
		final View v =  inflater.inflate(R.layout.dialog_recover_password, null);
		
		// Get components
		final TextInputLayout mTxtEmailLayout = (TextInputLayout) v.findViewById(R.id.txtUserIL);
		mTxtEmailLayout.setHint(frmModel.getString(R.string.hintEnterEmail));
		txtUser = (EditText) v.findViewById(R.id.txtUser);
		txtUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		txtMessage = (TextView) v.findViewById(R.id.txtMessage);
		txtMessage.setText("");
		
		final String recoverPsw = frmModel.getString(R.string.titleRecoverPassword);
		final String cancelTitle = frmModel.getString(R.string.cancel);
		final String recoverBtnLabel = frmModel.getString(R.string.recoverBtnLabel);
		
		try {
				
			// Build the dialog
			CustomDialogBuilder builder = new CustomDialogBuilder(frmModel);
			// With auto-dismiss off, Cancel closes the dialog only through negativeActionPerformed
			// and the recover button keeps it open.
			builder.setAutoDismiss(false);
			builder.setCancelable(false);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setTitle(recoverPsw);
			builder.setView(v);			
			builder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int idOnClick) {
					if (mCanClick){
						negativeActionPerformed();
					}
				}
			});
			builder.setPositiveButton(recoverBtnLabel, false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int idOnClick) {
					if (mCanClick){
						positiveActionPerformed();
					}						
				}
			});
			dialog = builder.show();
			
		} catch (Exception e) {
			// Build failures are logged at debug level only, and dialog stays null.
			Logger.d("RecoverPasswordDialog.show() error : "+e.getMessage());
		}
	}

	private void dismiss(){
		if (dialog != null){
			dialog.dismiss();
		}
	}
	public void hideKeyboard(View view) {
		try {
			InputMethodManager imm = (InputMethodManager)frmModel.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			
		}

	}
	/**
	 * The local part is runs of letters, digits, underscore, hyphen or plus, joined by dots. The
	 * domain must end with a dot and at least two letters, so a host with no such suffix fails.
	 */
	private boolean isValidEmail(String email){
		boolean isEmail = false;

		String expression = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
				+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		CharSequence inputStr = email;
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isEmail = true;
		}
		return isEmail;
	}

    /**
     * The delay is in milliseconds, and 0 sends at once; the callers in this class all pass 0.
     */
    private void showMessage(final String message, final int delayShowMessage, final boolean dismiss, final boolean toast) {

    	Message msg = mMessageHandler.obtainMessage();
    	msg.obj = message;
    	msg.arg1 = toast ? 1 : 0;
    	msg.arg2 = dismiss ? 1 : 0;

        if (delayShowMessage > 0) {
        	mMessageHandler.sendMessageDelayed(msg, delayShowMessage);
        } else {
        	mMessageHandler.sendMessage(msg);
        }
      
    }

    private void canClick(){
    	mCanClick = true;
    }
    private void cantClick(){
    	mCanClick = false;
    }

    private void negativeActionPerformed() {
    	dismiss();
    }
    private void positiveActionPerformed() {

    	// Clicks are locked before validation, so a second press can't send a duplicate request.
    	hideKeyboard(txtUser);
    	cantClick();
    	
		// Get values
		final String userEmail = StringUtils.trim(txtUser.getText().toString());
		
		
		
		// Valid value
		boolean areDataValid = true;

		areDataValid = areDataValid && isValidEmail(userEmail);
		
		if (areDataValid) {
			
			AppLogin appLogin = AppLogin.getInstance();
			AppLogin.ConnectionParams connParams = appLogin.getConnectionParams();
			appLogin.getUserParams();
			// The request carries the device's language code.
			PasswordRecoverMessage msg = new PasswordRecoverMessage(Locale.getDefault().getLanguage()); 
			new ServiceUtilClient(frmModel).sendPasswordRecoverMessage(connParams.getServerBaseUrl(),
					                                                   connParams.getServerArea(),
																	   userEmail,
																	   msg,
																	   new ServiceUtilClientMessageCallback() {
						
						@Override
						public void onSuccess() {
							String message = frmModel.getString(R.string.msgRecoverPasswordDone);
							// Success and failure both toast and close the dialog; only the text
							// differs, and the failure result string is not shown.
							showMessage(message, 0, true, true);
						}
						
						@Override
						public void onFailure(String result) {
							String message = frmModel.getString(R.string.msgRecoverPasswordErrorGeneral);
							showMessage(message, 0, true, true);
						}
					});
			
		} else {
			
			String errMsgEmail = frmModel.getString(R.string.msgErrSignupEmail);
			// Flags the field and unlocks the buttons so the user can correct the address and
			// retry.
			txtUser.setError(errMsgEmail);
			canClick();
		}
    }

	

}
