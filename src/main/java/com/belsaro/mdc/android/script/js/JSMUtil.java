/*
 * Gives script code running in the app's web content access to native features through its
 * @JavascriptInterface methods. These features include dialing, maps and navigation, opening web
 * pages and documents, video playback, broadcasts, tones, HTTP calls, server script functions,
 * Bluetooth printing of a table record, and file read/write/delete in the download folder. Most
 * public methods wrap a private launcher or a singleton service in try/catch and report failures
 * through printJsExceprion and Logger, so errors reach the script as logs and default return
 * values rather than exceptions. Results go back as plain values or pretty-printed JSON. A few
 * calls only raise a JSM event for the host to handle.
 */
package com.belsaro.mdc.android.script.js;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.android.lib.util.FileNameUtils;
import com.belsaro.android.lib.util.IOUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.btprint.BtPrintListener;
import com.belsaro.mdc.android.advancedfeatures.btprint.BtPrintManager;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.CallServerScriptFunctionCallback;
import com.belsaro.mdc.android.gui.FrmVideoPlayer;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialog;
import com.belsaro.mdc.android.gui.dialog.callback.FileDownloadDialogCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.network.util.NetworkUtil;
import com.belsaro.mdc.android.os.MUiThread;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.JSBroadcastSpecs;
import com.belsaro.mdc.android.script.model.JSCallFunctionResponse;
import com.belsaro.mdc.android.script.model.JSHttpRequestResponse;
import com.belsaro.mdc.android.store.dao.AExtDAOTabGen;
import com.belsaro.mdc.android.util.BeepUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;

public class JSMUtil extends AJSM implements AppConfig.ParamsKeys  {
	
	/**
	 * Created once in the constructor from the host activity and shared by vibrate and playTone.
	 */
	private BeepUtil mBeepUtil = null;
	/**
	 * Values accepted by the tokenType argument of httpRequest. Any other number is treated like
	 * TOKEN_TYPE_NONE.
	 */
	public static final int TOKEN_TYPE_NONE = 0;
	public static final int TOKEN_TYPE_ACCESS_TOKEN = 1;
	public static final int TOKEN_TYPE_ID_TOKEN = 2;

	public JSMUtil(JSEvaluator jsev, FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
		super(jsev, frmMdcApp, jsmEventListener);
		mBeepUtil = new BeepUtil(getFrmMdcApp());
	}
	
	/**
	 * Starts FrmVideoPlayer with the four arguments passed as intent extras under the same names.
	 * The player reads them back by those keys, so they must stay in step with it.
	 */
	private void launchMediaPlayer(String mediatype, String mediauri, int forceOrientation, boolean autoplay){
		Intent intent = new Intent(getFrmMdcApp(), FrmVideoPlayer.class);
		intent.putExtra("mediatype", mediatype);
		intent.putExtra("mediauri", mediauri);
		intent.putExtra("forceOrientation", forceOrientation);
		intent.putExtra("autoplay", autoplay);
		getFrmMdcApp().startActivity(intent);  
	}
	
	/**
	 * Opens a map URI only in the package set below. If that package cannot handle the intent,
	 * resolveActivity returns null and nothing happens, with no message to the script.
	 */
	private void launchExternalMaps(String address){
		Uri gmmIntentUri = Uri.parse(address);
		// Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
		Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		// Make the Intent explicit by setting the Google Maps package
		intent.setPackage("com.google.android.apps.maps");
		// NEW_TASK is set so the activity can be started even when the context is not the
		// foreground task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Attempt to start an activity that can handle the Intent
		if (intent.resolveActivity(getFrmMdcApp().getPackageManager()) != null) {
			getFrmMdcApp().startActivity(intent);
		}
	}
	
	/**
	 * Opens the URL in whichever app handles ACTION_VIEW for it. An unparseable or unsupported
	 * address is silently ignored because of the resolveActivity check.
	 */
	private void launchExternalWeb(String address){
		Uri uri = Uri.parse(address);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getFrmMdcApp().getPackageManager()) != null) {
			getFrmMdcApp().startActivity(intent);
        }	
	}
	
	/**
	 * Unlike the other launchers there is no resolveActivity check, so a device without a dialer
	 * throws here and the error surfaces in makeCall's catch.
	 */
	private void launchExternalCall(String phoneNumber){
		Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getFrmMdcApp().startActivity(i);
		
	}
	
