/*
 * Runs the app's launch sequence. It shows a full-screen progress view, reads the launch
 * parameters from the Intent, and after a short delay starts the framework and opens the first
 * form. readExternalParams runs first and fills App, AppLogin and the global JSMCache, either from
 * a URI with the app's scheme (commands open and login) or from plain Intent extras; a false
 * result stops startup with an error dialog. The delayed handler then calls initApp, which sets
 * mAppIsInit, and then checkAndStartApp, which may ask for coarse location, checks Google Play
 * services and finally calls startFirstActivity. Every failure after App.startup ends in closeApp,
 * which shuts App down before finishing.
 */
package com.belsaro.mdc.android.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.beacon.config.BeaconParams;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.script.js.JSMCache;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FrmStartSplash extends FrmModel implements View.OnClickListener {
	private static final String TAG = "FRM_START_SPLASH";
	/**
	 * Milliseconds between onCreate and the handler message that runs initApp and
	 * checkAndStartApp.
	 */
	private static final int STARTUP_DELAY = 500;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private LinearLayout llSplashImage = null;
	/**
	 * Set only by initApp, and only when App.startup returns without throwing; startFirstActivity
	 * reads it to decide between opening a form and showing a failure toast.
	 */
	private boolean mAppIsInit = false;

	// ===========================================================
	// Life Cycle
	// ===========================================================
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set fullscreen per l'immagine
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title is removed and fullscreen is set before super.onCreate and setContentView,
		// because requestWindowFeature has to run before any content is added.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// An instance that is not the root of its task finishes at once and runs none of the
		// startup below, so a task that is already running is not started a second time.
		if (!isTaskRoot()) {
			finish();
			return;
		}

		// readExternalParams returns false only for a login URI without a username or password.
		// Every other input continues startup, including unknown commands and extras that fail to
		// parse.
		if(readExternalParams() == true){
			mAppIsInit = false;
			setContentView(R.layout.frm_start_splash);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {actionBar.hide();}

			AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();
			llSplashImage = findViewById(R.id.llSplashImage);
			LinearLayout llSplashProgress	= findViewById(R.id.llSplashProgress);
			// Only the progress view is visible while starting up; the image view stays hidden.
			llSplashImage.setVisibility(View.GONE);
			llSplashProgress.setVisibility(View.VISIBLE);
			appGuiCustomization.applyAccentColor(llSplashProgress);

			// initApp and checkAndStartApp run from a message delivered STARTUP_DELAY ms later
			// rather than inside onCreate. initApp must run first because startFirstActivity
			// checks the mAppIsInit flag it sets.
			@SuppressLint("HandlerLeak") MHandler hDelay = new MHandler(){
				@Override
				public void handleMessage(Message msg) {
					initApp();
					checkAndStartApp();
				}};
			hDelay.sendEmptyMessageDelayed(0, STARTUP_DELAY);
		}
		else{
			// The OK button of this dialog only finishes the activity and does not call
			// App.shutDown, since App.startup has not run on this path.
			showDialog("Input params error", getResources().getString(R.string.ok), new MessageDialog.CompleteDialogCallback() {
				@Override public void onPositiveButton(String inputValue) { finish(); }
				@Override public void onNegativeButton() {}
				@Override public void onNeutralButton() {}
			});
		}
	}//end_onCreate

	@Override
	public void onResume() {
		super.onResume();
	}//end_onResume

	/**
	 * A thrown exception is only logged and leaves mAppIsInit false, so the later
	 * startFirstActivity shows its failure toast instead of opening a form.
	 */
	private void initApp(){
		// Start MDC - Carico l'app dal di framework
		try {App.getInstance().startup(FrmStartSplash.this);
			// MDC app init
			mAppIsInit = true;
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private void checkAndStartApp(){
		// With beacons enabled, coarse location must be granted before the Play services check and
		// the first form; a denial shows a snackbar that closes the app. Without beacons the
		// permission step is skipped.
		boolean isBeaconEnabled	= BeaconParams.getInstance().isBeaconEnabled();
		@SuppressLint("HandlerLeak")
		MHandler hPermission = new MHandler(){
			@Override
			public void handleMessage(Message msg) {
				getPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new FrmModelRequestPermissionCallback() {
					@Override public void onPermissionGranted(int requestCode) {
						if (checkPlayServices()) {
							syncIfGuestOnlyAndStartFirstActivity();
						}
					}
					@Override public void onPermissionDenied(int requestCode) {showPermissionRequiredMessage();}
				});
			}};

		if(isBeaconEnabled){hPermission.sendEmptyMessage(0);}//Beacon enabled
		else{
			if (checkPlayServices()) {
				syncIfGuestOnlyAndStartFirstActivity();
			}
		}
	}

	private void showPermissionRequiredMessage(){
		// The app closes in onDismissed, which runs whether the snackbar times out or is
		// dismissed, so a denied permission always ends the app.
		Snackbar snackbar = Snackbar.make(llSplashImage, "Autorizzare l'app per procedere", Snackbar.LENGTH_SHORT);
		snackbar.setCallback(new Snackbar.Callback() {
			@Override public void onDismissed(Snackbar snackbar, int event) {
				super.onDismissed(snackbar, event);closeApp();
			}});
		snackbar.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}//end_onStart

	// ===========================================================
	// Play Services
	// ===========================================================
	private boolean checkPlayServices() {
		// Returns true only when Play services report SUCCESS. Otherwise the app is closed, either
		// right away or, for an error the user can resolve, when the error dialog is dismissed.
		// Callers go on only when the result is true.
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				Dialog dialog = apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
				dialog.setOnDismissListener((dialog1) -> closeApp());
				dialog.show();
			} 
			else {
				closeApp();
			}
			return false;
		}
		return true;
	}

	private void showMessageAndCloseApp(String message) {
		// The dialog's OK button shuts App down and finishes the activity through closeApp.
		showDialog(message, getResources().getString(R.string.ok), new MessageDialog.DialogCallback() {
			@Override public void onPositiveButton(String inputValue) {closeApp();}
		});
	}

	// ===========================================================
	// Fase Start App
	// ===========================================================
	
	/*** Avvia la prima activity dell'app */
	private void syncIfGuestOnlyAndStartFirstActivity() {
		// Delegates straight to startFirstActivity.
		startFirstActivity();
	}


	@Override
	public void onClick(View v) {
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
	
	// ===========================================================
	// Metodi privati
	// ===========================================================
	private void closeApp() {
		// App.shutDown runs before finish so that the framework started in initApp stops together
		// with the splash.
		App.getInstance().shutDown();
		finish();
	}

	private void startFirstActivity() {
		// Verifico se configurare la VeryFirstActivity alla partenza dell'app
		if(mAppIsInit){
			boolean enableAppBar = AppConfig.getInstance().getBooleanValue("guicustomenableappbar");
			if(enableAppBar) {showForm(FrmMdcApp.class, false, true);}
			else{showForm(FrmDataCollectionChoice.class, false, true);}

			return;
		}
		
		// L'app non è stata inizializzata correttamente
		showToast("Unable to start application.");
	}

	// ===========================================================
	// Get dei parametri esterni
	// ===========================================================
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {return true;}//ignoro i tasti fisici del device

	private Map<String, String> getUrlParams(String url) {
		// Splits the text after the first '?' on '&' and URL-decodes each name and value. For
		// example, open?idq=5&name=a%20b gives {idq=5, name=a b}. The value starts after the first
		// '=', so a=b=c maps a to b=c. A repeated name keeps the last value, while the
		// LinkedHashMap keeps the order in which names first appear. Without any '?', indexOf
		// gives -1 and the whole string is parsed.
		Map<String, String> map = new LinkedHashMap<String, String>();
		try {
			url = url.substring(url.indexOf("?")+1);
			String[] params = url.split("&");
			for (String param : params) {
				int index = param.indexOf("=");
				// A parameter without '=' gives index -1, so substring throws; the catch then
				// returns only the pairs parsed before it.
				String name = param.substring(0, index);
				String value = param.substring(index+1);

				name = URLDecoder.decode(name, "UTF-8");
				value = URLDecoder.decode(value, "UTF-8");

				map.put(name, value);
			}
		} catch (Exception e) {
			Logger.e(e);
		}

		return map;
	}

	private String getUrlCommand(String url){
		String command = "";
		try {command = url.substring(url.lastIndexOf("/") + 1, url.indexOf("?"));}
		catch(Exception e){Logger.e(e);}
		return command;
	}

	/**
	 * Returns false only for a login URI with an empty username or password; every other path ends
	 * in true. URI calls and plain extras are handled exclusively, chosen by isUriCall.
	 */
	private boolean readExternalParams(){
		Intent intent = getIntent();
		boolean isUriCall = false;

		// Verifica se è una chiamate tramite URI (comandi "open" e "login")
		try{
			String scheme = StringUtils.trim(intent.getScheme());
			// Only a scheme equal to the intentFilterScheme resource counts as a URI call. An
			// exception before this assignment leaves isUriCall false, so the extras path below
			// runs instead.
			isUriCall = scheme.equalsIgnoreCase(getResources().getString(R.string.intentFilterScheme));
			if(isUriCall){
				String data = StringUtils.trim(intent.getDataString());
				String urlCommand = getUrlCommand(data);
				Map<String, String> urlParamsList = getUrlParams(data);
				Logger.d(TAG, "readExternalParams: commad=" + urlCommand);
				Logger.d(TAG, "readExternalParams: params=" + urlParamsList.keySet());

				if(urlCommand.equalsIgnoreCase("open")){
					String keyIdq 	= StringUtils.trim(urlParamsList.get("idq"));
					// A missing or non-numeric idq becomes -1.
					int idq 		= NumberUtils.convertStringToInteger(keyIdq, -1);
					App.getInstance().setExternalIdq(idq);

					// Scorre tutte le chiavi (deserializzo i dati)
					Set<?> keySet = urlParamsList.keySet();
					for (Object obj : keySet) {
						String key = (String)obj;
						if(key.equalsIgnoreCase("idq") == true){continue;}
						// Every other parameter goes into the global JSMCache under EXTAPP_ plus
						// the upper-cased name; for example, name=x is stored as EXTAPP_NAME.
						JSMCache.setValue(JSMCache.Scope.GLOBAL, "EXTAPP_" + key.toUpperCase(), urlParamsList.get(key));
					}
				}
				else if(urlCommand.equalsIgnoreCase("login")){
					String user		= StringUtils.trim(urlParamsList.get("username"));
					String password	= StringUtils.trim(urlParamsList.get("password"));
					// An empty username or password makes this method return false, so onCreate
					// shows the input error dialog. The session timeout for URI logins is always
					// 0.
					if(user.isEmpty()){return false;}
					if(password.isEmpty()){return false;}

					// Parametri per il login
					AppLogin.getInstance().setExternalLoginParams(user, password, 0);

					// Codice query forzato (dall'esterno)
					String keyIdq 	= StringUtils.trim(urlParamsList.get("idq"));
					int idq 		= NumberUtils.convertStringToInteger(keyIdq, -1);
					App.getInstance().setExternalIdq(idq);

					// Scorre tutte le chiavi (deserializzo i dati)
					Set<?> keySet = urlParamsList.keySet();
					for (Object obj : keySet) {
						String key = (String)obj;
						if(key.equalsIgnoreCase("idq") == true){continue;}
						// The credentials and idq are not copied into the cache.
						if(key.equalsIgnoreCase("username") == true){continue;}
						if(key.equalsIgnoreCase("password") == true){continue;}
						JSMCache.setValue(JSMCache.Scope.GLOBAL, "EXTAPP_" + key.toUpperCase(), urlParamsList.get(key));
					}
				}
			}
		} catch (Exception e){Logger.e(e);}

		// Non è una chiamata tramite URI (quindi verifico quella classica con i parametri nella intent)
		if(isUriCall == false){
			try{
				// Codice query forzato (dall'esterno)
				String keyIdq 			= StringUtils.trim(intent.getStringExtra("mdcintentidq"));
				// mdcintentidq takes precedence; EXT_IDQ is read only when the first is empty.
				if(keyIdq.isEmpty()){keyIdq = StringUtils.trim(intent.getStringExtra("EXT_IDQ"));}
				int idq 				= NumberUtils.convertStringToInteger(keyIdq, -1);
				App.getInstance().setExternalIdq(idq);
				Logger.d(TAG, "readExternalParams Idq: " + keyIdq);
			} catch(Exception e){Logger.e(e);
			}

			// Credenziali di login forzate (dall'esterno)
			try{
				String keyUser	= StringUtils.trim(intent.getStringExtra("mdcintentextrauser"));
				String keyPwd	= StringUtils.trim(intent.getStringExtra("mdcintentextrapwd"));
				// The session timeout defaults to 0 when the extra is missing.
				int sessionTimeout = intent.getIntExtra("mdcintentextratimeout", 0);
				AppLogin.getInstance().setExternalLoginParams(keyUser, keyPwd, sessionTimeout);
				// The password is logged only as asterisks, one for each character.
				Logger.d(TAG, "readExternalParams user:" + keyUser + ", pwd:" + StringUtils.getStringOf('*', keyPwd.length()) + ", sessionTimeout:" + sessionTimeout);
			} catch(Exception e){Logger.e(e);}

			// Parametri da inviare a tutto il JS dentro le varibile della cache : param1, param2, param3
			try{
				// PARAM1 to PARAM3 are stored under fixed keys EXTAPP_PARAM1 to EXTAPP_PARAM3.
				String KeyParam1 = StringUtils.trim(intent.getStringExtra("PARAM1"));
				JSMCache.setValue(JSMCache.Scope.GLOBAL, "EXTAPP_PARAM1", KeyParam1);
				Logger.d(TAG, "Setting external PARAM1 in global cache EXTAPP_PARAM1: " + KeyParam1);
			} catch(Exception e){Logger.e(e);}
			try{
				String KeyParam2 = StringUtils.trim(intent.getStringExtra("PARAM2"));
				JSMCache.setValue(JSMCache.Scope.GLOBAL, "EXTAPP_PARAM2", KeyParam2);
				Logger.d(TAG, "Setting external PARAM2in global cache EXTAPP_PARAM2: " + KeyParam2);
			} catch(Exception e){Logger.e(e);}
			try{
				String KeyParam3 = StringUtils.trim(intent.getStringExtra("PARAM3"));
				JSMCache.setValue(JSMCache.Scope.GLOBAL, "EXTAPP_PARAM3", KeyParam3);
				Logger.d(TAG, "Setting external PARAM3 in global cache EXTAPP_PARAM3: " + KeyParam3);
			} catch(Exception e){Logger.e(e);}

			// Or Map con coppie di elementi (chiave-valore) che andranno a popolare la cache di tipo Globale
			try{
				// Keys from this map are stored unchanged, without the EXTAPP_ prefix. An extra of
				// another type throws on the cast, and the exception is only logged.
				HashMap<String, String> globalCache = (HashMap<String,String>) intent.getSerializableExtra("EXTAPP_GLOBALCACHE");
				if(globalCache != null){
					Set<String> keySet			= globalCache.keySet();
					Iterator<String> iKeySet	= keySet.iterator();
					while(iKeySet.hasNext()){
						String key = iKeySet.next();
						String value = StringUtils.trim(globalCache.get(key));
						JSMCache.setValue(JSMCache.Scope.GLOBAL, key, value);
						Logger.d(TAG, "Setting external " + key + " in global cache " + key + ": " + value);
					}
				}
			} catch(Exception e){Logger.e(e);}

			// Accesso come amministratore richiesto dall'esterno
			try{
				// Admin access defaults to false when the extra is absent.
				boolean requiredAdmin	= intent.getBooleanExtra("mdcintentextraadminaccess", false);
				App.getInstance().setRequiredAdminAccess(requiredAdmin);
				Logger.d(TAG, "Setting external admin access to: " + requiredAdmin);
			} catch(Exception e){Logger.e(e);}
		}

		return true;
	}
}
