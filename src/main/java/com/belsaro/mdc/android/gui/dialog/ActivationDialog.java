/*
 * Shows a non-cancelable activation dialog and runs device activation from it, starting with the
 * email and password panel visible. Each button first passes a per-button double-click guard and
 * the privacy and terms check on the inflated layout. The code and email/password buttons call
 * activation() directly, while the barcode button asks for camera permission through
 * BarcodePermissionCallback, which fills the code field and then calls activation(). Right after
 * showing, checkForAutoActivation looks for an activation code in managed app config and, if
 * found, posts it to a handler that fills the code field and activates. A successful activation
 * re-enables the inputs, runs a full data sync and ends in a restart prompt that closes all
 * activities.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.UserManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airwatch.sdk.SDKManager;
import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.ActivationCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.gui.FrmChangePassword;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.callback.ActivationDialogCallback;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.helper.PrivacyAndTerms;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;

import java.util.Map;

public class ActivationDialog {

    /**
     * Tag passed to Logger.d by the app-config lookups in checkForAutoActivation.
     */
    final private static String TAG = "ACTIVATION_DIALOG";

    /**
     * Key read both from the Android application restrictions bundle and from the AirWatch SDK
     * application config map.
     */
    final private static String APP_CONFIG_ACTIVATIONCODE_KEY = "activationcode";
	/**
	 * Package-private because BarcodePermissionCallback reads it as dialog.frmModel to open the
	 * barcode form.
	 */
	FrmModel frmModel = null;
	private LayoutInflater inflater = null;
	/**
	 * Assigned only when builder.show() succeeds; it stays null before show() or if building the
	 * dialog throws, which is why dismiss() checks for null.
	 */
	private CustomDialog mDialog = null;

	/**
	 * Optional listener; both the cancel button and the restart prompt check it for null before
	 * calling it.
	 */
	private ActivationDialogCallback mActivationDialogCallback = null;

	/**
	 * Refilled from the trimmed text fields at the start of each attempt; check() validates mEmail
	 * and mPwd, and mEmail is later passed to the change-password form as the server user.
	 */
	private String mActivationCode = "";
    private String mEmail = "";
    private String mPwd = "";


	/**
	 * Package-private so BarcodePermissionCallback can write the scanned code here; the
	 * auto-activation handler writes into it too.
	 */
	EditText txtActivationCode;
    private EditText txtEmail;
    private EditText txtPwd;

    private ImageButton btnActivationCode;
    private ImageButton btnActivationBarcode;
    private ImageButton btnActivationEmailPwd;


    private LinearLayout llActivationCode;
    private LinearLayout llActivationEmailPwd;



    private TextView txtSyncMessage;
    private TextView txtVer;



	public ActivationDialog(FrmModel frm)
	{
		frmModel = frm;
		inflater = (LayoutInflater) frmModel.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public boolean isShowing()
	{
		return mDialog.isShowing();
	}
	
	public void show()
	{
        // The whole inflated view is reused: its views are looked up below, it is passed to every
        // privacy and terms check, and it becomes the dialog content.
        final View linLayout = inflater.inflate(R.layout.dialog_activation, null);

        llActivationCode = linLayout.findViewById(R.id.llActivationCode);
        llActivationEmailPwd = linLayout.findViewById(R.id.llActivationEmailPwd);

        // Only the email/password panel starts visible; the code panel stays hidden, but its field
        // is still read and written.
        llActivationCode.setVisibility(View.GONE);
        llActivationEmailPwd.setVisibility(View.VISIBLE);

        txtVer  = linLayout.findViewById(R.id.txtVersion);
        txtVer.setText("Ver. 6.0.24 - API Level 20");

        TextView txtBuild= linLayout.findViewById(R.id.txtBuild);
        txtBuild.setText(" Build 20604");

        txtSyncMessage = linLayout.findViewById(R.id.bottomSyncMessageLbl);

        txtActivationCode = linLayout.findViewById(R.id.txtActivationCode);

        txtEmail  = linLayout.findViewById(R.id.txtUser);
        txtPwd   = linLayout.findViewById(R.id.txtPwd);

        btnActivationCode = linLayout.findViewById(R.id.btnActivationCode);
        // Returning early from either guard leaves the inputs untouched, so a rejected click has
        // no side effects.
        btnActivationCode.setOnClickListener(clickedView -> {
            if (!PreventDblClick.canClick("ActivationDialog.btnActivationCode")){
                return;
            }
            // Reads the acceptance state from the panel that setPrivacyAndTermsPanel sets up
            // further down; if it is not accepted, no activation starts.
            if (! PrivacyAndTerms.checkPrivacyAndTerms(frmModel, linLayout)){return;}
            activation();
         });

        btnActivationBarcode = linLayout.findViewById(R.id.btnActivationBarcode);
        // Same guards as the other buttons; once they pass, the barcode form is only opened from
        // the permission callback after camera access is granted.
        btnActivationBarcode.setOnClickListener(clickedView -> {
            if (!PreventDblClick.canClick("ActivationDialog.btnActivationBarcode")){
                return;
            }
            if (! PrivacyAndTerms.checkPrivacyAndTerms(frmModel, linLayout)){return;}
            // Request permission
            frmModel.getPermission(Manifest.permission.CAMERA, new BarcodePermissionCallback(this));
        });


        btnActivationEmailPwd = linLayout.findViewById(R.id.btnActivationEmailPwd);
        btnActivationEmailPwd.setOnClickListener(clickedView -> {
            if (!PreventDblClick.canClick("ActivationDialog.btnActivationEmailPwd")){
                return;
            }
            if (! PrivacyAndTerms.checkPrivacyAndTerms(frmModel, linLayout)){return;}
            activation();
        });


        // The change listener does nothing, so acceptance is only read when a button is pressed,
        // through checkPrivacyAndTerms.
        PrivacyAndTerms.setPrivacyAndTermsPanel(frmModel, linLayout, PrivacyAndTerms.Type.B2B_ACTIVATION, (buttonView, isChecked) -> {});

        String title = "";
        // If reading the customization fails, the dialog is built with an empty title.
        try {
            title = AppGuiCustomization.getInstance().getActionBarTitle();
        }catch(Exception e) {
            // ignore error
        }

		// Any exception while building is only logged, leaving mDialog null; the rest of show()
		// still runs.
		try {
                final CustomDialogBuilder builder = new CustomDialogBuilder(frmModel);
                builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
                builder.setTitle(title);
                builder.setView(linLayout);
                // The user cannot dismiss the dialog with back or an outside tap; the positive
                // button, labelled with the cancel string, is the exit offered, and it reports
                // onCancel to the listener.
                builder.setCancelable(false);
                builder.setPositiveButton(frmModel.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                        if (mActivationDialogCallback != null){
                            mActivationDialogCallback.onCancel();
                        }
                    }
                });
            mDialog = builder.show();
		}
		catch (Exception exc) {
			Logger.d("AboutDialog.show() error : " + exc.getMessage());
		}


        // Runs even if building the dialog failed, and may start activation with no user input
        // once a managed code is found.
        checkForAutoActivation();

	}
		

	public void dismiss()
	{
        if (mDialog != null) {
            mDialog.dismiss();
        }
	}
	
	public void setActivationDialogListener(ActivationDialogCallback listener) {
		mActivationDialogCallback = listener;
	}

	
	/**
	 * Package-private entry point used by the buttons, the auto-activation handler and
	 * BarcodePermissionCallback; every caller ends in the email/password flow.
	 */
	final void activation()
	{
        activateGProducts();
	}


    /**
     * Returns true only when both mEmail and mPwd are non-empty. Email is tested first, so with
     * both empty only the email-required toast appears; with email "a" and an empty password the
     * password-required toast appears.
     */
    private boolean check()
    {
        if (mEmail.isEmpty() == false){
            if (mPwd.isEmpty() == false){
                return true;
            }else{
                frmModel.showToast(frmModel.getString(R.string.msgActivationPwdRequired));
                return false;
            }
        }else{
            frmModel.showToast(frmModel.getString(R.string.msgActivationEmailRequired));
            return false;
        }
    }

	// Check if ActivationCode is defined in AppConfig of MDM Provider
    private void checkForAutoActivation() {
        // Both config sources post the code through this handler instead of touching the views
        // themselves; the handler writes the code into the field and then starts activation.
        MHandler appConfigAutoActivationHandler = new MHandler() {
            @Override
            public void handleMessage(Message msg) {
                String activationCode = (String) msg.obj;
                txtActivationCode.setText(activationCode);
                // Activate
                activation();
            }
        };

        // Try to retrieve the AppConfig from Android native manager
        boolean appConfigWithAndroidNativeManagerCompleted = false;
        // The restrictions bundle is read only on Lollipop or newer; on older devices the flag
        // stays false and the SDK lookup runs instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // activationcode must be a String
            UserManager myRestrictionsMgr = (UserManager) frmModel.getSystemService(Context.USER_SERVICE);
            if (myRestrictionsMgr != null) {
                Bundle appConfig = myRestrictionsMgr.getApplicationRestrictions(frmModel.getPackageName());
                if (appConfig != null) {
                    if (appConfig.containsKey(APP_CONFIG_ACTIVATIONCODE_KEY)) {
                        String activationCode = appConfig.getString(APP_CONFIG_ACTIVATIONCODE_KEY);
                        // Surrounding whitespace is removed, so a value made only of spaces counts
                        // as empty and is logged instead of used.
                        activationCode = StringUtils.trim(activationCode);
                        if (activationCode.isEmpty() == false) {
                            Message appConfigAutoActivationMessage = appConfigAutoActivationHandler.obtainMessage();
                            appConfigAutoActivationMessage.obj = activationCode;
                            // Posts the code with a 500 ms delay instead of activating directly
                            // from this method.
                            appConfigAutoActivationHandler.sendMessageDelayed(appConfigAutoActivationMessage, 500);
                            // Set only when a non-empty code was posted; each logged branch leaves
                            // it false, so the SDK lookup below is tried next.
                            appConfigWithAndroidNativeManagerCompleted = true;
                        } else {
                            Logger.d(TAG, "AppConfig - Bundle key " + APP_CONFIG_ACTIVATIONCODE_KEY + " is empty");
                        }
                    } else {
                        Logger.d(TAG, "AppConfig - Restriction bundle not contain key " + APP_CONFIG_ACTIVATIONCODE_KEY);
                    }
                } else {
                    Logger.d(TAG, "AppConfig - Restriction bundle is null");
                }
            } else {
                Logger.d(TAG, "AppConfig - Restriction manager is null");
            }
        }

        // If AppConfig not completed with Android manager, try to use AirWatch SDK
        if (appConfigWithAndroidNativeManagerCompleted == false) {

            // The SDK init and config read run on a separate thread; any exception, including on a
            // device the SDK does not manage, is only logged and no activation starts.
            new Thread() {
                public void run() {
                    try {
                        // Check if device is managed by Airwatch
                        SDKManager sdkMgr = SDKManager.init(frmModel);

                        Map<String, String> appSettings = null;
                        appSettings = sdkMgr.getApplicationConfigSetting();
                        if (appSettings != null) {
                            String activationCode = "";
                            // The map may not contain the key; the result is trimmed and
                            // activation is posted only if something remains.
                            activationCode = appSettings.get(APP_CONFIG_ACTIVATIONCODE_KEY);
                            activationCode = StringUtils.trim(activationCode);
                            if (activationCode.isEmpty() == false) {
                                Message appConfigAutoActivationMessage = appConfigAutoActivationHandler.obtainMessage();
                                appConfigAutoActivationMessage.obj = activationCode;
                                appConfigAutoActivationHandler.sendMessageDelayed(appConfigAutoActivationMessage, 500);
                            }
                        }
                    } catch (Exception e) {
                        Logger.d("ActivationDialog.checkForAutoActivation Airwatch message: " + e.getMessage());
                    }
                }
            }.start();

        }
    }

    /**
     * Shows status text in the bottom sync label; disableUi clears it at the start of each
     * attempt.
     */
    private void activationMessage(final String str){
        txtSyncMessage.setText(str);
    }

    /**
     * Re-enables the inputs whatever the outcome; only a successful activation goes on to the full
     * data sync.
     */
    private void endActivation(final boolean ok){
        enableUi();
        if (ok){
            syncAllData();
        }
    }

    private void enableUi(){
        txtActivationCode.setEnabled(true);
        txtEmail.setEnabled(true);
        txtPwd.setEnabled(true);
        btnActivationCode.setEnabled(true);
        btnActivationBarcode.setEnabled(true);
        btnActivationEmailPwd.setEnabled(true);
    }

    /**
     * Called just before the server request so the fields and buttons cannot start a second
     * attempt while one is running; it also clears the previous status message.
     */
    private void disableUi(){
        txtActivationCode.setEnabled(false);
        txtEmail.setEnabled(false);
        txtPwd.setEnabled(false);
        btnActivationBarcode.setEnabled(false);
        btnActivationCode.setEnabled(false);
        btnActivationEmailPwd.setEnabled(false);
        txtSyncMessage.setText("");
    }

    /**
     * Reads the code, email and password, but check() tests only email and password. On
     * REDIRECT_USER_ALREADY_ACTIVE the already-used message is shown without calling
     * endActivation, so the inputs stay disabled.
     */
    private void activateToken(){
            mActivationCode = StringUtils.trim(txtActivationCode.getText().toString());
            mEmail = StringUtils.trim(txtEmail.getText().toString());
            mPwd = StringUtils.trim(txtPwd.getText().toString());
            if (check()){
                disableUi();
                AppSyncProcess.getInstance().activationByToken(mActivationCode, new ActivationCallback() {
                    @Override public void onFailure(String errCode, String errMsg) {
                        if (errCode.equals("REDIRECT_USER_ALREADY_ACTIVE")){
                            activationMessage(frmModel.getString(R.string.msgActivationCodeAlreadyUsed));
                        }else{
                            activationMessage(frmModel.getString(R.string.msgActivationCodeError));
                            endActivation(false);
                        }
                    }
                    @Override  public void onSuccess() {
                        endActivation(true);
                    }
                });
        }
    }

    /**
     * On PASSWORD_EXPIRED the password field is cleared and a message dialog offers the
     * change-password form, with force-change and force-close set. Other failures are told apart
     * by errMsg, and only the generic error path re-enables the inputs.
     */
    private void activateSmartVodafone(){
        mEmail = StringUtils.trim(txtEmail.getText().toString());
        mPwd = StringUtils.trim(txtPwd.getText().toString());
        if (check()){
            disableUi();
            AppSyncProcess.getInstance().activationSmartVodafone(mEmail, mPwd, new ActivationCallback() {
                @Override public void onFailure(String errCode, String errMsg) {
                    // Password Expired => Change password
                    if (errCode.equals("PASSWORD_EXPIRED")){
                        txtPwd.setText("");
                        frmModel.showDialog(frmModel.getString(R.string.msgPasswordExpiredChangeRequired), frmModel.getString(R.string.ok), new MessageDialog.DialogCallback() {
                            @Override public  void onPositiveButton(String theValue) {
                                Bundle args = new Bundle();
                                args.putString("keyserveruser", mEmail);
                                args.putBoolean("keyforcechange", true);
                                args.putBoolean("keyforceclose", true);
                                frmModel.showForm(FrmChangePassword.class, args);
                            }});
                    }else{
                        if (errMsg.equals("REDIRECT_USER_ALREADY_ACTIVE")){
                            activationMessage(frmModel.getString(R.string.msgActivationCodeAlreadyUsed));
                        }else{
                            activationMessage(frmModel.getString(R.string.msgActivationCodeError));
                            endActivation(false);
                        }
                    }
                }
                @Override public void onSuccess() {
                    endActivation(true);
                }
            });
        }
    }


    /**
     * The flow reached through activation(). On failure the inputs are re-enabled first in every
     * case. An expired password then opens the change-password prompt, with force-change but
     * without force-close, and other errors show a status message chosen by errMsg.
     */
    private void activateGProducts(){
        mEmail = StringUtils.trim(txtEmail.getText().toString());
        mPwd = StringUtils.trim(txtPwd.getText().toString());
        if (check()){
            disableUi();
            AppSyncProcess.getInstance().activationGProducts(mEmail, mPwd, new ActivationCallback() {
                @Override public void onFailure(String errCode, String errMsg) {
                    endActivation(false);
                    if (errCode.equals("PASSWORD_EXPIRED")){
                        txtPwd.setText("");
                        frmModel.showDialog(frmModel.getString(R.string.msgPasswordExpiredChangeRequired), frmModel.getString(R.string.ok), new MessageDialog.DialogCallback() {
                            @Override public  void onPositiveButton(String theValue) {
                                Bundle args = new Bundle();
                                args.putString("keyserveruser", mEmail);
                                args.putBoolean("keyforcechange", true);
                                frmModel.showForm(FrmChangePassword.class, args);
                            }});
                    }else{
                        if (errMsg.equals("REDIRECT_USER_ALREADY_ACTIVE")){
                            activationMessage(frmModel.getString(R.string.msgActivationCodeAlreadyUsed));
                        }else{
                            activationMessage(frmModel.getString(R.string.msgActivationCodeError));
                        }
                    }
                }
                @Override  public void onSuccess() {
                    endActivation(true);
                }
            });
        }
    }

    /**
     * Dismisses the activation dialog before showing a non-cancelable notice. Its OK button
     * reports onActivated to the listener and then closes all activities, so the app must be
     * started again.
     */
    private void showMessageAndRestart(){
        dismiss();
        final CustomDialogBuilder builder = new CustomDialogBuilder(frmModel);
        builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
        builder.setTitle(frmModel.getString(R.string.appName));
        builder.setContent(frmModel.getString(R.string.msgActivationRestart));
        builder.setCancelable(false);
        builder.setPositiveButton(frmModel.getString(R.string.ok), (dialog, whichButton) -> {
            if (mActivationDialogCallback != null){
                mActivationDialogCallback.onActivated();
            }
            frmModel.closeAllActivities();
        });
        builder.show();
    }

    /**
     * When syncDataAll returns true, the sync dialog is shown while the sync runs. Both callbacks
     * end in the restart notice; only success first logs in with the B2B method.
     */
    private void syncAllData(){
        if (AppSyncProcess.getInstance().syncDataAll(frmModel, new SyncDataCallback() {
            @Override public void onSuccess(boolean srvRepositoryUpdated, boolean appDataUpdated, int sentImagesCount, int syncDocumentsCount, DataChanged dataChanged) {
                AppLogin.getInstance().login(AppLogin.LoginMethod.B2B);
                showMessageAndRestart();
            }
            @Override public void onFailure() {
                showMessageAndRestart();
            }
        })){
            frmModel.showSyncDialog();
        }
    }



}
