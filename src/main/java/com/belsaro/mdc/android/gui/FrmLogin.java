/*
 * Runs the sign-in screen and sends every login path to one exit: a finished form result saying
 * whether the user logged in and whether the following sync changed data. Typed credentials, guest
 * access, Google, Facebook, Microsoft and phone-number SMS login each gather an identity and pass
 * it to AppSyncProcess. Its LoginCallback either reports a failure status or returns a Login,
 * which leads to processLoginExtraData and then syncData. Three panels share the screen and are
 * switched only by showMainLogin, showEnterPhoneNumber and showSmsConfirm, which keep mUiStatus in
 * step for the back button. The waiting dialog opens before each server call, and every callback
 * branch must close it.
 */
package com.belsaro.mdc.android.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.fancybuttons.FancyButton;
import com.belsaro.mdc.android.advancedfeatures.msal.AuthListener;
import com.belsaro.mdc.android.advancedfeatures.msal.AuthManager;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.AppUpdater;
import com.belsaro.mdc.android.app.callback.syncprocess.LoginCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SignupCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.goalservices.GoalServiceSendSms;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.RecoverPasswordDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.helper.PrivacyAndTerms;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.os.MUiThread;
import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;
import com.belsaro.mdc.android.util.DateTimeUtil;
import com.belsaro.mdc.android.util.Iso2PhonePrefix;
import com.belsaro.mdc.android.util.PinGeneratorUtil;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.identity.client.IAuthenticationResult;