/**
 * Shares a file through the system send chooser. The MIME type comes from the lowercased
 * extension, e.g. "/x/Report.PDF" gives "pdf" and the type registered for it. An unknown extension
 * leaves the type null.
 */
private void showChooserSend(final File aFileToOpen){
		
		try			
		{
			Intent openChooser = new Intent(Intent.ACTION_SEND);

			// Titolo finestra di dialogo scelta app
			String strTitle = getResources().getString(R.string.openWithMenu);
			// Lowercasing keeps MimeTypeMap lookups working for upper-case extensions, since the
			// map is keyed by lowercase extensions.
			String extension = FileNameUtils.getExtension(aFileToOpen.getAbsolutePath()).toLowerCase();
			File fileToOpen = aFileToOpen;
			// Se file privato
			if (AppResources.isPrivateFile(fileToOpen.getAbsolutePath())) {
				// Private files are copied to a fixed name in the public download folder, so each
				// share overwrites the previous "toshare.<ext>" copy.
				File dstFile = new File(AppResources.getPublicDownloadFolder(), "toshare." + extension);
				FileUtils.copyFile(fileToOpen, dstFile);
				fileToOpen = dstFile;
			}
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			// The authority must match a FileProvider declared by the app. The URI only works for
			// files under that provider's configured paths, which is why private files are copied
			// first.
			Uri uri = FileProvider.getUriForFile(getContext(), "com.belsaro.mdc.android.gui.gapps_gtransport.provider", fileToOpen);
			openChooser.putExtra(Intent.EXTRA_STREAM, uri);
			openChooser.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Grants the receiving app temporary read access to the content URI; without it the
			// target cannot open the stream.
			openChooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);			
			openChooser.setType(type);

			Intent intentChooser = Intent.createChooser(openChooser, strTitle);		

			getFrmMdcApp().startActivity(intentChooser);				
		}
		catch (Exception e){
			Logger.e(e);
		}		
	}
	
	/**
	 * Same copy-and-wrap steps as showChooserSend, but uses ACTION_VIEW with data and type so the
	 * chooser offers viewers for the document.
	 */
	private void showChooserView(final File aFileToOpen)
	{
		try			
		{
			Intent openChooser = new Intent(Intent.ACTION_VIEW);

			// Titolo finestra di dialogo scelta app
			String strTitle = getResources().getString(R.string.openWithMenu);
			String extension = FileNameUtils.getExtension(aFileToOpen.getAbsolutePath()).toLowerCase();
			File fileToOpen = aFileToOpen;
			// Se file privato
			if (AppResources.isPrivateFile(fileToOpen.getAbsolutePath())) {
				File dstFile = new File(AppResources.getPublicDownloadFolder(), "toshare." + extension);
				FileUtils.copyFile(fileToOpen, dstFile);
				fileToOpen = dstFile;
			}
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			Uri uri = FileProvider.getUriForFile(getContext(), "com.belsaro.mdc.android.gui.gapps_gtransport.provider", fileToOpen);			
			openChooser.setDataAndType(uri, type);
			openChooser.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			openChooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);			

			Intent intentChooser = Intent.createChooser(openChooser, strTitle);

			// The check runs on the inner intent, not on the chooser. When no app can view the
			// type, no chooser is started and nothing is shown.
			if (openChooser.resolveActivity(getFrmMdcApp().getPackageManager()) != null) {
				getFrmMdcApp().startActivity(intentChooser);
			}
		}
		catch (Exception e){
			Logger.e(e);
			// siamo qui perche' l errore e' passato prima sullo start della activity
			try {
				// Nessuna app in grado di gestire il documento
				getFrmMdcApp().showToast(getResources().getString(R.string.msgChooserAppNotFound));
			}
			catch (Exception ex) { }
		}
	}
	
	/**
	 * Values starting with "http" (this covers https too) are downloaded through
	 * FileDownloadDialog and opened when the download ends. Any other value is treated as a local
	 * path and opened directly.
	 */
	private void showFileWithExternalViewer(final String fileNameOrURL) {
		FileDownloadDialog fileDownloadDialog = new FileDownloadDialog(getFrmMdcApp(), fileNameOrURL, false);
		fileDownloadDialog.setFileDownloadDialogListener(new FileDownloadDialogCallback() {
			
			@Override
			public boolean onFileDownloadAlreadyExist(File file) {				
				return false;
			}
			
			@Override
			public void onFileDownloadError(String url, File file) {				
				// Controllo se esiste il file da aprire
				if (file.exists()) {
					// msg Impossibile scaricare un documento piu' recente
					getFrmMdcApp().showToast(getResources().getString(R.string.msgUnableVerifyMoreRecentDoc));
					// Falls back to the copy already on disk, so an offline device still shows the
					// last downloaded version.
					showChooserView(file);
				}
				else {
					// msg Impossibile effettuare il download
					getFrmMdcApp().showDialog(getResources().getString(R.string.msgUnableDownloadDoc), getResources().getString(com.belsaro.android.lib.R.string.ok));							
				}				
			}
			
			@Override
			public void onFileDownloadCreateFolderError(File folder) {				
				Logger.d("Downlaod onFileDownloadCreateFolderError");
			}
			
			@Override
			public void onFileDownloadCompleted(File file) {				
				showChooserView(file);
			}
			
			@Override
			public void onFileDownloadAbort() {
				
			}
		});
		
		// Check if is a web url
		if (fileNameOrURL.startsWith("http")) {
			// Download completion and failure come back through the listener above, so this method
			// returns before the document is shown.
			fileDownloadDialog.startDownload(false);
		}
		else {						
			showChooserView(new File(fileNameOrURL));
		}
	}		
	
	@JavascriptInterface
	public void makeCall(String phoneNumber){
		try {
			// Builds a tel: URI, e.g. "0212345" becomes "tel:0212345". The number is not encoded,
			// so characters such as '#' reach Uri.parse unchanged.
			String address = "tel:" + phoneNumber;
			launchExternalCall(address);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "makeCall(String phoneNumber)", e);
			Logger.e(e);
		} 
	}
	
	@JavascriptInterface
	public void showMap(String address){
		try {
			// Uri.encode percent-escapes the free-text address, e.g. "Via Roma 1" becomes
			// "Via%20Roma%201", so commas and spaces survive as one query value.
			String query = Uri.encode(address);
			launchExternalMaps("geo:0,0?q=" + query);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "showMap(String address)", e);
			Logger.e(e);
		} 
	}
	
	@JavascriptInterface
	public void showMap(double latitude, double longitude){
		try {
			// Uses the coordinates both as map centre and as query, e.g. 45.5 and 9.2 give
			// "geo:45.5,9.2?q=45.5,9.2", so a pin is placed at the point.
			String posStr = latitude + "," + longitude;
			String address = "geo:" + posStr + "?q=" + posStr;
			launchExternalMaps(address);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "showMap(double lat, double lng)", e);
			Logger.e(e);
		} 
	}
	
	@JavascriptInterface
	public void showMdcMessenger(String roomName){
		try {
			UiUtils.openMdcMessenger(getFrmMdcApp(), roomName);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "showMdcMessenger(String roomName)", e);
			Logger.e(e);
		} 
	}
	
	@JavascriptInterface
	public void showMdcApp(String appName){
		try {
			// Shorthand for the three-argument overload with store fallback on and no private
			// store URL; it shares that overload's error label.
			UiUtils.openMdcApp(getFrmMdcApp(), appName, true, "");
		}
		catch (Exception e) {
			printJsExceprion(getName(), "showMdcApp(String appName, boolean openStoreIfNotInstalled, String privateStoreUrl)", e);
			Logger.e(e);
		} 
	}
	
	@JavascriptInterface
	public void showMdcApp(String appName, boolean openStoreIfNotInstalled, String privateStoreUrl){
		try {
			UiUtils.openMdcApp(getFrmMdcApp(), appName, openStoreIfNotInstalled, privateStoreUrl);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "showMdcApp(String appName, boolean openStoreIfNotInstalled, String privateStoreUrl)", e);
			Logger.e(e);
		} 
	}
	
	@JavascriptInterface
	public void navigateTo(String address){
		try {
			// Only spaces are rewritten, e.g. "Via Roma 1" becomes "Via+Roma+1". Other reserved
			// characters are passed as they are, unlike showMap, which uses Uri.encode.
			String addrRep = address.replace(" ", "+"); // replace spaces with plus symbol			
			launchExternalMaps("google.navigation:q=" + addrRep);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "navigateTo(String address)", e);
			Logger.e(e);
		} 
	}
	
	@JavascriptInterface
	public void navigateTo(double latitude, double longitude){
		try {
			String posStr = latitude + "," + longitude;
			// Coordinates use Java's double formatting, e.g. 45.5 and 9.2 give
			// "google.navigation:q=45.5,9.2".
			launchExternalMaps("google.navigation:q=" + posStr);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "navigateTo(double lat, double lng)", e);
			Logger.e(e);
		} 
	}
	
	@JavascriptInterface
	public void openWebUrl(String url){
		try {
			launchExternalWeb(url);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "openWebUrl(String webUrl)", e);
			Logger.e(e);
		} 
	}
	
	@JavascriptInterface
	public void openDocument(String url){
		try {
			// Accepts either a web URL or a local path; see showFileWithExternalViewer for how the
			// two are told apart.
			showFileWithExternalViewer(url);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "openDocument(String documentUrl)", e);
			Logger.e(e);
		} 
	}
	
	@JavascriptInterface
	public void playVideo(String mediatype, String mediauri, int forceOrientation, boolean autoplay){
		try {
			launchMediaPlayer(mediatype, mediauri, forceOrientation, autoplay);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "playVideo(String type, String uri, int forceOrientation, boolean autoPlay)", e);
			Logger.e(e);
		}
	}
	
	@JavascriptInterface
	public void sendBroadcast(String jsNotificationSpecsToJson) {
		try {
			Gson gson = new Gson();
			// The JSON gives the intent action, a map of extras and a list of flags. A missing
			// extras map or flag list throws and is reported through the catch.
			JSBroadcastSpecs broadcastSpecs = gson.fromJson(jsNotificationSpecsToJson, JSBroadcastSpecs.class);			
			Intent intent = new Intent(broadcastSpecs.getIntentName());
			// Intent extras
			HashMap<String, Object> mapIntentsExtras = broadcastSpecs.getIntentExtras();
			// Only String, Integer, Boolean and Double extras are copied. Values of any other
			// type, such as nested objects or lists, are dropped without notice.
			for (String key : mapIntentsExtras.keySet()) {
				Object obj = mapIntentsExtras.get(key);
				if (obj instanceof String) {
					intent.putExtra(key, (String) obj);
				}
				else if (obj instanceof Integer) {
					intent.putExtra(key, ((Integer) obj).intValue());
				}
				else if (obj instanceof Boolean) {
					intent.putExtra(key, ((Boolean) obj).booleanValue());
				}
				else if (obj instanceof Double) {
					intent.putExtra(key, ((Double) obj).doubleValue());
				}
			}
			// Intent flags
			for (Integer flag : broadcastSpecs.getIntentFlags()) {
				// Flags are OR-ed onto the intent one by one, so the list order does not matter.
				intent.addFlags(flag);
			}
			// Broadcast
			getApplicationContext().sendBroadcast(intent);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "sendBroadcast(String jsonBroadcastSpecs)", e);
			Logger.e(e);
		}
	}
	
	@JavascriptInterface
	public void vibrate(int msec) {
		// Not wrapped in try/catch, so an exception from BeepUtil propagates back to the script
		// bridge.
		mBeepUtil.vibrate(msec);
	}
	
	@JavascriptInterface
	public void playTone(int beepType) {
		try {
			// ERROR is the default, so codes other than 1 and 2 all play the error tone, e.g. 0 or
			// 7 behave like 3.
			BeepUtil.BeepType beepEnum = BeepUtil.BeepType.ERROR;
			// Conversione int -> enum			
			switch (beepType) {
			case 1:
				beepEnum = BeepUtil.BeepType.OK;
				break;
			case 2:
				beepEnum = BeepUtil.BeepType.NOTIFICATION;
				break;
			case 3:
				beepEnum = BeepUtil.BeepType.ERROR;
				break;
			default:
				break;
			}
			
			// Failures are swallowed here without logging, so a tone that cannot play leaves no
			// trace.
			mBeepUtil.beep(beepEnum);
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * Parses a JSON object of string pairs into headers. Gson returns null for null or empty
	 * input, so callers must handle a null result, while malformed JSON is logged and yields the
	 * empty map created first.
	 */
	private HashMap<String, String> getHashmapFromJson(String mapHeadersJson){
		HashMap<String, String> retval = new HashMap<String, String>();
		try {
			// Json To Gson
			Gson gson = new Gson();
			Type type = new TypeToken<HashMap<String, String>>(){}.getType();
			retval = gson.fromJson(mapHeadersJson, type);
		}
		catch (Exception e) {
			Logger.e(e);
		}
		return retval;		
	}
	
	@JavascriptInterface
	public String httpRequest(String url, String jsonData, String user, String password, String contentType, int timeout) {
		// The short form always sends POST with no extra headers and no token.
		String httpMethodMdcVersione = "POST";
		String mapHeadersJson = null;
		return httpRequest(httpMethodMdcVersione, url, mapHeadersJson, jsonData, user, password, contentType, timeout);		
	}
	
	@JavascriptInterface
	public String httpRequest(String httpMethod, String url, String mapHeadersJson, String jsonData, String user, String password, String contentType, int timeout) {
		// Delegates with TOKEN_TYPE_NONE, so no token header is added.
		return httpRequest(httpMethod, url, mapHeadersJson, jsonData, user, password, contentType, timeout, TOKEN_TYPE_NONE);
	}
	
	@JavascriptInterface
	public String httpRequest(String httpMethod, String url, String mapHeadersJson, String jsonData, String user, String password, String contentType, int timeout, int tokenType) {		
		// Returns JSON with the HTTP status and the body text. Status stays -1 when the network is
		// unavailable or the request fails before a response code is read.
		StringBuilder respData = new StringBuilder();
		String sendData = StringUtils.trim(jsonData);
		// -1 is the sentinel for "no response", so scripts must check it before using the body.
		int respStatusCode = -1;
		
		// Offline, no request is attempted and the method returns status -1 with an empty body.
		if (App.getInstance().isNetworkAvailable()) {
			// trovataConnessione internet
			try	{
				// From Json To Hashmap
				HashMap<String, String> mapHeaders = getHashmapFromJson(mapHeadersJson);
				// Null Hashmap
				if (mapHeaders == null) 
					mapHeaders = new HashMap<String, String>();
				// Prepara authorization string
				if (user.length() > 0 || password.length() > 0)	{
					String toEncode = user + ":" + password;
					String credentials = Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP);
					// Set after the caller's headers, so it replaces any Authorization header
					// passed in mapHeadersJson.
					mapHeaders.put("Authorization", "Basic " + credentials);
				}
				if (contentType.length() > 0) {
					mapHeaders.put("Content-Type", contentType);
				}
				// Create Okhttp3.Headers
				Headers httpHeaders = Headers.of(mapHeaders);

				MdcHttpClient httpClient = MdcHttpClient.getInstance();

				// send data as json
				RequestBody body;
				// OkHttp requires a body for POST, PUT and PATCH and forbids one for GET and HEAD.
				// An empty body is therefore still sent for those three methods. Sending data with
				// GET makes the builder throw, which gives status -1.
				if (sendData.length() > 0 || "POST".equals(httpMethod) || "PUT".equals(httpMethod) || "PATCH".equals(httpMethod)) {
					body = RequestBody.create(sendData.getBytes());
				}
				// no json data to send
				else {
					body = null;
				}
				
				// HTTP Request
				Request request = new Request.Builder()
						.url(url)
						.method(httpMethod, body)
						.headers(httpHeaders)		
						.build();

				MdcHttpRequest.RequestHeader whichHeaderAppend = MdcHttpRequest.RequestHeader.NONE;
				// Maps the script's token code to the header mode MdcHttpRequest adds. Unknown
				// codes keep NONE.
				switch (tokenType) {
					case TOKEN_TYPE_ACCESS_TOKEN:
						whichHeaderAppend = MdcHttpRequest.RequestHeader.BEARER;
						break;
					case TOKEN_TYPE_ID_TOKEN:
						whichHeaderAppend = MdcHttpRequest.RequestHeader.APIKEY_AND_MDC;
						break;
				}
				// Only the base part of the URL goes to MdcHttpRequest, while the full URL stays
				// in the OkHttp request.
				String destinationUrl = NetworkUtil.getBaseUrl(url);
				MdcHttpRequest performRequest = new MdcHttpRequest(destinationUrl, request, whichHeaderAppend);

				MdcHttpResponse response = httpClient.execute(performRequest);
				InputStream responseInputStream = null;
				try {
					respStatusCode = response.code();
					responseInputStream = response.getBodyAsInputStream();
					BufferedReader requestReader = new BufferedReader(new InputStreamReader(responseInputStream));
					String line;
					// readLine drops line terminators, so a body "a\nb" is returned as "ab". Line
					// breaks in the response are lost.
					while ((line = requestReader.readLine()) != null) {
						respData.append(line);
					}
				}
				catch (Exception e) {
					printJsExceprion(getName(), "httpRequest(String url, String params, String user, String password, String contentType, int timeout)", e);
					Logger.d("JSMUtil.httpRequest readException: " + e.getMessage());
				}	

				// Runs whether or not reading failed, so the response stream is released even when
				// the status was read but the body was not.
				IOUtils.closeSilently(responseInputStream);					
			}
			catch (Exception e) {
				printJsExceprion(getName(), "httpRequest(String url, String params, String user, String password, String contentType, int timeout)", e);
				Logger.e(e);
			}
		}
		
		JSHttpRequestResponse js = new JSHttpRequestResponse(respStatusCode, respData.toString());
		String jsonReadble = new GsonBuilder().setPrettyPrinting().create().toJson(js);

		return jsonReadble;
	}		
	
	@JavascriptInterface
	public String callFunction(String function, String paramsJson) {
		// Construct a response object
		Logger.d("JSMUtil.callFunction");
		// Starts at -1 and an empty string. These values are returned unless onSuccess fills the
		// object before the final return; onFailure leaves them unchanged.
		final JSCallFunctionResponse jsCallFunctionResponse = new JSCallFunctionResponse(-1, "");
		
		if (!App.getInstance().isNetworkAvailable()) {
			// impossibile collegarsi ad internet
			return new GsonBuilder().setPrettyPrinting().create().toJson(jsCallFunctionResponse);
		}
				
		try	{
			AppSyncProcess appSyncProc = AppSyncProcess.getInstance();
			appSyncProc.callServerScriptFunction(function, paramsJson, new CallServerScriptFunctionCallback() {				
				@Override
				public void onSuccess(int responseCode, String responseData) {
					jsCallFunctionResponse.responseCode = responseCode;
					jsCallFunctionResponse.responseData = responseData;
				}
				
				@Override
				public void onFailure(String msg) {					
				}
			});
		}
		catch (Exception e) {
			// Errore inaspettato
			printJsExceprion(getName(), "callFunction(String functionName, String functionArgs)", e);
			Logger.e(e);
		}
		
		// Serialises whatever the callback has stored by this point, so the result depends on
		// onSuccess having already run.
		return new GsonBuilder().setPrettyPrinting().create().toJson(jsCallFunctionResponse);
	}
	
	/**
	 * Returns false only when there is no network. A failure inside the try still returns true,
	 * and the server's answer is ignored by the empty callbacks.
	 */
	@JavascriptInterface
	public boolean asyncCallFunction(String function, String paramsJson) {
		Logger.d("JSMUtil.asyncCallFunction");
		
		
		if (!App.getInstance().isNetworkAvailable()) {
			// impossibile collegarsi ad internet
			return false;
		}
				
		try	{
			AppSyncProcess appSyncProc = AppSyncProcess.getInstance();
			appSyncProc.callServerScriptFunctionAsync(function, paramsJson, new CallServerScriptFunctionCallback() {
				@Override
				public void onSuccess(int responseCode, String responseData) {
				}
				
				@Override
				public void onFailure(String msg) {					
				}
			});
		}
		catch (Exception e) {
			// Errore inaspettato
			printJsExceprion(getName(), "asyncCallFunction(String functionName, String functionArgs)", e);
			Logger.e(e);
		}

		return true;
	}	
	
	@JavascriptInterface
	public void startSync() {		
		// Kept for older scripts: logs a deprecation notice and runs sync type 0.
		printJsDeprecated(getName(), "startSync() Replaced by: " + JSMSync.getName() + ".startSync()");
		startSync(0);
	}
	
	@JavascriptInterface
	public void startSync(int idappsync) {		
		printJsDeprecated(getName(), "startSync(int type) Replaced by: " + JSMSync.getName() + ".startSync(int type)");
		// Only raises an event; the listener given to the constructor decides how and whether the
		// sync runs.
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUTIL_START_SYNC, null, idappsync);
	}
	
	@JavascriptInterface
	public void fireHtmlPanelEvent(String jsData){					
		// The script payload is forwarded unchanged as the event argument.
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUTIL_FIRE_HTML_PANEL_EVENT, null, jsData);
	}
	
	@JavascriptInterface
	public String getLastSyncDate(){
		// Returns the stored config value. A missing or empty value is replaced by a string of
		// fourteen zeros so scripts always get a fixed-length value.
		String value = AppConfig.getInstance().getStringValue("lastsyncdatedone");
		if (value == null || value.isEmpty())
			value = "00000000000000";
		return value;
	}
	
	@JavascriptInterface
	public boolean printBtTabgenDetail(final String tabname, final String key) {
		boolean retval = true;
		try {
			// DAO TabGen
			AExtDAOTabGen daoTabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen();
			
			// Recupero def tabella gen
			TabGenDef tabGenDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(tabname);
			// Recupero record
			TabGen tabGen = daoTabGen.getRecord(tabname, key);
			
			// Recupero gli 20 campi idx
			ArrayList<String> lstDesc = new ArrayList<String>();
			ArrayList<String> lstValues = new ArrayList<String>();
			// Index fields run from 1 to 20. Only those with a non-empty description are printed,
			// keeping labels and values aligned by position. For example, if only fields 1 and 3
			// have descriptions, both lists get two entries, holding fields 1 and 3.
			for (int i = 1; i <= 20; i++) {
				String titleIdx = StringUtils.trim(tabGenDef.getDescIdxField(i));
				if (!titleIdx.isEmpty()) {
					lstDesc.add(titleIdx);
					lstValues.add(StringUtils.trim(tabGen.getVal(i)));
				}
			}
			
			final ArrayList<TabGen> lstTabGen = new ArrayList<TabGen>();
			lstTabGen.add(tabGen);

			
			getFrmMdcApp().showToast(getResources().getString(R.string.msgBTStartPrint));
			
			// The listener is set before print so callbacks raised during printing reach it.
			BtPrintManager btPrintManager = BtPrintManager.getInstance();
			btPrintManager.setBtPrintListener(new BtPrintListener() {
				// Listener callbacks may arrive off the UI thread, so dialogs are posted to the
				// main thread.
				private void showBtMessage(final String msg) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							getFrmMdcApp().showDialog(msg, getResources().getString(com.belsaro.android.lib.R.string.ok));							
						}
					};
					MUiThread.runOnMainThread(runnable);
				}
				
				@Override
				public void onStartBtPrint() {
				}

				@Override
				public void onEndBtPrint(final int resultCode) {
					MUiThread.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							try {
								// The id of the current question tells the script which question
								// the print result belongs to.
								int idd = AppDataCollection.getInstance().getCurrentQuestion().getIdd();
								AppDataCollectionScript.getInstance().btPrintCallback(idd, resultCode, new JSReturnCallBack() {
									
									@Override
									public void onReturn(int retCode, boolean isMethodImplemented) {										
									}
									
									@Override
									public void onError(String errMsg) {										
									}
								});
							}
							catch (Exception e) {
								printJsExceprion(getName(), "printBtTabgenDetail(String tabname, String key) onEndPrint event", e);
								Logger.e(e);
							}
							
						}
					});
				}

				@Override
				public void onErrorBtUnsupported() {					
					showBtMessage(getResources().getString(R.string.msgBTUnsupported));
				}

				@Override
				public void onErrorBtIsOff() {					
					showBtMessage(getResources().getString(R.string.msgBTOff));
				}

				@Override
				public void onErrorBtPrinterNotFound(String printerName) {
					String msg = getResources().getString(R.string.msgBTPrinterNotFound);
					// Fills the "%s" placeholder in the resource text with the printer name.
					msg = StringUtils.replace(msg, "%s", printerName);
					showBtMessage(msg);
				}
			});
			// Printer type and id come from app configuration; the final 1 is passed as it is to
			// BtPrintManager.
			btPrintManager.print(getFrmMdcApp(), 
					AppConfig.getInstance().getIntValue("printertype"), 
					AppConfig.getInstance().getStringValue("printerid"), 
					tabGenDef.getPrintTitle(), 
					tabGenDef.getPrintSubTitle(), 
					lstDesc, 
					lstValues, 
					lstTabGen,
					1);
		}
		catch (Exception e) {
			printJsExceprion(getName(), "printBtTabgenDetail(String tabname, String key)", e);
			Logger.e(e);
			retval = false;
		}
		
		return retval;
	}
	
	@JavascriptInterface
	public String getLocalIpV4Address() {
		try {
			// Returns the first non-loopback IPv4 address in interface enumeration order. When
			// there are several interfaces the choice depends on that order. Returns an empty
			// string if none is found or enumeration fails.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		}
		catch (Exception e) { // Do nothing
		}
		return "";
	}
	
	@JavascriptInterface
	public String saveFile (String fileName, String fileBodyBase64) {
		String retval = "";

		try {
			// fileName is relative to the download folder and may contain subfolders. The content
			// is Base64 text decoded with the DEFAULT flags.
			File filePath = new File(AppResources.getDownloadFolder() + "/" + fileName);
			// Rejects names that resolve outside the download folder, e.g. "../x.txt" returns an
			// empty string and writes nothing.
			if (!isInsideFolder(new File(String.valueOf(AppResources.getDownloadFolder())), filePath)) {
				return retval;
			}
			FileUtils.writeByteArrayToFile(filePath, Base64.decode(fileBodyBase64, Base64.DEFAULT));

			// On success the absolute path is returned so the script can pass it to
			// getFileContentBase64 or deleteFile.
			retval = filePath.getAbsolutePath();
		}
		catch (IOException ioe) {
			Logger.e(ioe);
		}

		return retval;
	}
	
	@JavascriptInterface
	public boolean deleteFile (String fileName) {
		boolean retval = false;
		try {			
			File filePath = new File(AppResources.getDownloadFolder() + "/" + fileName);
			// Same containment check as saveFile. A name that escapes the folder returns false
			// without touching the file.
			if (!isInsideFolder(new File(String.valueOf(AppResources.getDownloadFolder())), filePath)) {
				return retval;
			}
			if(filePath.exists()) {
				// Returns false for a missing file as well as for a failed delete, so the script
				// cannot tell the two apart.
				retval = filePath.delete();
			}
		}
		catch (Exception e) {
			Logger.e(e);
		}
		return retval;
	}
	
	/**
	 * Compares canonical paths so "..", "." and symbolic links are resolved first. The trailing
	 * separator stops a sibling such as "/dl2/x" matching folder "/dl". The folder itself is not
	 * inside, since "/dl" does not start with "/dl/".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
	
	@JavascriptInterface
	public boolean resizeImage(String imageUrl, int maxW, int maxH) {
		boolean retval = false;
		try {						
			Bitmap imageBitmap = BitmapFactory.decodeFile(imageUrl);
			// Resizing selected image
			imageBitmap = BitmapUtils.resizeBitmap(imageBitmap, maxW, maxH);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			byte[] imageData = baos.toByteArray();
			baos.close();
									
			// Overwrites the source file in place, so the original pixels are lost once this
			// succeeds.
			FileUtils.writeByteArrayToFile(new File(imageUrl), imageData);
			
			retval = true;			
		}
		catch (Exception e) {
			Logger.e(e);
		}
		
		return retval;
	}
	
	@JavascriptInterface
	public String getFileContentBase64 (String fileName) {
		String fileBodyBase64 = "";
		
		if (StringUtils.trim(fileName).isEmpty())
			return fileBodyBase64;
		
		try {
			File filePath = new File(fileName);
			if (!isInsideFolder(new File(String.valueOf(AppResources.getDownloadFolder())), filePath)) {
				return fileBodyBase64;
			}
			byte[] fileBodyBinary = FileUtils.readFileToByteArray(filePath);
			// Base64.DEFAULT inserts line breaks in long output, so scripts decoding it must
			// accept newlines.
			fileBodyBase64 = Base64.encodeToString(fileBodyBinary, Base64.DEFAULT);
		}
		catch (Exception e) {
			Logger.e(e);
		}
		return fileBodyBase64;
	}
	
	@JavascriptInterface
	public void shareContent() {		
		// Only raises an event; the host listener handles the actual sharing.
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHARE_CONTENT, null);
	}

	@JavascriptInterface
	public void openContent(){
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_OPEN_CONTENT, null);
	}

	@JavascriptInterface
	public String getRandomUUID(){
		String uuid = UUID.randomUUID().toString();
		return uuid;
	}

	@JavascriptInterface
	public void sharePicture(String file){
		File selectedFile = new File(file);
		// No try/catch here, but showChooserSend logs its own failures.
		showChooserSend(selectedFile);
	}

	/**
	 * Used as the module name in the error and deprecation reports above.
	 */
	public static final String getName() {
		return "JSMUtil";
	}
	
}