import in.aabhasjindal.otptextview.OtpTextView;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class FrmLogin extends FrmModel {

    /**
     * Boolean extras in the result Intent built by closeAndReturnData: whether login succeeded and
     * whether the post-login sync reported a database change.
     */
    public final static String RETURN_LOGGEDIN = "keyreturnloggedin";
    public final static String RETURN_SYNCALLDATA = "keyreturnsyncalldata";


    private final static String TAG = "FRM_LOGIN";
    /**
     * Request code for the Google sign-in activity; onActivityResult routes a result to the Google
     * handler only when it matches and Google login is enabled.
     */
    private final static int REQUEST_CODE_GOOGLE_SIGN_IN = 8659;
    /**
     * Length of the numeric PIN generated for each SMS send and compared against what is typed
     * into the OTP field.
     */
    private final static int SMS_LOGIN_PIN_DIGITS_COUNT = 6;

    /**
     * Appended after "@" to the full phone number to form the account user name for SMS login, so
     * one number always maps to the same user name; the password is the md5 of the number.
     */
    private final static String SMS_LOGIN_DUMMY_DOMAIN_FOR_USER_GENERATED = "smssignup.it";


    /**
     * Which of the three panels is showing; set only by the show* methods and read by
     * onBackPressed.
     */
    private enum UIStatus {
        MAIN_LOGIN,
        SMS_ENTER_PHONE_NUMBER,
        SMS_CODE_CONFIRM
    }

    /**
     * Feature switches, all overwritten in onCreate; they decide panel and button visibility and
     * whether provider clients get built.
     */
    private boolean mCustomLoginEnabled = false;
    private boolean mSocialLoginEnabled = false;
    private boolean mFacebookLoginEnabled = false;
    private boolean mGoogleLoginEnabled = false;
    private boolean mMicrosoftLoginEnabled = false;
    private boolean mSmsLoginEnabled = false;
    private boolean mGuestEnabled = false;

    private UIStatus mUiStatus;
    private LinearLayout llMainLogin = null;
    private LinearLayout llMainSms = null;
    private LinearLayout llSmsConfirm = null;


    private LinearLayout llCustomLogin = null;
    private LinearLayout llSocialLogin = null;
    private LinearLayout llOr = null;

    private TextInputLayout txtUserIL = null;
    private TextInputLayout txtPwdIL = null;
    private EditText txtUser = null;
    private EditText txtPwd = null;

    private CheckBox chkRememberMe = null;
    private TextView lblSpacer = null;
    private TextView lblExtraButtonCH = null;
    private TextView lblSignupCH = null;
    private TextView lblPasswordRecoverCH = null;
    private TextView txtMessage = null;
    private TextView lblLoginAsGuest = null;

    private FancyButton btnCustomLogin = null;
    private FancyButton btnFacebookLogin = null;
    private FancyButton btnGoogleLogin = null;
    private FancyButton btnMicrosoftLogin = null;
    private FancyButton btnSmsLogin = null;

    /**
     * Built by initGoogleLogin only when the OAuth id string is non-empty; otherwise it stays
     * null.
     */
    private GoogleSignInClient mGoogleSignInClient;


    /**
     * Created only when Facebook login is enabled; onActivityResult passes every non-Google result
     * to it.
     */
    private CallbackManager mFacebookCallbackManager = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.frm_login);


        // Applies the sign-in text colour as the accent across the whole root view before the
        // individual widgets are set up.
        ColorHelper.applyAccentColor(getRootView(), getResources().getColor(R.color.signInSignUpTextColor));


        LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);

        // Fixed values: only typed-credential login is on, so the social, SMS and guest controls
        // below end up hidden and no provider client is built.
        mGoogleLoginEnabled     = false;
        mFacebookLoginEnabled   = false;
        mMicrosoftLoginEnabled  = false;
        mSocialLoginEnabled     = false;
        mCustomLoginEnabled     = true;
        mSmsLoginEnabled        = false;
        mGuestEnabled           = false;


        llMainLogin = (LinearLayout) findViewById(R.id.llMainLogin);
        llMainSms = (LinearLayout) findViewById(R.id.llMainSms);
        llSmsConfirm = (LinearLayout) findViewById(R.id.llSmsConfirm);

        // The three panels must be looked up before this call, because showMainLogin sets the
        // visibility of all of them.
        showMainLogin();


        AppLogin appLogin = AppLogin.getInstance();

        // All header parts are hidden first, then only the about logo is made visible again.
        ImageView headerIcon = (ImageView) findViewById(R.id.headerIcon);
        headerIcon.setVisibility(View.GONE);

        ImageView headerLogoAbout = (ImageView) findViewById(R.id.headerLogoAbout);
        headerLogoAbout.setVisibility(View.GONE);

        ImageView headerLogoLogin = (ImageView) findViewById(R.id.headerLogoLogin);
        headerLogoLogin.setVisibility(View.GONE);

        TextView headerText = (TextView) findViewById(R.id.headerText);
        headerText.setVisibility(View.GONE);

        headerLogoAbout.setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.headerVersionText)).setText("Ver. 6.0.24 (20604)");


        txtUserIL = (TextInputLayout) findViewById(R.id.txtUserIL);
        txtPwdIL = (TextInputLayout) findViewById(R.id.txtPwdIL);
        txtUser = (EditText) findViewById(R.id.txtUser);
        txtPwd = (EditText) findViewById(R.id.txtPwd);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setText("");


        chkRememberMe = (CheckBox) findViewById(R.id.chkRememberMe);
        // Remember-me starts checked; customLogin reads it only while the box is visible.
        chkRememberMe.setVisibility(View.VISIBLE);
        chkRememberMe.setChecked(true);
        chkRememberMe.setEnabled(true);


        llCustomLogin = (LinearLayout) findViewById(R.id.llCustomLogin);
        llCustomLogin.setVisibility(mCustomLoginEnabled ? View.VISIBLE : View.GONE);

        llSocialLogin = (LinearLayout) findViewById(R.id.llSocialLogin);
        llSocialLogin.setVisibility(mSocialLoginEnabled ? View.VISIBLE : View.GONE);


        llOr = (LinearLayout) findViewById(R.id.llOr);
        // The separator appears only when both the custom and the social sections are visible.
        llOr.setVisibility( mCustomLoginEnabled && mSocialLoginEnabled ? View.VISIBLE : View.GONE );



        btnFacebookLogin = (FancyButton) findViewById(R.id.facebook_login_button);
        btnFacebookLogin.setVisibility( mFacebookLoginEnabled ? View.VISIBLE : View.GONE );
        // Each login handler first passes a per-button double-click guard and then the privacy and
        // terms check; if either fails, the tap is dropped with no message.
        btnFacebookLogin.setOnClickListener((view) -> {
            if(!PreventDblClick.canClick( "FrmLogin.btnFacebookLogin"))return;

            if( !PrivacyAndTerms.checkPrivacyAndTerms( this ) ) return;

            facebookLoginOnclick(); });

        btnGoogleLogin = (FancyButton) findViewById(R.id.google_login_button);
        btnGoogleLogin.setVisibility( mGoogleLoginEnabled ? View.VISIBLE : View.GONE );
        btnGoogleLogin.setOnClickListener((view) -> {
            if(!PreventDblClick.canClick( "FrmLogin.btnGoogleLogin", 300))return;

            if( !PrivacyAndTerms.checkPrivacyAndTerms( this ) ) return;

            googleLoginOnClick(); });

        btnMicrosoftLogin = (FancyButton) findViewById(R.id.microsoft_login_button);
        btnMicrosoftLogin.setVisibility( mMicrosoftLoginEnabled ? View.VISIBLE : View.GONE );
        btnMicrosoftLogin.setOnClickListener((view)-> {
            if(!PreventDblClick.canClick( "FrmLogin.btnMicrosoftLogin", 300))return;

            if( !PrivacyAndTerms.checkPrivacyAndTerms( this ) ) return;

            microsoftLoginOnClick(); });

        btnSmsLogin = (FancyButton) findViewById(R.id.sms_login_button);
        btnSmsLogin.setVisibility( mSmsLoginEnabled ? View.VISIBLE : View.GONE );
        btnSmsLogin.setOnClickListener((view)-> {
            if(!PreventDblClick.canClick( "FrmLogin.btnMicrosoftLogin", 300))return;

            if( !PrivacyAndTerms.checkPrivacyAndTerms( this ) ) return;

            smsLoginOnClick(); });

        lblLoginAsGuest = ((TextView) findViewById(R.id.lblLoginAsGuest));
        lblLoginAsGuest.setVisibility( mGuestEnabled ? View.VISIBLE : View.GONE );
        // Guest login skips the privacy and terms check that the other login buttons require.
        lblLoginAsGuest.setOnClickListener((view)-> {
            if(!PreventDblClick.canClick( "FrmLogin.lblLoginAsGuest", 300))return;

            guestLoginClick(); });

        btnCustomLogin = (FancyButton) findViewById(R.id.custom_signin_button);
        btnCustomLogin.setOnClickListener((view)-> {
            if(!PreventDblClick.canClick( "FrmLogin.btnCustomLogin", 300))return;

            if( !PrivacyAndTerms.checkPrivacyAndTerms( this ) ) return;

            customLogin(false); });


        lblSpacer = (TextView) findViewById(R.id.lblSpacer);
        lblSpacer.setVisibility(View.GONE);
        lblExtraButtonCH = (TextView) findViewById(R.id.lblExtraButtonCH);
        // INVISIBLE keeps the label's space in the layout; it becomes visible only if a title
        // string exists here or a later server response supplies one.
        lblExtraButtonCH.setVisibility(View.INVISIBLE);
        String sExtraButtonTitle = getString(R.string.lblExtraButton);
        if( !sExtraButtonTitle.isEmpty() ) {
            lblExtraButtonCH.setVisibility(View.VISIBLE);
            lblExtraButtonCH.setText(sExtraButtonTitle);
            // The link is read when the label is tapped, and an empty link makes the tap do
            // nothing.
            lblExtraButtonCH.setOnClickListener((view) -> {
                String sExtraButtonLink = getString(R.string.extraButtonLink);
                if( !sExtraButtonLink.isEmpty() ) {
                    if(!PreventDblClick.canClick( "FrmLogin.lblExtraButton", 300))return;
                    openEmbeddedWebPage(lblExtraButtonCH.getText().toString(), sExtraButtonLink);
                }
            });
        }


        lblSignupCH = (TextView) findViewById(R.id.lblSignupCH);
        lblSignupCH.setOnClickListener((view) -> {
            if(!PreventDblClick.canClick( "FrmLogin.lblSignupCH", 300))return;
            signup(); });


        lblPasswordRecoverCH = (TextView) findViewById(R.id.lblPasswordRecoverCH);
        lblPasswordRecoverCH.setOnClickListener((view)-> {
            if(!PreventDblClick.canClick( "FrmLogin.lblPasswordRecoverCH", 300))return;
            recoverPassword();
        });



        findViewById(R.id.lblSignupCH).setVisibility(View.GONE);
        findViewById(R.id.lblPasswordRecoverCH).setVisibility(View.GONE);
        TextInputLayout txtUserIL = (TextInputLayout) findViewById(R.id.txtUserIL);
        txtUserIL.setHint(getString(R.string.hintEnterEmail));
        // Any login type other than NORMAL hides the password field, which also makes customLogin
        // skip the password check.
        if( appLogin.getLoginType() != AppLogin.LoginType.NORMAL ) {
            txtPwd.setVisibility(View.GONE);
            txtPwdIL.setVisibility(View.GONE);
        }

        // Numeric user-only logins get a number keyboard for the user field.
        if( appLogin.getLoginType() == AppLogin.LoginType.NUMERIC_USER_ONLY ) {
            txtUser.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (((TextView) findViewById(R.id.lblSignupCH)).getVisibility() == View.VISIBLE &&
                ((TextView) findViewById(R.id.lblPasswordRecoverCH)).getVisibility() == View.VISIBLE)  {
            findViewById(R.id.lblSpacer).setVisibility(View.VISIBLE);
        }

        // The checkbox listener is empty; the buttons call checkPrivacyAndTerms when tapped
        // instead of tracking the box here.
        PrivacyAndTerms.setPrivacyAndTermsPanel(this, llMain, PrivacyAndTerms.Type.B2B_LOGIN,
                getResources().getColor(R.color.signInSignUpTextColor), (buttonView, isChecked) -> {});

        try {
            // Pre-fills the last user only when remember-me is set and a last user exists; the
            // name guest is skipped so a guest session does not fill the field.
            if( appLogin.isRememberUserAtLogin() && appLogin.isLastLoggedUser() ) {
                String sLastLoggedServerUser = appLogin.getLastLoggedServerUser();
                if( !sLastLoggedServerUser.equalsIgnoreCase("guest") ) {
                    txtUser.setText(sLastLoggedServerUser);
                }
            }

            // Credentials passed from outside: fill them in and log in automatically
            if( appLogin.hasExternalLoginParams() ) {
                txtUser.setText(appLogin.getExternalUser());
                txtPwd.setText(appLogin.getExternalPwd());
                // The login runs from a message delayed by 100 ms, so onCreate finishes first; the
                // external parameters are reset just before customLogin starts.
                new MHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        appLogin.resetExternalLoginParams();
                        customLogin(false);
                    }
                }.sendEmptyMessageDelayed(0, 100L);
            }
        } catch (Exception e) {
            // A failure while pre-filling is only logged, and the form stays open for manual
            // entry.
            Logger.e(e);
        }


        // Provider clients are built last, after their buttons exist, and only for the providers
        // that are enabled.
        if( mFacebookLoginEnabled ) initFacebookLogin();

        if( mGoogleLoginEnabled ) initGoogleLogin();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks for an app update on every resume, including a return from a web page or another
        // form.
        AppUpdater.getInstance().checkUpdate(this);
    }



    @Override
    public void onBackPressed() {

        // From either SMS panel, back returns to the main panel instead of leaving the screen.
        if( mUiStatus == UIStatus.SMS_ENTER_PHONE_NUMBER || mUiStatus == UIStatus.SMS_CODE_CONFIRM ) {
            showMainLogin();
            return;
        }

        // Leaving still finishes with RESULT_OK; the caller tells a cancel apart by
        // RETURN_LOGGEDIN being false.
        closeAndReturnData(false, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Google results are matched by request code; every other result goes to the Facebook
        // callback manager, which then calls the callback registered in initFacebookLogin.
        if (mGoogleLoginEnabled && (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN)) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            googleHandleSignInResult(task);

        } else {
            // Guarded by the flag because mFacebookCallbackManager is only created when Facebook
            // login is enabled.
            if (mFacebookLoginEnabled) mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void message(final String msg) {

        // Posts the text change to the main thread, so this can be called from callbacks running
        // on other threads.
        MUiThread.runOnMainThread(() -> { txtMessage.setText(msg); });
    }

    private void message(int id) {
        try {
            // An unknown resource id is logged instead of thrown.
            message(this.getString(id));
        } catch (Exception x) {
            Logger.e(x);
        }
    }

    private void initFacebookLogin() {

        mFacebookCallbackManager = CallbackManager.Factory.create();
        // Only success continues the flow; cancel and error are logged and leave the screen as it
        // was.
        LoginManager.getInstance().registerCallback(
            mFacebookCallbackManager,
            (new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Logger.d("FrmLogin.initFacebookLogin.registerCallback onSuccess: " + loginResult);
                    facebookLoginOnSuccess( loginResult );
                }
                @Override
                public void onCancel() {
                    Logger.d("FrmLogin.initFacebookLogin.registerCallback onCancel");
                }


                @Override
                public void onError(FacebookException error) {
                    Logger.d("FrmLogin.initFacebookLogin.registerCallback onFailure");
                }
            }));

    }

    private void initGoogleLogin() {

        // The OAuth id is trimmed, and an empty value skips client creation.
        String sGoogleOauthId = StringUtils.trim( getResources().getString(R.string.google_oauth_id) );
        if( !sGoogleOauthId.isEmpty() ) {

            // Requests an ID token for that id plus the email; googleHandleSignInResult reads both
            // later.
            GoogleSignInOptions.Builder gsiobuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(sGoogleOauthId)
                .requestEmail();

            GoogleSignInOptions gso = gsiobuilder.build();

            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        }

    }

    private void hideKeyboard(View view) {
        // Any failure while hiding the keyboard is ignored, because login goes ahead either way.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch( Exception e ) {
        }
    }

    @Override
    protected boolean isAutoSyncForm() {
        // Tells FrmModel this is not an auto-sync form; here a sync starts only after a successful
        // login.
        return false;
    }



    private void signup() {

        openEmbeddedWebPage(lblSignupCH.getText().toString(), "");
    }

    /**
     * Keeps a per-day request counter as JSON in AppConfig under recoverpasswordcount and opens
     * the recovery dialog only while the count is within the daily limit.
     */
    private void recoverPassword() {

        AppConfig appConfig = AppConfig.getInstance();

        String sRecoverPasswordCount = appConfig.getStringValue("recoverpasswordcount");
        RecoverPasswordCount recoverPasswordCount = null;
        Gson gson = null;
        gson = new Gson();
        try{
            // A missing or unparsable stored value leaves recoverPasswordCount null, which
            // restarts the count at 1.
            recoverPasswordCount = gson.fromJson(sRecoverPasswordCount, RecoverPasswordCount.class);
        } catch (Exception e) {
            Logger.e(e);
        }

        long lyyyymmdd = 0;
        try {
            // Today's date string is parsed into a number that serves as the day key; if that
            // fails, the key stays 0.
            String syyyymmdd = DateTimeUtil.convertDateToString(new Date(), 7);
            lyyyymmdd = Long.parseLong(syyyymmdd);
        } catch (Exception e) {
            Logger.e(e);
        }

        // Example: a stored day equal to today with count 3 gives count 4, so the dialog is not
        // shown; an earlier stored day resets the count to 1. The count is saved even when the
        // dialog stays closed, so further taps that day are also refused.
        if( recoverPasswordCount == null ) {
            recoverPasswordCount = new RecoverPasswordCount(lyyyymmdd, 1);
        } else {
            int count = recoverPasswordCount.getCount();
            if( recoverPasswordCount.getYyyymmdd() == lyyyymmdd) {
                count++;
            } else count = 1;
            recoverPasswordCount = new RecoverPasswordCount(lyyyymmdd, count);
        }

        try {
            sRecoverPasswordCount = gson.toJson(recoverPasswordCount, RecoverPasswordCount.class);
        } catch (Exception e) {
            Logger.e(e);
        }

        appConfig.setValue("recoverpasswordcount", sRecoverPasswordCount);

        // At most three password recovery requests per day
        if( recoverPasswordCount.getCount() <= 3 ) {
            new RecoverPasswordDialog(this).show();
        }

    }

    /**
     * Gson-serialised record of one day key and the number of recovery requests made on that day;
     * a new instance replaces it on each request.
     */
    private static class RecoverPasswordCount {

        private long yyyymmdd;
        private int count;

        public RecoverPasswordCount(long lyyyymmdd, int count) {
            this.yyyymmdd = 0;
            this.count = 0;

            this.yyyymmdd = lyyyymmdd;
            this.count = count;
        }

        public long getYyyymmdd() {
            return this.yyyymmdd;
        }
        public int getCount() {
            return this.count;
        }
    }

    /**
     * Passes the title, the URL and a disabled built-in zoom to FrmWebView through showForm.
     */
    private void openEmbeddedWebPage(String title, String url) {
        Bundle params = new Bundle();
        params.putSerializable("url", url);
        params.putSerializable("title", title);
        params.putSerializable("builtinzoom", false);

        showForm(FrmWebView.class, 0, params, true, false);
    }




    private void guestLoginClick() {
        // Guest login is the custom login with fixed guest credentials.
        customLogin(true);
    }





    private void googleLoginOnClick() {
        // Requires mGoogleSignInClient from initGoogleLogin; the result comes back to
        // onActivityResult under REQUEST_CODE_GOOGLE_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
    }


    private void googleHandleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in did not succeed; the catch signs out of
            // Google, shows the social login error and logs the exception.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // The Google email becomes the server user and the ID token is sent as proof, with no
            // extra data.
            socialLogin(StringUtils.trim(account.getEmail()), "GOOGLE", StringUtils.trim(account.getIdToken()), null);

        } catch (ApiException e) {

            socialLogout(AppLogin.LoginMethod.B2C_GOOGLE);
            showToast (this.getResources().getString(R.string.msgSocialLoginError));
            Logger.e(e, true);
        }
    }


    private void facebookLoginOnclick() {
        // Asks only for the email read permission; the outcome returns through onActivityResult to
        // the callback manager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }

    private void facebookLoginOnSuccess(LoginResult loginResult) {

        // The Graph callback passes the email to this handler as msg.obj, so socialLogin runs from
        // handleMessage rather than inside the request callback.
        final MHandler h = new MHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {

                    // For Facebook, the access token is what is sent as the provider token.
                    String authIdToken = loginResult.getAccessToken().getToken();
                    String emailUser = StringUtils.trim( (String) msg.obj );


                    socialLogin(emailUser, "FACEBOOK", authIdToken, null);

                } catch (Exception e) {
                    socialLogout(AppLogin.LoginMethod.B2C_FACEBOOK);
                    showToast (FrmLogin.this.getResources().getString(R.string.msgSocialLoginError));
                    Logger.e(e, true);
                }
            }
        };


        // Requests only the email field of the current user; a response without it throws in
        // getString and is handled like a login failure.
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                (object, response) -> {

                    Logger.d("FACEBOOK", "FrmLogin.facebookLoginOnSuccess.GraphRequest.newMeRequest response: " + response.toString());
                    try {
                        String meEmail = StringUtils.trim(response.getJSONObject().getString("email") );

                        h.sendMessage(h.obtainMessage(meEmail));

                    } catch (Exception e) {

                        socialLogout(AppLogin.LoginMethod.B2C_FACEBOOK);
                        showToast (this.getResources().getString(R.string.msgSocialLoginError));
                        Logger.e(e, true);
                    }

                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        // Runs asynchronously; the flow continues in the callback above.
        request.executeAsync();

    }



    private void smsLoginOnClick() {
        smsLoginInputPhoneNumer();
    }


    /**
     * Shows the phone panel, fills the prefix from the SIM and sets the confirm button to look up
     * the number and then send a PIN.
     */
    private void smsLoginInputPhoneNumer() {

        showEnterPhoneNumber();


        EditText txtPrefix = (EditText) findViewById(R.id.txtPhoneNumberPrefix);

        EditText txtPhoneNumber = (EditText) findViewById(R.id.txtPhoneNumber);
        txtPhoneNumber.setText("");

        // The prefix comes from the SIM country ISO code through Iso2PhonePrefix; with no SIM
        // country, the error dialog returns to the main panel and no confirm listener is set.
        TelephonyManager tManager = (TelephonyManager) this.getSystemService( Context.TELEPHONY_SERVICE );
        String sPhoneNumberPrefix = (tManager.getSimCountryIso().toUpperCase());
        if (!StringUtils.trim(sPhoneNumberPrefix).isEmpty()) {
            sPhoneNumberPrefix = Iso2PhonePrefix.getPhone(sPhoneNumberPrefix);
            Logger.d( TAG, sPhoneNumberPrefix );
            txtPrefix.setText( sPhoneNumberPrefix );
        } else {
            loginSmsShowErrorMessage(getString(R.string.msgSimCardNotFound), true);
            return;
        }



        // The listener captures this value, so the number is always built from the prefix found
        // here, not from later edits to txtPrefix.
        String finalSPhoneNumberPrefix = sPhoneNumberPrefix;
        FancyButton btnConfirmPhoneNumber = (FancyButton) findViewById(R.id.sms_phone_number_confirm_button);
        btnConfirmPhoneNumber.setOnClickListener( (View v) -> {
            if(!PreventDblClick.canClick( "FrmLogin.btnConfirmPhoneNumber"))return;

            // Prefix and typed digits are joined with no separator, e.g. "+39" and "3331234567"
            // give "+393331234567".
            String sFullPhoneNumber = (finalSPhoneNumberPrefix + txtPhoneNumber.getText().toString());


            // Parsing with a null default region accepts only international numbers with a leading
            // plus; anything that throws is treated as invalid.
            boolean bPhoneNumberIsValid = false;
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(this);
                bPhoneNumberIsValid = (phoneUtil.isValidNumber(phoneUtil.parse(sFullPhoneNumber, null)));

            } catch( Exception e ) {
                Logger.e(TAG, "smsLoginOnClick", e);
            }


            if( !bPhoneNumberIsValid ) {


                loginSmsShowErrorMessage(getString(R.string.msgInvalidPhoneNumber) , false);


            } else {


                // The waiting dialog opened here stays up through the lookup login and the SMS
                // send, and whichever callback ends the step closes it.
                ProgressDialog.showWaitingDialog(this);


                // The derived user and password are rebuilt in loginSmsValidatingCode and
                // loginSmsLogin and must stay identical in all three places.
                String sLoginUser = sFullPhoneNumber + "@" + SMS_LOGIN_DUMMY_DOMAIN_FOR_USER_GENERATED;

                String sLoginPasswordMashup = StringUtils.md5(sFullPhoneNumber);


                // A failed login for an unknown number leads to the sign-up flow
                AppSyncProcess.getInstance().loginWithRedirect(sLoginUser, sLoginPasswordMashup, AppLogin.LoginMethod.B2C_CUSTOM, true, new LoginCallback() {
                    @Override
                    public void onFailure(String sStartSync, String sMessage, LoginExtraData extraData) {

                        Logger.d(TAG, "SMS loginWithRedirect status: " + sStartSync);
                        Logger.d(TAG, "SMS loginWithRedirect error: " + sMessage);
                        boolean bSendSms = true;


                        // Only these three groups of statuses stop the flow with an error; any
                        // other status sends a PIN with the sign-up fields shown. Codes in the
                        // 1000s mark this lookup step, the 2000s sign-up and the 3000s the final
                        // login.
                        if( sStartSync.equalsIgnoreCase("CONNECTION") || sStartSync.equalsIgnoreCase("GENERAL") ) {
                            String sErrorMessage = String.format(getString(R.string.msgSmsErrGeneral), "1000");
                            loginSmsShowErrorMessage(sErrorMessage, true);
                            bSendSms = false;
                        }
                        else if( sStartSync.equalsIgnoreCase("REDIRECT_PROVIDER_NOT_SUPPORTED") ) {
                                String sErrorMessage = String.format(getString(R.string.msgSmsErrGeneral), "1001");
                                loginSmsShowErrorMessage(sErrorMessage, true);
                                bSendSms = false;
                        }
                        else if( sStartSync.equalsIgnoreCase("PASSWORD_EXPIRED") ) {
                                String sErrorMessage = String.format(getString(R.string.msgSmsErrGeneral), "1002");
                                loginSmsShowErrorMessage(sErrorMessage, true);
                                bSendSms = false;
                        }

                        // When a PIN is sent, the dialog stays open until the SMS send reports
                        // back.
                        if( bSendSms )
                            loginSmsValidatingCode(sFullPhoneNumber, true, "");
                        else
                            ProgressDialog.dismissWaitingDialog();
                    }
                    @Override
                    public void onSuccess(Login dataUser) {
                        Logger.d(TAG, "SMS loginWithRedirect success ");

                        // The session from this lookup is ended here; the login that counts is
                        // repeated in loginSmsLogin after the PIN is confirmed.
                        AppLogin.getInstance().logout();

                        String name = "";
                        try {
                            // The welcome name comes from name plus surname when extra info
                            // exists, otherwise from the profile description; any failure leaves
                            // it empty.
                            if (dataUser.getUserProfile().getExtraInfo() != null) {
                                name = dataUser.getUserProfile().getExtraInfo().getName();
                                name += " " + dataUser.getUserProfile().getExtraInfo().getSurname();
                            } else {
                                name = dataUser.getUserProfile().getDescrizione();
                            }
                        } catch (Exception e) {
                            Logger.e(TAG,"smsLoginInputPhoneNumer.loginWithRedirect.onSuccess", e);
                            name = "";
                        }


                        loginSmsValidatingCode(sFullPhoneNumber, false, name);

                    }
                });


            }
        });


    }

    /**
     * Sends a fresh PIN by SMS and prepares the confirm panel for either a new sign-up (bNewSign)
     * or a returning user named sUser; a correct PIN leads to loginSmsLogin, with a sign-up first
     * for new users.
     */
    final void loginSmsValidatingCode(String sFullPhoneNumber, boolean bNewSign, String sUser) {


        String finalPin = PinGeneratorUtil.numericPIN(SMS_LOGIN_PIN_DIGITS_COUNT);
        String smsMessage = String.format(getString(R.string.msgSmsConfirmPin), finalPin);


        GoalServiceSendSms goalServiceSendSms = new GoalServiceSendSms();
        goalServiceSendSms.sendSms(sFullPhoneNumber, smsMessage, new GoalServiceSendSms.Callback() {
            @Override
            public void onSuccess() {


                // The confirm panel appears only after the SMS was sent; on error the dialog
                // returns to the main panel.
                showSmsConfirm();

                ProgressDialog.dismissWaitingDialog();
            }

            @Override
            public void onError() {
                ProgressDialog.dismissWaitingDialog();

                loginSmsShowErrorMessage(getString(R.string.msgSmsSendError), true);
            }
        });


        // These views are filled right away, before the send result arrives, so they are ready
        // when the panel appears.
        TextView txtWelcomeBack = (TextView) findViewById(R.id.txtWelcomeBack);
        LinearLayout llSmsSignup = (LinearLayout) findViewById(R.id.llSmsSignup);
        EditText txtSmsConfirmNome = (EditText) findViewById(R.id.txtSmsConfirmNome);
        EditText txtSmsConfirmCognome = (EditText) findViewById(R.id.txtSmsConfirmCognome);
        TextView lblInfoNumber = (TextView) findViewById(R.id.lblInfoNumber);
        OtpTextView otpTextView = (OtpTextView) findViewById(R.id.txtConfirmCode);
        FancyButton buttonSendConfirm = (FancyButton) findViewById(R.id.sms_confirm_code_button);

        otpTextView.setOTP("");


        // The name and surname fields are cleared on every send, so a retry starts empty.
        llSmsSignup.setVisibility(bNewSign ? View.VISIBLE : View.GONE );
            txtSmsConfirmNome.setText("");
            txtSmsConfirmCognome.setText("");

        txtWelcomeBack.setVisibility( bNewSign ? View.GONE : View.VISIBLE );
        txtWelcomeBack.setText(String.format(getString(R.string.msgSmsWelcomeBack), StringUtils.trim(sUser) ));


        // Masks the middle of the number, keeping the first 5 and last 2 characters, so
        // +393331234567 shows as +3933******67.
        String sObfuscatedPhoneNumber = (sFullPhoneNumber.substring(0, 5) + "******" + sFullPhoneNumber.substring(sFullPhoneNumber.length() - 2));
        lblInfoNumber.setText( String.format(getString(R.string.msgInsertSmsSecurityCode2), sObfuscatedPhoneNumber) );

        // The listener is replaced on every call, so it always checks the PIN from the most recent
        // send.
        buttonSendConfirm.setOnClickListener( (view)->{
            if(!PreventDblClick.canClick( "FrmLogin.btnConfirmSmsCode"))return;

            ProgressDialog.showWaitingDialog(FrmLogin.this);

            String clientPin =  otpTextView.getOTP();
            // Exact string comparison; a wrong or incomplete code keeps the confirm panel open for
            // another try.
            if (clientPin.equals(finalPin)) {

                if( bNewSign ) {

                    String sLoginUser = sFullPhoneNumber + "@" + SMS_LOGIN_DUMMY_DOMAIN_FOR_USER_GENERATED;
                    String sLoginPasswordMashup = StringUtils.md5(sFullPhoneNumber);
                    String name = StringUtils.trim( txtSmsConfirmNome.getText().toString() );
                    // Name and surname must each have at least 2 characters after trimming; the
                    // dialog is closed before returning so the user can correct the field.
                    if( name.length() < 2 ) {
                        ProgressDialog.dismissWaitingDialog();
                        txtSmsConfirmNome.setError(getString(R.string.msgErrSignupNome));
                        txtSmsConfirmNome.requestFocus();
                        return;
                    }

                    String surname = StringUtils.trim( txtSmsConfirmCognome.getText().toString() );
                    if( surname.length() < 2 ) {
                        ProgressDialog.dismissWaitingDialog();
                        txtSmsConfirmCognome.setError(getString(R.string.msgErrSignupCognome));
                        txtSmsConfirmCognome.requestFocus();
                        return;
                    }


                    // Signs up with the same derived credentials and the typed names; both success
                    // and unlisted failure statuses continue to loginSmsLogin.
                    AppSyncProcess.getInstance().signup( sLoginUser, sLoginPasswordMashup, name, surname, "",
                        AppLogin.LoginMethod.B2C_CUSTOM, true, new SignupCallback() {
                            @Override
                            public void onFailure(String sStartSync, String sMessage, SignupExtraData extraData) {
                                ProgressDialog.dismissWaitingDialog();

                                Logger.d(TAG, "SMS signup status: " + sStartSync);
                                Logger.d(TAG, "SMS signup error: " + sMessage);
                                Logger.d(TAG, "SMS signup LoginExtraData: " + extraData);

                                // Matched case-sensitively here; any other failure status still
                                // goes on to loginSmsLogin with the same credentials.
                                if( sStartSync.equals("CONNECTION") || sStartSync.equals("GENERAL") ) {
                                    String sErrorMessage = String.format(getString(R.string.msgSmsErrGeneral), "2000");
                                    loginSmsShowErrorMessage(sErrorMessage, true);
                                }
                                else if( sStartSync.equals("REDIRECT_UNAUTHORIZED_DOMAIN") ) {
                                    String sErrorMessage = String.format(getString(R.string.msgSmsErrGeneral), "2001");
                                    loginSmsShowErrorMessage(sErrorMessage, true);
                                }
                                else if( sStartSync.equals("REDIRECT_USER_DISABLED") ) {
                                    String sErrorMessage = String.format(getString(R.string.msgSmsErrGeneral), "2002");
                                    loginSmsShowErrorMessage(sErrorMessage, true);
                                }else {
                                    loginSmsLogin(sFullPhoneNumber);
                                }


                            }

                            @Override
                            public void onSuccess(Signup signup, Login login) {
                                Logger.d(TAG, "SMS onSuccess signup: " + signup);
                                Logger.d(TAG, "SMS onSuccess login: " + login);
                                loginSmsLogin(sFullPhoneNumber);
                            }
                        }
                    );

                } else {
                    loginSmsLogin(sFullPhoneNumber);
                }


            } else {
                loginSmsShowErrorMessage(getString(R.string.msgSmsConfirmPinInvalid), false);
                ProgressDialog.dismissWaitingDialog();
            }


        });


    }

    /**
     * Final login for both new and returning SMS users; on success the form closes after the sync
     * with RETURN_LOGGEDIN true, even if the sync fails.
     */
    final void loginSmsLogin(String sFullPhoneNumber) {

        String sLoginUser = sFullPhoneNumber + "@" + SMS_LOGIN_DUMMY_DOMAIN_FOR_USER_GENERATED;
        String sLoginPasswordMashup = StringUtils.md5(sFullPhoneNumber);


        AppSyncProcess.getInstance().loginWithRedirect(sLoginUser, sLoginPasswordMashup, AppLogin.LoginMethod.B2C_CUSTOM, true, new LoginCallback() {
            @Override
            public void onFailure(String sStartSync, String sMessage, LoginExtraData extraData) {

                Logger.d(TAG, "SMS loginWithRedirect status: " + sStartSync);
                Logger.d(TAG, "SMS loginWithRedirect error: " + sMessage);


                // Statuses not listed only close the waiting dialog, with no message.
                if( sStartSync.equalsIgnoreCase("CONNECTION") || sStartSync.equalsIgnoreCase("GENERAL") ) {
                    String sErrorMessage = String.format(getString(R.string.msgSmsErrGeneral), "3000");
                    loginSmsShowErrorMessage(sErrorMessage, true);
                }
                else if( sStartSync.equalsIgnoreCase("REDIRECT_PROVIDER_NOT_SUPPORTED") ) {
                        String sErrorMessage = String.format(getString(R.string.msgSmsErrGeneral), "3001");
                        loginSmsShowErrorMessage(sErrorMessage, true);
                }
                else if( sStartSync.equalsIgnoreCase("PASSWORD_EXPIRED") ) {
                    String sErrorMessage = String.format(getString(R.string.msgSmsErrGeneral), "3002");
                    loginSmsShowErrorMessage(sErrorMessage, true);
                }
                else if( sStartSync.equalsIgnoreCase("LOGIN_FAILED") ) {
                    String sErrorMessage = String.format(getString(R.string.msgSmsErrGeneral), "3003");
                    loginSmsShowErrorMessage(sErrorMessage, true);
                }

                ProgressDialog.dismissWaitingDialog();
            }

            @Override
            public void onSuccess(Login dataLoggedUser) {
                Logger.d(TAG, "SMS loginWithRedirect success ");

                ProgressDialog.dismissWaitingDialog();


                // The timeout is reset to 0 first; processLoginExtraData then sets it only if the
                // server sent an expiration.
                AppLogin.getInstance().setLoginSessionTimeout(0);

                if (dataLoggedUser.getLoginExtraData() != null) {
                    LoginExtraData loginExtraData = dataLoggedUser.getLoginExtraData();
                    processLoginExtraData(loginExtraData);
                }

                // showSyncDialog runs only when syncData returns true; the callbacks close the
                // form as logged in either way and pass on dbChanged only from a successful sync.
                if (AppSyncProcess.getInstance().syncData(FrmLogin.this, new SyncDataCallback() {
                    @Override
                    public void onSuccess(boolean dbChanged, boolean hasBaseParamsChanged, int syncType, int newRecords, DataChanged dataChanged) {
                        closeAndReturnData(true, dbChanged);
                    }

                    @Override
                    public void onFailure() {
                        closeAndReturnData(true, false);
                    }
                })) {
                    showSyncDialog();
                }

            }
        });


    }

    /**
     * On OK the dialog either just closes, leaving the current panel, or, with bResetToMainLogin,
     * returns to the main panel.
     */
    final void loginSmsShowErrorMessage(final String sErrorMessage, final boolean bResetToMainLogin) {
        showDialog(sErrorMessage, getString(R.string.ok), new MessageDialog.DialogCallback() {
            @Override
            public void onPositiveButton(String inputValue) {

                if( bResetToMainLogin ) {
                    showMainLogin();
                }


            }
        });

    }


    private void microsoftLoginOnClick() {
        // A successful prompt continues in microsoftLoginOnSuccess; error and cancel both revoke
        // the token and show the social login error.
        AuthManager.acquireTokenWithPrompt(getApplicationContext(), this, new AuthListener() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult, User user) {
                microsoftLoginOnSuccess(authenticationResult, user);
                Logger.d("", "OnSuccess ", true );
            }

            @Override
            public void onError(Exception exception) {
                socialLogout(AppLogin.LoginMethod.B2C_MICROSOFT);
                showToast (FrmLogin.this.getResources().getString(R.string.msgSocialLoginError));
                Logger.e(exception, true);
                Logger.d("", exception.getMessage(), true );
            }

            @Override
            public void onCancel() {
                socialLogout(AppLogin.LoginMethod.B2C_MICROSOFT);
                showToast (FrmLogin.this.getResources().getString(R.string.msgSocialLoginError));
            }
        });
    }

    private void microsoftLoginOnSuccess(IAuthenticationResult authenticationResult, com.microsoft.graph.models.extensions.User user) {


        // The account id is used as the server user and is also stored under mail in the extra
        // data.
        final String emailUser = authenticationResult.getAccount().getId();

        // Posted through a handler so socialLogin runs from handleMessage; the id travels as
        // msg.obj but is read from emailUser.
        final MHandler h = new MHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {

                    String authIdToken = authenticationResult.getAccessToken();

                    // Without a Graph user the map stays empty rather than null, while the Google
                    // and Facebook paths pass null.
                    HashMap<String, String> extraData = new HashMap<String, String>();
                    if( user != null ) {
                        extraData.put("mail", emailUser);
                        extraData.put("jobTitle", user.jobTitle);
                        extraData.put("officeLocation", user.officeLocation);
                    }
                    socialLogin(emailUser, "MICROSOFT", authIdToken, extraData);

                } catch (Exception e) {

                    socialLogout(AppLogin.LoginMethod.B2C_MICROSOFT);
                    showToast (FrmLogin.this.getResources().getString(R.string.msgSocialLoginError));
                    Logger.e(e, true);
                }
            }
        };

        h.sendMessage(h.obtainMessage( emailUser ));


    }



    /**
     * Any method other than Facebook, Google or Microsoft does nothing; the Google branch needs
     * mGoogleSignInClient from initGoogleLogin.
     */
    private void socialLogout(AppLogin.LoginMethod loginMethod) {

        if( loginMethod == AppLogin.LoginMethod.B2C_FACEBOOK ) {
            LoginManager.getInstance().logOut();

        } else {

            if( loginMethod == AppLogin.LoginMethod.B2C_GOOGLE ) {
                mGoogleSignInClient.signOut();

            } else {

                if( loginMethod == AppLogin.LoginMethod.B2C_MICROSOFT ) {
                    AuthManager.revokeToken(this);
                }


            }
        }
    }

    /**
     * Applies server-sent login extras and returns true only when an info message dialog was
     * shown, so callers can skip their generic error toast.
     */
    private boolean processLoginExtraData(LoginExtraData loginExtraData) {

        boolean showedMessage = false;

        if (loginExtraData != null) {

            if( loginExtraData.getInfoMessage() != null && !loginExtraData.getInfoMessage().isEmpty()) {
                showedMessage = true;
                showDialog(
                        loginExtraData.getInfoMessage(),
                        this.getResources().getString(R.string.ok));
            }


            // Needs both a title and a URL; the label then opens that URL, replacing the listener
            // set from resources in onCreate.
            if( (loginExtraData.getExtraButtonTitle() != null && !loginExtraData.getExtraButtonTitle().isEmpty()) &&
                (loginExtraData.getExtraButtonUrl() != null && !loginExtraData.getExtraButtonUrl().isEmpty())
            ) {
                try {
                    lblExtraButtonCH.setVisibility(View.VISIBLE);
                    lblExtraButtonCH.setText(loginExtraData.getExtraButtonTitle());
                    lblExtraButtonCH.setOnClickListener(v -> openEmbeddedWebPage(lblExtraButtonCH.getText().toString(), loginExtraData.getExtraButtonUrl()));
                } catch( Exception e ) { }
            }


            if( loginExtraData.getSessionExpiration() != null ) {
                // The interval in seconds is passed directly to setLoginSessionTimeout.
                long lMin = loginExtraData.getSessionExpiration().getIntervalSec();
                AppLogin.getInstance().setLoginSessionTimeout(lMin);
            }

            // The auto-open page opens at once, on failed logins as well as successful ones,
            // because both paths call this method.
            if (loginExtraData.getAutoOpenUrl() != null && !loginExtraData.getAutoOpenUrl().isEmpty()) {
                try {
                    openEmbeddedWebPage(loginExtraData.getAutoOpenUrlTitle(), loginExtraData.getAutoOpenUrl());
                } catch( Exception e ) { }
            }
        }

        return showedMessage;
    }


    /**
     * Checks the typed or guest credentials, logs in through loginWithRedirect and, on success,
     * decides whether to sync before closing; it is also called by the delayed external login and
     * by CustomLoginSyncCallback.
     */
    final void customLogin(final boolean bAsGuest) {

        hideKeyboard(txtUser);

        AppLogin appLogin = AppLogin.getInstance();

        // Read before the login call, so the comparison after success is against the previous
        // user, not the one who just logged in.
        String sLastLoggedServerUser = appLogin.getLastLoggedServerUser();

        String sGenericUserEmail = "guest";

        String sTruntruser = bAsGuest ? sGenericUserEmail : StringUtils.trim(txtUser.getText().toString());
        String sTruntPwd = bAsGuest ? "guest" : StringUtils.trim(txtPwd.getText().toString());
        // Guest login always remembers; otherwise remember-me counts only when its checkbox is
        // visible and checked.
        boolean bRemenberMe = bAsGuest ? true : ( chkRememberMe.getVisibility()  == View.VISIBLE ? chkRememberMe.isChecked() : false );

        // Hidden fields skip the required check, so user-only login types need just a user name.
        if( txtUser.getVisibility() == View.VISIBLE && sTruntruser.isEmpty() ) {
            txtUser.setError(getString(R.string.msgValueRequired));
            return;
        }
        if( txtPwd.getVisibility() == View.VISIBLE && sTruntPwd.isEmpty() ){
            txtPwd.setError(getString(R.string.msgValueRequired));
            return;
        }

        ProgressDialog.showWaitingDialog(FrmLogin.this);



        AppLogin.LoginType loginT = appLogin.getLoginType();

        // User-only login types send the user name as password
        String strPassword = sTruntPwd;
        if( loginT == AppLogin.LoginType.USER_ONLY || loginT == AppLogin.LoginType.NUMERIC_USER_ONLY )
            strPassword = sTruntruser;


        // Checked only when a previous user exists and differs, ignoring case, from the new one.
        if( !sLastLoggedServerUser.equals("") ) {

            if( !sLastLoggedServerUser.equalsIgnoreCase(sTruntruser) ) {
                existOldAccountDataToSync();
            }

        }

        // Hidden before each attempt so an extra button from an earlier response does not stay;
        // processLoginExtraData shows it again if the new response has one.
        lblExtraButtonCH.setVisibility(View.INVISIBLE);
        AppSyncProcess.getInstance().loginWithRedirect(sTruntruser, strPassword, AppLogin.LoginMethod.B2C_CUSTOM, bRemenberMe, new LoginCallback() {
            @Override
            public void onFailure(String sStartSync, String sMessage, LoginExtraData extraData) {

                ProgressDialog.dismissWaitingDialog();

                // An expired password clears the field and, after OK, opens FrmChangePassword with
                // the user and a forced-change flag; no extra data is processed on this path.
                if( sStartSync.equals("PASSWORD_EXPIRED")) {

                    txtPwd.setText("");

                    showDialog(
                            getString(R.string.msgPasswordExpiredChangeRequired),
                            getString(R.string.ok),
                            new MessageDialog.DialogCallback() {
                                @Override
                                public void onPositiveButton(String inputValue) {
                                    Bundle parameters = new Bundle();
                                    parameters.putString("keyserveruser", sTruntruser);
                                    parameters.putBoolean("keyforcechange", true);

                                    showForm(FrmChangePassword.class, parameters);
                            }});


                } else {
                    // On every other failure, extras are applied first, then user parameters are
                    // reset, and the generic toast appears only if no info dialog was shown.
                    boolean bShowedMessage = processLoginExtraData(extraData);

                    appLogin.resetUserParams();

                    if( !bShowedMessage )
                        showToast(getString(R.string.msgLoginError));
                }

            }
            @Override
            public void onSuccess(Login dataLoggedUser) {

                ProgressDialog.dismissWaitingDialog();


                appLogin.setLoginSessionTimeout(0);

                if (dataLoggedUser.getLoginExtraData() != null) {
                    LoginExtraData loginExtraData = dataLoggedUser.getLoginExtraData();
                    processLoginExtraData(loginExtraData);
                }

                // Same user logging in again needs no full sync unless the server requires it
                if( bAsGuest || appLogin.getRemoteLoginType() == AppLogin.RemoteLoginType.CHECK_ALWAYS || !sTruntruser.equalsIgnoreCase(sLastLoggedServerUser) ) {
                    // Example: previous user anna, new user ANNA, not guest and remote type not
                    // CHECK_ALWAYS: the names match ignoring case, so the form closes at once with
                    // RETURN_SYNCALLDATA false.
                    if (AppSyncProcess.getInstance().syncData(FrmLogin.this, new SyncDataCallback() {
                        @Override
                        public void onSuccess(boolean dbChanged, boolean hasBaseParamsChanged, int syncType, int newRecords, DataChanged dataChanged) {
                            closeAndReturnData(true, dbChanged);
                        }
                        @Override
                        public void onFailure() {
                            closeAndReturnData(true, false);
                        }
                    })) {
                        showSyncDialog();
                    }

                } else closeAndReturnData(true, false);

            }
        });

    }

    /**
     * Provider version of customLogin: sends the provider identity and token through
     * loginSocialWithRedirect and, unlike customLogin, always syncs after success;
     * SocialLoginSyncCallback also calls it.
     */
    final void socialLogin(final String sServerUser, final String authProvider, final String authIdToken, final HashMap<String, String> extraData) {

        hideKeyboard(txtUser);

        ProgressDialog.showWaitingDialog(this);

        AppLogin appLogin = AppLogin.getInstance();
        String sLastLoggedServerUser = appLogin.getLastLoggedServerUser();

        lblExtraButtonCH.setVisibility(View.INVISIBLE);
        if( !sLastLoggedServerUser.equals("") ) {

            if( !sLastLoggedServerUser.equalsIgnoreCase(sServerUser) )
                existOldAccountDataToSync();

        }



        AppSyncProcess.getInstance().loginSocialWithRedirect(sServerUser, authProvider, authIdToken, extraData, new LoginCallback() {
            @Override
            public void onFailure(String sStartSync, String sMessage, LoginExtraData extraData) {
                // Same failure handling as customLogin, without the expired-password case.
                ProgressDialog.dismissWaitingDialog();

                boolean bShowedMessage = processLoginExtraData(extraData);

                appLogin.resetUserParams();

                if( !bShowedMessage )
                    showToast(getString(R.string.msgLoginError));

            }

            @Override
            public void onSuccess(Login dataLoggedUser) {

                ProgressDialog.dismissWaitingDialog();


                appLogin.setLoginSessionTimeout(0);

                if (dataLoggedUser.getLoginExtraData() != null) {
                    LoginExtraData loginExtraData = dataLoggedUser.getLoginExtraData();
                    processLoginExtraData(loginExtraData);
                }

                if (AppSyncProcess.getInstance().syncData(FrmLogin.this, new SyncDataCallback() {
                    @Override
                    public void onSuccess(boolean dbChanged, boolean hasBaseParamsChanged, int syncType, int newRecords, DataChanged dataChanged) {
                        closeAndReturnData(true, dbChanged);
                    }

                    @Override
                    public void onFailure() {
                        closeAndReturnData(true, false);
                    }
                })) {
                    showSyncDialog();
                }
            }
        });

    }

    /**
     * Always finishes with RESULT_OK; the two booleans in the extras carry the outcome, and finish
     * follows immediately.
     */
    private void closeAndReturnData( boolean bReturnLoggedIn, boolean bReturnSyncData ) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(RETURN_LOGGEDIN, bReturnLoggedIn);
        bundle.putBoolean(RETURN_SYNCALLDATA, bReturnSyncData);
        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setFrmResult(RESULT_OK, returnIntent);
        FrmLogin.this.finish();
    }



    /**
     * True when the answers-groups table holds at least one record.
     */
    private boolean existOldAccountDataToSync() {
        long recordCount= AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().getRecordCount();
        return recordCount > 0;
    }


    // Logs the signature hash and redirect URI expected by the Microsoft authentication setup
    private void testMsSignature() {
        // Hashes the first signing certificate with SHA-1 (the JCA name SHA), Base64-encodes it
        // without line breaks and logs it along with an msauth URI built from the package name and
        // that hash.
        String packageName = getPackageName();
        Logger.d(TAG, "testMsSignature packageName: " + packageName);
        try {
            Signature[] signatures = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if( signatures.length > 0 ) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String sSignatureHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                Logger.d(TAG, "testMsSignature: " + sSignatureHash);
                Logger.d(TAG, "testMsSignature reverseUri: "
                        + new Uri.Builder().scheme("msauth").authority(packageName).appendPath(sSignatureHash).build().toString());
            }
        } catch (Exception e) {
            Logger.e(TAG, "testMsSignature", e);
        }
    }


    /**
     * Each show* method sets mUiStatus and makes exactly one of the three panels visible.
     */
    private void showMainLogin() {
        mUiStatus = UIStatus.MAIN_LOGIN;

        llMainSms.setVisibility(View.GONE);
        llSmsConfirm.setVisibility(View.GONE);
        llMainLogin.setVisibility(View.VISIBLE);
    }

    private void showEnterPhoneNumber() {
        mUiStatus = UIStatus.SMS_ENTER_PHONE_NUMBER;
        llMainLogin.setVisibility(View.GONE);
        llSmsConfirm.setVisibility(View.GONE);
        llMainSms.setVisibility(View.VISIBLE);
    }

    private void showSmsConfirm() {
        mUiStatus = UIStatus.SMS_CODE_CONFIRM;
        llMainLogin.setVisibility(View.GONE);
        llMainSms.setVisibility(View.GONE);
        llSmsConfirm.setVisibility(View.VISIBLE);
    }


}
